package com.wh2007.conf.callback;

import base.conf.bean.info.AttendeeInfo;
import base.conf.bean.info.MemberInfo;
import base.conf.bean.info.RoomInfo;
import com.wh2007.fileshare.FileItem;
import com.wh2007.scrshare.mark.MarkParams;

import java.util.ArrayList;

/**
 * 会议事件回调
 */
public interface ConfEventCallback {
    /**
     * Conference event callbacks. Methods that take a short code first receive the protocol code
     * of the event along with its payload.
     */
    void onRoomStatus( int status, int attr);
    void onTimeUpdate( int action, long time);
    void onUserNotice( int action, long user, String nick, boolean audio);
    void onUserLeave( long user);
    void onUserStatus( long user, int status);
    void onUserPair( long user, long flag);
    void onMediaUpdate( long user, long media, byte type, int width, int height);
    void onSessionStatus( long user, long media, int status);
    void onSessionInfo( long user, long type, int num, int total);
    void onSessionText( long user, long type, String alias);
    void onSessionDetail( long user, long type, String label, int index, int max);
    /**
     * Sent once the room join completes, with the room, status, mode flags and a result code.
     */
    void onRoomJoined( long user, long room, boolean isFinished, String name, int status, boolean mode,
                       boolean observer, boolean emerg, int code, String ver);
    void onAttendeeChanged( long user, AttendeeInfo attendee);
    void onMarkChanged( long user, MarkParams parameter);
    void onUserName( long user, String name);
    void onUserToggle( long user, boolean enabled);

    /**
     * Generic text message identified by a tag.
     */
    void onMessage(String tag, String message);

    void onCodeEvent(short code);
    void onSlotChanged(short code, int slot, int value);
    void onAttendeeUpdate(short code, int bitFlag, long slot, AttendeeInfo attendee);
    void onRoomUpdate(short code, int flag, long key, RoomInfo room);
    void onRoomListUpdate(short code, int count, ArrayList<RoomInfo> roomArray);
    void onCodeValue(short code, long value);
    void onCodeByte(short code, long key, byte value);
    void onCodeRange(short code, long slot, int begin, int end);
    void onCodePair(short code, long begin, long range);
    void onCodeText(short code, long value, long count, String text);
    void onCodeFlag(short code, long id, long total, boolean bound);
    void onCodeAttendee(short code, long watchId, AttendeeInfo attendee);
    void onCodeName(short code, long mic, String display);
    void onCodeMember(short code, MemberInfo member);
    void onCodeString(short code, String display);
    /**
     * Delivers two file lists in one event.
     */
    void onFilesUpdated(short code, ArrayList<FileItem> attaches, ArrayList<FileItem> aysArray);
    void onCodeShorts(short code, short value, short que);

    void onEnabledChanged( boolean enabled);
    void onPairInt( int begin, int range);
    void onLongEvent( long value);
    void onLongPair( long begin, long range);
    void onCodeShort(short code);
    void onCodeIntPair(short code, int begin, int range);
    void onCodeLongInt(short code, long id);
    void onCodeLongBytes(short code, long user, byte type);
    void onCodeLongRange(short code, long index, int begin, int end);
    void onCodeLongPair(short code, long begin, long range);
    void onCodeLongText(short code, long value, long type, String msg);
    void onCodeLongFlag(short code, long id, long watchId, boolean have);
    void onEnabledToggle( boolean replay);

    void onStatusPairSync(int user, int userId);
    void onLongReset( long value);
    void onStatusShortSync(short user);
    void onCodeStatusPair(short code, int name, int value);
    void onCodeTypeValue(short code, long value);
    void onCodeRangeUpdate(short code, long begin, long range);
    void onStatusFlagSync(boolean isReset);

    void onIntRangeChanged(int begin, int end);
    void onSyncLong( long  value);
    void onCodeNotify(short code);
    void onCodeSetValue(short code, long value);
    void onCodeValuePair(short code, long first, long second);

    void onSizeChanged(int width, int height);
    void onStatusUserSync(long user);
    void onShortValue(short code, long state);

    void onCountChanged(int count, int total);
    void onStatusLongSync(long user);
    void onShortUpdate(short code, long state);

    void onCodeStatusEnd();
    void onLevelChanged(int level, int value);
    void onCodeStatusUser(long user);
    void onCodeSetLong(short code, long value);

    void onCodeStatusNone();
    void onIndexChanged(int index, int value);
    void onCodeResetLong(short code, long value);

    void onStatusSync();
    void onProgressChanged(int progress, int total);
    void onCodeSync(short code, long user);

    void onStatusEndSync();
    void onResultCode(int code, int value);

    void onStatusNoneSync();
    void onErrorCode(int code, int value);

    void onStatusReset();
    void onStateChanged(int state, int value);
}
