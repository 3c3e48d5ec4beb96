/*
 * Started service that reads three extras from its intent and passes them to a new DownloadTask,
 * which it runs with execute; the service itself keeps no state and does not support binding.
 */
package com.wh2007.meeting.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.wh2007.common.BaseApplication;
import com.wh2007.common.task.DownloadTask;

/**
 * 下载Service
 */
public class DownLoadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system can pass when restarting a service, starts no download.
        if (intent != null) {
            String url = intent.getStringExtra("url");
            String fileName = intent.getStringExtra("versionName");
            // A missing fileSize extra defaults to 0; this value is passed to DownloadTask as
            // versionCode, and versionName is passed as the file name.
            int versionCode = intent.getIntExtra("fileSize", 0);
            new DownloadTask(BaseApplication.getInstance(), url, fileName, versionCode).execute();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
