package com.evriren.ad_services;

import android.content.Intent;

public interface IAdService {
    AdServiceType getType();

    void addAdServiceListener(IAdServiceListener listener);

    void loadVideo(String unitId);

    boolean hasAd(String unitId);

    /**
     * True when the ad is being shown; its end comes through IAdServiceListener.onAdFinished.
     */
    boolean show(String unitId);

    void resume();

    void pause();

    void destroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void setAdvertisingId(String id);
}
