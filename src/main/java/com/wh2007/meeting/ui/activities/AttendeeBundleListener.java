/*
 * Click handler for an attendee-screen popup item: opens chat with an empty Bundle, then dismisses
 * the activity's more-popup.
 */
package com.wh2007.meeting.ui.activities;

import android.os.Bundle;
import android.view.View;

class AttendeeBundleListener implements View.OnClickListener {

	final AttendeeActivity activity;

	AttendeeBundleListener(AttendeeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openChat(new Bundle());
		activity.morePopup.dismiss();
	}
}
