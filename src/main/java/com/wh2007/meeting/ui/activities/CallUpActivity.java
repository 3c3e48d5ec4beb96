package com.wh2007.meeting.ui.activities;

import com.wh2007.meeting.component.ActivityComponentImpl;
import com.wh2007.meeting.more.view.ListSelectView;

/**
 * 拉起页面: a link with the app's scheme starts the app here; it does what the splash screen does
 * with the link's parameters.
 */
public class CallUpActivity extends SplashActivity implements ListSelectView {

    /**
     * 初始化 Component
     */
    @Override
    protected void initPreLayout() {
        ((ActivityComponentImpl) buildComponent()).inject(this);
    }
}
