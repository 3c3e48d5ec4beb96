package com.wh2007.common.update;

import android.content.Context;

import com.wh2007.common.callback.ControlListener;
import com.wh2007.common.callback.ExtendedListener;
import com.wh2007.common.task.DownloadTask;

import java.io.File;

/**
 * The download UpdateAgent starts after its prompt: the same transfer as DownloadTask, reported to
 * the agent (start, percent, failure, end) instead of the event bus.
 */
class ApkDownloadTask extends DownloadTask {

    private final ExtendedListener client;
    private final ControlListener callback;
    private final boolean reportFlag;

    ApkDownloadTask(ExtendedListener client, Context context, String url, File dest, int fileLength,
                    ControlListener callback, boolean reportFlag) {
        super(url, dest, fileLength);
        this.client = client;
        this.callback = callback;
        this.reportFlag = reportFlag;
    }

    /**
     * These overrides do not call super, so nothing reaches the event bus and UpdateManager's
     * downloading flag is not cleared here.
     */
    @Override
    protected void onPreExecute() {
        client.onDownloadStarted();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        client.onDownloadProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Only a failure code becomes an UpdateEvent; success reports nothing before the finish
        // call.
        if (result != 0) {
            client.onChannelUpdate(new UpdateEvent(result));
        }
        // The finish call is made on success and failure alike.
        client.onDownloadFinished(callback, reportFlag);
    }
}
