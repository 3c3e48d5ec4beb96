package com.wh2007.common.update;

import com.example.wanghuimeeting.R;
import com.wh2007.open.OpenSdk;

/**
 * Outcome of an update check or download that is not a new version: 1002 no newer version;
 * 2001 no version info, 2003 no network, 2004 no mirror answered, 2006 version text unreadable;
 * 3005 download failed, 3008 download refused by the server, 3009 download incomplete.
 */
public class UpdateEvent {

    public final int mCode;

    public UpdateEvent(int code) {
        this.mCode = code;
    }

    /**
     * Codes from 2000 up are failures; below are plain outcomes (no newer version).
     */
    public boolean isDownloadError() {
        // By this rule 1002 is not an error, while every 2xxx and 3xxx code is.
        return mCode >= 2000;
    }

    /**
     * The text shown to the user for this code.
     */
    @Override
    public String toString() {
        int resId;
        switch (mCode) {
            case 1002: resId = R.string.update_error_no_new; break;
            case 2001: resId = R.string.update_error_no_info; break;
            case 2003: resId = R.string.update_error_no_network; break;
            case 2004: resId = R.string.update_error_mirrors; break;
            case 2006: resId = R.string.update_error_parse; break;
            case 3008: resId = R.string.update_error_download_refused; break;
            case 3009: resId = R.string.update_error_download_incomplete; break;
            // 3005 and any unlisted code show the generic download text.
            default: resId = R.string.update_error_download; break;
        }
        return OpenSdk.getString(resId);
    }
}
