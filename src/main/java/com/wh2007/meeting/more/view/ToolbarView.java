/*
 * View contract with one method that shows or hides a toolbar.
 */
package com.wh2007.meeting.more.view;

import com.wh2007.mvp.base.MvpView;

public interface ToolbarView extends MvpView {
    void setToolbarVisible(boolean visible);
}
