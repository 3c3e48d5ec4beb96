/*
 * Handles taps on the room's menu buttons. It looks up the tapped SelectItem in the presenter's
 * button adapter and ignores the tap if there is no item or the control view reports itself
 * active. Otherwise it resets the speaker timeout and runs the action for the item's type, 0
 * through 8.
 */
package com.wh2007.meeting.presenter;

import android.os.Bundle;

import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.meeting.model.SelectItem;
import com.wh2007.meeting.more.view.RoomControlView;

// 会议功能菜单项的点击监听
class MeetingItemClickListener implements BaseRvAdapter.OnViewHolderClickListener{
        /**
         * Holds the presenter whose adapter, view and actions every click uses; it is never
         * replaced.
         */
        final RoomPresenter2 host;
        MeetingItemClickListener(RoomPresenter2 presenter){
            this.host = presenter;
        }
        @Override
        public void onViewHolderClick(BaseRvAdapter.BaseRvHolder rvHolder, int index){
            // The adapter position is used directly as a list index, so it must be within the
            // adapter's current item list.
            SelectItem item = (SelectItem)host.buttonAdapter.getItems().get(index);
            if(item == null){
                return;
            }
            // While the control view is active, taps do nothing at all, not even the timeout
            // reset.
            if(((RoomControlView)host.viewProxy).isActive()){
                return;
            }
            // Every accepted tap restarts the speaker timeout before its action runs.
            host.resetSpeakerTimeout();
            switch(item.getType()){
                case 0:
                    host.toggleScreenShare();
                    break;
                case 1:
                    host.requestAudio();
                    break;
                case 2:
                    host.checkShareRoom();
                    break;
                case 3:
                    ((RoomControlView)host.viewProxy).onRefresh();
                    break;
                case 4:
                    host.restoreState();
                    break;
                case 5:
                    host.saveCameraState();
                    break;
                case 6:
                    // The unread count is cleared and reported before the view saves its state.
                    // For example, a badge of 3 becomes 0.
                    host.unreadCount = 0;
                    host.onUnreadChanged(host.unreadCount);
                    ((RoomControlView)host.viewProxy).saveState(new Bundle());
                    break;
                case 7:
                    host.toggleSpeaker();
                    break;
                // The last case needs no break; any type outside 0 to 8 falls through the switch
                // without effect.
                case 8:
                    ((RoomControlView)host.viewProxy).applyViewState(new Bundle());
            }
        }
    }
