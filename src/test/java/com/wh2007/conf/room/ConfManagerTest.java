package com.wh2007.conf.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wh2007.conf.callback.ConfEventCallback;
import com.wh2007.open.handler.ProtocolBuffer;
import com.wh2007.open.handler.TextEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.model.AttendeeInfo;
import app.model.RoomInfo;
import standin.ConfServer;

/**
 * ConfManager as the screens call it, against the stand-in conference server on a loopback port.
 * ConfManager is one per process, so the second attendee is a plain protocol client.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfManagerTest {
    private static final long FUTURE = System.currentTimeMillis() / 1000 + 3600;

    ConfServer server;
    private final ConfManager conf = ConfManager.getInstance();
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private final ConfEventCallback listener = (ConfEventCallback) Proxy.newProxyInstance(
            ConfEventCallback.class.getClassLoader(), new Class<?>[]{ConfEventCallback.class},
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                events.add(new Object[]{method.getName(), args});
                return null;
            });

    @Before
    public void setUp() throws Exception {
        Path file = Files.createTempFile("rooms", ".txt");
        Files.write(file, Arrays.asList("account alice secret Alice", "account bob pass Bob",
                "invite 123456789 7", "room 7 0 - Daily", "room 8 " + FUTURE + " pw Board", "room 9 1000 - Old"));
        server = new ConfServer(0, file);
        ConfManager.install(RuntimeEnvironment.getApplication());
        conf.start();
        conf.addListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        conf.removeListener(listener);
        conf.stop();
        server.stop();
    }

    Object[] await(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Object[] e;
        while ((e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (e[0].equals(name)) {
                return (Object[]) e[1];
            }
        }
        throw new AssertionError("no " + name);
    }

    void login() throws InterruptedException {
        conf.configure("alice", "secret", "127.0.0.1", server.getPort());
        assertEquals((short) 0, await("sendLoginResult")[0]);
    }

    @Test
    public void logsInByAccountAndRefusesAWrongPassword() throws Exception {
        conf.configure("alice", "wrong", "127.0.0.1", server.getPort());
        assertEquals(ConfServer.WRONG_LOGIN, await("sendLoginResult")[0]);
        login();
        assertEquals("alice", conf.getName());
    }

    @Test
    public void logsInByInviteCodeWithTheInvitedRoom() throws Exception {
        conf.configureServer("Carol", 123456789, "127.0.0.1", server.getPort());
        assertEquals((short) 0, await("sendLoginResult")[0]);
        assertEquals(7, conf.getTotal());
        assertEquals("Carol", conf.getName());
    }

    @Test
    public void roomListArrivesInTheListener() throws Exception {
        login();
        conf.pause();
        Object[] rooms = await("onRoomsLoaded");
        assertEquals((short) 0, rooms[0]);
        @SuppressWarnings("unchecked")
        ArrayList<RoomInfo> list = (ArrayList<RoomInfo>) rooms[2];
        assertEquals(3, list.size());
        assertEquals("Board", list.get(1).getURoomName());
        assertEquals(FUTURE * 1000, list.get(1).getRoomEndTime());
    }

    @Test
    public void joinRefusesAWrongPasswordAndAnEndedRoom() throws Exception {
        login();
        conf.setName(8, "nope");
        assertEquals(ConfServer.ROOM_PASSWORD, await("onRoomUserInfo")[0]);
        conf.setName(9, "");
        assertEquals(ConfServer.ROOM_ENDED, await("onRoomUserInfo")[0]);
        assertNull(conf.getItem());
    }

    @Test
    public void joinDeliversResultMembersMediaOthersChatAndLeaving() throws Exception {
        login();
        assertEquals(1, conf.getCode(3)); // no media engine before a room
        conf.setName(8, "pw");
        Object[] joined = await("onRoomUserInfo");
        assertEquals((short) 0, joined[0]);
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

        PlainClient bob = new PlainClient(server.getPort(), "bob", "pass");
        bob.join(8, "pw");
        Object[] other = await("onRoomUserInfo");
        assertEquals(bob.id, other[2]);
        assertEquals("Bob", ((AttendeeInfo) other[3]).getNickName());
        assertEquals(2, conf.getRoomList().size());

        bob.chat(self, "hi \u4f60\u597d");
        Object[] chat = await("onChatMessageReceived");
        assertEquals(bob.id, chat[0]);
        assertEquals(self, chat[1]);
        assertEquals("hi \u4f60\u597d", chat[9]);
        assertEquals(0, conf.startSession(false, "font", 14, false, false, false, 0, "back",
                0, new ArrayList<Long>()));
        assertEquals("back", bob.readChat());

        bob.leave(8);
        Object[] left = await("onUserInfo");
        assertEquals(bob.id, left[1]);
        assertFalse(conf.hasAttendee(bob.id));

        conf.release();
        assertEquals(self, await("onUserInfo")[1]);
        assertTrue(conf.getRoomList().isEmpty());
        assertNull(conf.getItem());
    }

    /** The second attendee: a bare client of the wire format. */
    static class PlainClient {
        final Socket socket;
        final DataInputStream in;
        final long id;

        PlainClient(int port, String user, String password) throws Exception {
            socket = new Socket("127.0.0.1", port);
            in = new DataInputStream(socket.getInputStream());
            ProtocolBuffer body = buffer();
            body.writeString(user, false);
            body.writeString(new TextEncoder().encode(password.getBytes(), password.length()), false);
            byte[] sealed = ConfServer.sealLogin(Arrays.copyOf(body.getBuffer(), body.getPosition()));
            ConfServer.writeFrame(socket.getOutputStream(), 262, sealed, sealed.length);
            ProtocolBuffer reply = read(263);
            assertEquals(0, reply.readShort());
            id = reply.readLong();
        }

        static ProtocolBuffer buffer() {
            return new ProtocolBuffer(new byte[1024], 1024, false);
        }

        void send(int cmd, ProtocolBuffer body) throws Exception {
            ConfServer.writeFrame(socket.getOutputStream(), cmd, body.getBuffer(), body.getPosition());
        }

        ProtocolBuffer read(int cmd) throws Exception {
            while (true) {
                Object[] frame = ConfServer.readFrame(in);
                if ((Integer) frame[0] == cmd) {
                    byte[] body = (byte[]) frame[1];
                    return new ProtocolBuffer(body, body.length, true);
                }
            }
        }

        void join(int room, String password) throws Exception {
            ProtocolBuffer body = buffer();
            body.writeInt(room);
            body.writeString(password, false);
            send(303, body);
            read(304);
        }

        void leave(int room) throws Exception {
            ProtocolBuffer body = buffer();
            body.writeInt(room);
            send(306, body);
            read(307);
        }

        /** 327 to one user, in ConfBackend's chat layout. */
        void chat(long to, String text) throws Exception {
            ProtocolBuffer body = buffer();
            body.writeInt(8);
            body.writeShort(ConfBackend.DATA_CHAT);
            body.writeLong(id);
            body.writeBoolean(false);
            body.writeInt(1);
            body.writeLong(to);
            body.writeLong(to);
            body.writeBoolean(true);
            body.writeString("font", false);
            body.writeInt(14);
            body.writeBoolean(false);
            body.writeBoolean(false);
            body.writeBoolean(false);
            body.writeInt(0);
            body.writeString(text, false);
            send(327, body);
        }

        String readChat() throws Exception {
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
