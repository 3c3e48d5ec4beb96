/*
 * Keeps one shared file's record as a user sees it: who uploaded it, its size, how far its upload
 * and its own download have come, and where a download is written. The constructors and setters
 * keep the upload fields consistent. Reaching the full size, or state 3, clears the uploading flag
 * and pins uploadSize to fileSize. Download state 4 clears the target path, name, progress and
 * flag, and startDownload begins a download from zero. FileShareManager.requestDownload reads the
 * sizes and upload state from an item to seed a transfer session.
 */
package com.wh2007.fileshare;

import com.wh2007.fileshare.callback.CameraTag;

import java.io.Serializable;

public class FileItem implements CameraTag, Serializable
{
    private long userID = 0;	// 上传者
    private long fileID = 0;	// 文件ID
    private String dstName = "";	// 下载名称
    private String fileName = "";	// 文件名称
    private String dstPath = "";	// 下载路径
    private String nickName = "";
    private long fileSize = 0;	// 文件大小
    private long uploadSize = 0;	// 上传大小
    private long downloadSize = 0;		// 下载大小
    private boolean bSelfFile = false;	// 是否为自己上传的文件
    private boolean bUploading = false;	// 当前文件是否正在上传
    private boolean bDownloading = false;
    /**
     * Starts at 3, the value the constructors and setters use once the upload is complete;
     * requestDownload copies only 1 or 3 from here into a session's uploadState.
     */
    private int uploadState = 3;		// 上传状态
    /**
     * Starts at 4, the value setDownloadState treats as a reset that clears target and progress;
     * startDownload moves it to 6.
     */
    private int downloadState = 4;		// 下载状态

    public FileItem(long userID, long fileID, String fileName, String nickName, long fileSize, long uploadSize, long downloadSize, boolean bSelfFile) {
        this.userID = userID;
        this.fileID = fileID;
        this.fileName = fileName;
        this.nickName = nickName;
        this.fileSize = fileSize;
        this.uploadSize = uploadSize;
        this.downloadSize = downloadSize;
        this.bSelfFile = bSelfFile;
        // Derives the upload state from the sizes: with fileSize 100 and uploadSize 40 the item is
        // uploading with state 1, while 100 of 100 gives state 3. The download fields keep their
        // defaults.
        if (uploadSize < fileSize) {
            this.bUploading = true;
            this.uploadState = 1;
        }
        else {
            this.bUploading = false;
            this.uploadState = 3;
        }
    }

    /**
     * Restores every field exactly as given, with no derivation, so the flags and states are not
     * checked against the sizes.
     */
    public FileItem(long userID, long fileID, String fileName, String dstPath, String dstName, String nickName, long fileSize, long uploadSize, long downloadSize, boolean bSelfFile, boolean bUploading, boolean bDownloading, int uploadState, int downloadState) {
        this.userID = userID;
        this.fileID = fileID;
        this.dstPath = dstPath;
        this.dstName = dstName;
        this.fileName = fileName;
        this.nickName = nickName;
        this.fileSize = fileSize;
        this.uploadSize = uploadSize;
        this.downloadSize = downloadSize;
        this.bSelfFile = bSelfFile;
        this.bUploading = bUploading;
        this.bDownloading = bDownloading;
        this.uploadState = uploadState;
        this.downloadState = downloadState;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public String getDstName() {
        return dstName;
    }

    public String getDstPath() {
        return dstPath;
    }

    public long getFileID() {
        return fileID;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getNickName() {
        return nickName;
    }

    public long getUploadSize() {
        return uploadSize;
    }

    public int getUploadState() {
        return uploadState;
    }

    public long getUserID() {
        return userID;
    }

    public boolean isDownloading() {
        return bDownloading;
    }

    public boolean isSelfFile() {
        return bSelfFile;
    }

    public boolean isUploading() {
        return bUploading;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
        // State 4 also wipes the target and progress, so a later startDownload begins clean.
        if (downloadState == 4) {
            this.dstPath = "";
            this.dstName = "";
            this.downloadSize = 0;
            bDownloading = false;
        }
    }

    public void setDownloading(boolean bDownloading) {
        this.bDownloading = bDownloading;
    }

    public void setDstName(String dstName) {
        this.dstName = dstName;
    }

    public void setDstPath(String dstPath) {
        this.dstPath = dstPath;
    }

    public void setFileID(long fileID) {
        this.fileID = fileID;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setSelfFile(boolean bSelfFile) {
        this.bSelfFile = bSelfFile;
    }

    public void setUploadSize(long uploadSize) {
        this.uploadSize = uploadSize;
        // Only an exact match with fileSize marks completion; a smaller or larger size leaves the
        // state and flag unchanged.
        if (uploadSize == this.fileSize) {
            this.uploadState = 3;
            this.bUploading = false;
        }
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
        // State 3 forces uploadSize to fileSize, keeping both views of completion in step.
        if (uploadState == 3) {
            this.bUploading = false;
            this.uploadSize = this.fileSize;
        }
    }

    public void setUploading(boolean bUploading) {
        this.bUploading = bUploading;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    /**
     * Always restarts at zero bytes in state 6; any earlier download progress on the item is
     * discarded.
     */
    public void startDownload(String strDstPath, String strDstName) {
        this.downloadState = 6;
        this.downloadSize = 0;
        this.dstPath = strDstPath;
        this.dstName = strDstName;
        this.bDownloading = true;
    }
}
