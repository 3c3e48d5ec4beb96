/*
 * View contract with one method, which installs a ReceiverAdapter for the member list.
 */
package com.wh2007.meeting.more.view;

import com.wh2007.meeting.ui.adapters.ReceiverAdapter;
import com.wh2007.mvp.base.MvpView;

public interface MemberListView extends MvpView {
    void setMemberAdapter(ReceiverAdapter receiverAdapter);
}
