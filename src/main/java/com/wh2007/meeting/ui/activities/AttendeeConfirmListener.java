/*
 * On click, casts the activity's presenter to AttendeeListPresenter to start the invite flow, then
 * dismisses the more-popup; a presenter of another type throws ClassCastException.
 */
package com.wh2007.meeting.ui.activities;

import android.view.View;

import com.wh2007.meeting.presenter.AttendeeListPresenter;

class AttendeeConfirmListener implements View.OnClickListener {

	final AttendeeActivity activity;

	AttendeeConfirmListener(AttendeeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		((AttendeeListPresenter) activity.presenter).openInvite();
		activity.morePopup.dismiss();
	}
}
