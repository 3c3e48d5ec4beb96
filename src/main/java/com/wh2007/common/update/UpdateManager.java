package com.wh2007.common.update;

import android.content.Context;

import com.bumptech.glide.q.g;
import com.wh2007.common.callback.ControlListener;
import com.wh2007.common.callback.PlaybackListener;
import com.wh2007.oem.OemInfo;

import java.io.File;

/**
 * Holds the update mirrors the app-server lookup names and starts the update checks: before login
 * (check, prompt, download, install through UpdateAgent) and from the More menu (check only, the
 * result goes to a PlaybackListener).
 */
public class UpdateManager {

    private static UpdateManager instance;

    /**
     * context stays null until getInstance(Context) has run, and both checks use it.
     */
    private Context context;

    // ";"-separated host:port list of the update mirrors ("updatesrv" of the app-server list)
    private String updateServerAddress = "";

    // "http://host:port" of the mirror that answered last; downloads go there
    private String serverUrl;

    /**
     * DownloadTask clears this flag when it ends.
     */
    private boolean downloading;

    /**
     * Creation is synchronized, so callers that arrive first at the same time still share one
     * instance.
     */
    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    public static UpdateManager getInstance(Context context) {
        UpdateManager manager = getInstance();
        // Only the application context is kept, so the singleton does not hold an Activity.
        manager.context = context.getApplicationContext();
        return manager;
    }

    public static UpdateManager getDefault() {
        return getInstance();
    }

    public void setUpdateServerAddress(String mirrors) {
        this.updateServerAddress = mirrors;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Path of the version text on each mirror.
     */
    static String versionPath() {
        // The brand is part of the path, so each brand reads its own version text.
        return "/soft/android1/version/" + OemInfo.getBrand();
    }

    /**
     * Checks the mirrors for the version state and hands it to the listener.
     */
    public void setListener(PlaybackListener listener) {
        // Each check builds a new UpdateAgent from the current mirror list, so a list set later
        // takes effect at the next check.
        new UpdateAgent(context, updateServerAddress, versionPath(), false).fetchIfConnected(listener);
    }

    /**
     * Checks, prompts, downloads and installs; the callback learns how it ended (see UpdateAgent).
     */
    public void checkUpdate(ControlListener callback, boolean reportFlag) {
        new UpdateAgent(context, updateServerAddress, versionPath(), reportFlag).downloadIfConnected(callback, reportFlag);
    }

    public static void checkUpdate(Context context, PlaybackListener listener) {
        getInstance(context).setListener(listener);
    }

    public static void installUpdate(Context context, String apkPath, ControlListener callback) {
        // The path is wrapped as a File and goes through the same FileProvider rule on N and
        // later.
        g.a(context, new File(apkPath), false, callback);
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }
}
