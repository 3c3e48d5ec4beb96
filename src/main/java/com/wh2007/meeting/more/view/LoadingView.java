/*
 * View contract for a loading screen that declares no methods beyond MvpView.
 */
package com.wh2007.meeting.more.view;

import com.wh2007.mvp.base.MvpView;

public interface LoadingView extends MvpView {
}
