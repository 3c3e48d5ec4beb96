/*
 * Reads the app_scheme string resource once, when the interface is initialized, through
 * WHApp.getInstance(), which must already be non-null at that point.
 */
package com.wh2007.meeting.listener;

import com.example.wanghuimeeting.R;
import com.wh2007.common.contract.PathConfig;
import com.wh2007.meeting.app.WHApp;

public interface SchemeConfig extends PathConfig {
	String scheme = WHApp.getInstance().getString(R.string.app_scheme);
}
