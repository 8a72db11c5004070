/*
 * Runs one HTTP POST off the UI thread: the whole byte array goes out as an octet stream of fixed
 * length, then the response body is read into memory and passed to AMTRoot.onSendComplete with the
 * status and the caller's callback value. Completion is reported after an IOException too, with
 * whatever status and bytes were reached.
 */
package com.evriren;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs data to url. The server's answer comes back as the bytes of onSendComplete (empty when
 * there is none); status is the HTTP status, 0 when no answer came.
 */
public class SendTask extends AsyncTask<Void, Void, Void> {
    private final String mUrl;
    private final byte[] mData;
    private final long mCallback;

    public SendTask(String url, byte[] data, long callback) {
        mUrl = url;
        mData = data;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        int status = 0;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Sends Content-Length up front and streams the body rather than buffering it; mData
            // must be non-null here.
            connection.setFixedLengthStreamingMode(mData.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(mData);
            }
            status = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which can be null,
            // hence the check in the loop; e.g. a 404 page still reaches the engine.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while (in != null && (n = in.read(buffer)) > 0)
                    answer.write(buffer, 0, n);
            }
        } catch (IOException e) {
            AMTActivity.log("SendTask", "Send to " + mUrl + " failed: " + e.getLocalizedMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        AMTRoot.onSendComplete(answer.toByteArray(), status, mCallback);
        return null;
    }
}
