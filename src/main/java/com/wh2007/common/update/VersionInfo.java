package com.wh2007.common.update;

/**
 * The newest version as the update mirror describes it (see UpdateAgent's version parser).
 */
public class VersionInfo {
    public boolean hasUpdate;
    public boolean forceUpdate;
    public int versionCode;
    public String versionName;
    public String description;
    /**
     * Held as an int, so a size above 2147483647 bytes cannot be represented here.
     */
    public int fileSize;
    // path of the APK on the mirror that answered (UpdateManager.getServerUrl())
    public String downloadPath;
    // where the downloaded APK is kept
    public String apkPath;
}
