/*
 * Runs as an AsyncTask. onPreExecute posts the start event, and doInBackground fetches the file
 * with OkHttp and streams it to dest, publishing each change in whole percent. onProgressUpdate
 * posts those changes, and onPostExecute clears UpdateManager's downloading flag before posting
 * done or failed. ApkDownloadTask overrides these main-thread hooks to report elsewhere over the
 * same transfer.
 */
package com.wh2007.common.task;

import android.content.Context;
import android.os.AsyncTask;

import com.wh2007.common.event.IntPair;
import com.wh2007.common.update.UpdateManager;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the new APK from the update mirror that answered (UpdateManager.getServerUrl() + url)
 * to externalCacheDir/versionName.apk and posts its stages as IntPair: 0 started, 1 with the
 * percent, 2 done, 3 failed.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Integer> {

    private final String url;
    private final File dest;
    /**
     * This size is the fallback used when the response carries no Content-Length.
     */
    private final int fileSize;

    public DownloadTask(Context context, String url, String versionName, int fileSize) {
        this(url, new File(context.getExternalCacheDir(), versionName + ".apk"), fileSize);
    }

    protected DownloadTask(String url, File dest, int fileSize) {
        this.url = url;
        this.dest = dest;
        this.fileSize = fileSize;
    }

    @Override
    protected void onPreExecute() {
        EventBus.getDefault().post(new IntPair(0));
    }

    /**
     * @return 0 when the whole file arrived, else the UpdateEvent code of the failure
     */
    @Override
    protected Integer doInBackground(Void... voids) {
        // The request URL joins the base URL UpdateManager currently holds with the relative url.
        Request request = new Request.Builder().url(UpdateManager.getInstance().getServerUrl() + url).build();
        int result;
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                result = 3008;
            } else {
                // When both sizes are zero or less, total stays at or below zero, so no progress
                // is published and the completeness check is skipped.
                long total = response.body().contentLength() > 0 ? response.body().contentLength() : fileSize;
                long done = 0;
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(dest)) {
                    byte[] buffer = new byte[8192];
                    int percent = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Percent starts at -1, so the first read publishes even 0. Later reads
                        // publish only on a change, at most 101 times. With a total of 1,000,000,
                        // the second 8192-byte read reaches 16,384 bytes and publishes 1.
                        if (total > 0 && done * 100 / total != percent) {
                            percent = (int) (done * 100 / total);
                            publishProgress(percent);
                        }
                    }
                }
                // A short stream fails, so total 1000 with done 900 gives 3009.
                result = total > 0 && done < total ? 3009 : 0;
            }
        } catch (IOException e) {
            // This covers failures in connecting, reading or writing the file, which may leave
            // dest partly written.
            result = 3005;
        }
        if (result != 0) {
            // Any failure deletes the partial file, so no truncated APK stays under the version's
            // name.
            dest.delete();
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        EventBus.getDefault().post(new IntPair(1, values[0], 0));
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The flag is cleared before the event is posted, so a subscriber reacting to it already
        // sees no download running.
        UpdateManager.getInstance().setDownloading(false);
        EventBus.getDefault().post(new IntPair(result == 0 ? 2 : 3));
    }
}
