/*
 * Builds and drives the meeting's "more" menu. loadMeetingState fills the adapter with rows 18,
 * 20, 5 and 21 from ConfManager device codes and saved preferences, and attaches listeners that
 * call back into the methods here. The switch methods change a device through ConfManager.getSlot
 * and copy the result into the matching row. Audio mode options come from the VoiceRouteManager
 * that readArguments takes from RoomPresenter2. User state callbacks travel through MoreHandler to
 * onUserChanged, and SelectionState events from EventBus update the mode row. readArguments must
 * run before loadAudioModes, since it creates items.
 */
package com.wh2007.meeting.presenter;

import android.os.Bundle;
import android.os.Message;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.common.util.VoiceRouteManager;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.meeting.event.PlaceholderModel;
import com.wh2007.meeting.event.SelectionState;
import com.wh2007.meeting.listener.ShareEvents;
import com.wh2007.meeting.model.MoreItem;
import com.wh2007.meeting.model.OptionItem;
import com.wh2007.meeting.more.base.BaseMeetingView;
import com.wh2007.meeting.more.view.MoreListHost;
import com.wh2007.meeting.more.view.MoreListView;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;
import com.wh2007.mvp.cache.PrefsUtil;
import com.wh2007.open.handler.BaseHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import shared.text.LogMessageBuilder;

public class MoreFragment extends BaseMeetingView<MoreListView> implements MoreListHost, ShareEvents {

    /**
     * Bound to this fragment; turns code 47 messages from onUserStateChanged into onUserChanged
     * calls.
     */
    private MoreHandler handler = new MoreHandler(this);

    /**
     * Package-private so the listener classes can read rows by position.
     */
    MoreListRvAdapter adapter;
    /**
     * Set from RoomPresenter2's sessionTimer in readArguments; when it stays null, loadAudioModes
     * and onItemSelected do nothing.
     */
    private VoiceRouteManager conferenceInfo;

    /**
     * The options last shown by loadAudioModes; onItemSelected indexes it with the picked
     * position, so it must match the list on screen.
     */
    private ArrayList<OptionItem> items;

    /**
     * Current audio mode code, read first from the intent extra and later from SelectionState
     * events; used to preselect an option in loadAudioModes.
     */
    private int audioMode;


    /**
     * 回声消除开关切换
     */
    final void toggleEchoCancellation() {
        if (adapter != null) {
            // Each preference reads -1 when unset, so the level defaults to 60 and the open flag
            // defaults to 0.
            int level = PrefsUtil.getInt2("echo_cancellation") == -1 ? 60 : PrefsUtil.getInt2("echo_cancellation");
            int echoOpen;
            if (PrefsUtil.getInt2("echo_cancellation_open") == -1) {
                echoOpen = 0;
            } else {
                echoOpen = PrefsUtil.getInt2("echo_cancellation_open");
            }
            List<? extends MoreItem> list = adapter.getItems();
            // Every row with id 22 gets setNeedButtonLine and setIsOpen values derived from the
            // flag as it was before this toggle.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId() == 22) {
                    list.get(i).setNeedButtonLine(echoOpen == 0 ? 0 : 8);
                    list.get(i).setIsOpen(echoOpen == 0);
                    adapter.notifyItemRangeChanged(i, i);
                }
            }
            // When the old flag is 0, 1 is stored and an id-21 row is appended unless the last row
            // already has id 21; otherwise 0 is stored and a trailing id-21 row is removed. Only
            // the last position is checked, e.g. with rows 18, 20, 5, 21 turning it off removes
            // the fourth row.
            if (echoOpen == 0) {
                PrefsUtil.putInt("echo_cancellation_open", 1);
                if (list.get(list.size() - 1).getId() != 21) {
                    adapter.addItem(new MoreItem(3, 21, R.drawable.ic_headset_switch,
                            getStringById(R.string.xml_more_echo_cancellation), LogMessageBuilder.formatNumber("", level), R.drawable.ic_go, false, 8,
                            8));
                }
                return;
            }
            PrefsUtil.putInt("echo_cancellation_open", 0);
            if (list.get(list.size() - 1).getId() == 21) {
                adapter.removeItem(list.size() - 1);
            }
        }
    }

    /**
     * 用户状态变化
     */
    private void onUserChanged(long userId) {
        ConfManager confRoom = ConfManager.getInstance();
        if (userId != confRoom.getSize()) {
            return; // 不是自己的就返回
        }
        // Device states are re-read from ConfManager instead of taken from the event: a non-zero
        // getCode(3) marks row 5 open, and a non-zero getCode(4) marks row 20 open.
        int audioState = confRoom.getCode(3);
        for (int i = 0; i < adapter.getItems().size(); i++) {
            int wID = adapter.getItems().get(i).getId();
            switch (wID) {
                case 5: {
                    boolean nowState = adapter.getItems().get(i).isIsOpen();
                    adapter.getItems().get(i).setIsOpen(audioState != 0);
                }
                break;
                default:
                    break;
            }
        }
        int videoState = confRoom.getCode(4);
        for (int i = 0; i < adapter.getItems().size(); i++) {
            int wID = adapter.getItems().get(i).getId();
            switch (wID) {
                case 20: {
                    adapter.getItems().get(i).setIsOpen(videoState != 0);
                }
                break;
                default:
                    break;
            }
        }
        // A single full refresh follows both passes.
        adapter.notifyDataSetChanged();
    }

    /**
     * 读取音频模式
     */
    final void loadAudioModes() {
        if (conferenceInfo != null) {
            // items is cleared before refilling so that positions match the new list. select stays
            // 0 if audioMode is not among the modes, and if it appears more than once the last
            // match wins; e.g. modes [1, 3, 5] with audioMode 3 give select 1.
            items.clear();
            List<Integer> modes = conferenceInfo.getAvailableModes();
            int select = 0;
            for (int i = 0; i < modes.size(); i++) {
                if (modes.get(i) == audioMode) {
                    select = i;
                }
                items.add(new OptionItem(modes.get(i), g.b(modes.get(i))));
            }

            viewProxy.showMoreList(items, select);
        }
    }

    /**
     * 音频按钮点击
     */
    final void applyAudioSwitch() {
        ConfManager confRoom = ConfManager.getInstance();
        int audioState = confRoom.getCode(3);
        boolean isAudioOpen;
        // When getCode(3) is 0 it requests getSlot(3, 1) and the row becomes open; otherwise it
        // requests getSlot(3, 0) and the row becomes closed. A non-zero result shows the warning
        // from g.a and leaves every row unchanged.
        if (audioState == 0) {  //判断是否已开音频，如果已开调ApplyDevice 关闭音频。
            int result = confRoom.getSlot(3, 1);
            if (result != 0) {
                viewProxy.showWarning(g.a((short) result));
                return;
            }
            isAudioOpen = true;
        } else {
            int result = confRoom.getSlot(3, 0);
            if (result != 0) {
                viewProxy.showWarning(g.a((short) result));
                return;
            }
            isAudioOpen = false;
        }
        for (int i = 0; i < adapter.getItems().size(); i++) {
            int wID = adapter.getItems().get(i).getId();
            switch (wID) {
                case 5: {
                    adapter.getItems().get(i).setIsOpen(isAudioOpen);
                }
                break;
                default:
                    break;
            }
        }
        // Only after a successful switch is a PlaceholderModel posted on the default EventBus,
        // before the list refresh.
        EventBus.getDefault().post(new PlaceholderModel());
        adapter.notifyDataSetChanged();
    }

    /**
     * 摄像按钮点击
     */
    final void applyMuteSwitch() {
        ConfManager confRoom = ConfManager.getInstance();

        int video = confRoom.getCode(4);
        boolean open;
        // Same pattern as applyAudioSwitch, but for device 4 and row 20; on success it posts a
        // SelectionState carrying the current audioMode.
        if (video == 0) {
            int result = confRoom.getSlot(4, 1);
            if (result != 0) {
                viewProxy.showWarning(g.a((short) result));
                return;
            }
            open = true;
        } else {
            int result = confRoom.getSlot(4, 0);
            if (result != 0) {
                viewProxy.showWarning(g.a((short) result));
                return;
            }
            open = false;
        }
        for (int i = 0; i < adapter.getItems().size(); i++) {
            int wID = adapter.getItems().get(i).getId();
            switch (wID) {
                case 20: {
                    adapter.getItems().get(i).setIsOpen(open);
                }
                break;
                default:
                    break;
            }
        }
        EventBus.getDefault().post(new SelectionState(4, audioMode, false));
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void readArguments() {
        Bundle bundle = viewProxy.getIntentData().getExtras();
        // Missing extras leave audioMode, items and conferenceInfo unset; a null RoomPresenter2
        // instance finishes the view before conferenceInfo is set.
        if (bundle == null) {
            return;
        }
        audioMode = bundle.getInt("bundle_key_audio_mode");
        items = new ArrayList<>();

        RoomPresenter confPresenter = RoomPresenter2.getInstance();
        if (confPresenter == null) {
            viewProxy.finishView();
            return;
        }

        conferenceInfo = confPresenter.sessionTimer;
    }

    @Override
    protected void releaseResources() {

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void loadMeetingState() {
        adapter = new MoreListRvAdapter(viewProxy.getContext());
        viewProxy.setMoreListAdapter(adapter);

        // Registration here pairs with the unregister in releaseResources; switchAudioModeCallback
        // only receives events while the fragment is registered.
        EventBus.getDefault().register(this);

        ConfManager confRoom = ConfManager.getInstance();
        int audioState = confRoom.getCode(3);

        int videoState = confRoom.getCode(4);
        int cloudVolumeEliminationStatus = PrefsUtil.getInt2("echo_cancellation_open") == -1 ? 0 : PrefsUtil.getInt2("echo_cancellation_open");
        // Uses the same defaults as toggleEchoCancellation: the level reads 60 when unset and is
        // shown through LogMessageBuilder.formatNumber.
        int cloudVolumeElimination = PrefsUtil.getInt2("echo_cancellation") == -1 ? 60 : PrefsUtil.getInt2("echo_cancellation");
        // 音频模式，音频，视频，音频回差

        String audioModName = getStringById(R.string.xml_more_switch_audio_mode);
        String audioMode1 = g.b(audioMode);
        // Rows are added in the order 18, 20, 5, 21, which leaves the id-21 row last, where
        // toggleEchoCancellation looks for it.
        adapter.addItem(new MoreItem(18, R.drawable.ic_headset_switch, audioModName, audioMode1, R.drawable.ic_go, false, 0, 0));

        String videoName = getStringById(R.string.xml_more_audio_mode);
        adapter.addItem(new MoreItem(1, 20, R.drawable.ic_mute_operation, videoName, videoState != 0, R.color.common_base_inverse_text, false, 8, 0));

        String audio = getStringById(R.string.xml_more_audio);
        adapter.addItem(new MoreItem(1, 5, R.drawable.ic_audio_black, audio, audioState != 0, R.color.common_base_inverse_text, false, 8, 0));

        String cveName = getStringById(R.string.xml_more_echo_cancellation);
        MoreItem moreItem = new MoreItem(3, 21, R.drawable.ic_audio_clear, cveName, LogMessageBuilder.formatNumber("", cloudVolumeElimination), R.drawable.ic_go, false, 8, 8);
        adapter.addItem(moreItem);

        adapter.setItemClickListener(new MenuItemClickListener(this));
        // Switches, the seek bar and row taps each keep their own listener.
        adapter.setViewHolderClickListener(new MenuValueListener(this));
        adapter.setViewHolderClickListener(new AudioModeItemClickListener(this)); //点击文字，音频模式选择
    }


    /**
     * 音频模式改变(成功改变后，会进入此)
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void switchAudioModeCallback(SelectionState event) {
        if (event == null) {
            return;
        }

        // Only enabled events whose primary id is not -1 change audioMode and the value shown on
        // row 18.
        if (event.isEnabled()) {
            if (event.getPrimaryId() == -1) {
                return;
            }
            audioMode = event.getPrimaryId();
            updateItemValue(18, g.b(event.getPrimaryId()));
        }
    }

    /**
     * A setMode result of 0 shows the option's label on row 18, 3 reloads and reshows the options,
     * and any other result changes nothing; it always returns true.
     */
    public boolean onItemSelected(int position) {
        if (conferenceInfo != null) {
            OptionItem item = items.get(position);
            int state = conferenceInfo.setMode(item.getCode());
            if (state == 0) {
                updateItemValue(18, item.getLabel());
            } else if (state == 3) {
                loadAudioModes();
            }
        }
        return true;
    }

    private void updateItemValue(int id, String value) {
        // Sets the value on every row with the given id, then refreshes the whole list.
        for (int i = 0; i < adapter.getItems().size(); i++) {
            int wID = adapter.getItems().get(i).getId();
            if (id == wID) {
                adapter.getItems().get(i).setValue(value);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 会议用户状态变化
     */
    @Override
    public void onUserStateChanged(short wErrCode, long userId, int device, int state) {
        // Only userId is read later by the handler; the device and state arguments are not stored.
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", wErrCode);
        bundle.putLong("userID", userId);
        Message message = handler.obtainMessage();
        message.what = 47;
        message.setData(bundle);
        handler.sendMessage(message);
    }

    static class MoreHandler extends BaseHandler<MoreFragment> implements Serializable {
        MoreHandler(MoreFragment moreFragment) {
            super(moreFragment);
        }

        @Override
        protected void handleMessage(MoreFragment thizObject, Message msg, Bundle bundle) {
            if (msg.what == 47 && bundle != null) {
                long userID = bundle.getLong("userID");
                thizObject.onUserChanged(userID);
            }
        }

        @Override
        protected void beforeQuitLooper(MoreFragment thizObject) {

        }
    }

}
