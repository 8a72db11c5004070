/*
 * Splits AMTRoot's pipe-separated ad-service or Tapjoy parameter string into fields, returning
 * null for an empty string.
 */
package com.evriren.ad_services;

import com.evriren.AMTRoot;

public class AdServicesHelper
{
    public static String[] getParams(AdServiceType type)
    {
        final String str = AMTRoot.getAdServiceParams(type.ordinal());
        if (str.length() > 0)
        {
            return str.split("\\|");
        }
        else
        {
            return null;
        }
    }

    public static Boolean isProvided(AdServiceType type) {
        final String [] cfg = getParams(type);
        // The length check still matters because "|" splits to an empty array, since Java drops
        // trailing empty fields.
        return cfg != null && cfg.length >= 1;
    }

    public static String[] getTapjoyParams()
    {
        final String str = AMTRoot.getTapjoyParams();
        if (str.length() > 0)
        {
            return str.split("\\|");
        }
        else
        {
            return null;
        }
    }

}
