package com.evriren;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server for the size of url with a HEAD request. The size comes back as decimal text
 * (it may pass the int range), "" when the server gives none; status is the HTTP status, 0 when
 * no answer came.
 */
public class RequestDataSizeTask extends AsyncTask<Void, Void, Void> {
    private final String mUrl;
    private final long mCallback;

    public RequestDataSizeTask(String url, long callback) {
        mUrl = url;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        int status = 0;
        String size = "";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestMethod("HEAD");
            status = connection.getResponseCode();
            long length = connection.getContentLengthLong();
            if (length >= 0)
                size = Long.toString(length);
        } catch (IOException e) {
            AMTActivity.log("RequestDataSizeTask", "Size request for " + mUrl + " failed: " + e.getLocalizedMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        AMTRoot.onRequestDataSizeComplete(size, mCallback, status);
        return null;
    }
}
