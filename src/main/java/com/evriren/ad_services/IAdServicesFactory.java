package com.evriren.ad_services;

import com.evriren.ad_services.tapjoy.Tapjoy_impl_base;

public interface IAdServicesFactory {
    /**
     * Null for a type this build does not provide.
     */
    IAdService createAdService(AdServiceType type);

    Tapjoy_impl_base createTapjoy();
}
