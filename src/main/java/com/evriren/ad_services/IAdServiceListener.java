/*
 * Receives each ad service's availability changes per ad id, and show endings.
 */
package com.evriren.ad_services;

public interface IAdServiceListener {
    void onAdAvailabilityChange(AdServiceType type, String adId, boolean bHasAd);

    void onAdFinished(AdServiceType type, boolean completionStatus);
}
