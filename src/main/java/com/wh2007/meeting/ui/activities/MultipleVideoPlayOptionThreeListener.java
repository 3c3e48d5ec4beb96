/*
 * On click, casts the activity's presenter to MultiVideoPresenter to show the delay options, then
 * dismisses the option dialog; another presenter type throws ClassCastException.
 */
package com.wh2007.meeting.ui.activities;

import android.view.View;

import com.wh2007.meeting.presenter.MultiVideoPresenter;

class MultipleVideoPlayOptionThreeListener implements View.OnClickListener {

	final MultipleVideoPlayActivity activity;

	MultipleVideoPlayOptionThreeListener(MultipleVideoPlayActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		((MultiVideoPresenter) activity.presenter).showDelayOptions();
		activity.optionDialog.dismiss();
	}
}
