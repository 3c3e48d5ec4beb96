package com.wh2007.meeting.config;

/**
 * The carousel intervals offered in seconds (30 is the default), and the MIME type of a shared
 * file by a part of its path.
 */
public class DelayConfig {
    /**
     * Seconds in ascending order; both getters hand out this array itself, so a caller's write
     * changes every later read.
     */
    private static final long[] DELAYS = {10, 15, 30, 60, 120, 300};

    /**
     * Each row pairs a suffix with its MIME type; .jpeg and .jpg map to the same type.
     */
    public static final String[][] mimeTypes = {
            {".3gp", "video/3gpp"}, {".apk", "application/vnd.android.package-archive"},
            {".avi", "video/x-msvideo"}, {".bmp", "image/bmp"}, {".doc", "application/msword"},
            {".gif", "image/gif"}, {".htm", "text/html"}, {".jpeg", "image/jpeg"}, {".jpg", "image/jpeg"},
            {".mp3", "audio/mpeg"}, {".mp4", "video/mp4"}, {".pdf", "application/pdf"}, {".png", "image/png"},
            {".ppt", "application/vnd.ms-powerpoint"}, {".txt", "text/plain"}, {".wav", "audio/x-wav"},
            {".xls", "application/vnd.ms-excel"}, {".zip", "application/zip"}};

    public static long[] getDelays() {
        return DELAYS;
    }

    public static long[] getValues() {
        return DELAYS;
    }
}
