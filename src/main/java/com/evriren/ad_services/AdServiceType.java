package com.evriren.ad_services;

/**
 * The engine numbers ad services by these ordinals, so the order must stay.
 */
public enum AdServiceType {
    asUnity,
    asAdMob,
    asTapligh,
    asFacebook,
    asAppLovin
}
