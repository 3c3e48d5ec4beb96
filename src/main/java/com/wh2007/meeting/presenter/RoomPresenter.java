/*
 * Relays conference-engine callbacks to the meeting screen. Most handlers pass the event to the
 * base class where needed, copy its arguments into a Bundle under fixed keys and post it with a
 * numeric code through handler via sendMessage, so the work happens where handler processes
 * messages. Alongside this, it keeps the displayed user-id list and a bounded chat history that
 * addChatMessage fills and republishes on EventBus. It also keeps per-user loud-audio timing that
 * onFrame turns into message 95 once loadMeetingState has registered it for frames. handler must
 * be assigned before callbacks arrive, since nearly every one dereferences it, and a nested
 * ServiceConnection holds the float-view service binder while connected.
 */
package com.wh2007.meeting.presenter;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import com.example.wanghuimeeting.R;
import com.wh2007.common.util.VoiceRouteManager;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.media.api.FrameListener;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.event.SelectionState;
import com.wh2007.meeting.listener.Identifiable;
import com.wh2007.meeting.listener.Tagged;
import com.wh2007.meeting.model.ChatMessage;
import com.wh2007.meeting.model.SelectItem;
import com.wh2007.meeting.more.base.BaseMeetingView;
import com.wh2007.meeting.more.view.RoomControlView;
import com.wh2007.meeting.service.FloatViewService;
import com.wh2007.meeting.ui.adapters.RoomButtonRvAdapter;
import com.wh2007.scrshare.mark.MarkMove;

import org.greenrobot.eventbus.EventBus;

import app.model.AttendeeInfo;
import app.model.RoomInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class RoomPresenter extends BaseMeetingView<RoomControlView> implements Tagged, Identifiable, FrameListener, VoiceRouteManager.VoiceStateListener
{
    /**
     * Tracks the float-view service binder: connecting fills floatService, and losing the
     * connection clears both it and serviceConnection, so a null floatService means no usable
     * service.
     */
    public class FloatServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the bound service returns a FloatViewService.LocalBinder; any other
            // binder type throws ClassCastException here.
            floatService = (FloatViewService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the connection is lost unexpectedly, not on unbindService,
            // so after a normal unbind these fields keep their values.
            serviceConnection = null;
            floatService = null;
        }
    }

    public boolean isMicOpen = false;

    public boolean isCameraOpen = false;

    public boolean isSpeakerOn = false;

    public boolean isRecording = false;

    public boolean isScreenSharing = false;

    /**
     * Live list of user ids in display order; getUserIds hands this same object out, so callers'
     * changes land here, and addUserId allows one id to appear more than once.
     */
    public List<Long> userIds = new ArrayList<>();

    public int maxVisibleUsers = 4;

    public long lastEventTime = 0;

    public long lastStatusTime = 0;

    /**
     * Per-user time in milliseconds at which the current run of loud frames began; 0 or absent
     * means no run is in progress. Only read and written inside onFrame while volumeLock is held.
     */
    public HashMap<Long,Long> userVolumeTimes = new HashMap<>();

    long lastPollTime;

    public long meetingId;

    /**
     * Chat history filled by addChatMessage and read by getChatMessages; trimming keeps it from
     * growing much past 500 entries.
     */
    private List<ChatMessage> chatMessages = new ArrayList<>();

    public int viewMode = 0;

    /**
     * Serializes onFrame calls so that userVolumeTimes and lastVolumeEventTime are checked and
     * updated together.
     */
    private ReentrantLock volumeLock = new ReentrantLock();

    /**
     * Time of the most recent loud frame from any user; a gap of more than five seconds makes
     * onFrame drop every user's run.
     */
    private long lastVolumeEventTime = 0;

    public long lastVolumeTime = 0;

    public String statusText = "";

    public FloatServiceConnection serviceConnection;

    public FloatViewService.LocalBinder floatService;

    public List<Long> pendingUserIds = new ArrayList<>();

    /**
     * Target of every sendMessage call; most callbacks below dereference it without a null check,
     * so it must be assigned before the conference engine starts calling in.
     */
    public RoomPresenter2.MessageHandler handler;

    public int unreadCount = 0;

    /**
     * Package-private and empty: fields start at their declared defaults, and handler stays null
     * until assigned.
     */
    RoomPresenter() {
    }

    @Override
    protected void loadMeetingState() {
        // Registers for per-user audio volume frames; from then on onFrame receives them, and
        // before this no speaking detection happens.
        ConfManager.getInstance().addFrameListener((FrameListener) this);
    }

    /**
     * With viewMode 1 callers get a fresh empty list, which hides every user; otherwise they get
     * the live list itself, not a copy.
     */
    public List<Long> getUserIds() {
        if(userIds == null){
            return new ArrayList<>();
        }
        if(viewMode == 1){
            return new ArrayList<>();
        }
        return userIds;
    }

    int getUserCount() {
        return userIds == null ? 0 : userIds.size();
    }

    public void onAudioFocusGain() {
        ConfManager.getInstance().pauseCapture();
    }

    public void onAudioFocusLoss() {
        // Both focus loss and transient loss with ducking call clear(); plain transient loss
        // further down does nothing.
        ConfManager.getInstance().clear();
    }

    public void onAudioFocusLossTransientCanDuck() {
        ConfManager.getInstance().clear();
    }

    public VoiceRouteManager sessionTimer;

    void removeUserId(long userId) {
        if(userIds == null){
            return;
        }
        // Removes only the first entry equal to userId, so with duplicates the rest remain; an id
        // that is not present leaves the list unchanged.
        userIds.remove(Long.valueOf(userId));
    }

    void removeUserAt(int position) {
        if(userIds == null){
            return;
        }
        // No bounds check: a position outside 0 to size-1 throws IndexOutOfBoundsException.
        userIds.remove(position);
    }

    void addUserId(long userId) {
        if(userIds == null){
            return;
        }
        // Appends without looking for an existing entry, so the same id can be added twice.
        userIds.add(userId);
    }

    void insertUserId(int position, long userId) {
        if(userIds == null){
            return;
        }
        // position must lie in 0 to size; entries from position onward shift right by one.
        userIds.add(position,userId);
    }

    long getUserId(int position) {
        // A position at or past the size returns 0 instead of throwing; a negative position still
        // throws IndexOutOfBoundsException.
        if(userIds == null || userIds.size() <=position ){
            return 0;
        }
        return userIds.get(position);
    }

    /**
     * Turns one room setting into a chat notice: type selects which RoomInfo value is read, and
     * the ChatMessage gets that same number as its type plus the value as text before going
     * through addChatMessage. Missing room info, or a type outside 2 to 10, adds nothing.
     */
    public void sendPrivilegeChange(int type) {
        RoomInfo roomInfo =  ConfManager.getInstance().getItem();
        if(roomInfo == null){
            return;
        }
        // Read for every type, but only case 10 uses it.
        int roomIsLocked = roomInfo.getRoomIsLocked();
            switch (type) {
                case 2://视频
                    ChatMessage chatMessage = new ChatMessage();
                    // The privilege value passes through g.f before becoming the message text;
                    // cases 3 to 8 do the same with their own getter.
                    chatMessage.buildMsg(2, com.bumptech.glide.q.g.f(roomInfo.getVideoPrivilege()));
                    addChatMessage(chatMessage);
                    break;
                case 3://文本
                    ChatMessage chatMessage1 = new ChatMessage();
                    chatMessage1.buildMsg(3, com.bumptech.glide.q.g.f(roomInfo.getTextPrivilege()));
                    addChatMessage(chatMessage1);
                    break;
                case 4://录屏
                    ChatMessage chatMessage2 = new ChatMessage();
                    chatMessage2.buildMsg(4, com.bumptech.glide.q.g.f(roomInfo.getRecPrivilege()));
                    addChatMessage(chatMessage2);
                    break;
                case 5://白板
                    ChatMessage chatMessage3 = new ChatMessage();
                    chatMessage3.buildMsg(5, com.bumptech.glide.q.g.f(roomInfo.getWbdPrivilege()));
                    addChatMessage(chatMessage3);
                    break;
                case 6://共享
                    ChatMessage chatMessage4 = new ChatMessage();
                    chatMessage4.buildMsg(6, com.bumptech.glide.q.g.f(roomInfo.getScrPrivilege()));
                    addChatMessage(chatMessage4);
                    break;
                case 7://多媒体
                    ChatMessage chatMessage5 = new ChatMessage();
                    chatMessage5.buildMsg(7, com.bumptech.glide.q.g.f(roomInfo.getMediaPrivilege()));
                    addChatMessage(chatMessage5);
                    break;
                case 8://会议视图同步状态
                    ChatMessage chatMessage6 = new ChatMessage();
                    chatMessage6.buildMsg(8, com.bumptech.glide.q.g.f(roomInfo.getSyncPrivilege()));
                    addChatMessage(chatMessage6);
                    break;
                case 9://会议类型
                    ChatMessage chatMessage7 = new ChatMessage();
                    int roomType = roomInfo.getRoomType();
                    // Example: roomType 1 gives "cen", while any value other than 0 or 1, such as
                    // 2, gives "report".
                    chatMessage7.buildMsg(9, roomType == 0 ? "free" : (roomType == 1 ? "cen" : "report"));
                    addChatMessage(chatMessage7);
                    break;
                case 10://房间锁
                    ChatMessage chatMessage8 = new ChatMessage();
                    // Only roomIsLocked equal to 1 gives "lock"; 0 and every other value give
                    // "locked".
                    chatMessage8.buildMsg(10, roomIsLocked == 1 ? "lock" : "locked");
                    addChatMessage(chatMessage8);
                    break;
                default:
                    break;
            }

    }

    @Override
    public void onMicChanged(int oldValue, int newValue) {
    }

    @Override
    public void onMediaSwitch(int oldValue, int newValue) {

    }

    @Override
    public void onVideoChanged(int oldValue, int newValue) {

    }

    @Override
    public void onChatChanged(int oldValue, int newValue) {

    }

    @Override
    public void onLayoutChanged(int oldValue, int newValue) {
        // Posts message 61 with type 8. The type values this class sends with message 61 (2, 3, 4,
        // 6, 7, 8, 9, 10) are the same numbers sendPrivilegeChange switches on.
        Bundle bundle = handler.obtainBundle();
        bundle.putInt("type", 8);
        sendMessage(61, bundle);
    }

    @Override
    public void onTypeValueChanged(long wholeId, long dstId, int type, int value) {
        // The base class sees the change first; afterwards all four values go to handler as
        // message 71.
        super.onTypeValueChanged(wholeId, dstId, type, value);
        Bundle bundle = handler.obtainBundle();
        bundle.putLong("opID", wholeId);
        bundle.putLong("dstID", dstId);
        bundle.putInt("type", type);
        bundle.putInt("value", value);
        sendMessage(71, bundle);
    }

    @Override
    public void onGrantChanged(long id, boolean bAbandon) {
        super.onGrantChanged(id, bAbandon);
        Bundle bundle = handler.obtainBundle();
        bundle.putLong("opID", id);
        // The bAbandon flag travels under the key bGrant.
        bundle.putBoolean("bGrant", bAbandon);
        sendMessage(44, bundle);
    }

    @Override
    public void onOperationStart(long opId) {
        super.onOperationStart(opId);
        Bundle bundle = new Bundle();
        bundle.putLong("opID", opId);
        sendMessage(70, bundle);
    }

    @Override
    public void onOperationDone(long opId) {
        super.onOperationDone(opId);
        Bundle bundle = handler.obtainBundle();
        bundle.putLong("opID", opId);
        sendMessage(58, bundle);

    }

    @Override
    public void onTimeUpdated(long opId) {
        super.onTimeUpdated(opId);
        Bundle bundle = handler.obtainBundle();
        bundle.putLong("opID", opId);
        sendMessage(54, bundle);
    }

    @Override
    public void onScreenShareChanged(int oldValue, int newValue) {
        Bundle bundle = handler.obtainBundle();
        bundle.putInt("type", 6);
        sendMessage(61, bundle);
    }

    @Override
    public void onTextChanged(int oldValue, int newValue) {
        Bundle bundle = handler.obtainBundle();
        bundle.putInt("type", 3);
        sendMessage(61, bundle);
    }

    @Override
    public void onRecordingChanged(int oldValue, int newValue) {
        Bundle bundle = handler.obtainBundle();
        bundle.putInt("type", 4);
        sendMessage(61, bundle);
    }

    @Override
    public void onStateChanged(int oldValue, int newValue) {
        Bundle bundle = handler.obtainBundle();
        // Posts type 4, the same as onRecordingChanged, so a reader of message 61 gets identical
        // data for both events.
        bundle.putInt("type", 4);
        sendMessage(61, bundle);
    }

    @Override
    public void onResetRight(int oldValue, int newValue) {
        super.onResetRight(oldValue, newValue);
        Bundle bundle = handler.obtainBundle();
        bundle.putInt("type", 9);
        // The old and new values are sent as decimal strings, not ints, under value1 and value2.
        bundle.putString("value1", String.valueOf(oldValue));
        bundle.putString("value2", String.valueOf(newValue));
        sendMessage(61, bundle);
    }

    @Override
    public void onPrivilegeToggle(boolean locked) {
        super.onPrivilegeToggle(locked);
        Bundle bundle = handler.obtainBundle();
        bundle.putInt("type", 10);
        // The lock flag goes under boolean1 next to type 10.
        bundle.putBoolean("boolean1", locked);
        sendMessage(61, bundle);
    }

    @Override
    public void onMarkMove(long opId, MarkMove mark) {
        super.onMarkMove(opId, mark);
        Bundle bundle = new Bundle();
        bundle.putLong("opID", opId);
        bundle.putSerializable("markMove", mark);
        sendMessage(68, bundle);
    }

    @Override
    public void onRequestFail(short error) {
        // An error of 0 is ignored; any other code posts the empty message 96 without passing the
        // code itself on.
        if(error != 0)
        {
            handler.sendEmptyMessage(96);
        }
    }

    @Override
    public void onErrorCode(short errCode) {
        super.onErrorCode(errCode);
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("errCode", errCode);
        sendMessage(55, bundle);
    }

    @Override
    public void onServerTime(long date) {
        super.onServerTime(date);
        Bundle bundle = handler.obtainBundle();
        bundle.putLong("srvTime", date);
        sendMessage(29, bundle);
    }

    @Override
    public void onCountDeleted(short duplicateId, long countDeletedId) {
        Bundle bundle = handler.obtainBundle();
        // The three account notices (count deleted, password updated, banned) share message 36 and
        // differ only in the localized reason; none of their arguments is passed on.
        bundle.putString("reason", WHApp.getInstance().getString(R.string.notice_count_has_been_delete));
        sendMessage(36, bundle);
    }

    @Override
    public void onPasswordUpdated(short result) {
        Bundle bundle = handler.obtainBundle();
        bundle.putString("reason", WHApp.getInstance().getString(R.string.notice_you_password_update));
        sendMessage(36, bundle);
    }

    @Override
    public void onBanned(short banCount) {
        Bundle bundle = handler.obtainBundle();
        bundle.putString("reason", WHApp.getInstance().getString(R.string.notice_you_are_banned));
        sendMessage(36, bundle);
    }

    @Override
    public void onInvitedOut(long roomId, long Id, String szDependValue) {
        super.onInvitedOut(roomId, Id, szDependValue);
        Bundle bundle = handler.obtainBundle();
        bundle.putString("reason", WHApp.getInstance().getString(R.string.notice_you_are_invited_out));
        // Being invited out uses its own code 35, while room deleted and room closed both use 62.
        sendMessage(35, bundle);
    }

    @Override
    public void onRoomDeleted() {
        super.onRoomDeleted();
        Bundle bundle = handler.obtainBundle();
        bundle.putString("reason", WHApp.getInstance().getString(R.string.notice_room_has_been_delete));
        sendMessage(62, bundle);
    }

    @Override
    public void onRoomClosed(long roomId) {
        super.onRoomClosed(roomId);
        Bundle bundle = handler.obtainBundle();
        bundle.putString("reason", WHApp.getInstance().getString(R.string.notice_room_has_been_closed));
        sendMessage(62, bundle);
    }

    @Override
    public void onCountDownInvite(long id,long dstId, String szDependValue, int total, int step) {
        super.onCountDownInvite(id,dstId, szDependValue, total, step);
        Bundle bundle = handler.obtainBundle();
        bundle.putLong("opID", id);
        // Only the inviter id and the current step are sent; total, dstId and szDependValue are
        // not.
        bundle.putInt("countDown", step);
        sendMessage(57, bundle);

    }

    @Override
    public void onFileResult(short retCode, long dstId, long id, String szDependValue) {
        super.onFileResult(retCode, dstId, id, szDependValue);
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", retCode);
        // dstID carries the id parameter and opID carries dstId, so readers of message 51 get them
        // under those keys.
        bundle.putLong("dstID", id);
        bundle.putLong("opID", dstId);
        bundle.putString("fileName", szDependValue);
        sendMessage(51, bundle);

    }

    @Override
    public void onNameChanged(short retCode, long id, String name) {
        super.onNameChanged(retCode, id, name);
        Bundle bundle = handler.obtainBundle();
        bundle.putLong("id", id);
        bundle.putString("name", name);
        sendMessage(49, bundle);
    }

    @Override
    public void onDstOperationResult(short retCode, long opId, long dstId) {
        super.onDstOperationResult(retCode, opId, dstId);
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", retCode);
        bundle.putLong("dstID", dstId);
        bundle.putLong("opID", opId);
        sendMessage(52, bundle);
    }

    @Override
    public void onMsgReceived(long id, String szDependValue) {
        super.onMsgReceived(id, szDependValue);
        Bundle bundle = handler.obtainBundle();
        bundle.putLong("opID", id);
        bundle.putString("msg", szDependValue);
        sendMessage(56, bundle);
    }

    @Override
    public void onVideoParams(long wholeId, long dstId, byte type, int videoType, int value) {
        Bundle bundle = handler.obtainBundle();
        bundle.putLong("dstID", dstId);
        // The byte type goes under index, videoType under videoSize and value under fps.
        bundle.putByte("index", type);
        bundle.putLong("opID", wholeId);
        bundle.putInt("videoSize", videoType);
        bundle.putInt("fps", value);
        sendMessage(53, bundle);

    }

    @Override
    public void onNowNameChanged(String oldValue, String newValue) {
        super.onNowNameChanged(oldValue, newValue);
        Bundle bundle = handler.obtainBundle();
        // Only the new name is sent; oldValue reaches the base class and nothing else.
        bundle.putString("nowName", newValue);
        sendMessage(60, bundle);
    }

    @Override
    public void onPrivilegeChanged(int oldLevel, int newLevel) {
        Bundle bundle = handler.obtainBundle();
        // Two messages are posted in this order: code 61 with type 2, then code 63 with the old
        // and new levels.
        bundle.putInt("type", 2);
        sendMessage(61, bundle);
        Bundle bundle1 = handler.obtainBundle();
        bundle1.putInt("prePrivilege", oldLevel);
        bundle1.putInt("nowPrivilege", newLevel);
        sendMessage(63, bundle1);
    }

    @Override
    public void onUserStateChanged(short retCode, long dstId, int changeID, int stateVal) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", retCode);
        // dstId is sent under opID, and changeID under userState.
        bundle.putLong("opID", dstId);
        bundle.putInt("userState", changeID);
        bundle.putInt("value", stateVal);
        sendMessage(66, bundle);

    }

    @Override
    public void onScreenChanged(int oldValue, int newValue) {
        Bundle bundle = handler.obtainBundle();
        bundle.putInt("type", 7);
        sendMessage(61, bundle);
    }

    @Override
    public void onTransferResult(short retCode, long id, long dstId) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", retCode);
        bundle.putLong("opID", id);
        bundle.putLong("dstID", dstId);
        sendMessage(34, bundle);

    }

    @Override
    public void onAllowChanged(boolean allow) {
        super.onAllowChanged(allow);
        Bundle bundle = new Bundle();
        bundle.putBoolean("bAllow", allow);
        sendMessage(67, bundle);
    }

    @Override
    public void onCancelInvite(int number, long masterId, String self, boolean isMaster) {
        Bundle bundle = new Bundle();
        // number becomes roomID, masterId becomes userID, self becomes nickname and isMaster
        // becomes cancel.
        bundle.putLong("userID", masterId);
        bundle.putInt("roomID", number);
        bundle.putString("nickname", self);
        bundle.putBoolean("cancel", isMaster);
        sendMessage(87, bundle);

    }

    @Override
    public void onCancelResult(short retCode, long id, long parentId) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", retCode);
        bundle.putLong("opID", id);
        bundle.putLong("cancelID", parentId);
        sendMessage(32, bundle);
    }

    @Override
    public void onUserMoved(long subId, int moveId) {
        super.onUserMoved(subId, moveId);
        Bundle bundle = new Bundle();
        bundle.putLong("userID", subId);
        bundle.putInt("moveID", moveId);
        sendMessage(69, bundle);
    }

    @Override
    public void onTalkStart(long sessionId, long targetId) {
    }

    @Override
    public void onUserLeaved(long sessionId, long targetId) {
    }

    @Override
    public void onMeetingStart() {
    }

    @Override
    public void onMeetingEnd() {
    }

    @Override
    public void onSwitchResult(short retCode, long id, long dstId, String szDependValue) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", retCode);
        bundle.putLong("opID", id);
        bundle.putLong("dstID", dstId);
        sendMessage(33, bundle);
    }

    @Override
    public void onUserInfo(short retCode, long id, AttendeeInfo info) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", retCode);
        bundle.putLong("userID", id);
        bundle.putSerializable("info", info);
        sendMessage(26, bundle);
    }

    @Override
    public void onRoomUserInfo(short retCode, int roomId, long id, AttendeeInfo info) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", retCode);
        bundle.putInt("roomID", roomId);
        bundle.putLong("userID", id);
        bundle.putSerializable("info", info);
        sendMessage(5, bundle);
    }

    @Override
    public void onUserIdChanged(int index, long id) {
        Bundle bundle = handler.obtainBundle();
        bundle.putLong("userID", id);
        // index is not sent; the current video privilege is attached instead, which is 0 when
        // there is no room info.
        bundle.putInt("nowPrivilege", getVideoPrivilege());
        sendMessage(47, bundle);
    }

    @Override
    public void onIndexSet(short retCode, long dstId, byte id) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", retCode);
        bundle.putLong("dstID", dstId);
        bundle.putByte("index", id);
        sendMessage(27, bundle);
    }

    @Override
    public void onSpeakerChanged(short retCode, long id, long dstId) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", retCode);
        bundle.putLong("opID", id);
        bundle.putLong("speakerID", dstId);
        sendMessage(31, bundle);
    }

    @Override
    public void onGrantResult(short retCode, long id, long dstId, boolean bAbandon) {
        Bundle bundle = new Bundle();
        bundle.putShort("resultCode", retCode);
        bundle.putLong("opID", id);
        bundle.putLong("dstID", dstId);
        bundle.putBoolean("bGrant", bAbandon);
        bundle.putInt("nowPrivilege", getVideoPrivilege());
        sendMessage(86, bundle);
    }

    /** The room's video privilege, which messages 47 and 86 apply again as message 63 does. */
    private int getVideoPrivilege() {
        RoomInfo roomInfo = ConfManager.getInstance().getItem();
        return roomInfo == null ? 0 : roomInfo.getVideoPrivilege();
    }

    /**
     * Finds the first adapter item whose type equals msgId, sets its selection and name, and
     * refreshes the whole adapter. Later items of the same type stay untouched, and no match means
     * no refresh; a null adapter or item list is ignored.
     */
    void updateButtonItem(RoomButtonRvAdapter adapter, int msgId, int select,String n){
        if(adapter==null){
            return ;
        }
        List<SelectItem> selectItems = adapter.getItems();
        if(selectItems==null){
            return;
        }
        for(int i=0;i<selectItems.size();i++){
            SelectItem selectItem =selectItems.get(i);
            if(selectItem.getType()==msgId){
                selectItem.setSelect(select);
                selectItem.setName(n);
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public void onChatMessageReceived(long fromUserId, long toUserId, boolean isPrivate, String content,
                                      int contentType, boolean isFileTransfer, boolean isPrivateMessage,
                                      boolean isAudio, int fileSize, String fileName) {
        // Messages whose sender equals ConfManager's getSize() value are dropped here, before any
        // name lookup.
        if(fromUserId == ConfManager.getInstance().getSize()){
            return;
        }
        AttendeeInfo Info = ConfManager.getInstance().getAttendee(fromUserId);
        AttendeeInfo Info2 = ConfManager.getInstance().getAttendee(toUserId);
        String s = Info == null ? "" : Info.getNickName();
        // An unknown receiver is shown with the "all" label, and an unknown sender gets an empty
        // name.
        String s1 = Info2 == null ? getStringById(R.string.act_menu_dst_name_all) : Info2.getNickName();
        s = fromUserId == ConfManager.getInstance().getSize() ? getStringById(R.string.act_menu_op_name_me) : s;
        // A receiver id equal to the getSize() value replaces the name with the "me" label.
        s1 = toUserId == ConfManager.getInstance().getSize() ? getStringById(R.string.act_menu_dst_name_me)  : s1;
        ChatMessage chatMsgModel = new ChatMessage(fromUserId,toUserId, isPrivate, content, contentType, isFileTransfer, isPrivateMessage, isAudio, fileSize, fileName,false,null);
        chatMsgModel.parseMsg(s,s1);
        Bundle bundle = new Bundle();
        bundle.putSerializable("chatMsgModel",chatMsgModel);
        // The parsed model goes to handler as message 43; it does not pass through addChatMessage
        // here, so chatMessages is unchanged.
        sendMessage(43,bundle);
    }


    /**
     * Reports the current unreadCount to onUnreadChanged (empty in this class), publishes the
     * message on the default EventBus, then stores it in the history.
     */
    public void addChatMessage(ChatMessage msgModel) {
        onUnreadChanged(unreadCount);
        Bundle bundle = new Bundle();
        bundle.putSerializable("chatMsgModel",msgModel);
        EventBus.getDefault().post(msgModel);
        // Keeps the history bounded: once it holds 501 or more entries, the oldest 200 are removed
        // before the add. Example: 501 entries drop to 301, and the new one makes 302.
        if(chatMessages.size()>500){
            chatMessages.subList(0,200).clear();
        }
        if(chatMessages != null) {
            chatMessages.add(msgModel);
        }
    }

    /**
     * When end is past the size, returns the whole live list and ignores start; otherwise returns
     * a view of start to end-1. Example: with 10 messages, (0, 20) gives all 10 and (5, 8) gives
     * indices 5, 6 and 7; a start greater than end throws.
     */
    List<ChatMessage> getChatMessages(int start, int end) {
        if (chatMessages == null) {
            return new ArrayList<>();
        }
        if(chatMessages.size()<end){
            return chatMessages;
        }
        // The view is backed by chatMessages, so after a later add or trim, using it throws
        // ConcurrentModificationException.
        return chatMessages.subList(start, end);
    }

    @Override
    public void onCameraChanged(short retCode, int id, int dstId) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", retCode);
        bundle.putInt("cameraID", id);
        bundle.putInt("cameraType", dstId);
        sendMessage(40, bundle);
    }

    @Override
    public void onConnectionChanged(short retCode, short id, short dstId) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", retCode);
        bundle.putShort("connType", id);
        bundle.putShort("connIndex", dstId);
        sendMessage(3, bundle);

    }

    @Override
    public void onBroadcastIndex(short retCode, long id, byte index) {
        super.onBroadcastIndex(retCode, id, index);
    }

    /**
     * Same lookup as updateButtonItem, but it also sets the icon, and value becomes the selection
     * state.
     */
    void updateButtonItemWithIcon(RoomButtonRvAdapter adapter, int msgId, int resourceId ,String n, int value){
        if(adapter==null){
            return ;
        }
        List<SelectItem> selectItems = adapter.getItems();
        if(selectItems==null){
            return;
        }
        for(int i=0;i<selectItems.size();i++){
            SelectItem selectItem =selectItems.get(i);
            if(selectItem.getType()==msgId){
                selectItem.setName(n);
                selectItem.setSelect(value);
                selectItem.setIconId(resourceId);
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    // A user is reported as speaking once loud audio keeps coming for more than one and at most three seconds
    @Override
    public void onFrame(long userId, int volume) {
        // Every path, including the early returns, releases the lock in the finally block.
        volumeLock.lock();
        try {
            // Only volumes above 200 count as loud; any quieter frame resets that user's run to 0
            // in the else branch.
            if(volume>200) {
                // If more than five seconds have passed since any loud frame, every user's run is
                // dropped and only the timestamp is refreshed, so this frame does not start a run
                // for userId.
                if(System.currentTimeMillis() - lastVolumeEventTime > 5000) {
                    userVolumeTimes.clear();
                    Bundle bundle = handler.obtainBundle();
                    bundle.putLong("userId", userId);
                    lastVolumeEventTime = System.currentTimeMillis();
                } else {
                    lastVolumeEventTime = System.currentTimeMillis();
                    Long lastTime = userVolumeTimes.get(userId);
                    // The first loud frame of a run records its start time and returns.
                    if (lastTime == null || lastTime  == 0) {
                        userVolumeTimes.put(userId, System.currentTimeMillis());
                        return;
                    } else {
                        long currentTime = System.currentTimeMillis();
                        // A run older than three seconds is reset to 0 without posting, and the
                        // next loud frame starts a new run.
                        if(currentTime - lastTime > 3000) {
                            userVolumeTimes.put(userId, 0l);
                            return;
                        }
                        // Trace: loud frames at 0 (after silence, nothing recorded), 100
                        // (start=100), 900 (800 ms, keep waiting) and 1200 (1100 ms). The frame at
                        // 1200 posts message 95 and clears every run, so the next loud frame
                        // starts over.
                        if(currentTime-lastTime > 1000 ) {
                            userVolumeTimes.clear();
                            Bundle bundle = handler.obtainBundle();
                            bundle.putLong("userId", userId);
                            bundle.putInt("volume", volume);
                            sendMessage(95, bundle);
                            lastVolumeEventTime = System.currentTimeMillis();
                        }
                    }
                }

            }
            else
                userVolumeTimes.put(userId, 0l);
        } finally {
            volumeLock.unlock();
        }
    }

    /**
     * Publishes the new route as a SelectionState on EventBus, marks it as selected in the view,
     * then shows its name as a toast: 0 open, 1 receiver, 2 headset, 3 Bluetooth, and any other
     * value the failure text.
     */
    public void onAudioRouteChanged(int route, boolean isForce) {
        EventBus.getDefault().post(new SelectionState(route, true));
        viewProxy.selectItem(route);
        String audioName;
        switch (route) {
            case 0:
            {
                audioName = WHApp.getInstance().getString(R.string.pt_room_onaudio_open);
            }
            break;
            case 1:
            {
                audioName = WHApp.getInstance().getString(R.string.pt_room_onaudio_switch_receiver);
            }
            break;
            case 2:
            {
                audioName = WHApp.getInstance().getString(R.string.pt_room_onaudio_switch_headset);
            }
            break;
            case 3:
            {
                audioName = WHApp.getInstance().getString(R.string.pt_room_onaudio_switch_bluetooth);
            }
            break;
            default: {
                audioName = WHApp.getInstance().getString(R.string.pt_room_onaudio_switch_fail);
            }
            break;
        }
        viewProxy.showToast(audioName);
    }

    public void onUnreadChanged(int unreadCount) {
    }

    public void onAudioFocusLossTransient() {
    }

    /**
     * A null bundle posts the message with no data; otherwise the bundle becomes its data. The
     * message is obtained from handler, so handler must not be null.
     */
    public void sendMessage(int eventId, Bundle bundle){
        Message message = handler.obtainMessage();
        message.what = eventId;
        if(bundle != null) {
            message.setData(bundle);
        }
        handler.sendMessage(message);
    }

    /**
     * Same as sendMessage, except that handler delivers the message after delay milliseconds.
     */
    public void sendMessageDelayed2(int eventId, Bundle bundle, long delay){
        Message message = handler.obtainMessage();
        message.what = eventId;
        if(bundle != null) {
            message.setData(bundle);
        }
        handler.sendMessageDelayed(message, delay);
    }

}
