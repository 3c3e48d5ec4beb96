package com.wh2007.conf.room;

import android.app.Activity;
import android.content.Intent;

import com.bumptech.glide.q.g;
import com.wh2007.conf.callback.ConfNetworkHandler;
import com.wh2007.conf.callback.ConfRoomInfo;
import com.wh2007.conf.callback.IConfRoomCallback;
import com.wh2007.fileshare.FileItem;
import com.wh2007.fileshare.FileShareManager;
import com.wh2007.fileshare.callback.CameraFrameCallback;
import com.wh2007.hardware.camera.CameraConfig;
import com.wh2007.hardware.camera.CameraHost;
import com.wh2007.hardware.camera2.CameraListener;
import com.wh2007.hardware.camera2.EncoderOutput;
import com.wh2007.include.message.Attender;
import com.wh2007.include.message.RoomAttr;
import com.wh2007.include.message.SubTitleConfig;
import com.wh2007.include.message.SysCmdInfo;
import com.wh2007.include.message.UserInfo;
import com.wh2007.include.packet.FrameHeader;
import com.wh2007.media.MediaManager;
import com.wh2007.media.api.Encoder;
import com.wh2007.media.api.FrameListener;
import com.wh2007.media.render.FrameQueue;
import com.wh2007.network.contract.NetworkContractA;
import com.wh2007.network.tcp.NetNioPoint;
import com.wh2007.open.handler.ProtocolBuffer;
import com.wh2007.scrshare.ScrShareManager;
import com.wh2007.scrshare.capture.ScreenFrameQueue;
import com.wh2007.scrshare.mark.MarkEncoder;
import com.wh2007.scrshare.mark.MarkMove;
import com.wh2007.scrshare.sink.CaptureSink;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import app.model.AttendeeInfo;
import app.model.RoomInfo;
import app.model.SubtitleInfo;
import shared.text.LogMessageBuilder;

/**
 * The conference engine behind ConfManager. start() creates the session (SessionController over
 * NetNioTcpMgr), the room manager, the file share manager, the media engine and the camera host
 * and joins them to this class, which
 * is their callback: server packets go to ConfRoomManager, the packets it and RoomHandler build go
 * out through SessionController, and the UI messages they produce (45xxx, 65000) are decoded here
 * into ConfManager's notify calls.
 * <p>
 * Requests the tree has no id for, chosen in its N to N+1 pattern (README, "Conference server"):
 * 364 room list (→ 365), 303 join {@code [i32 room][str password]} (→ 304), 306 leave
 * {@code [i32 room]} (→ 307), 312 member list {@code [i32 room]} (→ 313). Data to users (327 →
 * 328 → 65000) carries a kind in its short: {@link #DATA_CHAT} is a chat message. Server notices
 * travel in 351 (→ 45199) as {@code [i16 kind][i16 code][i64 user]}; kind 7, a join request, adds
 * the nickname. Attendee control: 350 kick out
 * {@code [i32 room][i64 self][i64 user]} (the user gets notice 351), 356 chair with a
 * {@code [bool]} more (→ 357). Temporary admin 366 (→ 367), answers to join requests 370.
 * <p>
 * MediaManager starts when a room is joined and takes the events for target 0 and the media list
 * (3004); CameraHost hands it the camera frames. ScrShareManager takes the events for target 1
 * (45000/45003/45240/45241 and the server's 5001/5002/5003); a share opened connects the screen
 * point (type 3), whose 304 (→ 45000) lets the sharer encode. Marks travel as data to users under
 * their own kinds ({@link #DATA_MARK} ...).
 */
class ConfBackend implements ConfRoomInfo, ConfNetworkHandler, IConfRoomCallback {
    /**
     * The data kinds travel in 327 and come back in 65000. Every member's engine must use the same
     * values.
     */
    static final short DATA_CHAT = 1;
    /** Marks: a stroke and an erased mark (MarkEncoder's bytes), a viewer's request to mark, the
     *  sharer's answer ([bool granted]) and the end of marking. */
    static final short DATA_MARK = 2, DATA_MARK_ERASE = 3, DATA_MARK_REQUEST = 4, DATA_MARK_ANSWER = 5,
            DATA_MARK_STOP = 6;
    /**
     * These notice kinds arrive in the first short of 45199. Kind 7 is handled apart, as a join
     * request.
     */
    static final short NOTICE_ACCOUNT_DELETED = 1, NOTICE_LOGIN_EXPIRED = 2, NOTICE_CONF_CLOSED = 3,
            NOTICE_ROOM_DELETED = 4, NOTICE_ROOM_CLOSED = 5, NOTICE_INVITED_OUT = 6, NOTICE_JOIN_REQUEST = 7;
    /**
     * Compared with the result of a 45200 join. It keeps the join pending instead of ending it.
     */
    private static final short WAIT_FOR_ADMIN = -5472;
    /**
     * Returned when no room or camera session is there to run a call on.
     */
    private static final int NO_ENGINE = -5494;

    private final ConfManager manager = ConfManager.getInstance();
    private final AtomicLong requestIds = new AtomicLong();
    private SessionController session;
    private ConfRoomManager rooms;
    private FileShareManager files;
    private MediaManager media;
    private CameraHost cameras;
    private ScrShareManager screens;
    private volatile boolean marking;
    private volatile boolean mediaStarted;
    private volatile String host;
    private volatile int port;

    private volatile long selfId;
    /**
     * -1 means no room is joined.
     */
    private volatile int roomId = -1;
    /**
     * -1 means no join is in progress. A room id here makes only that room's 45200 count.
     */
    private volatile int joining = -1;
    private volatile RoomInfo roomInfo;
    private volatile long sharerId, hostId, speakerId;
    /**
     * Starts at 1, so camera frames are sent until the video is turned off.
     */
    private volatile int videoState = 1;
    /**
     * Static, so the level set in one room applies to the rooms joined after it.
     */
    private static volatile int echoDelay = 60; // the echo level set, for every room's audio engine
    private final HashMap<Long, String> joinRequests = new HashMap<>();
    private final Map<Long, FileItem> roomFiles = new ConcurrentHashMap<>();
    /** Downloaded files that left the room: their copies are still on the device. */
    private final Map<Long, FileItem> keptFiles = new ConcurrentHashMap<>();
    private final HashSet<Long> heldStreams = new HashSet<>();

    // ---- lifecycle

    @Override
    public void start() {
        session = new SessionController();
        session.open(this);
        rooms = new ConfRoomManager();
        rooms.setCallback(this);
        files = new FileShareManager();
        files.registerCallback(new FileShareCallback());
        media = new MediaManager();
        cameras = new CameraHost();
        cameras.open(new CameraOutput());
        screens = new ScrShareManager();
        screens.attachCallback(new ScreenLink());
    }

    @Override
    public void stop() {
        rooms.resetRoom();
        session.close();
        files.release();
        stopMedia();
        cameras.release();
        screens.stop();
        screens.release();
        roomId = -1;
    }

    // ---- login, hall, room

    /** Login by account; the result arrives as sendLoginResult. */
    @Override
    public void configure(String user, String password, String host, int port) {
        // This release runs before connectMaster, so the new master handle (type 0) is allocated
        // afterwards.
        session.releaseHandle((char) 0xFF, (short) 0);
        session.setCredentials(user, password);
        connectMaster(host, port);
    }

    /** Login by invite code (cmd 270); the server's id in the reply is the invited room. */
    @Override
    public void configureServer(String nickname, int code, String host, int port) {
        session.releaseHandle((char) 0xFF, (short) 0);
        session.reset();
        session.setSession(nickname, code);
        connectMaster(host, port);
    }

    private void connectMaster(String host, int port) {
        this.host = host;
        this.port = port;
        // A failed allocation is reported at once as a join result of -5536, on the same listener
        // path as a refused login.
        if (session.allocateHandle(host, port, (char) 0, (short) 0) == -1) {
            manager.notifyJoinResult((short) -5536);
        }
    }

    /** The hall polls this: asks the server for the room list (→ onRoomsLoaded). */
    @Override
    public void pause() {
        send((short) 364, new byte[0], 0);
    }

    /** Joins a room (→ onRoomUserInfo with the join result, then the member list). */
    @Override
    public void setName(int room, String password) {
        RoomAttr attr = new RoomAttr();
        attr.setRoomId(room);
        // The room is registered before the join request is sent. On a failed result or a cancel,
        // clearSession removes it again.
        rooms.openSession(attr);
        // This must be set before the request goes out, so the 45200 answer can be matched. Any
        // other room's result is ignored.
        joining = room;
        // The room id takes 4 bytes. The 12 bytes beyond it leave headroom for how writeString
        // frames the text. UTF-8 bytes are counted, not chars, and only getPosition() bytes are
        // sent.
        byte[] body = new byte[16 + utf8(password)];
        ProtocolBuffer pb = new ProtocolBuffer(body, body.length, false);
        pb.writeInt(room);
        pb.writeString(password == null ? "" : password, false);
        send((short) 303, body, pb.getPosition());
    }

    /** Leaves the room; the server's 307 for the own id clears it. */
    @Override
    public void release() {
        int room = roomId;
        if (room != -1) {
            // roomId is not cleared here. It resets only when the server reports the own leave
            // (45201).
            sendRoomId((short) 306, room);
        }
    }

    /** Gives up a join in progress; the hall hears onRoomReset. */
    @Override
    public int cancelJoinRoom() {
        // Reading and clearing joining first makes any join result still on its way be dropped.
        int room = joining;
        joining = -1;
        rooms.clearSession();
        manager.notifyPrivateMessage();
        // With no join in progress nothing is sent and 0 is returned. Otherwise the leave
        // request's send result is returned.
        return room == -1 ? 0 : sendRoomId((short) 306, room);
    }

    private int sendRoomId(short cmd, int room) {
        byte[] body = new byte[4];
        new ProtocolBuffer(body, 4, false).writeInt(room);
        return send(cmd, body, 4);
    }

    private int send(short cmd, byte[] body, int length) {
        return session.sendPacket((char) 0, (short) 0, cmd, body, length, true);
    }

    /** The server's time for the room's countdown; this engine keeps no offset to the server. */
    @Override
    public void resume() {
        // This is the device clock. No server offset is applied.
        manager.notifySpeakRequested(System.currentTimeMillis());
    }

    @Override
    public long getSize() {
        return selfId;
    }

    /** The room joined, or before a join the room an invite login was given. */
    @Override
    public long getTotal() {
        // The int room id widens to long. Before any join, the id comes from the invite login.
        return roomId != -1 ? roomId : session.getServerId();
    }

    @Override
    public String getName() {
        AttendeeInfo self = getAttendee(selfId);
        // Falls back to the login name when the own member is not listed or has no nickname.
        return self != null && self.getNickName() != null ? self.getNickName() : session.getUserName();
    }

    @Override
    public RoomInfo getItem() {
        return roomInfo;
    }

    @Override
    public ArrayList<AttendeeInfo> getRoomList() {
        return withRoom(new ArrayList<AttendeeInfo>(), RoomHandler::getUserList);
    }

    @Override
    public AttendeeInfo getAttendee(long userId) {
        return withRoom(null, room -> {
            Attender user = room.getUser(userId);
            return user == null ? null : new AttendeeInfo(user);
        });
    }

    @Override
    public boolean hasAttendee(long userId) {
        return getAttendee(userId) != null;
    }

    private boolean status(long userId, int bit) {
        AttendeeInfo user = getAttendee(userId);
        return user != null && user.getStatusBit(bit);
    }

    /** Host rights: system admin, admin or temporary admin. */
    @Override
    public boolean isKeyPresent(long userId) {
        AttendeeInfo user = getAttendee(userId);
        // Any of the three low identity bits grants host rights: identity 2 gives true, identity 8
        // gives false.
        return user != null && (user.getIdentity() & 7) != 0;
    }

    /** Holds the floor. */
    @Override
    public boolean hasDecoder(long userId) {
        return status(userId, 2);
    }

    @Override
    public boolean isMuted(long userId) {
        return status(userId, 128);
    }

    /** Waits for the floor. */
    @Override
    public boolean hasRequest(long userId) {
        return status(userId, 4);
    }

    /** Screen sharer, host and (main) speaker of the room; 0 for none. */
    @Override
    public long getPosition() {
        return sharerId;
    }

    @Override
    public long getUsed() {
        return hostId;
    }

    @Override
    public long getCurrentTime() {
        return speakerId;
    }

    @Override
    public void setSharerId(long userId) {
        sharerId = userId;
    }

    @Override
    public boolean isRunning() {
        return sharerId != 0;
    }

    /** Pending join requests, user id to nickname. */
    @Override
    public HashMap<Long, String> getMap() {
        // This is the map itself, not a copy: answers and notices change it in place.
        return joinRequests;
    }

    /** The own video: 1 on, 0 off (the cameras' frames are not sent). */
    @Override
    public int getCount() {
        return videoState;
    }

    @Override
    public void clearItem(int value) {
        videoState = value;
    }

    /**
     * Answers join requests (370 {@code [room][i64 self][bool agree][i32 n][i64 user x n]}): the
     * answered users leave the list.
     */
    @Override
    public int getSessionCount(boolean agree, ArrayList<Long> userIds, int mode) {
        // The fixed part is room 4 + self 8 + agree 1 + count 4 = 17 bytes, and the buffer allows
        // 21. Each user adds 8. For 3 users the buffer is 45 bytes, 41 are written, and only those
        // are sent.
        byte[] body = new byte[21 + 8 * userIds.size()];
        ProtocolBuffer pb = new ProtocolBuffer(body, body.length, false);
        pb.writeInt(roomId);
        pb.writeLong(selfId);
        pb.writeBoolean(agree);
        pb.writeInt(userIds.size());
        for (Long id : userIds) {
            // The answered users leave the pending map before the request goes out, whatever send
            // returns.
            joinRequests.remove(id);
            pb.writeLong(id);
        }
        return send((short) 370, body, pb.getPosition());
    }

    /** A join request (351 kind 7) arrived, or is gone: the list and the listener hear it. */
    private void onJoinRequest(boolean gone, long user, String nickname) {
        if (gone) {
            joinRequests.remove(user);
        } else {
            joinRequests.put(user, nickname);
        }
        manager.notifyFileStateChanged(roomId, user, nickname, gone); // → onCancelInvite
    }

    /** Room rights: "chat" follows the room's text privilege, "vquery" its video privilege. */
    @Override
    public boolean checkName(long userId, String right) {
        RoomInfo room = roomInfo;
        if (room == null) {
            return false;
        }
        if (isKeyPresent(userId)) {
            return true;
        }
        // Hosts always pass. Any right other than "chat" is checked against the video privilege,
        // and privilege 0 means open to all.
        return "chat".equals(right) ? room.getTextPrivilege() == 0 : room.getVideoPrivilege() == 0;
    }

    // ---- requests through the room (RoomHandler)

    private interface RoomCall<T> {
        T run(RoomHandler room);
    }

    /** Runs call on the joined room while its lock is held; none when no room is joined. */
    private <T> T withRoom(T none, RoomCall<T> call) {
        // The unlock runs in every case: when no room came back, and when call throws. call runs
        // under the room's lock and should not block.
        RoomHandler room = rooms.getSessionById(roomId);
        try {
            return room == null ? none : call.run(room);
        } finally {
            rooms.unlockSession();
        }
    }

    private int withRoom(RoomCall<Integer> call) {
        // When no room is joined, the room calls return NO_ENGINE.
        return withRoom(NO_ENGINE, call);
    }

    /** Applies for the floor for a user (315). */
    @Override
    public int getAdapterIndex(final long userId) {
        return withRoom(room -> room.sendMediaCommand(selfId, userId));
    }

    /** Gives up a user's floor (318). */
    @Override
    public int getKeyCount(final long userId) {
        return withRoom(room -> room.sendVideoOff(selfId, userId));
    }

    /** Gives up the own floor. */
    @Override
    public void stopRecord() {
        getKeyCount(selfId);
    }

    /** Starts receiving a user's stream (321). */
    @Override
    public int countKey(final long userId, final byte index) {
        synchronized (heldStreams) {
            // The key is recorded before the request, so checkKey reports the stream as held even
            // when the request fails. Adding, removing and testing must build the same g.a(userId,
            // 1, index) key.
            heldStreams.add(g.a(userId, (byte) 1, index));
        }
        return withRoom(room -> room.queryVideo(userId, index));
    }

    /** Stops receiving a user's stream (324). */
    @Override
    public void setFlag(final long userId, final byte index) {
        synchronized (heldStreams) {
            heldStreams.remove(g.a(userId, (byte) 1, index));
        }
        withRoom(room -> room.releaseVideo(userId, index, true));
    }

    @Override
    public boolean checkKey(long userId, byte index) {
        synchronized (heldStreams) {
            return heldStreams.contains(g.a(userId, (byte) 1, index));
        }
    }

    /** Starts sharing the own screen (336). */
    @Override
    public int getRecordState() {
        return withRoom(room -> room.sendMediaRequest(selfId, selfId));
    }

    /** Stops sharing the own screen (339). */
    @Override
    public void startRecord() {
        withRoom(room -> room.sendMediaOp339(selfId, selfId));
    }

    /** Changes the room type (358). */
    @Override
    public int getStateCode(final int roomType) {
        RoomAttr attr = new RoomAttr();
        attr.setMode(roomType);
        return withRoom(room -> room.sendRoomInfo(attr));
    }

    /**
     * Asks to become temporary admin with the room's admin password (366
     * {@code [room][i64 self][str password]} → 367, onGrantResult).
     */
    @Override
    public int getIdByName(String password) {
        byte[] body = new byte[16 + utf8(password)];
        ProtocolBuffer pb = new ProtocolBuffer(body, body.length, false);
        pb.writeInt(roomId);
        pb.writeLong(selfId);
        pb.writeString(password == null ? "" : password, false);
        return send((short) 366, body, pb.getPosition());
    }

    /** Changes the own nickname (UserInfo field 8) or the account's password (field 0x20) (368). */
    @Override
    public int getTaskCount(long userId, String account, String nickname, String password) {
        final UserInfo info = new UserInfo();
        // The 64-bit id is split across two int fields: the low half goes to setUserId, the high
        // half to setGender. For example, id 0x0000000500000007 gives 7 and 5.
        info.setUserId((int) userId);
        info.setGender((int) (userId >>> 32));
        if (nickname != null) {
            info.setAvatarUrl(nickname);
        }
        // The stored credentials change before the request is sent, whether or not the server
        // accepts the new password.
        if (password != null) {
            info.setSignature(password);
            session.setCredentials(account, password);
        }
        return withRoom(room -> room.sendUserUpdate(requestIds.incrementAndGet(), info));
    }

    /** Sends a chat message to the targets, or to everyone when there are none (327). */
    @Override
    public int startSession(boolean isPrivate, String fontName, int fontSize, boolean bold, boolean italic,
                            boolean underline, int color, String text, final long targetId,
                            final ArrayList<Long> userIds) {
        // The fixed fields take 8 + 1 + 4 + 1 + 1 + 1 + 4 = 20 bytes, and the rest is headroom for
        // the two strings' framing. With font "Arial" and text "hi" the buffer is 71 bytes, and
        // only getPosition() bytes are sent.
        final byte[] data = new byte[64 + utf8(fontName) + utf8(text)];
        ProtocolBuffer pb = new ProtocolBuffer(data, data.length, false);
        pb.writeLong(targetId);
        pb.writeBoolean(isPrivate);
        pb.writeString(fontName == null ? "" : fontName, false);
        pb.writeInt(fontSize);
        pb.writeBoolean(bold);
        pb.writeBoolean(italic);
        pb.writeBoolean(underline);
        pb.writeInt(color);
        pb.writeString(text == null ? "" : text, false);
        final int length = pb.getPosition();
        // A null or empty list sends to everyone: the list is passed as null with the all flag
        // set.
        final boolean all = userIds == null || userIds.isEmpty();
        return withRoom(room -> room.sendDataToUsers(DATA_CHAT, data, length, all ? null : userIds, all));
    }

    private static int utf8(String s) {
        return s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length;
    }

    // ---- files

    /** The downloads whose files left the room (the transfers list shows them after the room's). */
    @Override
    public ArrayList<FileItem> getFileList() {
        return new ArrayList<>(keptFiles.values());
    }

    @Override
    public ArrayList<FileItem> getFileListAll() {
        return new ArrayList<>(roomFiles.values());
    }

    @Override
    public boolean isFileDownloaded(long fileId) {
        FileItem item = roomFiles.get(fileId);
        // State 8 is what this class treats as a finished download. The same value gates deleting
        // copies and keeping files that left the room.
        return item != null && item.getDownloadState() == 8;
    }

    /** Deletes a shared file on the server (9004). */
    @Override
    public void removeFile(final long fileId) {
        FileItem item = roomFiles.get(fileId);
        // For a file not on the list, the own id is sent as its owner.
        final long owner = item == null ? selfId : item.getUserID();
        withRoom(room -> room.sendChannelRelease(fileId, owner, requestIds.incrementAndGet()));
    }

    /** Downloads a shared file into dir/name. */
    @Override
    public int getRoomCount(long fileId, String dir, String name) {
        FileItem item = roomFiles.get(fileId);
        // -5494 is the same value as NO_ENGINE.
        return item == null ? -5494 : files.requestDownload(item, dir, name);
    }

    /**
     * Drops a transfer from the device's list: a running one with its partial file, a finished
     * one with its copy when localToo.
     */
    @Override
    public int getFrameCount(long fileId, boolean localToo) {
        // A kept entry is removed first. A kept file is no longer in roomFiles, so the room list
        // is checked only when none was kept.
        FileItem kept = keptFiles.remove(fileId);
        FileItem item = kept != null ? kept : roomFiles.get(fileId);
        if (item == null) {
            return -5494;
        }
        // Only a finished download (state 8) has a local copy to delete, and only when localToo is
        // set.
        if (localToo && item.getDownloadState() == 8) {
            new File(item.getDstPath()).delete();
        }
        // The cancel key must be built the same way as the transfer's own: owner, 7, file id.
        int result = files.cancelTask(g.a(item.getUserID(), (byte) 7, fileId));
        // The item is marked 4 whatever cancelTask returns. The listener then gets both lists as
        // they now stand.
        item.setDownloadState(4);
        manager.notifyFileListReceived((short) 0, getFileList(), getFileListAll());
        return result;
    }

    /** Pauses or resumes a transfer. */
    @Override
    public int getIndex(long fileId, int state) {
        FileItem item = roomFiles.get(fileId);
        // The room list is only checked for the file. The pause or resume itself goes by file id.
        return item == null ? -5494 : files.sendProgress(fileId, state);
    }

    /**
     * Registers a file for upload (9000) under its path; the server gives it the room's file id in
     * 9001, which starts the upload.
     */
    @Override
    public int loadFile(final File file) {
        // Two ids are drawn from one counter: the first goes into the file key, the second is the
        // request id. With the counter at 10, the key uses 11 and the request uses 12.
        final long key = g.a(selfId, (byte) 7, requestIds.incrementAndGet());
        return withRoom(room -> room.sendChannelRequest(requestIds.incrementAndGet(), key, file.length(),
                file.getAbsolutePath(), "", false));
    }

    /** The account and password of the login. */
    @Override
    public String getPath() {
        return session.getUserName();
    }

    @Override
    public String getTitle() {
        return session.getSecretKey();
    }

    // ---- media and cameras (MediaManager, CameraHost)

    /**
     * The media engine starts on joining a room, when the own id is known, with the audio (1) and
     * video (5) points it sends on, at the master's address.
     */
    private void startMedia(long self) {
        if (!mediaStarted) {
            // The own id comes from the 45000 that starts media. The audio (1) and video (5)
            // points are opened only after the engine is attached and marked as started.
            selfId = self;
            media.attachEncoder(new MediaLink());
            // The static echo level carries over from earlier rooms and is applied to each new
            // engine.
            media.setBitrate(echoDelay); // the level set holds for each room's audio engine
            mediaStarted = true;
            session.allocateHandle(host, port, (char) 1, (short) 0);
            session.allocateHandle(host, port, (char) 5, (short) 0);
        }
    }

    private void stopMedia() {
        if (mediaStarted) {
            mediaStarted = false;
            media.start(); // MediaManager's start() resets the engine
        }
    }

    @Override
    public FrameQueue getFrameQueue(long userId, byte index) {
        return media.openChannel(userId, index);
    }

    @Override
    public void addFrameListener(FrameListener listener) {
        media.setListener(listener);
    }

    /** Nothing to do: the frame listeners go with the media engine, which stopMedia resets on leaving. */
    @Override
    public void clearListeners() {
    }

    /** Whether a local device (3 microphone, 4 camera) is open (1) or muted (0). */
    @Override
    public int getCode(int device) {
        return media.setTimeout(device);
    }

    /** Opens (1) or mutes (0) a local device. */
    @Override
    public int getSlot(int device, int state) {
        return media.setResolution(device, state);
    }

    /** The echo cancellation delay. */
    @Override
    public int getSlotCount(int delay) {
        // The value is kept statically, so the next room's startMedia applies it again.
        echoDelay = delay;
        return media.setBitrate(delay);
    }

    /** Audio focus back: the audio stream restarts. */
    @Override
    public void pauseCapture() {
        media.getCount();
    }

    /** Audio focus lost: the audio stream stops. */
    @Override
    public void clear() {
        media.getDuration();
    }

    /** Nothing to count: the room's time is the screens' own, from its start and resume()'s server time. */
    @Override
    public int getDuration() {
        return 0;
    }

    /** Nothing to do: the own frames must still go out under the float view, and nothing turns it back on. */
    @Override
    public void setActive(boolean active) {
    }

    /** The cameras the device has, and those of the running session. */
    @Override
    public ArrayList<CameraConfig> getCameras() {
        return cameras.getCameras();
    }

    @Override
    public ArrayList<CameraConfig> getCameraConfigs() {
        return withCameras(new ArrayList<CameraConfig>(), CameraListener::getCameras);
    }

    @Override
    public int addCamera(CameraConfig config) {
        return cameras.startCamera(config);
    }

    private interface CameraCall<T> {
        T run(CameraListener session);
    }

    /** Runs call on the camera session while its lock is held; none when there is no session. */
    private <T> T withCameras(T none, CameraCall<T> call) {
        CameraListener session = cameras.getSession();
        try {
            return session == null ? none : call.run(session);
        } finally {
            cameras.unlockSession();
        }
    }

    private int withCameras(CameraCall<Integer> call) {
        return withCameras(NO_ENGINE, call);
    }

    private CameraConfig camera(int cameraId, int cameraType) {
        // This searches a fresh copy of the session's configs and matches both id and type.
        for (CameraConfig c : getCameraConfigs()) {
            if (c.getCameraId() == cameraId && c.getCameraType() == cameraType) {
                return c;
            }
        }
        return null;
    }

    /** Closes a camera. */
    @Override
    public void setSlot(final int cameraId, final int cameraType) {
        withCameras(session -> session.closeCamera(cameraId, cameraType));
    }

    /** The sizes a camera supports. */
    @Override
    public ArrayList<Integer> getIds(int cameraId, int cameraType) {
        return withCameras(new ArrayList<Integer>(), session -> session.getSupportedSizes(cameraId, cameraType));
    }

    /** A camera's frame rate. */
    @Override
    public int getCameraIndex(int cameraId, int cameraType) {
        CameraConfig c = camera(cameraId, cameraType);
        return c == null ? NO_ENGINE : c.getFps();
    }

    /** Sets a camera's size, keeping its frame rate and rotation. */
    @Override
    public int setMode(final int cameraId, final int cameraType, final int resolution) {
        final CameraConfig c = camera(cameraId, cameraType);
        // For an unknown camera, NO_ENGINE is returned without touching the session. The kept
        // frame rate and rotation come from the list read just before the lock is taken.
        return c == null ? NO_ENGINE : withCameras(session ->
                session.setCameraParams(cameraId, cameraType, resolution, c.getFps(), c.getDataAngle()));
    }

    /** Sets a camera's frame rate, keeping its size and rotation. */
    @Override
    public int getCameraSlot(final int cameraId, final int cameraType, final int fps) {
        final CameraConfig c = camera(cameraId, cameraType);
        return c == null ? NO_ENGINE : withCameras(session ->
                session.setCameraParams(cameraId, cameraType, c.getResolution(), fps, c.getDataAngle()));
    }

    /** Rotates a camera's picture. */
    @Override
    public int getModeCode(final int cameraId, final int cameraType, final int angle) {
        return withCameras(session -> session.setDisplayRotation(cameraId, cameraType, angle));
    }

    /** Nothing to send: neither this engine nor the server carries a member's ask for the camera's settings. */
    @Override
    public void setRoomIds(long userId, int resolution, ArrayList<Integer> resolutions, int fps, int facing) {
    }

    /** Mutes (1) or unmutes (0) a user's audio (type 3) for the room: status bit 128 (342 of type 345). */
    @Override
    public int getRoomIndex(long userId, int type, int value) {
        // Only audio (type 3) is handled. Any other type returns NO_ENGINE without sending.
        return type != 3 ? NO_ENGINE : sendStatusBit(userId, 128, value);
    }

    /** Sets (1) or clears (0) a user's status bit: 342 of type 345 {@code [i64 user][i32 bit][i32 value]}. */
    private int sendStatusBit(long userId, int bit, int value) {
        // The buffer fits the three fields exactly: 8 + 4 + 4.
        byte[] data = new byte[16];
        ProtocolBuffer pb = new ProtocolBuffer(data, data.length, false);
        pb.writeLong(userId);
        pb.writeInt(bit);
        pb.writeInt(value);
        return withRoom(room -> room.sendRoomCommand((short) 345, data, data.length, true));
    }

    /** Makes a user a chair (temporary admin) or takes it back (356). */
    @Override
    public int getRoomState(long userId, boolean chair) {
        // withRoom only guards here: with no room, NO_ENGINE is returned. The request itself goes
        // out on the master with roomId.
        return withRoom(room -> sendUserRequest((short) 356, userId, chair));
    }

    /** Turns the own audio-only view on or off: status bit 2097152 (342 of type 345 → onUserStateChanged). */
    @Override
    public int setEnabled(boolean enabled) {
        return sendStatusBit(selfId, 2097152, enabled ? 1 : 0);
    }

    /** Kicks a user out of the room (350). */
    @Override
    public int getKeyIndex(long userId) {
        // Same as for the chair request: the room lookup only guards, and the request carries
        // roomId.
        return withRoom(room -> sendUserRequest((short) 350, userId, null));
    }

    /** {@code [i32 room][i64 self][i64 user]}, and a flag when one is given. */
    private int sendUserRequest(short cmd, long userId, Boolean flag) {
        // The fields take 4 + 8 + 8 + 1 = 21 bytes. Without a flag, 20 are written and sent.
        byte[] body = new byte[21];
        ProtocolBuffer pb = new ProtocolBuffer(body, body.length, false);
        pb.writeInt(roomId);
        pb.writeLong(selfId);
        pb.writeLong(userId);
        if (flag != null) {
            pb.writeBoolean(flag);
        }
        return send(cmd, body, pb.getPosition());
    }

    /** MediaManager's way out: its packets and its UI messages. */
    private class MediaLink implements Encoder {
        @Override
        public int encode(char type, short key, short cmd, byte[] in, int length, boolean flag) {
            return session.sendPacket(type, key, cmd, in, length, flag);
        }

        /** Sends a video frame, then lets the encoder take the next picture (one is in flight at a time). */
        @Override
        public int encodeWithInfo(char type, short key, short cmd, byte[] in, int length, boolean flag,
                                  FrameHeader header) {
            int result = encode(type, key, cmd, in, length, flag);
            // This runs after every send, also a failed one, so the encoder is never left waiting.
            media.setFlags(cmd);
            return result;
        }

        @Override
        public int write(int code, int length, byte[] data) {
            return sendMessage(code, length, data);
        }

        @Override
        public long getTimestamp() {
            return selfId;
        }

        /** The room id the media packets begin with. */
        @Override
        public int getSize() {
            return roomId;
        }

        @Override
        public boolean isIdr(long userId) {
            return false;
        }

        @Override
        public boolean isReference(long userId) {
            return false;
        }
    }

    /** CameraHost's way out: camera frames to MediaManager, camera states to the UI. */
    private class CameraOutput implements EncoderOutput {
        @Override
        public void writeFrame(int cameraId, int type, byte[] data, int width, int height, int length,
                               boolean mirror, int angle) {
            // With video off, camera frames are dropped here. The cameras keep running.
            if (videoState == 0) {
                return;
            }
            media.process(cameraId, type, data, width, height, length, mirror, angle);
        }

        @Override
        public void writeData(int code, byte[] data, int length) {
            sendMessage(code, length, data);
        }
    }

    // ---- screen sharing and marking (ScrShareManager)

    /** The notification's play button: ScrShareManager's start() resumes the capture. */
    @Override
    public void startCapture() {
        screens.start();
    }

    /** The notification's pause button: ScrShareManager's resume() pauses the capture. */
    @Override
    public void stopCapture() {
        screens.resume();
    }

    /** Nothing to ask: the capture reports its state itself, as 47009 (onErrorCode). */
    @Override
    public void getCaptureState() {
    }

    @Override
    public void getHistory() {
    }

    /** The shared screen, while another member shares. */
    @Override
    public ScreenFrameQueue getStatus() {
        return screens.getChannelInfo();
    }

    @Override
    public void reset() {
        sharerId = 0;
    }

    @Override
    public void pauseAll() {
    }

    /** Asks for the screen capture of the own share (the room passes request code 2007). */
    @Override
    public void startActivity(Activity activity, int requestCode, int width, int height, int density, int type) {
        screens.startCapture(activity, requestCode, width, height, density, type);
    }

    @Override
    public void onActivityResult(int code, Intent intent) {
        screens.onActivityResult(code, intent);
    }

    /** Saves the shared screen as dir + name + ".png" (its result is message 47010). */
    @Override
    public void setTitle(String dir, String name) {
        screens.setOption(dir, name);
    }

    /** An erased mark, to the room under the id of the one who drew it. */
    @Override
    public void setMarkInfo(MarkMove info) {
        // An erase carries the drawer's id so others remove the right mark. Own strokes carry
        // selfId instead.
        sendMark(DATA_MARK_ERASE, MarkEncoder.encodeMark(info.getUserID(), info, screens.getMarkInfo()));
    }

    /** An own stroke, to the room in pixels of the shared picture. */
    @Override
    public void updateMarkInfo(MarkMove info) {
        sendMark(DATA_MARK, MarkEncoder.encodeMark(selfId, info, screens.getMarkInfo()));
    }

    private void sendMark(short kind, ProtocolBuffer mark) {
        // A null encoding sends nothing.
        if (mark != null) {
            sendData(kind, mark.getBuffer(), mark.getPosition(), 0);
        }
    }

    /** The sharer marks, or stops: a viewer's request is granted while it marks. */
    @Override
    public void setMarking(boolean marking) {
        this.marking = marking;
    }

    /** Asks the sharer to let the own marks in (→ onAllowChanged with its answer). */
    @Override
    public void requestMark() {
        // With no sharer (sharerId 0), the request goes to everyone, because 0 means all in
        // sendData.
        sendData(DATA_MARK_REQUEST, new byte[0], 0, sharerId);
    }

    /** The sharer's marking ended: the others hear onOperationStart. */
    @Override
    public void stopMark() {
        sendData(DATA_MARK_STOP, new byte[0], 0, 0);
    }

    /** Data to one user, or to everyone when the user is 0 (327). */
    private int sendData(final short kind, final byte[] data, final int length, long userId) {
        // User 0 means everyone: no list, with the all flag set.
        final ArrayList<Long> to = userId == 0 ? null : new ArrayList<>(Collections.singletonList(userId));
        return withRoom(room -> room.sendDataToUsers(kind, data, length, to, to == null));
    }

    /** Marks from a user (65000 kinds other than chat). */
    private void onMarkData(short kind, long from, byte[] data) {
        switch (kind) {
            case DATA_MARK: { // → onMarkMove, in the own screen's pixels
                // Strokes are scaled to the own screen's ratio. Erases are decoded at 1.0, because
                // only their ids are used.
                MarkMove mark = MarkEncoder.decodeMark(data, data.length, screens.getScaleRatio());
                if (mark != null) {
                    manager.notifyMarkReceived(from, mark);
                }
                break;
            }
            case DATA_MARK_ERASE: { // → onUserMoved(drawer, move id)
                MarkMove mark = MarkEncoder.decodeMark(data, data.length, 1.0f);
                if (mark != null) {
                    manager.notifyUserStateChanged(mark.getUserID(), mark.getMoveID());
                }
                break;
            }
            case DATA_MARK_REQUEST:
                // The answer follows the current marking flag and goes only to the user who asked.
                sendData(DATA_MARK_ANSWER, new byte[]{(byte) (marking ? 1 : 0)}, 1, from);
                break;
            case DATA_MARK_ANSWER: // → onAllowChanged
                // An empty answer counts as refused.
                manager.notifyRecordStateChanged(data.length > 0 && data[0] == 1);
                break;
            case DATA_MARK_STOP: // → onOperationStart
                manager.notifyUserOnline(from);
                break;
            default:
                break;
        }
    }

    /**
     * ScrShareManager's way out: its packets begin with the room id and go out on the point they
     * name (5002 the screen point, 5003 the master), its UI messages become notify calls.
     */
    private class ScreenLink implements CaptureSink {
        @Override
        public int getState() {
            return roomId;
        }

        @Override
        public long getTimestamp() {
            return selfId;
        }

        @Override
        public int encodeFrame(char type, short key, short cmd, byte[] data, int length, boolean flag) {
            int result = session.sendPacket(type, key, cmd, data, length, flag);
            if (cmd == 5002) {
                screens.pause(); // one picture is encoded per request: ask for the next
            }
            return result;
        }

        @Override
        public int fillBuffer(int code, int length, byte[] data) {
            ProtocolBuffer in = new ProtocolBuffer(data, length, true);
            switch (code) {
                case 45240: { // a share opened → onSwitchResult; the screen point connects
                    short result = in.readShort();
                    long self = in.readLong();
                    // The sharer is set before the listener hears of it, so getPosition already
                    // returns it there.
                    sharerId = g.c(in.readLong());
                    session.allocateHandle(host, port, (char) 3, (short) 0);
                    manager.notifyNameChanged(result, self, sharerId, "");
                    break;
                }
                case 45241: { // a share closed → onTransferResult
                    short result = in.readShort();
                    long self = in.readLong();
                    long sharer = g.c(in.readLong());
                    // Only the own share stops the capture. The screen point is released for any
                    // share closing.
                    if (sharer == selfId) {
                        screens.stop();
                    }
                    sharerId = 0;
                    session.releaseHandle((char) 3, (short) 0);
                    manager.notifyVideoSwitched(result, self, sharer);
                    break;
                }
                case 47009: { // the capture's state: 1 refused or ended → onErrorCode
                    int state = in.readInt();
                    // State 0 is not reported.
                    if (state != 0) {
                        manager.notifyErrorCode((short) state);
                    }
                    break;
                }
                case 47010: // a snapshot's result [i32 code][str saved file] → onMessage
                    // The code is read as an i32 and narrowed to short for the listener.
                    manager.notifyServerMessage((short) in.readInt(), in.readString(false));
                    break;
                default:
                    break;
            }
            return 0;
        }
    }

    // ---- ConfNetworkHandler: SessionController's events

    /** A point's login result, or its connect failure. */
    @Override
    public int onResult(NetworkContractA point, int result) {
        // Only the master point (type 0) reports login and connect results to the UI. The other
        // points' results are dropped.
        if (((NetNioPoint) point).getType() == 0) {
            manager.notifyJoinResult((short) result);
        }
        return 0;
    }

    @Override
    public int onPacket(short channel, short cmd, byte[] body, int length) {
        // The media list skips ConfRoomManager and is dropped while the media engine is not
        // running.
        if (cmd == 3004) { // the media list has no room id in front: MediaManager reads it whole
            return mediaStarted ? media.readInto(cmd, body, length) : 0;
        }
        return rooms.handleMessage(channel, cmd, body, length);
    }

    /** A media server point's state. */
    @Override
    public int onStatus(short channel, char type, short status) {
        manager.notifyNetworkQuality(status, (short) type, channel);
        return 0;
    }

    @Override
    public int onCode(int code, short type) {
        manager.notifyNetworkQuality((short) code, type, (short) 0);
        return 0;
    }

    /** A connection closed: the master's loss ends the conference, a media point's leaves it. */
    @Override
    public int onComplete(NetworkContractA point) {
        NetNioPoint p = (NetNioPoint) point;
        // Losing the master is reported as -4528 with the point's key and never reaches the room
        // manager. Other points go to rooms.sendRequest.
        if (p.getType() == 0) {
            // The point's key is passed in the channel position.
            manager.notifyNetworkQuality((short) -4528, (short) 0, p.getKey());
            return 0;
        }
        return rooms.sendRequest(point);
    }

    // ---- IConfRoomCallback: ConfRoomManager's and RoomHandler's way out

    @Override
    public long getSelfId() {
        return selfId;
    }

    @Override
    public NetworkContractA getRequest(short channel) {
        return session.getRequest(channel);
    }

    @Override
    public void removeRequest(short channel) {
        session.cancelRequest(channel);
    }

    @Override
    public int forward(char type, short key, short cmd, byte[] buffer, int length, boolean flag) {
        return session.sendPacket(type, key, cmd, buffer, length, flag);
    }

    /** Events for the engine parts: 0 media, 1 screen sharing, 2 file sharing. */
    @Override
    public int sendEvent(int target, int code, byte[] buffer, int length) {
        if (target == 0) {
            // At least 8 bytes are needed for the own id. startMedia acts only on the first such
            // event until stopMedia.
            if (code == 45000 && length >= 8) { // a joined connection: [i64 own id]...
                startMedia(new ProtocolBuffer(buffer, length, true).readLong());
            }
            // Media events that arrive before the engine starts are dropped, and 0 is returned.
            return mediaStarted ? media.readInto(code, buffer, length) : 0;
        }
        if (target == 1) {
            // A viewer's 5003 lets the encoder take a picture before ScrShareManager handles the
            // request.
            if (code == 5003) {
                screens.pause(); // a viewer asks for a picture
            }
            return screens.handleMessage(code, buffer, length);
        }
        if (target == 2) {
            return onFileEvent(code, buffer, length);
        }
        return 0;
    }

    /**
     * Events for file sharing go to FileShareManager; the room joined (45000 of the master, type
     * 0) opens the file point (type 4), whose own 45000 lets the transfers send; the room left
     * (45201 of the own id) takes its files off the lists.
     */
    private int onFileEvent(int code, byte[] buffer, int length) {
        // Only a 45000 whose short at offset 8 is 0 opens the file point (type 4). At least 10
        // bytes are needed to read that short.
        if (code == 45000 && length >= 10 && ProtocolBuffer.readShortAt(buffer, 8) == 0) {
            session.allocateHandle(host, port, (char) 4, (short) 0);
        }
        // Leaving the room (a 45201 for the own id) empties both file lists before
        // FileShareManager handles the event. The length check guards the 8-byte read.
        if (code == 45201 && length >= 8 && new ProtocolBuffer(buffer, length, true).readLong() == selfId) {
            roomFiles.clear();
            keptFiles.clear();
        }
        return files.handleMessage(code, buffer, length);
    }

    /** UI messages, decoded into ConfManager's notify calls (the listener name in each comment). */
    @Override
    public int sendMessage(int code, int length, byte[] buffer) {
        ProtocolBuffer in = new ProtocolBuffer(buffer, length, true);
        switch (code) {
            case 45199: { // server notice
                short kind = in.readShort();
                short notice = in.readShort();
                long user = in.readLong();
                if (kind == NOTICE_JOIN_REQUEST) {
                    // A nonzero code means the request is gone. Only kind 7 carries a nickname
                    // after the user id.
                    onJoinRequest(notice != 0, user, in.readString(false));
                } else {
                    onNotice(kind, notice, user);
                }
                break;
            }
            case 45200: { // join result → onRoomUserInfo
                int room = in.readInt();
                short result = in.readShort();
                long self = in.readLong();
                // The own id is taken before the room check. A result for a join given up still
                // sets it.
                selfId = self; // the own id, on every result: the screens match results to it
                // This check drops late results. cancelJoinRoom sets joining to -1 first, so a
                // 45200 already in flight is ignored.
                if (joining != room) {
                    break; // given up with cancelJoinRoom
                }
                // The joining field stays set, so the final 45200 for the same room still matches
                // once an admin answers.
                if (result == WAIT_FOR_ADMIN) { // in the room's queue until an admin answers
                    manager.notifyRoomAdded(result, room, self, null);
                    break;
                }
                joining = -1;
                if (result == 0) {
                    // The room id must be set before refreshRoom, because withRoom finds the room
                    // by roomId. Without it the room info stays null.
                    roomId = room;
                    refreshRoom();
                    // The member list (312) is asked for only after a successful join.
                    sendRoomId((short) 312, room);
                } else {
                    // On a failed join the session opened in setName is dropped.
                    rooms.clearSession();
                }
                manager.notifyRoomAdded(result, room, self, null);
                break;
            }
            case 45201: { // a user left → onUserInfo
                long user = in.readLong();
                short result = in.readShort();
                AttendeeInfo info = null;
                if (in.readBoolean()) {
                    Attender left = new Attender();
                    left.readFrom(in);
                    info = new AttendeeInfo(left);
                }
                // On the own leave, media stops, the room session is cleared and the room fields
                // reset, all before the listener hears of it.
                if (user == selfId) {
                    stopMedia();
                    rooms.clearSession();
                    roomId = -1;
                    roomInfo = null;
                }
                manager.notifyRoomUpdated(result, user, info);
                break;
            }
            case 45202: // a user joined → onRoomUserInfo
            case 45205: { // a user's state changed → onAttendeeInfo
                Attender user = new Attender();
                user.readFrom(in);
                AttendeeInfo info = new AttendeeInfo(user);
                // Whichever member is last seen with identity bit 2 becomes hostId.
                if ((info.getIdentity() & 2) != 0) {
                    hostId = info.getID();
                }
                if (code == 45202) {
                    manager.notifyRoomAdded((short) 0, roomId, info.getID(), info);
                } else {
                    manager.notifyRoomInfoUpdated(info.getID(), info);
                }
                break;
            }
            case 47004: // CameraHost: a camera's result [i32 code][i32 id][i32 type] → onCameraChanged
            case 47006: // a USB camera opened [i16 code][i32 id][i32 type], or closed (47007)
            case 47007: {
                // A 47004 carries its code as an i32, and 47006/47007 as an i16. Reading the wrong
                // width would shift the camera id and type that follow.
                int result = code == 47004 ? in.readInt() : in.readShort();
                // A camera that opens successfully requests the own stream. A close (47007) never
                // does.
                if (result == 0 && code != 47007) {
                    countKey(selfId, (byte) 0); // the own stream (321): its encoder starts with the answer
                }
                manager.notifyResolutionChanged(result, in.readInt(), in.readInt());
                break;
            }
            case 45203: // member list complete → onMeetingStart
                manager.notifyGroupMessage();
                break;
            case 45204: // video query result → onIndexSet
            case 45211: {
                long key = in.readLong();
                manager.notifyDeviceStateChanged(in.readShort(), g.c(key), (byte) g.e(key));
                break;
            }
            case 45207: { // a stream released → onBroadcastIndex
                long user = in.readLong();
                manager.notifyUserRoleChanged((short) 0, user, (byte) g.e(in.readLong()));
                break;
            }
            case 45217: // floor applied for → onSpeakerChanged
            case 45218: // floor given up → onCancelResult
            case 45236: { // secret channel closed → onDstOperationResult
                short result = in.readShort();
                long request = in.readLong();
                long user = g.c(in.readLong());
                if (code == 45217) {
                    manager.notifySpeakerSwitched(result, request, user);
                } else if (code == 45218) {
                    manager.notifyUserInvited(result, request, user);
                } else {
                    manager.notifyHostTransferred(result, request, user);
                }
                break;
            }
            case 45235: { // secret channel opened → onFileResult
                short result = in.readShort();
                long request = in.readLong();
                manager.notifyTextMessage(result, request, g.c(in.readLong()), in.readString(false));
                break;
            }
            case 45261: { // a user's status flag → onUserStateChanged
                short result = in.readShort();
                long user = in.readLong();
                int mask = in.readInt();
                manager.notifyUserRightChanged(result, user, mask, in.readInt());
                break;
            }
            case 45276: { // (main) speaker set or cleared → onDstGranted
                short result = in.readShort();
                long op = in.readLong();
                long target = in.readLong();
                boolean on = in.readBoolean();
                // Turning the speaker off clears speakerId to 0, whoever the target was.
                speakerId = on ? target : 0;
                manager.notifyVideoStateChanged(result, op, target, on);
                break;
            }
            case 45277: // speaker text → onMsgReceived
                in.readShort();
                manager.notifyNicknameChanged(in.readLong(), in.readString(false));
                break;
            case 45278: { // → onUserLeaved
                in.readShort();
                in.readInt();
                long first = in.readLong();
                manager.notifyUserReplaced(first, in.readLong());
                break;
            }
            case 45280: { // temporary admin granted or taken → onGrantResult
                long op = in.readLong();
                long target = in.readLong();
                boolean on = in.readBoolean();
                manager.notifyAudioStateChanged(in.readShort(), op, target, on);
                break;
            }
            case 45281: { // nickname → onNameChanged
                short result = in.readShort();
                long user = in.readLong();
                manager.notifyUserRemarkChanged(result, user, in.readString(false));
                break;
            }
            case 45282: { // score → onAudioStateResult
                short result = in.readShort();
                long user = in.readLong();
                int type = in.readInt();
                manager.notifyVideoParamChanged(result, user, type, in.readInt());
                break;
            }
            case 45305: { // subtitle → onStatusInfo
                short result = in.readShort();
                SubTitleConfig config = new SubTitleConfig();
                if (in.remaining() > 0) {
                    config.readFrom(in);
                }
                manager.notifyDataInfoReceived(result, new SubtitleInfo(config));
                break;
            }
            case 45310: { // system command text → onMessage
                short result = in.readShort();
                SysCmdInfo info = new SysCmdInfo();
                info.readFrom(in);
                manager.notifyServerMessage(result, info.getText());
                break;
            }
            case 45502: { // room attributes → onRoomInfo and the changed rights
                in.readShort();
                in.readInt();
                long op = in.readLong();
                RoomInfo before = roomInfo;
                // The old info is kept so the changed rights can be reported. They are reported
                // before the room item itself.
                refreshRoom();
                if (roomInfo != null) {
                    notifyRights(before, roomInfo);
                    manager.notifyRoomItemChanged((short) 0, roomId, op, roomInfo);
                }
                break;
            }
            case 45503: // → onRequestFail
                manager.notifyLeaveResult(in.readShort());
                break;
            case 45504: { // hand up (1) or down (2) → onGrantChanged
                int action = in.readInt();
                // Any action other than 1 is treated as hand down.
                manager.notifyUserMuted(in.readLong(), action == 1);
                break;
            }
            case 45505: { // room list → onRoomsLoaded
                in.readShort();
                // The record count is a varint. The records are read back to back.
                int n = in.readVarint();
                ArrayList<RoomInfo> list = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    RoomAttr attr = new RoomAttr();
                    attr.readFrom(in);
                    list.add(new RoomInfo(attr));
                }
                manager.notifyRoomItemsReceived((short) 0, list.size(), list);
                break;
            }
            case 45507: // rank 2 → onRoomNotice
            case 45508: { // rank 1 → onMicStateChanged
                short result = in.readShort();
                if (code == 45507) {
                    manager.notifyHostChanged(result, in.readLong());
                } else {
                    manager.notifySpeakerChanged(result, in.readLong());
                }
                break;
            }
            case 45512: { // signature → onUserEvent
                short result = in.readShort();
                manager.notifyAudioOpened(result, in.readLong());
                break;
            }
            case 45904: { // file deleted → onUserDeleted
                in.readLong();
                long key = in.readLong();
                short result = in.readShort();
                // Only a successful delete takes the file off the room list. The (long) cast
                // matters: the map's keys are Long, and a boxed Integer never equals a Long, so
                // the removal would find nothing.
                FileItem gone = result == 0 ? roomFiles.remove((long) g.e(key)) : null;
                if (gone != null && gone.getDownloadState() == 8) {
                    keptFiles.put(gone.getFileID(), gone); // the downloaded copy stays listed
                }
                manager.notifyUserLeft(result, g.e(key));
                break;
            }
            case 45908: // the room's files → onFileList
                readFiles(in);
                manager.notifyFileListReceived((short) 0, getFileList(), getFileListAll());
                break;
            case 45902: // FileShareManager: a download asked for, a transfer's state → onFileList
            case 45905:
            case 45907:
            case 45910:
            case 45911:
                onTransfer(code, in);
                manager.notifyFileListReceived((short) 0, getFileList(), getFileListAll());
                break;
            case 65000: { // data from a user → onChatMessageReceived
                long from = in.readLong();
                short kind = in.readShort();
                if (kind == DATA_CHAT) {
                    long to = in.readLong();
                    boolean isPrivate = in.readBoolean();
                    String font = in.readString(false);
                    int size = in.readInt();
                    boolean bold = in.readBoolean();
                    boolean italic = in.readBoolean();
                    boolean underline = in.readBoolean();
                    int color = in.readInt();
                    manager.notifySessionStarted(from, to, isPrivate, font, size, bold, italic, underline, color,
                            in.readString(false));
                } else {
                    // The bytes after the kind, up to length, are handed on as the mark's payload.
                    onMarkData(kind, from, Arrays.copyOfRange(buffer, in.getPosition(), length));
                }
                break;
            }
            default:
                break;
        }
        return 0;
    }

    private void onNotice(short kind, short code, long user) {
        switch (kind) {
            case NOTICE_ACCOUNT_DELETED: // → onCountDeleted
                manager.notifyKickedOut(code, user);
                break;
            case NOTICE_LOGIN_EXPIRED: // → onPasswordUpdated
                manager.notifyLoginExpired(code);
                break;
            case NOTICE_CONF_CLOSED: // → onBanned
                manager.notifyConfClosed(code);
                break;
            case NOTICE_ROOM_DELETED: // → onRoomDeleted
                manager.notifyServiceDisconnected();
                break;
            case NOTICE_ROOM_CLOSED: // → onRoomClosed
                manager.notifyUserRemoved(roomId);
                break;
            case NOTICE_INVITED_OUT: // → onInvitedOut
                manager.notifyChatMessage(user, selfId, "");
                break;
            default:
                break;
        }
    }

    private void refreshRoom() {
        roomInfo = withRoom(null, room -> new RoomInfo(room.getRoomState()));
    }

    /** Each room right that changed, old value then new, under its listener name. */
    private void notifyRights(RoomInfo before, RoomInfo now) {
        // The first room info after a join has nothing to compare with, so no right changes are
        // reported.
        if (before == null) {
            return;
        }
        if (before.getVideoPrivilege() != now.getVideoPrivilege()) // → onPrivilegeChanged
            manager.notifyCameraOpened(before.getVideoPrivilege(), now.getVideoPrivilege());
        if (before.getTextPrivilege() != now.getTextPrivilege()) // → onTextChanged
            manager.notifyCameraClosed(before.getTextPrivilege(), now.getTextPrivilege());
        if (before.getRecPrivilege() != now.getRecPrivilege()) // → onRecordingChanged
            manager.notifyCameraError(before.getRecPrivilege(), now.getRecPrivilege());
        if (before.getScrPrivilege() != now.getScrPrivilege()) // → onScreenShareChanged
            manager.notifyEncoderStarted(before.getScrPrivilege(), now.getScrPrivilege());
        if (before.getMediaPrivilege() != now.getMediaPrivilege()) // → onMediaSwitch
            manager.notifyEncoderStopped(before.getMediaPrivilege(), now.getMediaPrivilege());
        if (before.getSyncPrivilege() != now.getSyncPrivilege()) // → onLayoutChanged
            manager.notifyDecoderStarted(before.getSyncPrivilege(), now.getSyncPrivilege());
        if (before.getRoomType() != now.getRoomType()) // → onStateChanged
            manager.notifyDecoderStopped(before.getRoomType(), now.getRoomType());
        if (before.getWbdPrivilege() != now.getWbdPrivilege()) // → onScreenChanged
            manager.notifyVideoSizeChanged(before.getWbdPrivilege(), now.getWbdPrivilege());
        if (before.getVideoQuality() != now.getVideoQuality()) // → onVideoChanged
            manager.notifyFrameRateChanged(before.getVideoQuality(), now.getVideoQuality());
        if (before.getAllowedDefaultAttender() != now.getAllowedDefaultAttender()) // → onResetRight
            manager.notifyBitrateChanged(before.getAllowedDefaultAttender(), now.getAllowedDefaultAttender());
        if (before.getRoomMaxSpeakers() != now.getRoomMaxSpeakers()) // → onMicChanged
            manager.notifyPreviewStarted(before.getRoomMaxSpeakers(), now.getRoomMaxSpeakers());
        if (before.getRoomMaxAttenders() != now.getRoomMaxAttenders()) // → onChatChanged
            manager.notifyPreviewStopped(before.getRoomMaxAttenders(), now.getRoomMaxAttenders());
        if (before.getRoomIsLocked() != now.getRoomIsLocked()) // → onPrivilegeToggle
            manager.notifyConfLockChanged(now.getRoomIsLocked() != 0);
    }

    /** 9007 records: [i32 room][i64][i64 key][str name][str owner][i64 size][i64 uploaded][bool]. */
    private void readFiles(ProtocolBuffer in) {
        // Records are read until the buffer is empty. A file already listed only gets its uploaded
        // size updated; its name and owner are kept.
        while (in.remaining() > 0) {
            in.readInt();
            in.readLong();
            long key = in.readLong();
            String name = in.readString(false);
            String owner = in.readString(false);
            long size = in.readLong();
            long uploaded = in.readLong();
            in.readBoolean();
            long fileId = g.e(key);
            FileItem known = roomFiles.get(fileId);
            if (known == null) {
                roomFiles.put(fileId, new FileItem(g.c(key), fileId, name, owner, size, uploaded, 0,
                        g.c(key) == selfId));
            } else {
                known.setUploadSize(uploaded);
            }
        }
    }

    /**
     * FileShareManager's messages about a transfer, applied to its file: 45902 a download asked
     * for [i64 file][str folder][str name]; 45905 a state set [i32][i64 key][i64 sent][i64
     * received][i32 upload state][i32 download state]; 45907 cancelled, 45910 failed, 45911 its
     * progress or end [i32 error][i64 key][i64 size][i64 sent][i64 received][i32][i32][str path].
     */
    private void onTransfer(int code, ProtocolBuffer in) {
        if (code == 45902) {
            FileItem item = roomFiles.get(in.readLong());
            String folder = in.readString(false);
            String name = in.readString(false);
            if (item != null) {
                // The destination is the folder and the name joined by LogMessageBuilder.join.
                item.startDownload(LogMessageBuilder.join(folder, name), name);
            }
            return;
        }
        in.readInt();
        // The (long) cast makes the lookup key a Long, as the map's keys are. A boxed int would
        // match no entry, and every state message would be dropped.
        FileItem item = roomFiles.get((long) g.e(in.readLong()));
        // A 45905 has no size field, so the size is skipped only for the other codes.
        if (code != 45905) {
            in.readLong();
        }
        long sent = in.readLong();
        long received = in.readLong();
        int uploadState = in.readInt();
        int downloadState = in.readInt();
        // All fields are read before this check. A message for an unknown file changes nothing.
        if (item == null) {
            return;
        }
        if (item.isSelfFile()) { // the upload is the own file's
            item.setUploadState(uploadState);
            // An upload state of 3 leaves the recorded upload size as it was.
            if (uploadState != 3) {
                item.setUploadSize(sent);
            }
        }
        if (downloadState != 4 || item.getDownloadState() != 8) { // an upload's end leaves a downloaded copy
            item.setDownloadState(downloadState);
            // A state of 4 changes neither the received size nor the downloading flag.
            if (downloadState != 4) {
                item.setDownloadSize(received);
                item.setDownloading(downloadState != 8);
            }
        }
    }

    /** FileShareManager's way out: its packets to the file server and its UI messages. */
    private class FileShareCallback implements CameraFrameCallback {
        /** Nothing goes to the file point before it is in (its login goes first). */
        @Override
        public int onFrame(char type, short key, short cmd, byte[] data, int length, boolean flag) {
            // Until the file point is linked, packets are not sent and -5536 is returned.
            return files.isLinked() ? session.sendPacket(type, key, cmd, data, length, flag) : -5536;
        }

        @Override
        public int onChunk(int code, int length, byte[] data) {
            return sendMessage(code, length, data);
        }

        @Override
        public int getStatus() {
            return roomId;
        }
    }
}
