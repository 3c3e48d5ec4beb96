package com.wh2007.meeting.more.view;

import com.wh2007.mvp.base.Presenter;

/**
 * Presenter contract for ShareView; adds no members of its own.
 */
public interface ShareViewHost extends Presenter<ShareView> {
}
