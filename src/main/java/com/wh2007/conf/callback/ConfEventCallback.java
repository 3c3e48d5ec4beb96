/*
 * Declares the conference event notifications that a receiver of engine events implements.
 * Payloads arrive as primitives, strings and the model types AttendeeInfo, RoomInfo, SubtitleInfo,
 * FileItem and MarkMove, so an implementer needs no protocol or network types. The interface keeps
 * no state and enforces no call order; any sequencing comes from whatever dispatches to it.
 */
package com.wh2007.conf.callback;

import com.wh2007.fileshare.FileItem;
import com.wh2007.scrshare.mark.MarkMove;

import java.util.ArrayList;

import app.model.AttendeeInfo;
import app.model.RoomInfo;
import app.model.SubtitleInfo;

/**
 * 会议事件回调
 */
public interface ConfEventCallback {
    /**
     * Conference event callbacks, under the names BaseMeetingView and the presenters override.
     * Methods that take a short code first receive the result code of the event along with its
     * payload. Which engine event arrives under which name is listed in ConfBackend.
     */
    void sendLoginResult(short result);

    /**
     * Carries no payload, so an implementation that needs room or user state at this point has to
     * read it from somewhere other than the arguments.
     */
    void onAppReady();
    void onChatChanged(int errorCode, int errorMsg);
    void onUserMoved(long oldRoomID, int newRoomID);
    void onTalkStart(long dstID, long nSubID);
    void onCountDeleted(short errorCode, long noticeinfo);
    /**
     * Argument order is int, long, String, boolean; an implementation must read each value by this
     * position, since the types are all that bind a caller to it.
     */
    void onCancelInvite(int errorCode, long errorMsg, String bAccept, boolean nNumberOfUsers);
    void onMicStateChanged(short errorCode, long errorMsg);
    void onRecordingChanged(int errorCode, int errorMsg);
    void onRoomReady(short errorCode, long errorMsg);
    void onOperationStart(long opID);
    /**
     * The first count is a signed byte, so it can only carry values from -128 to 127; the second
     * count and the last value are full ints.
     */
    void onVideoParams(long topicID, long opID, byte videoCount, int audioCount, int userInfo);
    void onTalkInfo(long opID, long dstID, int userInfo);
    void onTypeValueChanged(long oldRoomID, long newRoomID, int errorCode, int errorMsg);
    void onMeetingStart();
    void onInvitedOut(long dstID, long nSubID, String inviterName);
    void onCountDownInvite(long oldRoomID, long newRoomID, String userInfo, int errorCode, int errorMsg);
    /**
     * Takes ten positional arguments, with booleans third and sixth to eighth; Java checks only
     * types, so swapping two of the adjacent booleans in a caller or an implementation compiles
     * without any warning.
     */
    void onChatMessageReceived(long oldRoomID, long newRoomID, boolean errorCode, String errorMsg, int userInfo, boolean bAccept, boolean nNumberOfUsers, boolean nDeviceId, int nUserId, String szName);
    void onResetRight(int nUserInfo, int nValue);
    void onMarkMove(long opID, MarkMove marks);
    void onAttendeeInfo(long opID, AttendeeInfo attendee);
    void onMsgReceived(long opID, String msg);
    void onMediaRemoved(short dstID, long errorCode);
    void onGrantChanged(long nUserID, boolean nBroadcastInfo);
    void onMeetingEnd();
    void onNowNameChanged(String nSubID, String errorMsg);
    void onRoomInfo(short errorCode, int errorMsg, long nUserInfo, RoomInfo nResultCode);
    void onServerTime(long nUserId);
    void onMediaSwitch(int errorCode, int errorMsg);
    void onErrorCode(short errorCode);
    void onRoomDeleted();
    void onOperationDone(long opID);
    void onRequestFail(short errorCode);
    void onPrivilegeToggle(boolean nUserInfo);
    /**
     * Result code first, then two long values; the same short-then-longs shape recurs in several
     * result callbacks below, so each must be kept apart by name.
     */
    void onDstOperationResult(short nResultCode, long opID, long errorCode);
    void onRoomUserInfo(short errorCode, int nUserInfo, long nUserId, AttendeeInfo nResultCode);
    void onIndexSet(short errorCode, long nSubID, byte errorMsg);
    void onUserStateChanged(short dstID, long errorCode, int nUserId, int nUserInfo);
    void onRoomNotice(short errorCode, long errorMsg);
    void onPrivilegeChanged(int nReserved, int err);
    void onFileResult(short result, long opID, long errorCode, String fileName);
    void onRoomReset();
    void onSpeakerChanged(short errorCode, long errorMsg, long dstID);
    /**
     * Has exactly the same signature (short, long, long, boolean) as onDstGranted, so the compiler
     * cannot catch an event wired to the wrong one of the two; each needs its own implementation.
     */
    void onGrantResult(short errorCode, long opID, long dstID, boolean bGrant);
    void onUserInfo(short errorCode, long errorMsg, AttendeeInfo info);
    void onRoomsLoaded(short errorCode, int nUserInfo, ArrayList<RoomInfo> nUserId);
    void onNameChanged(short errorCode, long nUserId, String errorMsg);
    void onDstGranted(short errorCode, long opID, long dstID, boolean bGrant);
    void onMuteChanged(boolean isMuted);
    void onStatusInfo(short errorCode, SubtitleInfo nUserInfo);
    void onMicChanged(int errorCode, int errorMsg);
    void onCameraChanged(short errorCode, int nUserId, int nUserInfo);
    void onVideoModeChanged(short errorMsg, int errorCode, int nUserInfo);
    void onScreenChanged(int errorCode, int errorMsg);
    void onLayoutChanged(int errorCode, int errorMsg);
    void onTimeUpdated(long errorCode);
    void onBroadcastIndex(short nMask, long nUserId, byte nUserInfo);
    void onUserEvent(short errorCode, long nGrantInfo);
    void onScreenShareChanged(int errorCode, int errorMsg);
    void onStateChanged(int errorCode, int errorMsg);
    void onPasswordUpdated(short nUserInfo);
    void onBanned(short nUserInfo);
    void onMessage(short errorCode, String errorMsg);
    void onUserChanged(short errorCode, long nUserId);
    void onAudioStateResult(short errorCode, long errorMsg, int nUserId, int nUserInfo);
    void onSwitchResult(short errorCode, long errorMsg, long nUserId, String nUserInfo);
    void onTransferResult(short errorCode, long errorMsg, long nSubID);
    void onUserDeleted(short errorCode, long errorMsg);
    void onCancelResult(short errorCode, long errorMsg, long nSubID);
    /**
     * Two FileItem lists of the same type follow the short, so which list is which is fixed only
     * by their position.
     */
    void onFileList(short nSubID, ArrayList<FileItem> nPriUser, ArrayList<FileItem> arrayList);
    void onTextChanged(int errorCode, int errorMsg);
    void onVideoChanged(int errorCode, int errorMsg);
    void onRoomClosed(long errorCode);
    void onUserLeft(long errorCode);
    void onRoomExit();
    /**
     * Three values of the same short type; their meaning rests on argument position alone.
     */
    void onConnectionChanged(short errorCode, short errorMsg, short nUserInfo);
    void onAllowChanged(boolean nUserId);
    void onMediaChanged(short errorCode, long errorMsg);
    void onUserIdChanged(int errorCode, long errorMsg);
    void onUserLeaved(long errorCode, long errorMsg);
    void onModeChanged(short errorCode, int errorMsg, int nUserInfo);
    void onUserOut(long errorCode);
}
