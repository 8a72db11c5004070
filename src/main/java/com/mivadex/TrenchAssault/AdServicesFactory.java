/*
 * Maps an ad service type to its concrete implementation, but only when AdServicesHelper reports
 * that type as provided. Unprovided or unhandled types yield null, so callers must handle a
 * missing service. Tapjoy is created unconditionally through its own method.
 */
package com.mivadex.TrenchAssault;

import com.evriren.AMTActivity;
import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.AdServicesHelper;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServicesFactory;
import com.evriren.ad_services.impl.AdAppLovinImplementation;
import com.evriren.ad_services.impl.AdMobImplementation;
import com.evriren.ad_services.impl.AdUnityImplementation;
import com.evriren.ad_services.tapjoy.Tapjoy_impl;
import com.evriren.ad_services.tapjoy.Tapjoy_impl_base;

public class AdServicesFactory implements IAdServicesFactory {

	@Override
	public IAdService createAdService(AdServiceType type) {
		if (AdServicesHelper.isProvided(type))
		{
			switch(type)
			{
				case asAdMob:
					return new AdMobImplementation();

				case asUnity:
					return new AdUnityImplementation();

				case asAppLovin:
					return new AdAppLovinImplementation();

				// A provided type without a case here is logged and falls through to null.
				default:
					AMTActivity.log("AdServicesFactory", "unhandled ad service type");
			}
		}
		return null;
	}

	@Override
	public Tapjoy_impl_base createTapjoy() {
		return new Tapjoy_impl();
	}
}
