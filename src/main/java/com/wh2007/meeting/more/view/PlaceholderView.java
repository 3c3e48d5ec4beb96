/*
 * View contract that declares no methods beyond those of MvpView.
 */
package com.wh2007.meeting.more.view;

import com.wh2007.mvp.base.MvpView;

public interface PlaceholderView extends MvpView {
}
