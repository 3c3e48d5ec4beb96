/*
 * Serves as a base for meeting presenters that tie the conference engine's callbacks to an MVP
 * view. Attaching and detaching are fixed sequences that subclasses cannot override; subclasses
 * plug in through the readArguments, loadMeetingState and releaseResources hooks. On attach the
 * presenter joins the ConfManager listener set before its hooks run, and on detach it leaves that
 * set last. Every conference callback here has an empty body, so a subclass overrides only the
 * events it reacts to.
 */
package com.wh2007.meeting.more.base;

import com.wh2007.common.contract.CommonContract;
import com.wh2007.common.contract.Reloadable;
import com.wh2007.conf.callback.ConfEventCallback;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.fileshare.FileItem;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.listener.ControlEvents;
import com.wh2007.meeting.listener.MeetingEvents;
import com.wh2007.meeting.listener.MeetingLifecycle;
import com.wh2007.meeting.listener.SchemeConfig;
import com.wh2007.mvp.base.BasePresenter;
import com.wh2007.mvp.base.MvpView;
import com.wh2007.scrshare.mark.MarkMove;

import java.util.ArrayList;

import app.model.AttendeeInfo;
import app.model.RoomInfo;
import app.model.SubtitleInfo;

/**
 * Declared abstract because loadMeetingState has no default, so every concrete presenter must say
 * how it builds its initial state.
 */
public abstract class BaseMeetingView<T extends MvpView> extends BasePresenter<T> implements ConfEventCallback, MeetingEvents, MeetingLifecycle, SchemeConfig, ControlEvents, Reloadable, CommonContract {

    /**
     * Final so the order of base attach, listener registration, argument reading and state loading
     * stays the same in every subclass.
     */
    @Override
    public final void attachView(T viewProxy) {
        // Runs first so the view is attached before the hooks run; SingleVideoPresenter reads its
        // intent through viewProxy inside readArguments.
        super.attachView(viewProxy);
        // From here on this presenter is registered, so a callback can reach it before
        // readArguments and loadMeetingState have filled in subclass fields.
        ConfManager.getInstance().addListener(this);
        // Comes before loadMeetingState so that state loading can rely on the values read from the
        // view's arguments.
        this.readArguments();
        // Runs even if readArguments has already asked the view to finish, so implementations must
        // cope with partly read arguments.
        this.loadMeetingState();
    }

    /**
     * Final so teardown always runs in this order; a subclass adds its cleanup through
     * releaseResources only.
     */
    @Override
    public final void detachView() {
        super.detachView();
        // Runs after the base detach, so an implementation of releaseResources should not depend
        // on the view.
        this.releaseResources();
        // Removed last, so callbacks can still arrive while releaseResources is running.
        ConfManager.getInstance().removeListener(this);
    }

    /**
     * Optional hook; the default reads nothing and leaves subclass fields at their initial values.
     */
    protected void readArguments() {
    }

    /**
     * Called exactly once per attachView, after readArguments.
     */
    protected abstract void loadMeetingState();

    /**
     * Optional hook called once per detachView; the default holds nothing to release.
     */
    protected void releaseResources() {
    }

    /**
     * Resolves text through the application instance rather than the view, so it works even while
     * no view is attached.
     */
    public String getStringById(int resId) {
        return WHApp.getInstance().getString(resId);
    }

    @Override
    public void sendLoginResult(short result) {
    }

    @Override
    public void onAppReady() {
    }

    @Override
    public void onChatChanged(int errorCode, int errorMsg) {
    }

    @Override
    public void onUserMoved(long oldRoomID, int newRoomID) {
    }

    @Override
    public void onTalkStart(long dstID, long nSubID) {
    }

    @Override
    public void onCountDeleted(short errorCode, long noticeinfo) {
    }

    @Override
    public void onCancelInvite(int errorCode, long errorMsg, String bAccept, boolean nNumberOfUsers) {
    }

    @Override
    public void onMicStateChanged(short errorCode, long errorMsg) {
    }

    @Override
    public void onRecordingChanged(int errorCode, int errorMsg) {
    }

    @Override
    public void onRoomReady(short errorCode, long errorMsg) {
    }

    @Override
    public void onOperationStart(long opID) {
    }

    @Override
    public void onVideoParams(final long topicID, final long opID, final byte videoCount, final int audioCount, final int userInfo) {
    }

    /**
     * The bare return behaves the same as an empty body; nothing happens for this event.
     */
    @Override
    public void onTalkInfo(final long opID, final long dstID, final int userInfo) {
        return;
    }

    @Override
    public void onTypeValueChanged(final long oldRoomID, final long newRoomID, final int errorCode, final int errorMsg) {
    }

    @Override
    public void onMeetingStart() {
    }

    @Override
    public void onInvitedOut(long dstID, long nSubID, String inviterName) {
    }

    @Override
    public void onCountDownInvite(final long oldRoomID, final long newRoomID, final String userInfo, final int errorCode, final int errorMsg) {
    }

    @Override
    public void onChatMessageReceived(final long oldRoomID, final long newRoomID, final boolean errorCode, final String errorMsg, final int userInfo, final boolean bAccept, final boolean nNumberOfUsers, final boolean nDeviceId, final int nUserId, final String szName) {
    }

    @Override
    public void onResetRight(final int nUserInfo, final int nValue) {
        return;
    }

    @Override
    public void onMarkMove(final long opID, final MarkMove marks) {
    }

    @Override
    public void onAttendeeInfo(final long opID, final AttendeeInfo attendee) {
    }

    @Override
    public void onMsgReceived(final long opID, final String msg) {
    }

    @Override
    public void onMediaRemoved(final short dstID, final long errorCode) {
    }

    @Override
    public void onGrantChanged(final long nUserID, final boolean nBroadcastInfo) {
    }

    @Override
    public void onMeetingEnd() {
    }

    @Override
    public void onNowNameChanged(final String nSubID, final String errorMsg) {
    }

    @Override
    public void onRoomInfo(final short errorCode, final int errorMsg, final long nUserInfo, final RoomInfo nResultCode) {
    }

    @Override
    public void onServerTime(final long nUserId) {
    }

    @Override
    public void onMediaSwitch(int errorCode, int errorMsg) {
    }

    @Override
    public void onErrorCode(short errorCode) {
    }

    @Override
    public void onRoomDeleted() {
    }

    @Override
    public void onOperationDone(long opID) {
    }

    @Override
    public void onRequestFail(short errorCode) {
    }

    @Override
    public void onPrivilegeToggle(boolean nUserInfo) {
    }

    @Override
    public void onDstOperationResult(short nResultCode, long opID, long errorCode) {
    }

    @Override
    public void onRoomUserInfo(final short errorCode, final int nUserInfo, final long nUserId, final AttendeeInfo nResultCode) {
    }

    /**
     * SingleVideoPresenter overrides this and forwards the code, id and index bytes to its handler
     * as message 27.
     */
    @Override
    public void onIndexSet(final short errorCode, final long nSubID, final byte errorMsg) {
    }

    /**
     * SingleVideoPresenter overrides this and treats the second argument as a user id, posting it
     * as message 47.
     */
    @Override
    public void onUserStateChanged(final short dstID, final long errorCode, final int nUserId, final int nUserInfo) {
    }

    @Override
    public void onRoomNotice(final short errorCode, final long errorMsg) {
        return;
    }

    /**
     * SingleVideoPresenter overrides this to post message 63 with no data, which may close its
     * view.
     */
    @Override
    public void onPrivilegeChanged(final int nReserved, final int err) {
    }

    @Override
    public void onFileResult(final short result, final long opID, final long errorCode, final String fileName) {
        return;
    }

    @Override
    public void onRoomReset() {
    }

    @Override
    public void onSpeakerChanged(final short errorCode, final long errorMsg, final long dstID) {
    }

    /**
     * SingleVideoPresenter overrides this to post message 86, handled the same way as message 47.
     */
    @Override
    public void onGrantResult(final short errorCode, final long opID, final long dstID, final boolean bGrant) {
    }

    /**
     * SingleVideoPresenter overrides this, treating the second argument as the id of a user who
     * left, and posts message 26.
     */
    @Override
    public void onUserInfo(final short errorCode, final long errorMsg, final AttendeeInfo info) {
    }

    @Override
    public void onRoomsLoaded(final short errorCode, final int nUserInfo, final ArrayList<RoomInfo> nUserId) {
    }

    @Override
    public void onNameChanged(final short errorCode, final long nUserId, final String errorMsg) {
    }

    @Override
    public void onDstGranted(final short errorCode, final long opID, final long dstID, final boolean bGrant) {
    }

    @Override
    public void onMuteChanged(boolean isMuted) {
    }

    @Override
    public void onStatusInfo(final short errorCode, final SubtitleInfo nUserInfo) {
    }

    @Override
    public void onMicChanged(int errorCode, int errorMsg) {
    }

    @Override
    public void onCameraChanged(final short errorCode, final int nUserId, final int nUserInfo) {
    }

    @Override
    public void onVideoModeChanged(final short errorMsg, final int errorCode, final int nUserInfo) {
    }

    @Override
    public void onScreenChanged(int errorCode, int errorMsg) {
    }

    @Override
    public void onLayoutChanged(int errorCode, int errorMsg) {
    }

    @Override
    public void onTimeUpdated(long errorCode) {
    }

    @Override
    public void onBroadcastIndex(final short nMask, final long nUserId, final byte nUserInfo) {
    }

    @Override
    public void onUserEvent(final short errorCode, final long nGrantInfo) {
    }

    @Override
    public void onScreenShareChanged(int errorCode, int errorMsg) {
    }

    @Override
    public void onStateChanged(int errorCode, int errorMsg) {
    }

    @Override
    public void onPasswordUpdated(final short nUserInfo) {
    }

    @Override
    public void onBanned(final short nUserInfo) {
    }

    @Override
    public void onMessage(final short errorCode, final String errorMsg) {
    }

    @Override
    public void onUserChanged(final short errorCode, final long nUserId) {
    }

    /**
     * SingleVideoPresenter overrides this and sends the second argument as the user id in message
     * 46.
     */
    @Override
    public void onAudioStateResult(final short errorCode, final long errorMsg, final int nUserId, final int nUserInfo) {
    }

    /**
     * SingleVideoPresenter overrides this and sends only the result and the third argument, as
     * dstID, in message 33.
     */
    @Override
    public void onSwitchResult(final short errorCode, final long errorMsg, final long nUserId, final String nUserInfo) {
    }

    @Override
    public void onTransferResult(final short errorCode, final long errorMsg, final long nSubID) {
    }

    @Override
    public void onUserDeleted(final short errorCode, final long errorMsg) {
    }

    @Override
    public void onCancelResult(final short errorCode, final long errorMsg, final long nSubID) {
    }

    @Override
    public void onFileList(short nSubID, ArrayList<FileItem> nPriUser, ArrayList<FileItem> arrayList) {
    }

    @Override
    public void onTextChanged(int errorCode, int errorMsg) {
    }

    @Override
    public void onVideoChanged(int errorCode, int errorMsg) {
    }

    /**
     * SingleVideoPresenter does not override this or the room-exit and user-out events; it learns
     * that its target left through onUserInfo.
     */
    @Override
    public void onRoomClosed(long errorCode) {
    }

    @Override
    public void onUserLeft(long errorCode) {
    }

    @Override
    public void onRoomExit() {
    }

    @Override
    public void onConnectionChanged(final short errorCode, final short errorMsg, final short nUserInfo) {
    }

    @Override
    public void onAllowChanged(final boolean nUserId) {
    }

    @Override
    public void onMediaChanged(final short errorCode, final long errorMsg) {
    }

    /**
     * SingleVideoPresenter overrides this and posts the second argument as the user id in message
     * 47.
     */
    @Override
    public void onUserIdChanged(final int errorCode, final long errorMsg) {
    }

    @Override
    public void onUserLeaved(long errorCode, long errorMsg) {
    }

    @Override
    public void onModeChanged(final short errorCode, final int errorMsg, final int nUserInfo) {
    }

    @Override
    public void onUserOut(long errorCode) {
    }
}
