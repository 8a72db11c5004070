package com.tapjoy;

/**
 * Stand-in for a Tapjoy placement (see Tapjoy): content is ready after a request while connected;
 * showing it is dismissed at once and uses it up.
 */
public class TJPlacement {
    private final TJPlacementListener mListener;
    private boolean mContentReady = false;

    TJPlacement(TJPlacementListener listener) {
        mListener = listener;
    }

    public boolean isContentReady() {
        return mContentReady;
    }

    public void requestContent() {
        Tapjoy.MAIN.post(() -> {
            if (!Tapjoy.isConnected()) {
                mListener.onRequestFailure(this, new TJError());
                return;
            }
            mListener.onRequestSuccess(this);
            mContentReady = true;
            mListener.onContentReady(this);
        });
    }

    public void showContent() {
        if (!mContentReady)
            return;
        mContentReady = false;
        Tapjoy.MAIN.post(() -> {
            mListener.onContentShow(this);
            mListener.onContentDismiss(this);
        });
    }
}
