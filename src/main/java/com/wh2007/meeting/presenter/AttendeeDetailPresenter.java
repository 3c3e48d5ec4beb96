/*
 * Drives a details screen for one meeting attendee. It reads the attendee passed in the intent and
 * replaces it with the current record from ConfManager. It then fills a RecyclerView adapter with
 * action rows and turns taps on those rows into ConfManager calls, showing any nonzero result as a
 * warning. Each MeetingObserver callback packs its arguments into a Bundle and posts it to
 * AttendeeHandler under a message number. The handler then refreshes row levels, rebuilds the
 * rows, shows a warning or closes the screen. The click path and the message path share the
 * attendee field, its stored id and the adapter, which exists only after loadMeetingState runs.
 */
package com.wh2007.meeting.presenter;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.media.api.FrameListener;
import com.wh2007.meeting.listener.MeetingObserver;
import com.wh2007.meeting.model.MemberInfo;
import com.wh2007.meeting.more.base.BaseMeetingView;
import com.wh2007.meeting.more.view.AttendeeDetailHost;
import com.wh2007.meeting.more.view.AttendeeDetailView;
import com.wh2007.meeting.ui.adapters.AttendeeDetailRvAdapter;
import com.wh2007.open.handler.BaseHandler;
import shared.text.LogMessageBuilder;
import app.model.AttendeeInfo;
import app.model.RoomInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于展示与会者成员的信息视图
 */
public class AttendeeDetailPresenter extends BaseMeetingView<AttendeeDetailView> implements AttendeeDetailHost, MeetingObserver, FrameListener {

    /**
     * Created in loadMeetingState and null until then; buildMenuItems, findItemByType and the
     * click listener all read rows from it.
     */
    private AttendeeDetailRvAdapter adapter = null;
    /**
     * Holds the record returned by ConfManager, not the deserialized extra. readArguments and
     * messages 46 and 47 replace it with getAttendee results and rewrite its icon fields before
     * rows are built from it.
     */
    private AttendeeInfo attendee;
    /**
     * Id taken from the intent extra before the lookup. Messages 46 and 47 look the user up by
     * this stored id, so a refresh targets the same user after the attendee field has been swapped
     * for another object.
     */
    private long attendeeId;
    /**
     * Every callback below posts its data here under a message number instead of touching the view
     * directly; handleMessage receives this presenter back as its first argument.
     */
    private AttendeeHandler handler=new AttendeeHandler(this);

    /**
     * 显示还未同意会议
     */
    private void showNoAgreeMessage(long userId) {
        // getAttendee may return nothing for a user who has just left; no warning is shown then.
        AttendeeInfo attendeeInfo = ConfManager.getInstance().getAttendee(userId);
        if (attendeeInfo == null) return;
        // The text is the nickname in parentheses followed by the no-agree resource string; for
        // example, nickname X gives "(X)" and then that string.
        view.showWarning(LogMessageBuilder.create("(").append(attendeeInfo.getNickName()).append(")").append(getStringById(R.string.pt_attendee_no_agree)).toString());
    }

    /**
     * Handles message 33. Only a result for the local user (the getSize value) stops here with
     * finishView; any other id is dropped at that point.
     */
    private void handleResult(short resultCode, long userId) {
        // The destination id is compared with the getSize value, which this class uses as the
        // local user's id. Any other id closes the screen, and only a result for that id goes on
        // to the checks below.
        if(userId!=ConfManager.getInstance().getSize()){
            view.finishView();
            return;
        }
        // A nonzero result code ends here. With zero, the share row is refreshed only while an
        // attendee is shown and its id equals the destination id.
        if (resultCode == 0) {
            if (attendee == null) {
                return;
            }
            if (userId == attendee.getID()) {

                // The view's context is cast to FragmentActivity, so this call requires the view
                // to be hosted in one.
                ConfManager.getInstance().startActivity((FragmentActivity) view.getContext(), 2007, 2, 11, R.drawable.bg_null, R.drawable.bg_null);

                // Row id 1 is the share row; if the rows have not been built yet, nothing is
                // refreshed.
                MemberInfo item = findItemByType(1);
                if (item == null) {
                    return;
                }
                // The level comes from a fresh ConfManager lookup, so the row follows the current
                // state rather than the cached attendee object.
                item.setLevel(g.b(ConfManager.getInstance().getAttendee(attendee.getID())));

                // The level is changed in place on the existing MemberInfo, so the adapter has to
                // be told to redraw.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds every row from the current attendee. Row ids: 0 chat, 1 share, 2 audio, 8 mute
     * (the own microphone for oneself), 7 kick out (others only), 3 to 6 for the watchable video
     * streams. The click handler switches on these ids, so both places must change together.
     */
    private void buildMenuItems() {
        // Clearing first lets messages 46 and 47 call this again without duplicating rows.
        adapter.clearItems();

        // The chat icon is set to the same value on every build, before the chat row reads it.
        attendee.setIconChat((short) 208);

        boolean isSelf = false;
        // The attendee counts as oneself when its id equals the getSize value. The flag goes into
        // each row and also suppresses the kick-out row.
        if (attendee.getID() == ConfManager.getInstance().getSize()) {
            isSelf = true;
        }

        // Rows are added in this order: chat, share, audio, row 8, kick-out for others only, then
        // the video rows. findItemByType returns the first match, so ids must stay unique. Taps on
        // row 8 go to handleVideoState, and the row carries status bit 128.
        boolean finalIsSelf = isSelf;
        //聊天
        adapter.addItem(new MemberInfo(0, finalIsSelf, getStringById(R.string.pt_chat_details_chat),
                attendee.getIconChat(), attendee.getIconVolume()));
        //共享
        adapter.addItem(new MemberInfo(1, finalIsSelf, attendee.getNickName(), attendee.getIconShare(), attendee.getIconVolume()));
        //禁言
        adapter.addItem(new MemberInfo(2, finalIsSelf, attendee.getNickName(), attendee.getIconAudio(), attendee.getIconVolume()));

        //视频
        adapter.addItem(new MemberInfo(8, finalIsSelf, attendee.getNickName(), attendee.getIconAudio(), attendee.getIconVolume(), attendee.getStatusBit(128)));
        //踢出
        if (!finalIsSelf) {
            // Added only when the attendee is not oneself, with a fixed false self flag.
            adapter.addItem(new MemberInfo(7, false, getStringById(R.string.pt_chat_details_kick_out), attendee.getIconAudio(), attendee.getIconVolume()));
        }

        //观看视频
        int nVideo = g.g(attendee.getVMask());
        // One row per count from g.g, capped at four by the break below. A count of 2 adds ids 3
        // and 4, a count of 6 adds ids 3 to 6 and stops, and a count of zero or less adds no video
        // row.
        for (int i = 0; i < nVideo; i++) {
            switch (i) {
                case 0:
                    adapter.addItem(new MemberInfo(3, finalIsSelf, getStringById(R.string.pt_chat_details_video_one), attendee.getIconVideo(), attendee.getIconVolume()));
                    break;
                case 1:
                    adapter.addItem(new MemberInfo(4, finalIsSelf, getStringById(R.string.pt_chat_details_video_two), attendee.getIconVideo(), attendee.getIconVolume()));
                    break;
                case 2:
                    adapter.addItem(new MemberInfo(5, finalIsSelf, getStringById(R.string.pt_chat_details_video_three), attendee.getIconVideo(), attendee.getIconVolume()));
                    break;
                case 3:
                    adapter.addItem(new MemberInfo(6, finalIsSelf, getStringById(R.string.pt_chat_details_video_four), attendee.getIconVideo(), attendee.getIconVolume()));
                    break;
                default:
                    adapter.addItem(new MemberInfo(3, finalIsSelf, getStringById(R.string.pt_chat_details_video_one), attendee.getIconVideo(), attendee.getIconVolume()));
                    break;
            }
            // Stops after the fourth row (id 6), because the click handler has cases only for ids
            // 3 to 6.
            if (i == 3) {
                break;
            }
        }
    }

    @Override
    protected void readArguments() {
        // A missing extras bundle or a missing attendee_info key leaves attendee null, which
        // loadMeetingState treats as a closed meeting.
        Bundle bundle = view.getIntentData().getExtras();
        if (bundle != null) {
            attendee = (AttendeeInfo) bundle.getSerializable("attendee_info");
            if(attendee==null) return;
            // The id is kept from the extra before the lookup replaces the object.
            this.attendeeId=attendee.getID();
            // getAttendee may give null if the user has left in the meantime; the field then
            // stays null and loadMeetingState shows the meeting-closed warning.
            attendee = ConfManager.getInstance().getAttendee(attendeeId);
            if (attendee == null) return;

            // The four icon fields are filled here because buildMenuItems and the view read them.
            // Messages 46 and 47 repeat the same four steps after each refresh.
            attendee.setIconAudio(g.a(attendee));

            attendee.setIconIdentity(g.a(attendee.getIdentity()));

            attendee.setIconShare(g.b(attendee));

            attendee.setIconVideo(g.a(attendee, (byte) 0));

        }
    }

    @Override
    protected void releaseResources() {
        // Shuts down the handler that every callback posts to.
        this.handler.quit();
    }

    @Override
    protected void loadMeetingState() {
        // Null here means the extras had no attendee or the user could not be found. The screen
        // warns and finishes without creating the adapter, so no rows exist.
        if (attendee == null) {
            view.showWarning(getStringById(R.string.pt_single_video_metting_close));
            view.finishView();
            return;
        }
        // The adapter must be created and handed to the view before buildMenuItems fills it.
        view.setDetailListener(attendee);
        adapter = new AttendeeDetailRvAdapter(view.getContext());
        view.setDetailAdapter(adapter);
        buildMenuItems();
        // Ids 3 to 6 carry stream index 0 to 3 in the "index" extra with "from" = 1.
        adapter.setViewHolderClickListener((holder, position) -> {
            // Rapid repeated taps are dropped before any ConfManager call is made.
            if(((AttendeeDetailView)view).isFastClick()) return;
            // The row id, not the list position, picks the action, so reordering rows in
            // buildMenuItems does not change what a tap does.
            MemberInfo item = (MemberInfo) adapter.getItems().get(position);
            int id = item.getId();
            // A new bundle is made for each tap; only cases 0 and 3 to 6 put anything in it.
            Bundle bundle = new Bundle();
            switch (id) {
                case 0:
                    //聊天
                    //如果聊天对象不是自己时
                    if (attendee.getID() != ConfManager.getInstance().getSize()) {
                        // For oneself the bundle stays empty, so restoreDetailState receives no
                        // attendee_info.
                        bundle.putSerializable("attendee_info", attendee);
                    }
                    ((AttendeeDetailView) view).restoreDetailState(bundle);
                    break;
                case 1:
                    // On one's own share row while isRunning is true, recording starts only if
                    // getPosition equals one's own id; otherwise another user's share is reported.
                    // While not running, getRecordState is read and any nonzero code becomes a
                    // warning.
                    if (attendee.getID() == ConfManager.getInstance().getSize()) {
                        if (ConfManager.getInstance().isRunning()) {
                            if (ConfManager.getInstance().getSize() == ConfManager.getInstance().getPosition()) {
                                ConfManager.getInstance().startRecord();
                                ConfManager.getInstance().reset();
                            } else {
                                ((AttendeeDetailView) view).showWarning(getStringById(R.string.pt_room_other_share));
                            }
                        } else {
                            int nResult = ConfManager.getInstance().getRecordState();
                            if (nResult != 0) {
                                ((AttendeeDetailView) view).showWarning(g.a((short) nResult));
                            }
                        }
                        break;
                    }

                    // 判断是否有权限
                    boolean canIDo = ConfManager.getInstance().isKeyPresent(ConfManager.getInstance().getSize());
                    if (!canIDo) {
                        ((AttendeeDetailView) view).showWarning(getStringById(R.string.wherror_no_per_to_do));
                        break;
                    }
                    // The level stored on the share row by handleResult or message 34 picks the
                    // action: 305 calls getRoomState with false, and 304 calls it with true.
                    if (item.getLevel() == 305) {
                        //降为普通与会者
                        int nError = ConfManager.getInstance().getRoomState(attendee.getID(), false);
                        if (nError != 0) {
                            ((AttendeeDetailView) view).showWarning(g.a((short) nError));
                        }
                        break;
                    }
                    if (item.getLevel() == 304) {
                        //提升为主持人
                        if (ConfManager.getInstance().isRunning() && ConfManager.getInstance().getPosition() != attendee.getID()) {
                            ((AttendeeDetailView) view).showWarning(getStringById(R.string.pt_room_other_share));
                            break;
                        }
                        // Reached only when nothing is running or getPosition already equals this
                        // attendee's id. A zero result shows the invite text with the nickname in
                        // parentheses.
                        int nError = ConfManager.getInstance().getRoomState(attendee.getID(), true);
                        if (nError != 0) {
                            ((AttendeeDetailView) view).showWarning(g.a((short) nError));
                        } else {
                            ((AttendeeDetailView) view).showWarning(getStringById(R.string.act_menu_invite1) + "(" +
                                    attendee.getNickName()+ ")" + getStringById(R.string.act_menu_invite2));
                        }
                        break;
                    }

                    // Any other level only reports a share by someone else while running;
                    // otherwise the tap has no effect.
                    if (ConfManager.getInstance().isRunning() && ConfManager.getInstance().getPosition() != attendee.getID()) {
                        ((AttendeeDetailView) view).showWarning(getStringById(R.string.pt_room_other_share));
                        break;
                    }
                    break;
                // Looks the attendee up again so the audio action works on current state.
                // showStatusError returns early if the lookup finds nobody.
                case 2:
                    //音频
                    showStatusError(ConfManager.getInstance().getAttendee(attendee.getID()), attendee.getID() == ConfManager.getInstance().getSize());
                    break;
                case 3:
                    //观看视频1
                    bundle.putLong("id", attendee.getID());
                    // Rows 3 to 6 each build the same four keys for saveDetailState; only the
                    // index value differs between them.
                    bundle.putInt("index", 0);
                    bundle.putString("name", attendee.getNickName());
                    bundle.putInt("from", 1);
                    ((AttendeeDetailView) view).saveDetailState(bundle);
                    break;
                case 4:
                    //观看视频2
                    bundle.putLong("id", attendee.getID());
                    bundle.putInt("index", 1);
                    bundle.putString("name", attendee.getNickName());
                    bundle.putInt("from", 1);
                    ((AttendeeDetailView) view).saveDetailState(bundle);
                    break;
                case 5:
                    //观看视频3
                    bundle.putLong("id", attendee.getID());
                    bundle.putInt("index", 2);
                    bundle.putString("name", attendee.getNickName());
                    bundle.putInt("from", 1);
                    ((AttendeeDetailView) view).saveDetailState(bundle);
                    break;
                case 6:
                    //观看视频4
                    bundle.putLong("id", attendee.getID());
                    bundle.putInt("index", 3);
                    bundle.putString("name", attendee.getNickName());
                    bundle.putInt("from", 1);
                    ((AttendeeDetailView) view).saveDetailState(bundle);
                    break;
                // Kick-out uses the same permission check as the share row, then calls getKeyIndex
                // with the target id and shows any nonzero code.
                case 7:
                    //踢出
                    if (!ConfManager.getInstance().isKeyPresent(ConfManager.getInstance().getSize())) {
                        ((AttendeeDetailView) view).showWarning(getStringById(R.string.wherror_no_per_to_do));
                        break;
                    }
                    int nKick = ConfManager.getInstance().getKeyIndex(attendee.getID());
                    if (nKick != 0) {
                        ((AttendeeDetailView) view).showWarning(g.a((short) nKick));
                    }
                    break;
                // Like the audio row, this passes a fresh lookup and whether the attendee is
                // oneself.
                case 8:
                    //视频
                    handleVideoState(ConfManager.getInstance().getAttendee(attendee.getID()), attendee.getID() == ConfManager.getInstance().getSize());
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Acts on the audio state code from g.a: 201/203 release the speaker, 202/204 request it, 205
     * releases for oneself and requests for others.
     */
    private void showStatusError(AttendeeInfo attendeeInfo, boolean isMe) {
        ConfManager confMgr = ConfManager.getInstance();
        // A null lookup, for example for a user who has left, returns without any call or warning.
        if(attendeeInfo==null) return;
        //按音频状态码处理
        switch (g.a(attendeeInfo)) {
            case 201:
            case 203:
                // Both branches make the same getKeyCount call on the target id, so isMe makes no
                // difference for codes 201 and 203.
                if (isMe) {
                    int nResult = confMgr.getKeyCount(attendeeInfo.getID());
                    if (0 != nResult) {
                        view.showWarning(g.a((short) nResult));
                    }
                } else {
                    int nResult = confMgr.getKeyCount(attendeeInfo.getID());
                    if (nResult != 0) {
                        view.showWarning(g.a((short) nResult));
                    }
                }
                break;
            case 202:
            case 204:
                int nResult;
                if (isMe) {
                    // For oneself, getAdapterIndex is the only call made.
                    nResult = confMgr.getAdapterIndex(attendeeInfo.getID());
                    if (nResult != 0) {
                        view.showWarning(g.a((short) nResult));
                    }
                } else {
                    RoomInfo roomInfo = confMgr.getItem();
                    ArrayList<AttendeeInfo> attendeeInfos = confMgr.getRoomList();
                    // In a room of type 2, and only when the local id has isKeyPresent, each
                    // listed attendee from index 1 onward that has a decoder but no key gets a
                    // getKeyCount call before the target's call. The list's first element is never
                    // visited.
                    if (roomInfo != null && roomInfo.getRoomType()==2) {
                        Boolean isCanIDo = confMgr.isKeyPresent(confMgr.getSize());
                        if (isCanIDo == true) {
                            for (int i = 1; i < attendeeInfos.size(); i++) {
                                if (confMgr.hasDecoder(attendeeInfos.get(i).getID())) {
                                    if (!confMgr.isKeyPresent(attendeeInfos.get(i).getID())) {
                                        //不关注结果
                                        confMgr.getKeyCount(attendeeInfos.get(i).getID());
                                    }
                                }
                            }
                        }
                    }
                    // The target's call runs whether or not the loop above ran, and only its
                    // result is reported.
                    nResult = confMgr.getAdapterIndex(attendeeInfo.getID());
                    //显示错误信息
                    if (nResult != 0) {
                        view.showWarning(g.a((short) nResult));
                    }
                }
                break;
            case 205:
                // Code 205 splits on isMe: getKeyCount for oneself and getAdapterIndex for others.
                // For example, with isMe false the target id goes to getAdapterIndex.
                if (isMe) {
                    nResult = confMgr.getKeyCount(attendeeInfo.getID());
                    //显示错误信息
                    if (nResult != 0) {
                        view.showWarning(g.a((short) nResult));
                    }
                } else {
                    nResult = confMgr.getAdapterIndex(attendeeInfo.getID());
                    //显示错误信息
                    if (nResult != 0) {
                        view.showWarning(g.a((short) nResult));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onUserLeft(long userID) {
        // The base class handles the departure first. Message 48 then carries the id so that
        // showNoAgreeMessage runs on the handler.
        super.onUserLeft(userID);
        Bundle bundle = handler.obtainBundle();
        bundle.putLong("userID", userID);
        sendMessage(48, bundle);
    }

    /**
     * Sends a message number with an optional bundle. The handler's cases return at once when the
     * bundle is missing, and every caller here supplies one.
     */
    private void sendMessage(int what, Bundle data) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        if (data != null) {
            msg.setData(data);
        }
        handler.sendMessage(msg);
    }

    /**
     * The parameter shadows the attendee field, so this method works only on the freshly looked-up
     * object passed in.
     */
    private void handleVideoState(AttendeeInfo attendee, boolean isMe) {
        ConfManager confMgr = ConfManager.getInstance();
        if(attendee==null) return;
        // Status bit 128 is read before the branch but used only for other attendees.
        boolean receiveVideo = attendee.getStatusBit(128);
        if (isMe) {
            //点击自己开启或者关闭摄像头
            int nResult = confMgr.getCode(3);
            if (nResult == 0) {
                nResult = confMgr.getSlot(3, 1);
            } else {
                nResult = confMgr.getSlot(3, 0);
            }
            //显示错误信息
            if (nResult != 0) {
                view.showWarning(g.a((short) nResult));
            }
            return;
        }
        //非自己
        //如果对方属于视频观看状态
        if (receiveVideo) {
            //属于观看对方视频状态，属于取消观看
            int nResult = confMgr.getRoomIndex(attendee.getID(), 3, 0);
            if (nResult != 0) {
                view.showWarning(g.a((short) nResult));
            }
        } else {
            // With the bit set the last argument is 0, and with it clear it is 1; for example, bit
            // 128 set sends getRoomIndex(id, 3, 0).
            int nResult = confMgr.getRoomIndex(attendee.getID(), 3, 1);
            if (nResult != 0) {
                view.showWarning(g.a((short) nResult));
            }
        }
    }

    @Override
    public void onCancelResult(short resultCode, long opID, long cancelID) {
        // Becomes message 32. Only cancelID is compared with the shown attendee, and on a match
        // the audio row level is recomputed.
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("opID", opID);
        bundle.putLong("cancelID", cancelID);
        sendMessage(32, bundle);
    }

    @Override
    public void onSpeakerChanged(short resultCode, long opID, long speaker) {
        // Becomes message 31, which refreshes the audio row (id 2) for the shown attendee.
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("opID", opID);
        bundle.putLong("speakerID", speaker);
        sendMessage(31, bundle);
    }

    @Override
    public void onRoomUserInfo(short errorID, int channel, long dwUserID, AttendeeInfo userInfo) {
        // Posted as message 5 with the error code, room id, user id and info object.
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", errorID);
        bundle.putInt("roomID", channel);
        bundle.putLong("userID", dwUserID);
        bundle.putSerializable("info", userInfo);
        sendMessage(5, bundle);
    }

    /**
     * Linear search that returns the first row with the given id, or null when none matches; every
     * caller returns early on null.
     */
    private MemberInfo findItemByType(int type) {
        List<? extends MemberInfo> items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == type) {
                return items.get(i);
            }
        }
        return null;
    }

    @Override
    public void onSwitchResult(short resultCode, long opID, long dstID, String chatMsg) {
        // opID and chatMsg are not forwarded; message 33 carries only the result code and
        // destination id to handleResult.
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("dstID", dstID);
        sendMessage(33, bundle);
    }

    @Override
    public void onUserInfo(short resultCode, long dwUserID, AttendeeInfo userInfo) {
        // Message 26 closes the screen when this info concerns the shown attendee.
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("userID", dwUserID);
        bundle.putSerializable("info", userInfo);
        sendMessage(26, bundle);
    }

    @Override
    public void onTransferResult(short resultCode, long opID, long dstID) {
        // Message 34 recomputes the share row (id 1) level for the shown attendee; opID is
        // dropped.
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("dstID", dstID);
        sendMessage(34, bundle);
    }

    @Override
    public void onUserStateChanged(short errorID, long dwUserID, int channel, int dwRoomState) {
        // Only the user id is read downstream: message 47 refreshes the attendee and rebuilds
        // every row.
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", errorID);
        bundle.putLong("userID", dwUserID);
        sendMessage(47, bundle);
    }

    @Override
    public void onAudioStateResult(short errorID, long dwUserID, int channel, int dwAudioState) {
        // Message 46 runs the same full refresh as message 47.
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", errorID);
        bundle.putLong("userID", dwUserID);
        sendMessage(46, bundle);
    }

    @Override
    public void onUserIdChanged(int channel, long dwUserID) {
        //视频麦克风的状态
        Bundle bundle = handler.obtainBundle();
        // Id changes reuse message 47, so the shown attendee is refreshed when the id matches.
        bundle.putLong("userID", dwUserID);
        sendMessage(47, bundle);

    }

    @Override
    public void onDstGranted(short resultCode, long opID, long muteID, boolean muteState) {
        Bundle bundle = handler.obtainBundle();
        // Only muteID is forwarded as message 47; the result code and mute flag are not passed on.
        bundle.putLong("userID", muteID);
        sendMessage(47, bundle);

    }

    @Override
    public void onGrantResult(short resultCode, long opID, long dstID, boolean bGrant) {
        // a role change (chair, temporary admin) refreshes the details as a granted right does
        onDstGranted(resultCode, opID, dstID, bGrant);
    }

    @Override
    public void onFrame(long lpBuffer, int lSize) {

    }

    /**
     * Static nested, so it holds no implicit reference to the presenter. The presenter is handed
     * to BaseHandler and comes back as the first argument of handleMessage.
     */
    static class AttendeeHandler extends BaseHandler {

        AttendeeHandler(AttendeeDetailPresenter presenter) {
            super(presenter);
        }

        @Override
        protected void beforeQuitLooper(Object o) {
            AttendeeDetailPresenter presenter = (AttendeeDetailPresenter) o;

        }

        @Override
        protected void handleMessage(Object o, Message msg, Bundle dataBundle) {
            // Every case except 33 and 48 compares the posted id with the shown attendee before
            // acting.
            AttendeeDetailPresenter presenter = (AttendeeDetailPresenter) o;
            switch (msg.what) {
                case 26: {
                    if (dataBundle == null) {
                        return;
                    }
                    long userId = dataBundle.getLong("userID");
                    // Like 31, 32 and 34, messages 26, 46 and 47 skip when no attendee was found.
                    if (presenter.attendee != null && userId == presenter.attendee.getID()) {
                        // Info about the shown attendee ends the screen rather than updating it.
                        presenter.view.finishView();
                    }
                    break;
                }
                case 31: {
                    if (dataBundle == null) {
                        return;
                    }
                    long speakerID = dataBundle.getLong("speakerID");
                    if (presenter.attendee!= null && speakerID == presenter.attendee.getID()) {
                        MemberInfo item = presenter.findItemByType(2);
                        // hasAttendee is checked before getAttendee, so a user who has already
                        // left is not looked up.
                        if (item == null || !ConfManager.getInstance().hasAttendee(presenter.attendee.getID())) {
                            return;
                        }
                        item.setLevel(g.a(ConfManager.getInstance().getAttendee(presenter.attendee.getID())));
                        presenter.adapter.notifyDataSetChanged();
                    }
                    break;

                }
                case 32: {
                    if (dataBundle == null) {
                        return;
                    }
                    long cancelID = dataBundle.getLong("cancelID");
                    if (presenter.attendee != null && cancelID == presenter.attendee.getID()) {
                        MemberInfo item = presenter.findItemByType(2);
                        if (item == null || !ConfManager.getInstance().hasAttendee(presenter.attendee.getID())) {
                            return;
                        }
                        item.setLevel(g.a(ConfManager.getInstance().getAttendee(presenter.attendee.getID())));
                        presenter.adapter.notifyDataSetChanged();
                    }
                    break;
                }
                case 33: {
                    if (dataBundle == null) {
                        return;
                    }
                    short resultCode = dataBundle.getShort("resultCode");
                    long dstID = dataBundle.getLong("dstID");
                    // No attendee check is made here; handleResult does its own id checks and may
                    // close the screen.
                    presenter.handleResult(resultCode, dstID);
                    break;
                }
                case 34: {
                    if (dataBundle == null) {
                        return;
                    }
                    long dstID = dataBundle.getLong("dstID");
                    if (presenter.attendee != null && dstID == presenter.attendee.getID()) {
                        MemberInfo item = presenter.findItemByType(1);
                        if (item == null || !ConfManager.getInstance().hasAttendee(presenter.attendee.getID())) {
                            return;
                        }
                        item.setLevel(g.b(ConfManager.getInstance().getAttendee(presenter.attendee.getID())));
                        presenter.adapter.notifyDataSetChanged();
                    }
                    break;
                }
                case 47: {
                    if(dataBundle==null) return;
                    long userID = dataBundle.getLong("userID");
                    if (presenter.attendee != null && userID == presenter.attendee.getID()) {
                        //更新状态
                        AttendeeInfo refreshed = ConfManager.getInstance().getAttendee(presenter.attendeeId);
                        if (refreshed == null) break;
                        // Replacing the field means later taps and messages use the refreshed
                        // object. Its icons are then recomputed in the same order as in
                        // readArguments.
                        presenter.attendee = refreshed;
                        presenter.attendee.setIconAudio(g.a(presenter.attendee));
                        presenter.attendee.setIconIdentity(g.a(presenter.attendee.getIdentity()));
                        presenter.attendee.setIconShare(g.b(presenter.attendee));
                        presenter.attendee.setIconVideo(g.a(presenter.attendee, (byte) 0));
                        // The view gets the new object before the rows are rebuilt from it.
                        presenter.view.setDetailListener(presenter.attendee);
                        presenter.buildMenuItems();
                    }
                    break;
                }
                case 46: {
                    if(dataBundle==null) return;
                    long userID = dataBundle.getLong("userID");
                    if (presenter.attendee != null && userID == presenter.attendee.getID()) {
                        //更新状态
                        AttendeeInfo refreshed = ConfManager.getInstance().getAttendee(presenter.attendeeId);
                        if (refreshed == null) break;
                        // Same refresh as message 47, including the lookup by the stored id.
                        presenter.attendee = refreshed;
                        presenter.attendee.setIconAudio(g.a(presenter.attendee));
                        presenter.attendee.setIconIdentity(g.a(presenter.attendee.getIdentity()));
                        presenter.attendee.setIconShare(g.b(presenter.attendee));
                        presenter.attendee.setIconVideo(g.a(presenter.attendee, (byte) 0));
                        presenter.view.setDetailListener(presenter.attendee);
                        presenter.buildMenuItems();
                    }
                    break;
                }
                case 48: {
                    if (dataBundle == null) {
                        return;
                    }
                    long selectId = dataBundle.getLong("userID");
                    // Runs for any departing user, since no id check is made against the shown
                    // attendee.
                    presenter.showNoAgreeMessage(selectId);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
