/*
 * View contract over a list of ChatMessage2 members, with mute, per-index enabled state, refresh
 * and error display.
 */
package com.wh2007.meeting.callback;

import com.wh2007.meeting.model.ChatMessage2;

import java.util.ArrayList;

public interface MemberListView {

	void setMuted(boolean _muted);

	void setMembers(ArrayList<ChatMessage2> memberBeanArrayList);

	ArrayList<ChatMessage2> getMembers();

	void updateState(boolean enabled, int index);

	void refresh();

	void showError(String message);

}
