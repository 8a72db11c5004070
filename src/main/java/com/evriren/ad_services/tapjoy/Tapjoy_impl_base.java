/*
 * Offerwall backend: init with the activity first, then show, check readiness, and spend.
 */
package com.evriren.ad_services.tapjoy;

import com.evriren.AMTActivity;

public interface Tapjoy_impl_base {
    boolean init(AMTActivity activity);

    boolean show();

    boolean isReady();

    boolean isReadyToSpend();

    boolean spend(long callbackAddress);
}
