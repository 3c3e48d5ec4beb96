/*
 * Dispatches taps on rows of the more-menu list to the presenter and its view, choosing the action
 * from the tapped item's id. Most ids either call a presenter toggle or ask the view to show a
 * chooser, built from a presenter option list and the index of the current choice. Ids 0, 7 and 16
 * first consult the ConfManager singleton. Id 16 also rebuilds the presenter's join-request list
 * and adapter from the manager's waiting map.
 */
package com.wh2007.meeting.presenter;

import android.os.Bundle;

import com.example.wanghuimeeting.R;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.media.render.VideoPipeline;
import com.wh2007.meeting.model.JoinRequest;
import com.wh2007.meeting.model.MoreItem;
import com.wh2007.meeting.more.view.MeetingListView;
import com.wh2007.meeting.ui.adapters.WaitJoinRoomAdapter;

import app.model.RoomInfo;

import java.util.ArrayList;
import java.util.Map;

class MoreItemActionListener implements BaseRvAdapter.OnViewHolderClickListener {
    final MorePresenter2 presenter;


    MoreItemActionListener(MorePresenter2 morePresenter) {
        this.presenter = morePresenter;
    }


    @Override // com.wh2007.common.ui.BaseRvAdapter.OnViewHolderClickListener
    public void onViewHolderClick(BaseRvAdapter.BaseRvHolder baseRvHolder, int i) {
        String stringById;
        // A tap that the view reports as too quick after the previous one is dropped before the
        // item is even read.
        if (((MeetingListView) this.presenter.viewProxy).isFastClick()) {
            return;
        }
        // The position indexes the presenter's list adapter directly, so it must refer to a row
        // currently in that list.
        MoreItem moreItem = (MoreItem) this.presenter.listAdapter.getItems().get(i);
        // Rows of type 1 and rows that report isDisabled() true take no action.
        if (moreItem.getType() == 1 || moreItem.isDisabled()) {
            return;
        }
        boolean z = true;
        ConfManager confManager = ConfManager.getInstance();
        // Ids without a case, such as 8, 17, 20 to 22 and 24, fall to default and do nothing.
        switch (moreItem.getId()) {
            case 0:
                // Case 0 loads more when isKeyPresent(getSize()) is false and warns otherwise, the
                // opposite of cases 7 and 16, which act only when it is true.
                if (!confManager.isKeyPresent(confManager.getSize())) {
                    ((MeetingListView) this.presenter.viewProxy).loadMore();
                    return;
                } else {
                    ((MeetingListView) this.presenter.viewProxy).showWarning(this.presenter.getStringById(R.string.pt_more_is_administrator));
                    return;
                }
            case 1:
                // With no resolution list yet the tap is ignored, while the other choosers below
                // pass their lists without a null check.
                if (this.presenter.resolutions != null) {
                    ((MeetingListView) this.presenter.viewProxy).showSchedules(this.presenter.resolutions, this.presenter.indexOfSelectedResolution());
                    return;
                }
                return;
            case 2:
                ((MeetingListView) this.presenter.viewProxy).showRecords(this.presenter.frameRates, this.presenter.indexOfSelectedFrameRate());
                return;
            case 3:
                ((MeetingListView) this.presenter.viewProxy).refreshMeetings();
                return;
            case 4:
                ((MeetingListView) this.presenter.viewProxy).showMeetings(this.presenter.loopDelayOptions, this.presenter.indexOfSelectedLoopDelay());
                return;
            case 5:
                this.presenter.toggleVideoOption();
                return;
            case 6:
                this.presenter.toggleMicState();
                return;
            case 7:
                if (!confManager.isKeyPresent(confManager.getSize())) {
                    ((MeetingListView) this.presenter.viewProxy).showWarning(this.presenter.getStringById(R.string.wherror_no_per_to_do));
                    return;
                }
                StringBuilder sb = new StringBuilder();
                RoomInfo item = confManager.getItem();
                sb.append(this.presenter.getStringById(R.string.pt_more_are_you_sure_to_edit));
                // The quoted current mode is added only when room info exists.
                if (item != null) {
                    switch (item.getRoomType()) {
                        case 0:
                            stringById = this.presenter.getStringById(R.string.pt_more_meeting_cen_manager);
                            break;
                        case 1:
                            stringById = this.presenter.getStringById(R.string.pt_more_meeting_cen_report);
                            break;
                        default:
                            stringById = this.presenter.getStringById(R.string.pt_more_meeting_talk_free);
                            break;
                    }
                    sb.append("“").append(stringById).append("”");
                }
                sb.append(this.presenter.getStringById(R.string.pt_more_metting_model)).append(this.presenter.getStringById(R.string.pt_more_ma));
                // The chooser opens only when room info exists, and the room type is passed
                // alongside the mode list.
                if (item != null) {
                    ((MeetingListView) this.presenter.viewProxy).showFavorites(this.presenter.meetingModes, item.getRoomType());
                }
                return;
            case 9:
                this.presenter.toggleVideoState();
                return;
            case 10:
                ((MeetingListView) this.presenter.viewProxy).filterMeetings(this.presenter.nickName);
                return;
            case 11:
                ((MeetingListView) this.presenter.viewProxy).showEmptyList();
                return;
            case 12:
                this.presenter.rotateCamera();
                return;
            case 13:
                this.presenter.checkVersion();
                return;
            case 14:
                ((MeetingListView) this.presenter.viewProxy).showArchived(this.presenter.drawTypes, this.presenter.indexOfSelectedDrawType());
                return;
            case 15:
                this.presenter.toggleAutoJoinRoom();
                return;
            case 16:
                if (!confManager.isKeyPresent(confManager.getSize())) {
                    ((MeetingListView) this.presenter.viewProxy).showWarning(this.presenter.getStringById(R.string.pt_more_no_administrator));
                    return;
                } else if (confManager.getMap().size() == 0) {
                    ((MeetingListView) this.presenter.viewProxy).showWarning(this.presenter.getStringById(R.string.pt_more_no_one_is_waiting));
                    return;
                } else {
                    // The list is cleared and refilled in place rather than replaced. The adapter
                    // below is built only on the first call, with that list and with the presenter
                    // as its click listener.
                    if (this.presenter.joinRequests == null) {
                        this.presenter.joinRequests = new ArrayList();
                    } else {
                        this.presenter.joinRequests.clear();
                    }
                    for (Map.Entry<Long, String> entry : confManager.getMap().entrySet()) {
                        // Each map entry becomes a JoinRequest of its value and key, in the map's
                        // iteration order.
                        this.presenter.joinRequests.add(new JoinRequest(entry.getValue(), entry.getKey().longValue()));
                    }
                    if (this.presenter.joinRequestAdapter == null) {
                        MorePresenter2 morePresenter = this.presenter;
                        morePresenter.joinRequestAdapter = new WaitJoinRoomAdapter(((MeetingListView) this.presenter.viewProxy).getContext(), this.presenter.joinRequests);
                        this.presenter.joinRequestAdapter.setOnCustomClickListener(this.presenter);
                    }
                    ((MeetingListView) this.presenter.viewProxy).setRecordAdapter(this.presenter.joinRequestAdapter);
                    return;
                }
            case 18:
                Bundle bundle = new Bundle();
                // The current audio mode travels to the view under the key bundle_key_audio_mode.
                bundle.putInt("bundle_key_audio_mode", this.presenter.audioMode);
                ((MeetingListView) this.presenter.viewProxy).restoreMeetingListState(bundle);
                return;
            case 19:
                Bundle bundle2 = new Bundle();
                // Without a camera an empty bundle is passed, so the camera type and id keys are
                // absent.
                if (this.presenter.camera != null) {
                    bundle2.putInt("bundle_key_camera_type", this.presenter.camera.getCameraType());
                    bundle2.putInt("bundle_key_camera_id", this.presenter.camera.getCameraId());
                }
                ((MeetingListView) this.presenter.viewProxy).saveMeetingListState(bundle2);
                return;
            case 23:
                ((MeetingListView) this.presenter.viewProxy).applyMeetingArgs(new Bundle());
                return;
            case 25:
                // Passes 1 as the selection when the pipeline mode is 1 and 0 otherwise, so mode 2
                // gives 0.
                if (VideoPipeline.getMode() != 1) {
                    z = false;
                }
                ((MeetingListView) this.presenter.viewProxy).showPinned(this.presenter.decodeModes, z ? 1 : 0);
                return;
            default:
                return;
        }
    }
}
