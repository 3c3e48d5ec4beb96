/*
 * Keeps the state of one conference room and turns it into protocol traffic in both directions. It
 * holds the room attributes, a map of attenders keyed by a long id, and the last subtitle
 * settings. The send methods pack requests into ProtocolBuffer payloads and hand them to the
 * callback's forward. handleResponse parses server replies by protocol code, updates attender
 * flags and the map, and reports results to the callback as events on targets 0, 1 or 2 and as
 * numbered messages. Once release clears the callback, most methods return -5494 or skip their
 * output, and forward returns -5536.
 */
package com.wh2007.conf.room;

import com.bumptech.glide.q.g;
import com.wh2007.base.a.CameraReporter;
import com.wh2007.conf.callback.IConfRoomCallback;
import com.wh2007.include.message.Attender;
import com.wh2007.include.message.RoomAttr;
import com.wh2007.include.message.SubTitleConfig;
import com.wh2007.include.message.SysCmdInfo;
import com.wh2007.include.message.UserInfo;
import com.wh2007.network.contract.NetworkContractA;
import com.wh2007.network.tcp.NetNioPoint;
import com.wh2007.open.handler.BaseMessage;
import com.wh2007.open.handler.ProtocolBuffer;
import shared.text.LogMessageBuilder;
import app.model.AttendeeInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * One instance per room; every path out of it goes through the IConfRoomCallback, so methods check
 * the field before use because release sets it to null.
 */
public class RoomHandler {
    private RoomAttr roomState = new RoomAttr();
    /**
     * Keyed by Attender.getStartTime(): updateUser stores entries under that value, and
     * handleNotify removes them by the same key.
     */
    private Map<Long, Attender> users = new HashMap<>();
    /**
     * Reused across updates: each subtitle response resets it and reads the new settings into this
     * same object before they are passed to deliverSubtitle.
     */
    private SubTitleConfig subtitle = new SubTitleConfig();
    private IConfRoomCallback callback;

    /**
     * mergeFrom runs before the null check, so a null callback still touches roomState before the
     * NullPointerException is thrown.
     */
    RoomHandler(RoomAttr roomAttribute, IConfRoomCallback cb) {
        this.roomState.mergeFrom(roomAttribute);
        this.callback = cb;
        if (this.callback == null)
            throw new NullPointerException("IConfRoomCallback can't be null !");
    }

    /**
     * Acts only on a user already in the map; the bits passed to isUnset select which fields of
     * the update are present, and fields that are not present leave the attender unchanged.
     */
    void handleUserUpdate(UserInfo userInfo) {
        int gender = userInfo.getGender();
        // The cast binds tighter than the shift, so gender lands in the upper 32 bits and is OR-ed
        // with the user id; gender 1 and user id 7 give 4294967296 | 7 = 4294967303.
        long startId = userInfo.getUserId() | (long) gender << 32;
        Attender attender = getUser(startId);
        if (attender != null) {
            if (!userInfo.isUnset(8)) {
                attender.setComment(userInfo.getAvatarUrl());
                if (this.callback != null) {
                    String headUrl = userInfo.getAvatarUrl();
                    // An empty or missing avatar URL falls back to the attender's title, so the
                    // event always carries some text.
                    if (headUrl == null || headUrl.isEmpty()) {
                        headUrl = attender.getTitle();
                    } else {
                        headUrl = userInfo.getAvatarUrl();
                    }
                    // Sized to the 8-byte key plus the UTF-8 length of the text plus 5 more bytes,
                    // which is all the room writeString has for its own framing.
                    byte[] buffer = new byte[13 + headUrl.getBytes(StandardCharsets.UTF_8).length];
                    ProtocolBuffer message = new ProtocolBuffer(buffer, buffer.length, false);
                    message.writeLong(startId);
                    message.writeString(headUrl, false);
                    // The length passed is the write position, not the buffer size, so only the
                    // bytes actually written are delivered.
                    this.callback.sendEvent(0, 45506, buffer, message.getPosition());
                }
            }
            // A positive score sets extra flag 1 and zero or a negative score clears it, so every
            // update that carries this field overwrites the flag.
            if (!userInfo.isUnset(16)) {
                if (userInfo.getScore() > 0) {
                    attender.addExtraFlags(1);
                } else {
                    attender.clearExtraFlags(1);
                }
            }
        }
    }

    RoomAttr getRoomState() {
        return this.roomState;
    }

    public int getState() {
        // roomState is set when the field is declared and never reassigned here, so this returns
        // the room id; the -1 branch only applies to a null roomState.
        return this.roomState != null ? this.roomState.getRoomId() : -1;
    }

    /**
     * After this, methods guarded by the callback return -5494 or do nothing, and forward returns
     * -5536 until no further use is possible, because nothing in this class sets the callback
     * again.
     */
    void release() {
        this.users.clear();
        this.roomState.reset();
        this.callback = null;
    }

    /**
     * Shared by response code 325 and by releaseVideo, which builds a payload with the same
     * layout: int, long, user key, optional boolean. The first two fields are read only to move
     * past them. The method sends event 45207 with g.c of the key and the key, then message 45207
     * with the same pair plus the boolean. It always returns 0.
     */
    private int handleVideoRelease(byte[] data, int dataLength) {
        if(this.callback != null) {
            ProtocolBuffer buffer = new ProtocolBuffer(data, dataLength, true);
            buffer.readInt();
            buffer.readLong();
            long userId = buffer.readLong();
            boolean isSelfOp = false;
            // The trailing boolean is optional; a payload that ends after the key leaves isSelfOp
            // false, while releaseVideo always appends it.
            if(buffer.remaining() >= 1){
                isSelfOp = buffer.readBoolean();
            }
            long remoteId = g.c(userId);
            // Log lines are written only for users other than the local one; the delivery that
            // follows happens either way.
            if(remoteId != this.callback.getSelfId()) {
            	CameraReporter.report("conf", LogMessageBuilder.begin("on release video of user: ").append(g.c(userId)).toString());
            }
            long remoteStartId = g.c(userId);
            byte[] msgData = new byte[128];
            ProtocolBuffer msg = new ProtocolBuffer(msgData, msgData.length, false);
            msg.writeLong(remoteStartId);
            msg.writeLong(userId);
            if(remoteId != this.callback.getSelfId()) {
            	CameraReporter.report("conf", LogMessageBuilder.begin("on release video of user: ").append(g.c(userId)).append(" and deliver to media manager").toString());
            }
            this.callback.sendEvent(0, 45207, msgData, msg.getPosition());

            // A second buffer is needed because the message form has one more field, the boolean,
            // than the event sent above.
            byte[] payload3 = new byte[128];
            ProtocolBuffer message3 = new ProtocolBuffer(payload3, payload3.length, false);
            message3.writeLong(remoteStartId);
            message3.writeLong(userId);
            message3.writeBoolean(isSelfOp);
            this.callback.sendMessage(45207, message3.getPosition(), payload3);

        }
        return 0;
    }

    /**
     * Room id, request id, then a key built by g.a from the user id with arguments 3 and 0, sent
     * as protocol 336 with retry enabled.
     */
    int sendMediaRequest(long requestId, long userId) {
        long reqUserId = g.a(userId, (byte) 3, (byte) 0);
        byte[] payload = new byte[256];
        ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
        message.writeInt(getState());
        message.writeLong(requestId);
        message.writeLong(reqUserId);
        return forward((char) 0, (short) 0, (short) 336, payload, message.getPosition(), true);
    }

    /**
     * Same layout as sendMediaRequest, but the key uses 0 and 0 and the protocol code is 315.
     */
    int sendMediaCommand(long requestId, long userId) {
        long reqUserId = g.a(userId, (byte) 0, (byte) 0);
        byte[] payload = new byte[256];
        ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
        message.writeInt(getState());
        message.writeLong(requestId);
        message.writeLong(reqUserId);
        return forward((char) 0, (short) 0, (short) 315, payload, message.getPosition(), true);
    }

    /**
     * Sends one payload as event 45003 to targets 0, 1 and 2. The layout is the same as the 45003
     * payload that handleNotify builds, so listeners get one format from both paths.
     */
    int deliverMediaState(long userId, char mediaType, short mediaState, short catUpload) {
        if (this.callback != null) {
            byte[] data = new byte[128];
            ProtocolBuffer protocolBuffer = new ProtocolBuffer(data, data.length, false);
            protocolBuffer.writeLong(userId);
            // The char passes through a byte cast, so only its low 8 bits survive; a mediaType of
            // 0x141 is written as 0x41, which is 65.
            protocolBuffer.writeShort((short) (byte) mediaType);
            protocolBuffer.writeBytes(g.b(mediaState), 2);
            protocolBuffer.writeBytes(g.b(catUpload), 2);
            callback.sendEvent(0, 45003, data, protocolBuffer.getPosition());
            callback.sendEvent(1, 45003, data, protocolBuffer.getPosition());
            callback.sendEvent(2, 45003, data, protocolBuffer.getPosition());
        }
        return 0;
    }

    /**
     * Returns -5494 when the user is not in the map or no callback is set. Otherwise flags 4 and 2
     * are cleared whatever the result, but event 45218 goes out only when result is 0. encodeIds
     * supplies the written length used as the event length.
     */
    private int deliverVideoStop(long requestId, long userId, short result) {
        Attender attender = this.getUser(g.c(userId));
        if (attender == null) {
            return -5494;
        }
        if (this.callback == null) {
            return -5494;
        }
        if (result == 0) {
            byte[] playload1 = new byte[64];
            ProtocolBuffer message1 = new ProtocolBuffer(playload1, playload1.length, false);
            callback.sendEvent(0, 45218, playload1, LogMessageBuilder.encodeIds(message1, requestId, userId));
        }
        attender.clearFlags(4);
        attender.clearFlags(2);
        return 0;
    }

    /**
     * Merges into the existing attributes instead of replacing the object, so the RoomAttr
     * returned earlier by getRoomState keeps reflecting the room.
     */
    int setRoomState(RoomAttr roomState) {
        this.roomState.mergeFrom(roomState);
        return 0;
    }

    /**
     * The event must be a NetNioPoint; any other NetworkContractA implementation makes the cast
     * throw ClassCastException. The three values are narrowed to short and broadcast as event
     * 45000 to targets 0, 1 and 2.
     */
    int handleMediaEvent(NetworkContractA event, long userId) {
        if(this.callback != null) {
            NetNioPoint point = (NetNioPoint) event;
            short op = (short) point.getMediaType();
            short main = (short) point.getMediaState();
            short sub = point.getUploadCategory();
            byte[] payload = new byte[128];
            ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
            message.writeLong(userId);
            message.writeShort(op);
            message.writeShort(main);
            message.writeShort(sub);
            this.callback.sendEvent(0, 45000, payload, message.getPosition());
            this.callback.sendEvent(1, 45000, payload, message.getPosition());
            this.callback.sendEvent(2, 45000, payload, message.getPosition());
        }
        return 0;
    }

    /**
     * Uses roomState.getRoomId() directly, which gives the same value as getState() because
     * roomState is never null here; protocol 318.
     */
    int sendVideoOff(long requestId, long userId) {
        long reqId = g.a(userId, (byte) 0, (byte) 0);
        byte[] payload2 = new byte[256];
        ProtocolBuffer message2 = new ProtocolBuffer(payload2, payload2.length, false);
        message2.writeInt(this.roomState.getRoomId());
        message2.writeLong(requestId);
        message2.writeLong(reqId);
        return forward((char)0, (short)0, (short) 318, payload2, message2.getPosition(), true);
    }

    /**
     * Room id and local user id go first, then the attributes serialize themselves; the whole
     * message has to fit in the fixed 256-byte buffer.
     */
    int sendRoomInfo(RoomAttr roomInfo) {
        if(this.callback == null) {
            return -5494;
        }
        byte[] roomInfoPayload = new byte[256];
        ProtocolBuffer roomInfoMsg = new ProtocolBuffer(roomInfoPayload, roomInfoPayload.length, false);
        roomInfoMsg.writeInt(this.roomState.getRoomId());
        roomInfoMsg.writeLong(this.callback.getSelfId());
        roomInfo.writeTo(roomInfoMsg);
        return forward((char) 0, (short) 0, (short) 358, roomInfoPayload, roomInfoMsg.getPosition(), true);
    }

    /**
     * A new key stores a copy built by new Attender(user), while an existing key is replaced by
     * the passed object itself. Either way a join is logged and message 45202 carries the
     * serialized user. Both a first join and a repeated one produce the same output.
     */
    private int updateUser(Attender user) {
        Attender attender = null;
        long startId = user.getStartTime();
        if (this.users.containsKey(startId))
            attender = this.users.get(startId);
        if (attender == null) {
            Attender msg = new Attender(user);
            this.users.put(startId, msg);
        } else {
            this.users.remove(startId);
            this.users.put(startId, user);
        }
        CameraReporter.report("conf", LogMessageBuilder.begin("user: ").append(user.getStartTime()).append(" joined room").toString());
        if (this.callback != null) {
            // 10240 bytes is the room allowed for one serialized attender; handleNotify and the
            // updated-user path in handleResponse use the same size.
            byte[] msgData = new byte[10240];
            ProtocolBuffer msg = new ProtocolBuffer(msgData, msgData.length, false);
            user.writeTo(msg);
            this.callback.sendMessage(45202, msg.getPosition(), msgData);
        }
        return 0;
    }

    /**
     * Builds a fresh list on each call, one AttendeeInfo per stored attender, so callers cannot
     * change the map through it; an empty map gives an empty list.
     */
    ArrayList<AttendeeInfo> getUserList() {
        ArrayList<AttendeeInfo> currentUserlist = new ArrayList<>();
        for (Iterator<Map.Entry<Long, Attender>> it = this.users.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, Attender> item = (Map.Entry<Long, Attender>) it.next();
            if (item == null) {
                it.remove();
            } else {
                Attender attender = (Attender) item.getValue();
                if (attender != null) {
                    currentUserlist.add(new AttendeeInfo(attender));
                }
            }
        }
        return currentUserlist;
    }


    /**
     * length must be at least the serialized size of the subtitle; two more bytes are added for
     * the leading status short of 0.
     */
    private void deliverSubtitle(SubTitleConfig subtitle, int length) {
        if (this.callback != null) {
            byte[] payload = new byte[length + 2];
            ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
            message.writeShort((short) 0);
            subtitle.writeTo(message);
            this.callback.sendMessage(45305, message.getPosition(), payload);
        }
    }

    /**
     * Reports that a user has left or changed state, then drops that user from the map. The
     * parameters come in the order total, type, list but are written as type, list, total,
     * matching the layout of deliverMediaState. That is why response 307 passes upload category,
     * media type, media state in that order.
     */
    private int handleNotify(short total, char notifyType, short list, byte[] data, int dataLength) {
        ProtocolBuffer payload2 = LogMessageBuilder.wrapBuffer(data, dataLength, true);
        long startId = payload2.readLong();
        short officeId = payload2.readShort();
        if (this.callback != null) {
            byte[] payload3 = new byte[128];
            ProtocolBuffer message3 = new ProtocolBuffer(payload3, payload3.length, false);
            message3.writeLong(startId);
            // Only the low byte of notifyType is kept, as in deliverMediaState.
            message3.writeShort((short) (byte) notifyType);
            message3.writeBytes(g.b(list), 2);
            message3.writeBytes(g.b(total), 2);
            this.callback.sendEvent(0, 45003, payload3, message3.getPosition());
            this.callback.sendEvent(1, 45003, payload3, message3.getPosition());
            this.callback.sendEvent(2, 45003, payload3, message3.getPosition());
            // The same payload also goes to target 2 as event 45201, in addition to the three
            // 45003 events.
            this.callback.sendEvent(2, 45201, payload3, message3.getPosition());
        }
        if (this.callback != null) {
            // 10252 is 12 bytes more than the 10240 used for a serialized attender elsewhere,
            // which covers the 8-byte id, the short and the presence boolean written first.
            int userNumber = 10252;
            byte[] payload4 = new byte[userNumber];
            ProtocolBuffer message4 = new ProtocolBuffer(payload4, payload4.length, false);
            message4.writeLong(startId);
            message4.writeShort(officeId);
            // The user is serialized before being removed, so the 45201 message still describes
            // the leaving user; the boolean tells the receiver whether user data follows.
            if(getUser(startId) != null) {
                message4.writeBoolean(true);
                getUser(startId).writeTo(message4);
            } else {
                message4.writeBoolean(false);
            }
            this.callback.sendMessage(45201, message4.getPosition(), payload4);
            // The removal sits inside the callback check, so when no callback is set the user
            // stays in the map.
            if (this.users.containsKey(startId)) {
                this.users.remove(startId);
            }
        }
        return 0;
    }

    /**
     * Returns null for an unknown key; callers in this class check for that before using the
     * attender.
     */
    public Attender getUser(long startId) {
        if (this.users.containsKey(startId))
            return this.users.get(startId);
        return null;
    }

    /**
     * Same layout as sendMediaRequest, but the key comes from deviceId through g.a with 3 and 0,
     * and the protocol code is 339.
     */
    int sendMediaOp339(long userId, long deviceId) {
        long reqUserId = g.a(deviceId, (byte) 3, (byte) 0);
        byte[] payload = new byte[256];
        ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
        message.writeInt(getState());
        message.writeLong(userId);
        message.writeLong(reqUserId);
        return forward((char) 0, (short) 0, (short) 339, payload, message.getPosition(), true);
    }

    /**
     * Used in two ways: with the server's result as entityId for response 335, and with 0 when the
     * diff in response 313 sees flag 32 disappear. A nonzero entityId gives -5536 and sends
     * nothing. Otherwise event 45236 is sent and flag 32 is cleared only when the callback returns
     * 0, so a failed event leaves the flag set.
     */
    int sendVideoRequest(long timer, long startId, short entityId) {
        Attender usr = this.getUser(g.c(startId));
        if(usr == null) {
            return -5494;
        }
        if(this.callback == null) {
            return -5494;
        }
        int code;
        if(entityId == 0) {
            byte[] payload1 = new byte[128];
            ProtocolBuffer message1 = new ProtocolBuffer(payload1, payload1.length, false);
            code = this.callback.sendEvent(0, 45236, payload1, LogMessageBuilder.encodeIds(message1, timer, startId));
        }
        else {
            code = -5536;
        }
        if(code == 0) {
            usr.clearFlags(32);
        }
        return code;
    }

    /**
     * The key is built before the callback check, but nothing is sent without a callback. The
     * request goes out as protocol 321 carrying the room id, the local user id and the key.
     */
    public int queryVideo(long userId, byte camMedia) {
        long remoteStartId = g.a(userId, (byte) 1, camMedia);
        if(this.callback == null) {
            return -5494;
        }
        byte[] payload1 = new byte[256];
        ProtocolBuffer message1 = new ProtocolBuffer(payload1, payload1.length, false);
        message1.writeInt(this.getState());
        message1.writeLong(this.callback.getSelfId());
        message1.writeLong(remoteStartId);
        CameraReporter.report("conf", new StringBuilder().append("query video of user: ").append(userId).toString());
        return forward((char) 0, (short) 0, (short) 321, payload1, message1.getPosition(), true);
    }

    /**
     * Runs three steps in order: a local event 45209, a forward of protocol 324 whose return value
     * is ignored, and a direct call to handleVideoRelease with a payload built here. The handling
     * that a 325 response would trigger therefore runs at once. With a callback set the result is
     * always 0.
     */
    public int releaseVideo(long userId, byte camMedia, boolean isSelf) {
        long remoteStartId = g.a(userId, (byte) 1, camMedia);
        if(this.callback == null) {
            return -5494;
        }
        CameraReporter.report("conf", new StringBuilder().append("release video of user: ").append(userId).append(" by ").append(isSelf ? "self" : "sdk").toString());
        byte[] payload = new byte[64];
        ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
        this.callback.sendEvent(0, 45209, payload, LogMessageBuilder.encodeIds(message, userId, remoteStartId));
        byte[] payload1 = new byte[256];
        ProtocolBuffer message1 = new ProtocolBuffer(payload1, payload1.length, false);
        message1.writeInt(this.getState());
        message1.writeLong(this.callback.getSelfId());
        message1.writeLong(remoteStartId);
        forward((char) 0, (short) 0, (short) 324, payload1, message1.getPosition(), true);
        byte[] payload2 = new byte[256];
        ProtocolBuffer message2 = new ProtocolBuffer(payload2, payload2.length, false);
        message2.writeInt(this.getState());
        message2.writeLong(this.callback.getSelfId());
        message2.writeLong(remoteStartId);
        // isSelf becomes the optional trailing boolean that handleVideoRelease reads as isSelfOp.
        message2.writeBoolean(isSelf);
        handleVideoRelease(payload2, message2.getPosition());
        return 0;
    }

    int sendRoomCommand(short type, byte[] data, int dataLength, boolean isRetried) {
        // The header takes 4 + 2 + 8 + 4 = 18 bytes, so 20 extra bytes always fit; dataLength 100
        // allocates 120 bytes and writes 118.
        byte[] payload = new byte[dataLength + 20];
        if (this.callback == null) {
            return -5494;
        }
        ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
        message.writeInt(getState());
        message.writeBytes(g.b(type), 2);
        message.writeLong(this.callback.getSelfId());
        // The body length is written ahead of the body as 4 bytes from g.h.
        message.writeBytes(g.h(dataLength), 4);
        message.writeBytes(data, dataLength);
        // isRetried is passed through as given, unlike most send methods here, which always pass
        // true.
        return forward((char) 0, (short) 0, (short) 342, payload, message.getPosition(), isRetried);
    }

    /**
     * Unlike the other requests, this one has no leading room id; the request id is followed
     * directly by the serialized UserInfo, which must fit in 256 bytes.
     */
    int sendUserUpdate(long requestId, UserInfo userInfo) {
        byte[] payload = new byte[256];
        ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
        message.writeLong(requestId);
        userInfo.writeTo(message);
        return forward((char) 0, (short) 0, (short) 368, payload, message.getPosition(), true);
    }

    /**
     * The field order must match what handleChannelResponse reads back: int, two longs, two
     * strings, two longs, a boolean, then a trailing result short. The forward result is ignored
     * and 0 is always returned.
     */
    int sendChannelRequest(long requestId, long targetId, long param, String text, String extraText, boolean flag) {
        byte[] payload = new byte[2048];
        ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
        message.writeInt(getState());
        message.writeLong(requestId);
        message.writeLong(targetId);
        message.writeString(text, false);
        message.writeString(extraText, false);
        message.writeLong(param);
        // A zero long takes the slot that record 9007 reads as the used amount next to the limit
        // given by param.
        message.writeLong(0L);
        message.writeBoolean(flag);
        forward((char) 0, (short) 0, (short) 9000, payload, message.getPosition(), true);
        return 0;
    }

    /**
     * 4 + 8 + 8 = 20 bytes, so the buffer is exactly full; the key comes from g.a with 7 and
     * index. The forward result is ignored.
     */
    int sendChannelRelease(long index, long userId, long requestId) {
        long key = g.a(userId, (byte) 7, index);
        byte[] payload = new byte[20];
        ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
        message.writeInt(getState());
        message.writeLong(requestId);
        message.writeLong(key);
        forward((char) 0, (short) 0, (short) 9004, payload, message.getPosition(), true);
        return 0;
    }

    private int handleChannelResponse(byte[] data, int dataLength) {
        // Validate the record layout before passing it on
        ProtocolBuffer buffer = new ProtocolBuffer(data, dataLength, true);
        buffer.readInt();
        buffer.readLong();
        buffer.readLong();
        buffer.readString(false);
        buffer.readString(false);
        buffer.readLong();
        buffer.readLong();
        buffer.readBoolean();
        buffer.readShort();
        // The reads above happen before the callback check, so the record is walked even when
        // nothing will be delivered.
        IConfRoomCallback cb = this.callback;
        if (cb == null) {
            return -5494;
        }
        // The original bytes are passed on unchanged, not re-encoded, with the full dataLength.
        cb.sendEvent(2, 45901, data, dataLength);
        return 0;
    }

    /**
     * Dispatches on the response code. Handled codes return 0. The cases that break because no
     * callback is set fall through to -5494 at the end. Unknown codes with a callback are
     * forwarded by range and return -5489.
     */
    int handleResponse(short seq, short code, byte[] data, int dataLength) {
        switch (code) {
            case 307: {
                IConfRoomCallback cb = this.callback;
                NetworkContractA request;
                if (cb != null) {
                    // The pending request for this sequence number holds the media fields; without
                    // one the notify is skipped, but the sequence is still removed below.
                    request = cb.getRequest(seq);
                } else {
                    request = null;
                }
                if (request != null) {
                    NetNioPoint point = (NetNioPoint) request;
                    handleNotify(point.getUploadCategory(), point.getMediaType(), point.getMediaState(), data, dataLength);
                }
                if (cb != null) {
                    cb.removeRequest(seq);
                }
                return 0;
            }
            case 310: {
                ProtocolBuffer buffer = LogMessageBuilder.wrapBuffer(data, dataLength, true);
                Attender attender = new Attender();
                attender.readFrom(buffer);
                // Goes through updateUser, so a repeated 310 for a known user replaces the entry
                // and announces it again.
                updateUser(attender);
                return 0;
            }
            case 313: {
                IConfRoomCallback cb = this.callback;
                if (cb == null) {
                    break;
                }
                ProtocolBuffer buffer = LogMessageBuilder.wrapBuffer(data, dataLength, true);
                ArrayList<Attender> received = new ArrayList<>();
                String sharedText;
                long sharedId;
                // Any payload of 4 bytes or less, a zero or negative raw length, or a failed
                // inflate leaves received empty with no shared id or text. The diff below then
                // treats every known user except the local one as having left.
                if (data != null && dataLength > 4) {
                    // The leading int is the size the member list has after inflation and serves
                    // as the upper bound for inflateUpTo.
                    int rawLength = buffer.readInt();
                    if (rawLength > 0) {
                        // The member list arrives deflate-compressed
                        byte[] inflated = null;
                        Inflater inflater = new Inflater();
                        // Inflation starts right after that int and uses the rest of the payload
                        // as compressed input.
                        inflater.setInput(data, buffer.getPosition(), dataLength - buffer.getPosition());
                        int inflatedLength = 0;
                        try {
                            inflated = inflateUpTo(inflater, rawLength);
                            inflatedLength = inflated.length;
                            inflater.end();
                        } catch (DataFormatException e) {
                            e.printStackTrace();
                        }
                        if (inflatedLength > 0) {
                            ProtocolBuffer unpacked = new ProtocolBuffer(inflated, inflatedLength, true);
                            // Decompressed layout: a varint count, that many attenders, the shared
                            // id, the shared text, then optional subtitle settings filling
                            // whatever is left.
                            int count = unpacked.readVarint();
                            for (int j = 0; j < count; j++) {
                                Attender attender = new Attender();
                                attender.readFrom(unpacked);
                                received.add(attender);
                            }
                            sharedId = unpacked.readLong();
                            sharedText = unpacked.readString(false);
                            int remaining = unpacked.remaining();
                            if (remaining > 0) {
                                this.subtitle.reset();
                                this.subtitle.readFrom(unpacked);
                                // Measures how many bytes the subtitle read so deliverSubtitle can
                                // size its buffer; with 40 bytes left before and 0 after, consumed
                                // is 40 and the payload 42.
                                int consumed = remaining - unpacked.remaining();
                                deliverSubtitle(this.subtitle, consumed);
                            }
                        } else {
                            sharedText = "";
                            sharedId = 0L;
                        }
                    } else {
                        sharedText = "";
                        sharedId = 0L;
                    }
                } else {
                    sharedText = "";
                    sharedId = 0L;
                }
                // Split known and received users into left, joined and updated ones
                ArrayList<Attender> leftUsers = new ArrayList<>();
                ArrayList<Attender> joinedUsers = new ArrayList<>();
                ArrayList<Attender> updatedUsers = new ArrayList<>();
                Iterator<Map.Entry<Long, Attender>> it = this.users.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, Attender> entry = it.next();
                    if (entry == null) {
                        it.remove();
                        continue;
                    }
                    Attender current = entry.getValue();
                    boolean found = false;
                    for (int j = 0; j < received.size(); j++) {
                        if (current.getStartTime() == received.get(j).getStartTime()) {
                            found = true;
                            break;
                        }
                    }
                    // The local user is never counted as left, even when the server list omits it.
                    if (!found && current.getStartTime() != cb.getSelfId()) {
                        leftUsers.add(current);
                    }
                }
                // Each received attender is matched by start time against the map as it was before
                // any changes, which splits them into new users and users already known.
                for (int j = 0; j < received.size(); j++) {
                    Attender attender = received.get(j);
                    Iterator<Map.Entry<Long, Attender>> knownIt = this.users.entrySet().iterator();
                    boolean found = false;
                    while (knownIt.hasNext()) {
                        Map.Entry<Long, Attender> entry = knownIt.next();
                        if (entry == null) {
                            knownIt.remove();
                            continue;
                        }
                        if (entry.getValue().getStartTime() == attender.getStartTime()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        joinedUsers.add(attender);
                    } else {
                        updatedUsers.add(attender);
                    }
                }
                // Each leaving user goes through handleNotify with a made-up notice, which sends
                // 45003 and 45201 and removes the user from the map. The leaves are processed
                // before the joins.
                for (int j = 0; j < leftUsers.size(); j++) {
                    Attender attender = leftUsers.get(j);
                    byte[] notice = new byte[64];
                    ProtocolBuffer noticeBuffer = new ProtocolBuffer(notice, notice.length, false);
                    noticeBuffer.writeInt(this.roomState.getRoomId());
                    noticeBuffer.writeLong(attender.getStartTime());
                    noticeBuffer.writeShort((short) -5498);
                    handleNotify((short) -1, '\0', (short) 0, notice, noticeBuffer.getPosition());
                }
                // Joins go through updateUser, so each new user is stored and announced with
                // message 45202.
                for (int j = 0; j < joinedUsers.size(); j++) {
                    updateUser(joinedUsers.get(j));
                }
                for (int j = 0; j < updatedUsers.size(); j++) {
                    Attender attender = updatedUsers.get(j);
                    Attender existing = getUser(attender.getStartTime());
                    // The local user is skipped, and so is a received attender that no longer has
                    // a stored entry.
                    if (attender.getStartTime() != cb.getSelfId() && existing != null) {
                        // A copy of the old entry is taken before the map is overwritten, so flag
                        // changes can be detected by comparing previous with the incoming
                        // attender.
                        Attender previous = new Attender(existing);
                        this.users.put(attender.getStartTime(), attender);
                        boolean hadFlag2 = previous.hasFlag(2);
                        boolean hasFlag2 = attender.hasFlag(2);
                        // Only the change from set to cleared of flag 2 matters here;
                        // deliverVideoStop then looks up the now-stored attender through g.c of
                        // the key and clears its flags 4 and 2.
                        if (hadFlag2 && !hasFlag2) {
                            deliverVideoStop(attender.getStartTime(), g.a(attender.getStartTime(), (byte) 0, (byte) 0), (short) 0);
                        }
                        boolean hadFlag32 = previous.hasFlag(32);
                        boolean hasFlag32 = attender.hasFlag(32);
                        long mediaKey = g.a(attender.getStartTime(), (byte) 0, (byte) 1);
                        long userId = attender.getStartTime();
                        // When flag 32 disappears, the local path runs with entityId 0 and a 45236
                        // message with status 0 follows, as if a successful response had arrived.
                        if (hadFlag32 && !hasFlag32) {
                            sendVideoRequest(userId, mediaKey, (short) 0);
                            byte[] payload = new byte[128];
                            ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                            message.writeShort((short) 0);
                            cb.sendMessage(45236, LogMessageBuilder.encodeIds(message, userId, mediaKey), payload);
                        }
                        boolean hadFlag64 = previous.hasFlag(64);
                        boolean hasFlag64 = attender.hasFlag(64);
                        // When flag 64 disappears, the same event 45241 is sent on target 1 that a
                        // successful 340 response sends.
                        if (hadFlag64 && !hasFlag64) {
                            byte[] payload = new byte[64];
                            ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                            message.writeLong(attender.getStartTime());
                            message.writeLong(g.a(attender.getStartTime(), (byte) 3, (byte) 0));
                            cb.sendEvent(1, 45241, payload, message.getPosition());
                        }
                        IConfRoomCallback current = this.callback;
                        if (current != null) {
                            byte[] payload = new byte[10240];
                            ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                            attender.writeTo(message);
                            // Every updated attender other than the local user is re-announced as
                            // 45205, whether or not any flag changed.
                            current.sendMessage(45205, message.getPosition(), payload);
                        }
                    }
                }
                // A nonzero shared id gives message 45276 with the id twice and true, followed by
                // 45277 with the text. A zero id gives a single 45276 with zeros and false and no
                // text message.
                if (0L != sharedId) {
                    byte[] payload = new byte[1024];
                    ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                    message.writeShort((short) 0);
                    message.writeLong(sharedId);
                    message.writeLong(sharedId);
                    message.writeBoolean(true);
                    cb.sendMessage(45276, message.getPosition(), payload);
                    byte[] textPayload = new byte[8192];
                    ProtocolBuffer textMessage = new ProtocolBuffer(textPayload, textPayload.length, false);
                    textMessage.writeShort((short) 0);
                    textMessage.writeLong(sharedId);
                    textMessage.writeString(sharedText, false);
                    cb.sendMessage(45277, textMessage.getPosition(), textPayload);
                } else {
                    byte[] payload = new byte[1024];
                    ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                    message.writeShort((short) 0);
                    message.writeLong(0L);
                    message.writeLong(0L);
                    message.writeBoolean(false);
                    cb.sendMessage(45276, message.getPosition(), payload);
                }
                byte[] memberPayload = new byte[8192];
                ProtocolBuffer memberMessage = new ProtocolBuffer(memberPayload, memberPayload.length, false);
                memberMessage.writeShort((short) 0);
                // This 45305 carries only the status short. Any subtitle decoded above has already
                // been sent, with its body, through deliverSubtitle.
                cb.sendMessage(45305, memberMessage.getPosition(), memberPayload);
                byte[] donePayload = new byte[32];
                ProtocolBuffer doneMessage = new ProtocolBuffer(donePayload, donePayload.length, false);
                doneMessage.writeShort((short) 0);
                // 45203 is sent last, after all leave, join, update and shared-state messages for
                // this list.
                cb.sendMessage(45203, doneMessage.getPosition(), donePayload);
                return 0;
            }
            case 316: {
                ProtocolBuffer buffer = LogMessageBuilder.wrapBuffer(data, dataLength, true);
                long requestId = buffer.readLong();
                long userKey = buffer.readLong();
                short result = buffer.readShort();
                Attender attender = getUser(g.c(userKey));
                if (attender != null) {
                    IConfRoomCallback cb = this.callback;
                    // Result 0 moves the attender to flag 2 and clears flag 4, and -5473 does the
                    // opposite; any other result leaves both flags as they were.
                    if (result == 0 && cb != null) {
                        byte[] payload = new byte[64];
                        cb.sendEvent(0, 45217, payload,
                                LogMessageBuilder.encodeIds(new ProtocolBuffer(payload, payload.length, false), requestId, userKey));
                        attender.clearFlags(4);
                        attender.addFlags(2);
                    } else if (-5473 == result) {
                        attender.addFlags(4);
                        attender.clearFlags(2);
                    }
                }
                // The 45217 message goes out whenever a callback is set, even for an unknown user,
                // so the requester always sees the result code.
                IConfRoomCallback cb = this.callback;
                if (cb != null) {
                    byte[] payload = new byte[128];
                    ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                    message.writeShort(result);
                    cb.sendMessage(45217, LogMessageBuilder.encodeIds(message, requestId, userKey), payload);
                }
                return 0;
            }
            case 319: {
                ProtocolBuffer buffer = LogMessageBuilder.wrapBuffer(data, dataLength, true);
                long requestId = buffer.readLong();
                long userKey = buffer.readLong();
                short result = buffer.readShort();
                // The returned code is ignored; the 45218 message below is sent even when the user
                // is unknown.
                deliverVideoStop(requestId, userKey, result);
                IConfRoomCallback cb = this.callback;
                if (cb != null) {
                    byte[] payload = new byte[128];
                    ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                    message.writeShort(result);
                    cb.sendMessage(45218, LogMessageBuilder.encodeIds(message, requestId, userKey), payload);
                }
                return 0;
            }
            case 322: {
                IConfRoomCallback cb = this.callback;
                NetworkContractA request;
                if (cb != null) {
                    request = cb.getRequest(seq);
                } else {
                    request = null;
                }
                // request can only be non-null when cb was set, so cb may be used inside this
                // block.
                if (request != null) {
                    ProtocolBuffer buffer = new ProtocolBuffer(data, dataLength, true);
                    // The leading int and long are skipped, as in handleVideoRelease.
                    buffer.readInt();
                    buffer.readLong();
                    long userKey = buffer.readLong();
                    short result = buffer.readShort();
                    long remoteId = g.c(userKey);
                    if (remoteId != cb.getSelfId()) {
                        CameraReporter.report("conf",
                                LogMessageBuilder.begin("on query video of user: ").append(g.c(userKey)).toString());
                    }
                    // Both 0 and -5479 count as success for the 45204 event, which carries the
                    // requester's id and the key.
                    if (result == 0 || -5479 == result) {
                        long requesterId = ((NetNioPoint) request).getUserId();
                        byte[] payload = new byte[128];
                        ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                        message.writeLong(requesterId);
                        message.writeLong(userKey);
                        if (remoteId != cb.getSelfId()) {
                            CameraReporter.report("conf",
                                    LogMessageBuilder.begin("on query video of user: ").append(g.c(userKey))
                                    .append(" and deliver to media manager").toString());
                        }
                        cb.sendEvent(0, 45204, payload, message.getPosition());
                    }
                    // When g.c of the key equals the requester's user id the result goes out as
                    // 45211, otherwise as 45204.
                    int messageCode = ((NetNioPoint) request).getUserId() == g.c(userKey) ? 45211 : 45204;
                    byte[] payload = new byte[128];
                    ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                    message.writeLong(userKey);
                    message.writeShort(result);
                    cb.sendMessage(messageCode, message.getPosition(), payload);
                }
                if (cb != null) {
                    // The pending request is removed whether or not it was found or the video
                    // event was sent.
                    cb.removeRequest(seq);
                }
                return 0;
            }
            case 325: {
                handleVideoRelease(data, dataLength);
                return 0;
            }
            case 328: {
                ProtocolBuffer buffer = LogMessageBuilder.wrapBuffer(data, dataLength, true);
                short result = buffer.readShort();
                long userId = buffer.readLong();
                buffer.readBoolean();
                // The id list is read only to move past it; its values are not used.
                int count = buffer.readInt();
                for (int j = 0; j < count; j++) {
                    buffer.readLong();
                }
                IConfRoomCallback cb = this.callback;
                if (cb != null) {
                    // 65531 bytes is the upper bound for the 10-byte header plus the copied
                    // remainder.
                    byte[] payload = new byte[65531];
                    ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                    message.writeLong(userId);
                    message.writeShort(result);
                    if (dataLength - buffer.getPosition() > 0) {
                        System.arraycopy(data, buffer.getPosition(), payload, message.getPosition(), dataLength - buffer.getPosition());
                    }
                    // The message length is the header plus all unread input; with 10 header bytes
                    // and 30 trailing bytes the length is 40.
                    int rest = dataLength - buffer.getPosition();
                    cb.sendMessage(65000, message.getPosition() + rest, payload);
                }
                return 0;
            }
            case 333: {
                ProtocolBuffer buffer = LogMessageBuilder.wrapBuffer(data, dataLength, true);
                long requestId = buffer.readLong();
                long userKey = buffer.readLong();
                String text = buffer.readString(false);
                short result = buffer.readShort();
                Attender attender = getUser(g.c(userKey));
                if (attender != null) {
                    IConfRoomCallback cb = this.callback;
                    if (cb != null) {
                        int eventResult;
                        // On success the event 45235 carries the ids and the text; flag 32 is set
                        // only when that event returns 0, and any nonzero result leaves the flag
                        // alone.
                        if (result == 0) {
                            byte[] payload = new byte[1024];
                            ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                            message.writeLong(requestId);
                            message.writeLong(userKey);
                            message.writeString(text, false);
                            eventResult = cb.sendEvent(0, 45235, payload, message.getPosition());
                        } else {
                            eventResult = -5536;
                        }
                        if (eventResult == 0) {
                            attender.addFlags(32);
                        }
                    }
                }
                // The 45235 message puts the result first and is sent even when the user is
                // unknown.
                IConfRoomCallback cb = this.callback;
                if (cb != null) {
                    byte[] payload = new byte[1024];
                    ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                    message.writeShort(result);
                    message.writeLong(requestId);
                    message.writeLong(userKey);
                    message.writeString(text, false);
                    cb.sendMessage(45235, message.getPosition(), payload);
                }
                return 0;
            }
            case 335: {
                ProtocolBuffer buffer = LogMessageBuilder.wrapBuffer(data, dataLength, true);
                long requestId = buffer.readLong();
                long userKey = buffer.readLong();
                short result = buffer.readShort();
                // The server's result is passed as entityId, so only a 0 result sends event 45236
                // and clears flag 32.
                sendVideoRequest(requestId, userKey, result);
                IConfRoomCallback cb = this.callback;
                if (cb != null) {
                    byte[] payload = new byte[128];
                    ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                    message.writeShort(result);
                    cb.sendMessage(45236, LogMessageBuilder.encodeIds(message, requestId, userKey), payload);
                }
                return 0;
            }
            case 337: {
                ProtocolBuffer buffer = LogMessageBuilder.wrapBuffer(data, dataLength, true);
                long requestId = buffer.readLong();
                long userKey = buffer.readLong();
                short result = buffer.readShort();
                IConfRoomCallback cb = this.callback;
                if (cb == null) {
                    return 0;
                }
                Attender attender = getUser(g.c(userKey));
                if (attender == null) {
                    return 0;
                }
                int eventResult;
                // Flag 64 is set only when the result is 0 and event 45240 is accepted; an unknown
                // user or a missing callback returns 0 without output.
                if (result == 0) {
                    byte[] payload = new byte[64];
                    eventResult = cb.sendEvent(1, 45240, payload,
                            LogMessageBuilder.encodeIds(new ProtocolBuffer(payload, payload.length, false), requestId, userKey));
                } else {
                    eventResult = -5536;
                }
                if (eventResult == 0) {
                    attender.addFlags(64);
                }
                return 0;
            }
            case 340: {
                ProtocolBuffer buffer = LogMessageBuilder.wrapBuffer(data, dataLength, true);
                long requestId = buffer.readLong();
                long userKey = buffer.readLong();
                short result = buffer.readShort();
                IConfRoomCallback cb = this.callback;
                if (cb == null) {
                    return 0;
                }
                Attender attender = getUser(g.c(userKey));
                if (attender == null) {
                    return 0;
                }
                int eventResult;
                // The counterpart of 337: a successful 45241 event clears flag 64.
                if (result == 0) {
                    byte[] payload = new byte[64];
                    eventResult = cb.sendEvent(1, 45241, payload,
                            LogMessageBuilder.encodeIds(new ProtocolBuffer(payload, payload.length, false), requestId, userKey));
                } else {
                    eventResult = -5536;
                }
                if (eventResult == 0) {
                    attender.clearFlags(64);
                }
                return 0;
            }
            case 343: {
                // Anything shorter than 2 bytes is ignored without even touching the pending
                // request.
                if (dataLength < 2) {
                    return 0;
                }
                ProtocolBuffer buffer = LogMessageBuilder.wrapBuffer(data, dataLength, true);
                short type = buffer.readShort();
                long userId = buffer.readLong();
                int bodyLength = buffer.readInt();
                int offset = buffer.getPosition();
                int rest = dataLength - buffer.getPosition();
                // The body is handled only when the declared length matches the bytes left; on a
                // mismatch nothing is delivered and the sequence is not removed.
                if (rest == bodyLength) {
                    byte[] body;
                    if (rest > 0) {
                        body = new byte[rest];
                        System.arraycopy(data, offset, body, 0, rest);
                    } else {
                        body = null;
                    }
                    IConfRoomCallback cb = this.callback;
                    // The body types are handled only while a request for this sequence is still
                    // pending.
                    if ((cb != null ? cb.getRequest(seq) : null) != null) {
                        if (type == 345) {
                            ProtocolBuffer bodyBuffer = new ProtocolBuffer(body, rest, true);
                            int mask = bodyBuffer.readInt();
                            int value = bodyBuffer.readInt();
                            Attender attender = getUser(userId);
                            int status;
                            if (attender != null) {
                                // A mask of exactly 4194304 replaces the attender's state value;
                                // any other mask is set when value is nonzero and cleared when
                                // value is 0.
                                if (4194304 == mask) {
                                    attender.setStateValue(value);
                                } else if (value == 0) {
                                    attender.clearFlags(mask);
                                } else {
                                    attender.addFlags(mask);
                                }
                                status = 0;
                            } else {
                                status = -5494;
                            }
                            // The 45261 event and message go out only when the attender was found
                            // and changed.
                            if (status == 0) {
                                IConfRoomCallback current = this.callback;
                                if (current != null) {
                                    byte[] payload = new byte[64];
                                    ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                                    message.writeLong(userId);
                                    message.writeInt(mask);
                                    message.writeInt(value);
                                    current.sendEvent(0, 45261, payload, message.getPosition());
                                    byte[] statePayload = new byte[128];
                                    ProtocolBuffer stateMessage = new ProtocolBuffer(statePayload, statePayload.length, false);
                                    stateMessage.writeShort((short) 0);
                                    stateMessage.writeLong(userId);
                                    stateMessage.writeInt(mask);
                                    stateMessage.writeInt(value);
                                    current.sendMessage(45261, stateMessage.getPosition(), statePayload);
                                }
                            }
                        } else if (type == 347) {
                            IConfRoomCallback current = this.callback;
                            if (current != null) {
                                ProtocolBuffer bodyBuffer = new ProtocolBuffer(body, rest, true);
                                long firstId = bodyBuffer.readLong();
                                long secondId = bodyBuffer.readLong();
                                boolean enabled = bodyBuffer.readBoolean();
                                short result = bodyBuffer.readShort();
                                // The re-encoded fields take 2 + 8 + 8 + 1 = 19 bytes, the same
                                // count that was read, so a buffer of rest bytes is enough for the
                                // usual body.
                                byte[] payload = new byte[rest];
                                ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                                message.writeShort(result);
                                message.writeLong(firstId);
                                message.writeLong(secondId);
                                message.writeBoolean(enabled);
                                current.sendMessage(45276, message.getPosition(), payload);
                            }
                        } else if (type != 349 && type == 377) {
                            // The subtitle is reset before reading so fields missing from the body
                            // do not keep older values; the whole body length is used as the size
                            // of the delivered payload.
                            ProtocolBuffer bodyBuffer = new ProtocolBuffer(body, rest, true);
                            this.subtitle.reset();
                            this.subtitle.readFrom(bodyBuffer);
                            deliverSubtitle(this.subtitle, rest);
                        }
                    }
                    if (cb != null) {
                        cb.removeRequest(seq);
                    }
                }
                return 0;
            }
            case 357: {
                ProtocolBuffer buffer = LogMessageBuilder.wrapBuffer(data, dataLength, true);
                long operatorId = buffer.readLong();
                long targetId = buffer.readLong();
                short result = buffer.readShort();
                boolean enabled = buffer.readBoolean();
                getUser(operatorId);
                Attender target = getUser(targetId);
                // Extra flag 4 follows enabled only on success; the 45280 message reports the
                // request either way.
                if (target != null && result == 0) {
                    if (enabled) {
                        target.addExtraFlags(4);
                    } else {
                        target.clearExtraFlags(4);
                    }
                }
                IConfRoomCallback cb = this.callback;
                if (cb != null) {
                    byte[] payload = new byte[128];
                    ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                    message.writeLong(operatorId);
                    message.writeLong(targetId);
                    message.writeBoolean(enabled);
                    message.writeShort(result);
                    cb.sendMessage(45280, message.getPosition(), payload);
                }
                return 0;
            }
            case 361: {
                ProtocolBuffer buffer = LogMessageBuilder.wrapBuffer(data, dataLength, true);
                int action = buffer.readInt();
                long userId = buffer.readLong();
                Attender attender = getUser(userId);
                if (attender != null) {
                    // Action 1 sets extra flag 2 and action 2 clears it; any other action, or an
                    // unknown user, returns without a message.
                    if (1 == action) {
                        attender.addExtraFlags(2);
                    } else {
                        if (2 != action) {
                            return 0;
                        }
                        attender.clearExtraFlags(2);
                    }
                    IConfRoomCallback cb = this.callback;
                    if (cb != null) {
                        byte[] payload = new byte[128];
                        ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                        // The action goes out as 4 bytes from g.h, ahead of the user id.
                        message.writeBytes(g.h(action), 4);
                        message.writeLong(userId);
                        cb.sendMessage(45504, message.getPosition(), payload);
                    }
                }
                return 0;
            }
            case 367: {
                ProtocolBuffer buffer = LogMessageBuilder.wrapBuffer(data, dataLength, true);
                long userId = buffer.readLong();
                short result = buffer.readShort();
                Attender attender = getUser(userId);
                // Success sets extra flag 4. The 45280 message reuses the layout of code 357, with
                // the user as both operator and target and enabled true.
                if (attender != null && result == 0) {
                    attender.addExtraFlags(4);
                }
                IConfRoomCallback cb = this.callback;
                if (cb != null) {
                    byte[] payload = new byte[128];
                    ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                    message.writeLong(userId);
                    message.writeLong(userId);
                    message.writeBoolean(true);
                    message.writeShort(result);
                    cb.sendMessage(45280, message.getPosition(), payload);
                }
                return 0;
            }
            case 375: {
                if (this.callback == null) {
                    break;
                }
                ProtocolBuffer buffer = new ProtocolBuffer(data, dataLength, true);
                // The leading int is skipped; only the result short is passed on, as message
                // 45503.
                buffer.readInt();
                short result = buffer.readShort();
                byte[] payload = new byte[64];
                ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                message.writeShort(result);
                this.callback.sendMessage(45503, message.getPosition(), payload);
                return 0;
            }
            case 379: {
                IConfRoomCallback cb = this.callback;
                if (cb == null) {
                    break;
                }
                ProtocolBuffer buffer = LogMessageBuilder.wrapBuffer(data, dataLength, true);
                BaseMessage body = new SysCmdInfo();
                body.readFrom(buffer);
                // The output buffer is sized to the input length, so the re-encoded command plus
                // its 2-byte status prefix has to fit in that many bytes.
                byte[] payload = new byte[dataLength];
                ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                message.writeShort((short) 0);
                body.writeTo(message);
                cb.sendMessage(45310, message.getPosition(), payload);
                return 0;
            }
            case 9001:
                return handleChannelResponse(data, dataLength);
            case 9005: {
                ProtocolBuffer buffer = LogMessageBuilder.wrapBuffer(data, dataLength, true);
                long requestId = buffer.readLong();
                long userKey = buffer.readLong();
                short result = buffer.readShort();
                IConfRoomCallback cb = this.callback;
                if (cb == null) {
                    return 0;
                }
                // 8 + 8 + 2 = 18 bytes exactly; the same payload goes out as event 45904 on target
                // 2 and as message 45904.
                byte[] payload = new byte[18];
                ProtocolBuffer message = new ProtocolBuffer(payload, payload.length, false);
                message.writeLong(requestId);
                message.writeLong(userKey);
                message.writeBytes(g.b(result), 2);
                cb.sendEvent(2, 45904, payload, message.getPosition());
                cb.sendMessage(45904, message.getPosition(), payload);
                return 0;
            }
            case 9007: {
                IConfRoomCallback cb = this.callback;
                if (cb == null) {
                    break;
                }
                long selfId = cb.getSelfId();
                ProtocolBuffer buffer = new ProtocolBuffer(data, dataLength, true);
                // Replay every record of the own user that is not yet complete
                while (buffer.remaining() > 0) {
                    // Each record uses the channel layout without the trailing result short; start
                    // and the position after reading give the record's length.
                    int start = buffer.getPosition();
                    buffer.readInt();
                    buffer.readLong();
                    long userKey = buffer.readLong();
                    buffer.readString(false);
                    buffer.readString(false);
                    long limit = buffer.readLong();
                    long used = buffer.readLong();
                    buffer.readBoolean();
                    int length = buffer.getPosition() - start;
                    // Only records whose key maps through g.c to the local user and whose used
                    // amount is below its limit are replayed.
                    if (g.c(userKey) == selfId && used < limit) {
                        // Two extra bytes hold the zero result short, so the copy has the full
                        // layout handleChannelResponse walks; a 60-byte record becomes a 62-byte
                        // copy.
                        byte[] record = new byte[length + 2];
                        ProtocolBuffer recordBuffer = new ProtocolBuffer(record, record.length, false);
                        // The record's bytes are taken from data at start through readBytesAt
                        // before the status short is written after them.
                        recordBuffer.readBytesAt(data, start, length);
                        recordBuffer.writeShort((short) 0);
                        handleChannelResponse(record, recordBuffer.getPosition());
                    }
                }
                // After the replays, the whole original payload is passed on unchanged as 45908.
                cb.sendMessage(45908, dataLength, data);
                return 0;
            }
            default: {
                IConfRoomCallback cb = this.callback;
                if (cb == null) {
                    break;
                }
                // Codes 3000 to 3999 go to target 0, 5000 to 5999 to target 1, and 9051 to 9100 to
                // target 2; any other code is dropped. All of them still return -5489.
                if (3000 <= code && code <= 3999) {
                    cb.sendEvent(0, code, data, dataLength);
                } else if (5000 <= code && code <= 5999) {
                    cb.sendEvent(1, code, data, dataLength);
                } else if (9051 <= code && code <= 9100) {
                    cb.sendEvent(2, code, data, dataLength);
                }
                return -5489;
            }
        }
        return -5494;
    }

    /**
     * Header: room id, kind, local user id, the toAll flag and a count, followed by the ids and
     * the data. The allocation is dataLength + 64 + 8 per id. With 3 ids and 100 data bytes that
     * is 188 bytes, of which 19 + 24 + 100 = 143 are written. A null list writes a count of 0.
     */
    int sendDataToUsers(short kind, byte[] data, int dataLength, ArrayList<Long> userIds, boolean toAll) {
        if (this.callback == null) {
            return -5494;
        }
        int length = dataLength + 64 + (userIds != null ? userIds.size() * 8 : 0);
        byte[] source = new byte[length];
        ProtocolBuffer target = new ProtocolBuffer(source, source.length, false);
        target.writeInt(getState());
        target.writeBytes(g.b(kind), 2);
        target.writeLong(this.callback.getSelfId());
        target.writeBoolean(toAll);
        if (userIds != null) {
            target.writeInt(userIds.size());
            for (int i = 0; i < userIds.size(); i++) {
                target.writeLong(userIds.get(i));
            }
        } else {
            target.writeInt(0);
        }
        if (dataLength > 0)
            target.writeBytes(data, dataLength);
        // toAll is also passed as the retry flag to forward.
        return forward((char) 0, (short) 0, (short) 327, source, target.getPosition(), toAll);
    }

    /**
     * Inflates in chunks of up to 4096 bytes and never asks for more than maxLength in total. A
     * limit of 10000 reads chunks of 4096, 4096 and 1808. The loop also stops when the stream is
     * finished or inflate returns 0, so the result can be shorter than maxLength.
     */
    private static byte[] inflateUpTo(Inflater inflater, int maxLength) throws DataFormatException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (out.size() < maxLength && !inflater.finished()) {
            int n = inflater.inflate(chunk, 0, Math.min(chunk.length, maxLength - out.size()));
            if (n <= 0) {
                break;
            }
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Every request leaves the handler through this method. Without a callback it returns -5536
     * and sends nothing; all callers here pass 0 as both the info type and the sequence.
     */
    private int forward(char curInfoType, short chatSeq, short protocolCode, byte[] data, int dataLength, boolean isRetried) {
        if(this.callback != null) {
            return this.callback.forward(curInfoType, chatSeq, protocolCode, data, dataLength, isRetried);
        } else {
            return -5536;
        }
    }
}
