package com.evriren;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Downloads url for the engine. From the natives' parameters: their String is the url the
 * request was made for, their long is the engine's `data`; `loaded` bytes are already there (the
 * rest is asked for with a Range header) and `total` is the expected size, 0 when unknown. With a
 * localPath the body is written to that file (appended when resuming) and its path comes back with
 * onDownloadComplete; without one every chunk goes to onDownloadStreaming. Progress and chunk
 * callbacks answer false to stop the download. Status is the HTTP status, 0 when no answer came.
 */
public class DownloadTask extends AsyncTask<Void, Void, Void> {
    private static final int BUFFER_SIZE = 16 * 1024;

    private final String mUrl;
    private final long mLoaded;
    private final long mTotal;
    private final long mData;
    private final String mLocalPath;

    public DownloadTask(String url, long loaded, long total, long data, String localPath) {
        mUrl = url;
        mLoaded = loaded;
        mTotal = total;
        mData = data;
        mLocalPath = localPath;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final boolean toFile = mLocalPath != null && !mLocalPath.isEmpty();
        int status = 0;
        boolean written = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            if (mLoaded > 0)
                connection.setRequestProperty("Range", "bytes=" + mLoaded + "-");
            status = connection.getResponseCode();
            if (status / 100 == 2) {
                final boolean resumed = mLoaded > 0 && status == HttpURLConnection.HTTP_PARTIAL;
                long loaded = resumed ? mLoaded : 0;
                long length = connection.getContentLengthLong();
                long total = mTotal > 0 ? mTotal : (length >= 0 ? loaded + length : 0);
                try (InputStream in = connection.getInputStream();
                     OutputStream out = toFile ? new FileOutputStream(mLocalPath, resumed) : null) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        if (out != null)
                            out.write(buffer, 0, n);
                        else if (!AMTRoot.onDownloadStreaming(mUrl, mData, buffer, n))
                            break;
                        loaded += n;
                        if (!AMTRoot.onDownloadProgress(mUrl, mData, (int) loaded, (int) total))
                            break;
                    }
                }
                written = toFile;
            }
        } catch (IOException e) {
            AMTActivity.log("DownloadTask", "Download of " + mUrl + " failed: " + e.getLocalizedMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        AMTRoot.onDownloadComplete(mUrl, mData, written ? mLocalPath.getBytes(StandardCharsets.UTF_8) : new byte[0], status);
        return null;
    }
}
