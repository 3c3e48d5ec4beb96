/*
 * Drives ConfManager through login, room list, join, chat, leave, camera and microphone against a
 * conference server on loopback, built for each test from a rooms file. Every ConfEventCallback
 * call is recorded in one queue. await drains that queue in arrival order and discards what it
 * skips, so each test awaits events in the order the manager raises them. The media tests pair the
 * manager with bob, a PlainClient whose socket also carries a MediaManager's frames, so what one
 * side sends can be checked on the other.
 */
package com.wh2007.conf.room;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bumptech.glide.q.g;
import com.wh2007.conf.callback.ConfEventCallback;
import com.wh2007.hardware.camera.CameraHost;
import com.wh2007.include.packet.FrameHeader;
import com.wh2007.include.packet.MediaFrame;
import com.wh2007.media.MediaManager;
import com.wh2007.media.MediaManagerTest;
import com.wh2007.media.api.Encoder;
import com.wh2007.media.render.FrameQueue;
import com.wh2007.open.handler.ProtocolBuffer;
import com.wh2007.open.handler.TextEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.model.AttendeeInfo;
import app.model.RoomInfo;
import standin.ConfServer;

/**
 * ConfManager as the screens call it, against the stand-in conference server on a loopback port.
 * ConfManager is one per process, so the second attendee is a plain protocol client (given a
 * MediaManager of its own for the media tests).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfManagerTest {
    /**
     * Seconds since the epoch, an hour ahead; room 8 ends then, and the room list reports it in
     * milliseconds (FUTURE * 1000).
     */
    private static final long FUTURE = System.currentTimeMillis() / 1000 + 3600;

    public ConfServer server;
    private final ConfManager conf = ConfManager.getInstance();
    /**
     * One entry per listener call: the method name and its argument array.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * A dynamic proxy implements every ConfEventCallback method by recording the call, so no
     * method has to be written out.
     */
    public final ConfEventCallback listener = (ConfEventCallback) Proxy.newProxyInstance(
            ConfEventCallback.class.getClassLoader(), new Class<?>[]{ConfEventCallback.class},
            (proxy, method, args) -> {
                // equals, hashCode and toString are answered by the test object instead of being
                // recorded, because returning null for hashCode's int would throw.
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                events.add(new Object[]{method.getName(), args});
                return null;
            });
    private MediaManager media;

    @Before
    public void setUp() throws Exception {
        // Line formats as used here: account user password nickname; invite code room; room id
        // end-seconds password name. Rooms 7 and 9 are joined with "", and room 9's end at 1000
        // lies long past.
        Path file = Files.createTempFile("rooms", ".txt");
        Files.write(file, Arrays.asList("account alice secret Alice", "account bob pass Bob",
                "invite 123456789 7", "room 7 0 - Daily", "room 8 " + FUTURE + " pw Board", "room 9 1000 - Old"));
        // Port 0 is passed and the real port is read through getPort.
        server = new ConfServer(0, file);
        // install comes before start, and the listener is added last, so every event of the test
        // reaches the queue.
        ConfManager.install(RuntimeEnvironment.getApplication());
        conf.start();
        conf.addListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        // The listener is removed first, so events raised while stopping do not reach a later
        // test's queue.
        conf.removeListener(listener);
        conf.stop();
        server.stop();
        if (media != null) {
            media.start(); // MediaManager's start() stops it
        }
        // Undoes the audio source that the microphone test sets.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Returns the argument array of the next event with this name, waiting at most 10 s in total.
     * Earlier events of other names are thrown away.
     */
    public Object[] await(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Object[] e;
        // The timeout is the time left, so once the deadline passes poll returns null and the loop
        // ends.
        while ((e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (e[0].equals(name)) {
                return (Object[]) e[1];
            }
        }
        throw new AssertionError("no " + name);
    }

    /** Runs the main looper, moving its clock 100 ms a step, until the condition holds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        // Up to 100 steps: each one advances the looper clock 100 ms and sleeps 50 ms of real time
        // for the network threads.
        for (int i = 0; i < 100 && !(ok = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(ok);
    }

    public void login() throws InterruptedException {
        conf.configure("alice", "secret", "127.0.0.1", server.getPort());
        // The first argument of sendLoginResult is the result code, and 0 means success.
        assertEquals((short) 0, await("sendLoginResult")[0]);
    }

    @Test
    public void logsInByAccountAndRefusesAWrongPassword() throws Exception {
        // A wrong password is answered with the server's WRONG_LOGIN code before the correct login
        // in the same test succeeds.
        conf.configure("alice", "wrong", "127.0.0.1", server.getPort());
        assertEquals(ConfServer.WRONG_LOGIN, await("sendLoginResult")[0]);
        login();
        assertEquals("alice", conf.getName());
    }

    @Test
    public void logsInByInviteCodeWithTheInvitedRoom() throws Exception {
        // 123456789 is the invite line in the rooms file, which names room 7; getTotal returns
        // that room and getName returns the given nickname.
        conf.configureServer("Carol", 123456789, "127.0.0.1", server.getPort());
        assertEquals((short) 0, await("sendLoginResult")[0]);
        assertEquals(7, conf.getTotal());
        assertEquals("Carol", conf.getName());
    }

    @Test
    public void roomListArrivesInTheListener() throws Exception {
        login();
        // The room list is awaited right after pause; the code comes in argument 0 and the list in
        // argument 2.
        conf.pause();
        Object[] rooms = await("onRoomsLoaded");
        assertEquals((short) 0, rooms[0]);
        @SuppressWarnings("unchecked")
        ArrayList<RoomInfo> list = (ArrayList<RoomInfo>) rooms[2];
        // All three rooms, in file order, so index 1 is room 8, "Board".
        assertEquals(3, list.size());
        assertEquals("Board", list.get(1).getURoomName());
        assertEquals(FUTURE * 1000, list.get(1).getRoomEndTime());
    }

    @Test
    public void joinRefusesAWrongPasswordAndAnEndedRoom() throws Exception {
        login();
        // setName(room, password) is the join call here; its result comes as argument 0 of
        // onRoomUserInfo.
        conf.setName(8, "nope");
        assertEquals(ConfServer.ROOM_PASSWORD, await("onRoomUserInfo")[0]);
        conf.setName(9, "");
        // Room 9's end time lies in the past.
        assertEquals(ConfServer.ROOM_ENDED, await("onRoomUserInfo")[0]);
        // A refused join leaves no current room.
        assertNull(conf.getItem());
    }

    @Test
    public void joinDeliversResultMembersMediaOthersChatAndLeaving() throws Exception {
        login();
        assertEquals(1, conf.getCode(3)); // no media engine before a room
        conf.setName(8, "pw");
        Object[] joined = await("onRoomUserInfo");
        assertEquals((short) 0, joined[0]);
        // A successful join reports code 0, the room id and the user's own id, which getSize also
        // returns.
        assertEquals(8, joined[1]);
        long self = conf.getSize();
        assertEquals(self, joined[2]);
        // the member list: the own entry, then the list is complete
        assertEquals("Alice", ((AttendeeInfo) await("onRoomUserInfo")[3]).getNickName());
        await("onMeetingStart");
        assertEquals("Board", conf.getItem().getURoomName());
        // the media engine started with the room: the microphone's state is its own
        assertEquals(0, conf.getSlot(3, 0));
        assertEquals(0, conf.getCode(3));

        // Bob logs in on a connection of his own, outside ConfManager.
        PlainClient bob = new PlainClient(server.getPort(), "bob", "pass");
        bob.join(8, "pw");
        // His join shows up as another onRoomUserInfo, with his id in argument 2 and his attendee
        // in argument 3, so the room now lists two people.
        Object[] other = await("onRoomUserInfo");
        assertEquals(bob.id, other[2]);
        assertEquals("Bob", ((AttendeeInfo) other[3]).getNickName());
        assertEquals(2, conf.getRoomList().size());

        // Non-ASCII text checks that the string layout is decoded correctly on the manager's side.
        bob.chat(self, "hi \u4f60\u597d");
        Object[] chat = await("onChatMessageReceived");
        assertEquals(bob.id, chat[0]);
        assertEquals(self, chat[1]);
        // The text is argument 9, after the sender, the recipient and the formatting fields.
        assertEquals("hi \u4f60\u597d", chat[9]);
        // startSession returns 0, and the text it sends reaches bob as a 328, read back with
        // readChat.
        assertEquals(0, conf.startSession(false, "font", 14, false, false, false, 0, "back",
                0, new ArrayList<Long>()));
        assertEquals("back", bob.readChat());

        bob.leave(8);
        // Bob's leave arrives as onUserInfo with his id in argument 1, and he is dropped from the
        // attendees.
        Object[] left = await("onUserInfo");
        assertEquals(bob.id, left[1]);
        assertFalse(conf.hasAttendee(bob.id));

        // release leaves the room: the user's own leave is reported the same way, and the member
        // list and current room are cleared.
        conf.release();
        assertEquals(self, await("onUserInfo")[1]);
        assertTrue(conf.getRoomList().isEmpty());
        assertNull(conf.getItem());
    }

    /** This ConfManager joins room 7, then bob, whose media engine sends and receives through him. */
    private PlainClient joinWithBob() throws Exception {
        login();
        conf.setName(7, "");
        await("onMeetingStart");
        PlainClient bob = new PlainClient(server.getPort(), "bob", "pass");
        bob.join(7, "");
        // A MediaManager of bob's own, with bob as its encoder, so every frame it sends goes out
        // on his socket; tearDown stops it.
        media = new MediaManager();
        media.attachEncoder(bob);
        return bob;
    }

    @Test
    public void cameraFrameComesOutOfTheOtherAttendeesQueue() throws Exception {
        PlainClient bob = joinWithBob();
        long self = conf.getSize();
        ProtocolBuffer watch = PlainClient.buffer();
        watch.writeLong(bob.id);
        // The key of the user's own camera: the user id packed by g.a with 1 and 0, the same
        // layout openCamera uses.
        watch.writeLong(g.a(self, (byte) 1, (byte) 0));
        media.readInto(45204, watch.getBuffer(), watch.getPosition()); // bob subscribes (3002)
        ProtocolBuffer room = PlainClient.buffer();
        room.writeInt(7);
        // Waiting for 313 makes sure the server has taken bob's subscription before frames are
        // pushed.
        bob.send(312, room);
        bob.read(313); // the server has taken the subscription
        bob.listen(media);
        assertEquals(0, conf.countKey(self, (byte) 0)); // the own camera opened (321)
        assertEquals((short) 0, await("onIndexSet")[0]);

        // The camera host is a private field of ConfManager's private backend, so reflection is
        // needed to push a picture straight into it.
        Field backend = ConfManager.class.getDeclaredField("backend");
        Field cameras = ConfBackend.class.getDeclaredField("cameras");
        backend.setAccessible(true);
        cameras.setAccessible(true);
        // The queue that bob's engine fills with frames from the user's camera.
        FrameQueue queue = media.openChannel(self, (byte) 0);
        for (int n = 0; n < 2; n++) { // one picture in flight at a time: the second needs the gate reopened
            // 64 × 48 × 3 / 2 = 4608 bytes, the size of one 4:2:0 picture at 64 by 48.
            byte[] picture = new byte[64 * 48 * 3 / 2];
            for (int i = 0; i < picture.length; i++) {
                // The pattern shifts with n, so the second frame cannot be mistaken for the first.
                picture[i] = (byte) (i % 64 + i / 640 + n);
            }
            ((CameraHost) cameras.get(backend.get(conf))).pushFrame(0, 0, picture.clone(), picture.length,
                    64, 48, n == 0, 15);
            MediaFrame frame = MediaManagerTest.awaitFrame(queue);
            // The received header carries the width, 64, in sequence and the height, 48, in flags,
            // and the bytes arrive unchanged.
            assertEquals(64, frame.header.sequence);
            assertEquals(48, frame.header.flags);
            assertArrayEquals(picture, Arrays.copyOf(frame.data, frame.size));
        }
    }

    @Test
    public void aCameraIsAnsweredOnlyOnceItsMemberHasItOpen() throws Exception {
        PlainClient bob = joinWithBob();
        // countKey on bob's camera returns 0 at once, but the server's answer reports NO_CAMERA
        // because his camera is not open yet.
        assertEquals(0, conf.countKey(bob.id, (byte) 0));
        assertEquals(ConfServer.NO_CAMERA, await("onIndexSet")[0]); // no tile for him
        bob.openCamera();
        // After openCamera the same query comes back with 0.
        assertEquals(0, conf.countKey(bob.id, (byte) 0));
        assertEquals((short) 0, await("onIndexSet")[0]);
    }

    @Test
    public void microphoneFramesReachTheOtherAttendeeUntilMuted() throws Exception {
        // Every recorded sample is 7, so anything played that is not 7 came from elsewhere.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener runs on the audio thread while the test reads, so both sides lock played.
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            PlainClient bob = joinWithBob();
            bob.listen(media);
            assertEquals(0, conf.getAdapterIndex(conf.getSize())); // the floor (315); bob hears of it in 3004
            // Waits up to 5 s for any sound to reach the speaker.
            for (long end = System.currentTimeMillis() + 5000; played.size() == 0 && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
            }
            synchronized (played) {
                // At least one byte, so an empty recording fails the comparison instead of
                // matching an empty array.
                byte[] sevens = new byte[Math.max(1, played.size())];
                Arrays.fill(sevens, (byte) 7);
                assertArrayEquals(sevens, played.toByteArray());
            }

            assertEquals(0, conf.getSlot(3, 0)); // the microphone muted
            // The wait lets frames already on their way arrive before the counter is reset.
            Thread.sleep(200);
            bob.audio.set(0);
            Thread.sleep(300);
            // No 3000 frame arrived in the following 300 ms, so no more audio is being sent.
            assertEquals(0, bob.audio.get());
        } finally {
            // The speaker listener is static, so it is removed even if an assertion fails.
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
    }

    /** The second attendee: a bare client of the wire format, and the network side of a media engine. */
    public static class PlainClient implements Encoder {
        public final Socket socket;
        final DataInputStream in;
        public final long id;
        /**
         * Counts frames with command 3000 on the listen thread.
         */
        final AtomicInteger audio = new AtomicInteger();
        /**
         * Set only after the server has answered the join, and returned by getSize.
         */
        int room;

        public PlainClient(int port, String user, String password) throws Exception {
            socket = new Socket("127.0.0.1", port);
            in = new DataInputStream(socket.getInputStream());
            ProtocolBuffer body = buffer();
            body.writeString(user, false);
            // The password passes through TextEncoder, and the whole body through
            // ConfServer.sealLogin, before going out as command 262.
            body.writeString(new TextEncoder().encode(password.getBytes(), password.length()), false);
            byte[] sealed = ConfServer.sealLogin(Arrays.copyOf(body.getBuffer(), body.getPosition()));
            ConfServer.writeFrame(socket.getOutputStream(), 262, sealed, sealed.length);
            ProtocolBuffer reply = read(263);
            // The 263 reply holds a short result code, then the long user id.
            assertEquals(0, reply.readShort());
            id = reply.readLong();
        }

        public static ProtocolBuffer buffer() {
            return new ProtocolBuffer(new byte[1024], 1024, false);
        }

        /**
         * send and encode lock on this client, so frames written from the test thread and from the
         * media engine do not interleave on the socket.
         */
        public synchronized void send(int cmd, ProtocolBuffer body) throws Exception {
            ConfServer.writeFrame(socket.getOutputStream(), cmd, body.getBuffer(), body.getPosition());
        }

        /** Hands what arrives to the media engine, on a thread of its own, counting the audio frames. */
        public void listen(MediaManager media) {
            // Reads frames until the socket fails or closes, handing each one to the media engine.
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        Object[] frame = ConfServer.readFrame(in);
                        byte[] body = (byte[]) frame[1];
                        audio.addAndGet((Integer) frame[0] == 3000 ? 1 : 0);
                        media.readInto((Integer) frame[0], body, body.length);
                    }
                } catch (IOException closed) {
                    // the connection is gone
                }
            });
            // A daemon thread does not keep the JVM alive once the tests end.
            reader.setDaemon(true);
            reader.start();
        }

        @Override
        public synchronized int encode(char type, short key, short cmd, byte[] data, int length, boolean flag) {
            try {
                ConfServer.writeFrame(socket.getOutputStream(), cmd, data, length);
                return 0;
            } catch (IOException e) {
                return -5536;
            }
        }

        @Override
        public int encodeWithInfo(char type, short key, short cmd, byte[] data, int length, boolean flag,
                                  FrameHeader header) {
            return encode(type, key, cmd, data, length, flag);
        }

        @Override
        public int write(int code, int length, byte[] data) {
            return 0;
        }

        @Override
        public long getTimestamp() {
            // The engine reads the client's user id through getTimestamp.
            return id;
        }

        @Override
        public int getSize() {
            return room;
        }

        @Override
        public boolean isIdr(long user) {
            return false;
        }

        @Override
        public boolean isReference(long user) {
            return false;
        }

        /**
         * Skips frames until one with the wanted command arrives, and returns its body ready for
         * reading.
         */
        public ProtocolBuffer read(int cmd) throws Exception {
            while (true) {
                Object[] frame = ConfServer.readFrame(in);
                if ((Integer) frame[0] == cmd) {
                    byte[] body = (byte[]) frame[1];
                    return new ProtocolBuffer(body, body.length, true);
                }
            }
        }

        public void join(int room, String password) throws Exception {
            ProtocolBuffer body = buffer();
            body.writeInt(room);
            body.writeString(password, false);
            send(303, body);
            // Waits for the 304 reply before storing the room that later requests carry.
            read(304);
            this.room = room;
        }

        /** Opens his camera: queries his own (321), which the server then lists as open. */
        public void openCamera() throws Exception {
            ProtocolBuffer body = buffer();
            body.writeInt(room);
            body.writeLong(id);
            body.writeLong(g.a(id, (byte) 1, (byte) 0));
            send(321, body);
            read(322);
        }

        void leave(int room) throws Exception {
            ProtocolBuffer body = buffer();
            body.writeInt(room);
            send(306, body);
            read(307);
        }

        /** 327 to one user (privately), or to everyone when to is 0, in ConfBackend's chat layout. */
        public void chat(long to, String text) throws Exception {
            ProtocolBuffer body = buffer();
            body.writeInt(room);
            body.writeShort(ConfBackend.DATA_CHAT);
            body.writeLong(id);
            body.writeBoolean(to == 0);
            body.writeInt(to == 0 ? 0 : 1);
            if (to != 0) {
                body.writeLong(to);
            }
            body.writeLong(to);
            body.writeBoolean(to != 0);
            body.writeString("font", false);
            body.writeInt(14);
            body.writeBoolean(false);
            body.writeBoolean(false);
            body.writeBoolean(false);
            body.writeInt(0);
            body.writeString(text, false);
            send(327, body);
        }

        public String readChat() throws Exception {
            // Skips the same layout field by field up to the text and checks that the type is the
            // chat type.
            ProtocolBuffer chat = read(328);
            chat.readInt();
            assertEquals(ConfBackend.DATA_CHAT, chat.readShort());
            chat.readLong();
            chat.readBoolean();
            for (int n = chat.readInt(); n > 0; n--) {
                chat.readLong();
            }
            chat.readLong();
            chat.readBoolean();
            chat.readString(false);
            chat.readInt();
            chat.readBoolean();
            chat.readBoolean();
            chat.readBoolean();
            chat.readInt();
            return chat.readString(false);
        }
    }
}
