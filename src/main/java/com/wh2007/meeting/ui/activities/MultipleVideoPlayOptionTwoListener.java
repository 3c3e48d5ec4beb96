/*
 * On click, casts the activity's presenter to MultiVideoPresenter to restart looping, then
 * dismisses the option dialog; another presenter type throws ClassCastException.
 */
package com.wh2007.meeting.ui.activities;

import android.view.View;

import com.wh2007.meeting.presenter.MultiVideoPresenter;

class MultipleVideoPlayOptionTwoListener implements View.OnClickListener {

	final MultipleVideoPlayActivity activity;

	MultipleVideoPlayOptionTwoListener(MultipleVideoPlayActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		((MultiVideoPresenter) activity.presenter).restartLoop();
		activity.optionDialog.dismiss();
	}
}
