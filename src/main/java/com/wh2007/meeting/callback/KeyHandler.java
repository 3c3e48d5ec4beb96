/*
 * Callback that receives raw key events and the resource item chosen at an index.
 */
package com.wh2007.meeting.callback;

import android.view.KeyEvent;

import com.wh2007.common.model.ResourceItem;

public interface KeyHandler {
	void dispatchKeyEvent(KeyEvent event);

	void onItemSelected(ResourceItem itemAt, int selectedIndex);
}
