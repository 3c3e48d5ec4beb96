/*
 * Presenter contract for AttendeeSelectView; adds no members of its own.
 */
package com.wh2007.meeting.more.view;

import com.wh2007.mvp.base.Presenter;

public interface AttendeeSelectHost extends Presenter<AttendeeSelectView> {
}
