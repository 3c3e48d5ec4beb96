/*
 * Holds at most one RoomHandler session and one IConfRoomCallback, each guarded by its own
 * ReentrantLock. Incoming packets enter through handleMessage: room-level protocols are decoded,
 * used to update the matching session and re-encoded as UI messages through the callback, while
 * all other protocols go to the session's handleResponse by room id. openSession creates or
 * replaces the session, clearSession and resetRoom release it, and resetRoom also drops the
 * callback. getSessionById leaves the session lock held, so every call is followed by
 * unlockSession in a finally block.
 */
package com.wh2007.conf.room;

import com.bumptech.glide.util.AppUtils;
import com.wh2007.conf.callback.IConfRoomCallback;
import com.wh2007.include.message.RoomAttr;
import com.wh2007.include.message.UserInfo;
import com.wh2007.network.contract.NetworkContractA;
import com.wh2007.network.tcp.NetNioPoint;
import com.wh2007.open.handler.ProtocolBuffer;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 房间管理
 *
 */
public class ConfRoomManager {
    /**
     * The one live room session; every read and write of it in this class happens with sessionLock
     * held.
     */
    private RoomHandler session = null;
    private IConfRoomCallback callback = null;
    /**
     * Two separate locks; openSession is the only place that holds both, session lock first and
     * then the callback lock through getCallback.
     */
    private ReentrantLock sessionLock =  new ReentrantLock();
    private ReentrantLock callbackLock = new ReentrantLock();

    /**
     * Reads the callback under callbackLock; callers keep the returned local so a concurrent
     * resetRoom cannot null it while they use it.
     */
    private IConfRoomCallback getCallback() {
        IConfRoomCallback connector = null;
        callbackLock.lock();
        try {
            connector = callback;
        } finally {
            callbackLock.unlock();
        }
        return connector;
    }

    /**
     * Returns 0; a null argument is stored in the field and then ends in NullPointerException.
     */
    int setCallback(IConfRoomCallback callback) {
        this.callback = callback;
        if (callback == null)
            throw new NullPointerException("IConfRoomCallback can't be null !");
        return 0;
    }

    /**
     * Pairs with getSessionById, which returns with sessionLock held; an unlock by a thread not
     * holding the lock throws IllegalMonitorStateException, which is printed and swallowed here.
     */
    void unlockSession() {
        try {
            sessionLock.unlock();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Releases and drops the session, then clears the callback; the two locks are taken one after
     * the other, never nested, and 0 is always returned.
     */
    int resetRoom() {
        sessionLock.lock();
        try {
            if (session != null) {
                session.release();
                session = null;
            }
        } finally {
            sessionLock.unlock();
        }

        callbackLock.lock();
        try {
            callback = null;
        } finally {
            callbackLock.unlock();
        }
        return 0;
    }

    /**
     * Returns with the session lock still held; the caller releases it with unlockSession().
     */
    RoomHandler getSessionById( int roomId) {
        try {
            sessionLock.lock();
            if (-1 == roomId)
                return null;
            // A session matches only when its getState() equals the requested id; -1, no session
            // or a different state all give null, still with the lock held.
            if (session != null && session.getState() == roomId)
                return session;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Same release as the first half of resetRoom but keeps the callback, so a later openSession
     * builds its handler with the same receiver.
     */
    void clearSession() {
        try {
            sessionLock.lock();
            try {
                if (session != null)
                    session.release();
                session = null;
            } finally {
                sessionLock.unlock();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    RoomHandler openSession( RoomAttr attribute) {
        try {
            sessionLock.lock();
            try {
                // A session for another room is released before replacement; one whose state
                // already equals the room id is returned as is, so repeated opens for room 12
                // reuse one handler.
                if (session != null && session.getState() != attribute.getRoomId()) {
                    session.release();
                    session = null;
                }
                // The new handler receives the callback current at creation time.
                if (session == null)
                    session = new RoomHandler(attribute, getCallback());
                return session;
            } finally {
                sessionLock.unlock();
            }
        } catch (Exception ex) {
            // Any exception, whether from release or construction, is printed and null returned.
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes room-level protocols and re-encodes them for the callback. Unhandled protocols go to
     * the session's handleResponse(). Returns -5536 when a handled protocol finds no callback.
     */
    int handleMessage( short channel, short protocol, byte[] buffer, int length) {
        int result = 0;
        ProtocolBuffer stream;
        IConfRoomCallback connector;
        switch (protocol) {
            // User update: the leading int selects the room, the rest is a UserInfo whose flag
            // bits decide which UI messages follow.
            case 363: {
                stream = new ProtocolBuffer(buffer, length, true);
                int userType = stream.readInt();
                UserInfo media = new UserInfo();
                media.readFrom(stream);

                try {
                    RoomHandler room = getSessionById( userType);
                    try {
                        if (room != null)
                            room.handleUserUpdate(media);
                    } finally {
                        unlockSession();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                long userId = AppUtils.packLong( media.getGender(), media.getUserId());

                connector = callback;
                if (connector != null) {
                    // Each flag bit that isUnset does not report yields its own message, so one
                    // update can emit up to four, all starting with short 0 and the long user id.
                    if (!media.isUnset( 0x10)) {
                        buffer = new byte[128];
                        stream = new ProtocolBuffer(buffer, buffer.length, false);
                        stream.writeShort((short)0);
                        stream.writeLong(userId);
                        stream.writeInt(1);
                        // Score collapses to 1 when positive, else 0: score 5 gives 1, score 0 or
                        // -1 gives 0. The payload is 2+8+4+4 = 18 bytes of the 128.
                        stream.writeInt(media.getScore() > 0 ? 1 : 0);
                        connector.sendMessage( 45282, stream.getPosition(), buffer);
                    }

                    if (!media.isUnset( 0x08)) {
                        buffer = new byte[8192];
                        stream = new ProtocolBuffer(buffer, buffer.length, false);
                        // The name written prefers a non-empty getAvatarUrl value and falls back
                        // to getNickname when that is null or empty.
                        String nickname = media.getAvatarUrl();
                        if ( null == nickname || nickname.isEmpty())
                            nickname = media.getNickname();
                        else
                            nickname = media.getAvatarUrl();
                        stream.writeShort((short)0);
                        stream.writeLong(userId);
                        stream.writeString( nickname, false);
                        connector.sendMessage( 45281, stream.getPosition(), buffer);
                    }

                    if (!media.isUnset( 0x20)) {
                        buffer = new byte[128];
                        stream = new ProtocolBuffer(buffer, buffer.length, false);
                        stream.writeShort((short)0);
                        stream.writeLong(userId);
                        connector.sendMessage( 45512, stream.getPosition(), buffer);
                    }

                    if (!media.isUnset( 0x40)) {
                        // Only ranks 1 and 2 produce a message (45508 and 45507); any other rank
                        // with the 0x40 bit sends nothing.
                        if (1 == media.getRank()) {
                            buffer = new byte[128];
                            stream = new ProtocolBuffer(buffer, buffer.length, false);
                            stream.writeShort((short)0);
                            stream.writeLong(userId);
                            connector.sendMessage( 45508, stream.getPosition(), buffer);
                        } else if (2 == media.getRank()) {
                            buffer = new byte[128];
                            stream = new ProtocolBuffer(buffer, buffer.length, false);
                            stream.writeShort((short)0);
                            stream.writeLong(userId);
                            connector.sendMessage( 45507, stream.getPosition(), buffer);
                        }
                    }
                }
                // Returns 0 whether or not a callback was present, unlike the other handled cases.
                return result;
            }
            // Forwards the raw buffer and length unchanged as 45199 and returns the callback's
            // result.
            case 351:
                connector = getCallback();
                if (connector != null) {
                    return connector.sendMessage( 45199, length, buffer);
                }
                break;
            case 359:
                stream = new ProtocolBuffer(buffer, length, true);
                int userId = stream.readInt();
                int mediaType = stream.readInt();
                long mediaId = stream.readLong();
                RoomAttr attribute = new RoomAttr();
                attribute.readFrom(stream);

                // Only media type 3 pushes the attribute into the matching session; every type is
                // still forwarded to the callback.
                if (3 == mediaType) {
                    int roomId = attribute.getRoomId();
                    try {
                        RoomHandler room = getSessionById(roomId);
                        try {
                            if (room != null)
                                room.setRoomState(attribute);
                        } finally {
                            unlockSession();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                connector = getCallback();
                if (connector != null) {
                    buffer = new byte[10254];
                    stream = new ProtocolBuffer(buffer, buffer.length, false);
                    // The output drops mediaType: short 0, int user id and long media id (14
                    // bytes), then the attribute.
                    stream.writeShort((short)0);
                    stream.writeInt(userId);
                    stream.writeLong(mediaId);
                    attribute.writeTo(stream);
                    return connector.sendMessage( 45502, stream.getPosition(), buffer);
                }
                break;
            case 365:
                stream = new ProtocolBuffer(buffer, length, true);
                // A short count, then an int that is read and discarded, then RoomAttr records
                // until the input is used up; an empty tail gives an empty list.
                short count = stream.readShort();
                stream.readInt();
                List<RoomAttr> fileList = new LinkedList<>();
                RoomAttr item;
                while (stream.remaining() > 0) {
                    item = new RoomAttr();
                    item.readFrom(stream);
                    fileList.add(item);
                }
                connector = getCallback();
                if (connector != null) {
                    buffer = new byte[655310];
                    stream = new ProtocolBuffer(buffer, buffer.length, false);
                    stream.writeShort(count);
                    // The incoming count is passed through and the parsed list size follows as a
                    // varint, so the two values can differ.
                    stream.writeVarint(fileList.size());
                    for (RoomAttr fileItem : fileList) {
                        fileItem.writeTo(stream);
                    }
                    connector.sendMessage( 45505, stream.getPosition(), buffer);
                    // Returns 0 whatever sendMessage reports.
                    return result;
                }
                break;
            case 353:
                // Reads int, long, long and writes the same three after a leading short 0: 22
                // bytes in a 256-byte buffer.
                stream = new ProtocolBuffer(buffer, length, true);
                userId = stream.readInt();
                long mediaUserId = stream.readLong();
                mediaId = stream.readLong();
                connector = getCallback();
                if (connector != null) {
                    buffer = new byte[0x100];
                    stream = new ProtocolBuffer(buffer, buffer.length, false);
                    stream.writeShort((short)0);
                    stream.writeInt(userId);
                    stream.writeLong(mediaUserId);
                    stream.writeLong(mediaId);
                    return connector.sendMessage( 45278, stream.getPosition(), buffer);
                }
                break;
            case 304:
                connector = getCallback();
                if (connector != null) {
                    // Reads int room id, short code, long value and string room name; a RoomAttr
                    // is read after them only on the path below.
                    stream = new ProtocolBuffer(buffer, length, true);
                    int roomId = stream.readInt();
                    short code = stream.readShort();
                    long timeAttached = stream.readLong();
                    String roomName = stream.readString(false);

                    RoomAttr room = new RoomAttr();
                    NetNioPoint connection = (NetNioPoint)connector.getRequest(channel);
                    // hasRoom is true only when the point's getState() is 0; it decides whether a
                    // RoomAttr is read, the point's user id set and 45200 sent.
                    boolean hasRoom = connection.getState() == 0;
                    // Only code 0 lets the session see the connection; the request for this
                    // channel is removed after the session has handled it.
                    if (0 == code) {
                        if (hasRoom) {
                            room.readFrom(stream);
                            connection.setUserId(timeAttached);
                        }

                        try {
                            RoomHandler roomHandler = getSessionById( roomId);
                            try {
                                if (roomHandler != null) {
                                    if (hasRoom)
                                        roomHandler.setRoomState(room);
                                    roomHandler.handleMediaEvent(connection, timeAttached);
                                }
                            } finally {
                                unlockSession();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        connector.removeRequest(channel);
                    }

                    // 45200 is sent whenever hasRoom holds, including for a nonzero code, and
                    // starts with the room id rather than the short 0 the other messages use.
                    if (hasRoom) {
                        buffer = new byte[8192];
                        stream = new ProtocolBuffer(buffer, buffer.length, false);
                        stream.writeInt(roomId);
                        stream.writeShort((short)code);
                        stream.writeLong(timeAttached);
                        stream.writeString(roomName, false);
                        connector.sendMessage(45200, stream.getPosition(), buffer);
                    }
                    // The short code is the return value, so a nonzero reply code reaches the
                    // caller of handleMessage.
                    return code;
                }
                break;
            default:
                // The first four bytes name the target room, so any unlisted protocol needs a
                // buffer of at least 4 bytes or arraycopy throws.
                byte[] temp = new byte[4];
                System.arraycopy(buffer, 0, temp, 0, 4);
                userId = AppUtils.bytesToInt(temp);
                // Protocols 9051 through 9100 go to the current session instead: with session
                // state 7, protocol 9060 looks up room 7; with no session the id is 0.
                if (protocol >= 9051 && protocol <= 9100) {
                    sessionLock.lock();
                    try {
                        userId = session != null ? session.getState() : 0;
                    } finally {
                        sessionLock.unlock();
                    }
                }
                RoomHandler session = getSessionById( userId);
                try {
                    if (session != null) {
                        try {
                            // A handler exception becomes -4516 and a missing session -5489;
                            // unlockSession runs either way, since getSessionById left the lock
                            // held.
                            result = session.handleResponse( channel, protocol, buffer, length);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            result = -4516;
                        }
                    } else {
                        result = -5489;
                    }
                } finally {
                    unlockSession();
                }
                return result;
        }
        return -5536;
    }

    /**
     * Passes a point's user id, state, media state and media value to the open session; returns 0
     * on delivery, -5494 when there is no session or delivery throws.
     */
    int sendRequest( NetworkContractA request) {
        int status = -5494;
        sessionLock.lock();
        try {
            if (session != null) {
                RoomHandler room = session;
                // The cast expects a NetNioPoint; any other contract type throws
                // ClassCastException out of this method after the finally releases the lock.
                NetNioPoint tpConnection = (NetNioPoint)request;
                try {
                    room.deliverMediaState(tpConnection.getUserId(), tpConnection.getState(), tpConnection.getMediaState(), tpConnection.getMediaValue());
                    status = 0;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } finally  {
            sessionLock.unlock();
        }
        return status;
    }
}
