package com.wh2007.mvp.cache;

import android.os.Environment;

import java.io.File;

/**
 * Paths on the shared (external) storage, where the app keeps its brand folder.
 */
public class PathProvider {

    /**
     * The storage root, whether or not the storage is mounted.
     */
    public static String getRootDir() {
        // Unlike getRootPath, this never checks the mount state, so a path built from it can point
        // at storage that is not there.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * The storage root, or null while the storage is not mounted.
     */
    public static String getRootPath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return getRootDir();
    }

    /**
     * Creates the folder and its parents when missing.
     */
    public static void prepareDir(String path) {
        File dir = new File(path);
        // A plain file of the same name also counts as present and is left as it is.
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * root/folder/fileName.
     */
    public static String getFilePath(String folder, String fileName) {
        // Example: folder "logs" and fileName "a.txt" give root/logs/a.txt; the folder is not
        // created here.
        return getRootDir() + File.separator + folder + File.separator + fileName;
    }
}
