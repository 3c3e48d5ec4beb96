/*
 * Callback asked to show or hide a given view.
 */
package com.wh2007.meeting.callback;

import android.view.View;

public interface VisibilityListener {
	void setViewVisible(View view, boolean visible);
}
