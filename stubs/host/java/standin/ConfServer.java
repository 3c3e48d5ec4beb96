package standin;

import com.wh2007.include.message.Attender;
import com.wh2007.include.message.RoomAttr;
import com.wh2007.include.message.UserInfo;
import com.wh2007.open.handler.CipherUtil;
import com.wh2007.open.handler.ProtocolBuffer;
import com.wh2007.open.handler.TextEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;

/**
 * Stand-in for the conference server, which can't be had. It speaks the client's framing
 * ({@code [u16 length][u16 cmd][body]}, little-endian, bodies over 65531 bytes split with cmd 254)
 * and answers what the conference engine needs: login by account (262) or invite code (270) and
 * of further connections (266) with 263, the room list (364 → 365), join (303 → 304, then 310 to
 * the others; the room's password and end time are honoured), leave (306 → 307 to everyone in
 * the room, also when a connection drops), the member list (312 → 313) and data to users
 * (327 → 328 to the chosen members), the media of a room: the floor (315 → 316 and the media
 * list 3004), cameras (321 → 322), subscriptions (3002), audio (3000) and video (3001), screen
 * sharing: a further connection of a member is attached to the room (304 after its 263), share
 * start and stop (336 → 337, 339 → 340, the others get 5001 with the sharer's key or 0, as does a
 * member joining during a share), the screen packets (5002, 5003) to the room's other
 * members, attendee control (see {@link Client#attendee}), and the room's files: sharing (9000 →
 * 9001, the list 9007 to everyone and to a joiner), deleting (9004 → 9005 to everyone), their
 * bytes uploaded (9051) and downloaded (9053 → 9051). Temporary admin by
 * the room's admin password (366 → 367), join requests in a locked room (304 -5472, the hosts
 * hear 351 kind 7, a host answers with 370), the room type and video right (358 → 359) and a
 * new nickname or password (368 → 363). Rooms, accounts, admins (host rights in every room),
 * invite codes, room sizes and admin passwords come from a text file:
 * <pre>
 * account USER PASSWORD NICKNAME
 * admin USER
 * invite CODE ROOM_ID
 * room ROOM_ID END_TIME_SECONDS|0 PASSWORD|- NAME...
 * limit ROOM_ID MAX_ATTENDERS
 * adminpwd ROOM_ID ADMIN_PASSWORD [locked]
 * </pre>
 * Start: {@code mvn -B -q test-compile exec:exec@conf-server -Dconf.port=PORT -Dconf.rooms=FILE}.
 */
public class ConfServer {
    public static final short WRONG_LOGIN = -5481, WRONG_INVITE = -5482, NO_ROOM = -5490,
            ROOM_PASSWORD = -5488, ROOM_ENDED = -5486, NO_RIGHT = -5477, NO_FILE = -5494,
            WAIT_FOR_ADMIN = -5472, JOIN_REFUSED = -5470, WRONG_ADMIN_PASSWORD = -5487;
    /** The answer to a query (321) of a camera its member has not opened. */
    public static final short NO_CAMERA = -5494;
    /** Kind of the 351 notice that tells a room's hosts of a join request. */
    public static final short NOTICE_JOIN_REQUEST = 7;
    private static final long NO_END = 4102415998L;
    /** Status bits of a member, identity bits and the notice of a kick-out (ConfBackend's). */
    private static final int SPEAKING = 2, SHARING = 64, MUTED = 128, ADMIN = 2, CHAIR = 4;
    private static final short NOTICE_INVITED_OUT = 6;

    private final ServerSocket socket;
    private final Map<String, String[]> accounts = new HashMap<>();
    private final Map<Integer, Integer> invites = new HashMap<>();
    private final Map<Integer, Room> rooms = new LinkedHashMap<>();
    private final Set<String> admins = new HashSet<>();
    private final AtomicInteger userIds = new AtomicInteger(1000);

    static class Room {
        int id;
        long endTime;
        String password;
        String name;
        int maxAttenders;
        long sharer; // the key of the running screen share, or 0
        String adminPassword = "";
        boolean locked;
        int mode;
        int videoRight; // 0: every attendee may watch the others' videos
        final Map<Long, Client> members = new LinkedHashMap<>(), waiting = new LinkedHashMap<>();
        final Set<Long> speakers = new LinkedHashSet<>(), cameras = new LinkedHashSet<>();
        final Map<Long, SharedFile> files = new LinkedHashMap<>();
        int fileIds;
    }

    /** A file shared in a room: its bytes as far as uploaded, and where each download stands. */
    static class SharedFile {
        long key;
        String path;
        String owner;
        byte[] data;
        int used;
        final Map<Client, Integer> downloads = new LinkedHashMap<>();
    }

    public ConfServer(int port, Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+", 5);
            if (f[0].equals("account")) {
                accounts.put(f[1], f);
            } else if (f[0].equals("invite")) {
                invites.put(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
            } else if (f[0].equals("room")) {
                Room room = new Room();
                room.id = Integer.parseInt(f[1]);
                room.endTime = Long.parseLong(f[2]);
                room.password = f[3].equals("-") ? "" : f[3];
                room.name = f[4];
                rooms.put(room.id, room);
            } else if (f[0].equals("admin")) {
                admins.add(f[1]);
            } else if (f[0].equals("limit")) {
                rooms.get(Integer.parseInt(f[1])).maxAttenders = Integer.parseInt(f[2]);
            } else if (f[0].equals("adminpwd")) {
                Room room = rooms.get(Integer.parseInt(f[1]));
                room.adminPassword = f[2];
                room.locked = f.length > 3 && f[3].equals("locked");
            }
        }
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = socket.accept();
                    new Thread(new Client(s)::run, "conf-client").start();
                }
            } catch (IOException closed) {
                // stop()
            }
        }, "conf-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        ConfServer server = new ConfServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("conference stand-in on port " + server.getPort());
        Thread.currentThread().join(); // its accept thread is a daemon: serve until the process is stopped
    }

    /** Sends a member a server notice, 351 [i16 kind][i16 0][i64 user]: 1 account deleted ... 6 removed from the room. */
    public synchronized void notice(long userId, int kind) {
        for (Room r : rooms.values()) {
            Client c = r.members.get(userId);
            if (c != null) {
                ProtocolBuffer pb = new ProtocolBuffer(new byte[12], 12, false);
                pb.writeShort((short) kind);
                pb.writeShort((short) 0);
                pb.writeLong(userId);
                c.send(351, pb);
            }
        }
    }

    // ---- framing, shared with the tests' plain client

    public static void writeFrame(OutputStream out, int cmd, byte[] body, int length) throws IOException {
        if (length <= 65531) {
            out.write(header(2 + length, cmd));
            out.write(body, 0, length);
        } else {
            int total = (length + 65520) / 65521;
            for (int i = 0; i < total; i++) {
                int n = Math.min(65521, length - i * 65521);
                byte[] head = new byte[12];
                ProtocolBuffer pb = new ProtocolBuffer(head, 12, false);
                pb.writeShort((short) (2 + 8 + n));
                pb.writeShort((short) 254);
                pb.writeInt(0x57480000 | cmd);
                pb.writeShort((short) cmd);
                pb.writeByte((byte) total);
                pb.writeByte((byte) i);
                out.write(head);
                out.write(body, i * 65521, n);
            }
        }
        out.flush();
    }

    private static byte[] header(int length, int cmd) {
        return new byte[]{(byte) length, (byte) (length >> 8), (byte) cmd, (byte) (cmd >> 8)};
    }

    /** The next frame as {cmd, body}; fragments (254) are joined. */
    public static Object[] readFrame(DataInputStream in) throws IOException {
        ByteArrayOutputStream joined = null;
        while (true) {
            byte[] head = new byte[4];
            in.readFully(head);
            byte[] body = new byte[(ProtocolBuffer.readShortAt(head, 0) & 0xFFFF) - 2];
            in.readFully(body);
            int cmd = ProtocolBuffer.readShortAt(head, 2) & 0xFFFF;
            if (cmd != 254) {
                return new Object[]{cmd, body};
            }
            if (joined == null) {
                joined = new ByteArrayOutputStream();
            }
            joined.write(body, 8, body.length - 8);
            if (body[7] == body[6] - 1) {
                return new Object[]{ProtocolBuffer.readShortAt(body, 4) & 0xFFFF, joined.toByteArray()};
            }
        }
    }

    /** The login body a client sends first: [i32 n][n bytes, encrypted under the key of nonce 0]. */
    public static byte[] sealLogin(byte[] body) throws Exception {
        byte[] sealed = CipherUtil.encrypt(loginKey(), body, 16);
        byte[] out = new byte[4 + sealed.length];
        ProtocolBuffer pb = new ProtocolBuffer(out, out.length, false);
        pb.writeInt(sealed.length);
        pb.writeBytes(sealed, sealed.length);
        return out;
    }

    private static byte[] loginKey() {
        return new TextEncoder().encode("0".getBytes(), 1).getBytes();
    }

    // ---- one connection

    class Client {
        final Socket s;
        OutputStream out;
        long userId;
        String userName = "";
        String nickname = "";
        int inviteRoom = -1;
        Room room, waitingIn;
        int flags, identity;
        int admitted = -1;
        final Set<Long> watched = new HashSet<>();

        Client(Socket s) {
            this.s = s;
        }

        void run() {
            try {
                out = s.getOutputStream();
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    Object[] frame = readFrame(in);
                    handle((Integer) frame[0], (byte[]) frame[1]);
                }
            } catch (Exception gone) {
                synchronized (ConfServer.this) {
                    leave();
                }
                try {
                    s.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }

        void send(int cmd, byte[] body, int length) {
            try {
                synchronized (this) {
                    writeFrame(out, cmd, body, length);
                }
            } catch (IOException e) {
                // the reader side sees the loss
            }
        }

        void send(int cmd, ProtocolBuffer pb) {
            send(cmd, pb.getBuffer(), pb.getPosition());
        }

        void handle(int cmd, byte[] body) throws Exception {
            ProtocolBuffer in = new ProtocolBuffer(body, body.length, true);
            ProtocolBuffer reply = new ProtocolBuffer(new byte[8192], 8192, false);
            synchronized (ConfServer.this) {
                switch (cmd) {
                    case 262:
                    case 270:
                    case 266:
                        login(cmd, in, reply);
                        send(263, reply);
                        if (cmd == 266) {
                            attach();
                        }
                        break;
                    case 364:
                        reply = new ProtocolBuffer(new byte[4096 + rooms.size() * 512], 4096 + rooms.size() * 512, false);
                        reply.writeShort((short) rooms.size());
                        reply.writeInt(0);
                        for (Room r : rooms.values()) {
                            attr(r).writeTo(reply);
                        }
                        send(365, reply);
                        break;
                    case 303:
                        join(in.readInt(), in.readString(false), reply);
                        if (room != null && room.sharer != 0) {
                            send(5001, shareState(room));
                        }
                        if (room != null && !room.files.isEmpty()) {
                            send(9007, fileList(room));
                        }
                        break;
                    case 306:
                        leave();
                        break;
                    case 358:
                        setRoomAttributes(in);
                        break;
                    case 366:
                        applyAdmin(in);
                        break;
                    case 368:
                        updateUser(in);
                        break;
                    case 370:
                        answerJoinRequests(in);
                        break;
                    case 312:
                        if (room != null && in.readInt() == room.id) {
                            send(313, memberList());
                        }
                        break;
                    case 327:
                        relay(body);
                        break;
                    case 318:
                    case 342:
                    case 350:
                    case 356:
                        attendee(cmd, in);
                        break;
                    case 336:
                    case 339:
                        share(cmd, in);
                        sharing(cmd, body);
                        break;
                    case 5002:
                    case 5003:
                        relayScreen(cmd, in.readInt(), body);
                        break;
                    case 9000:
                    case 9004:
                    case 9051:
                    case 9053:
                        files(cmd, in);
                        break;
                    case 315:
                    case 321:
                    case 3000:
                    case 3001:
                    case 3002:
                        media(cmd, in, body);
                        break;
                    default:
                        break;
                }
            }
        }

        void login(int cmd, ProtocolBuffer in, ProtocolBuffer reply) throws Exception {
            byte[] sealed = new byte[in.readInt()];
            in.readBytes(sealed, sealed.length);
            byte[] plain = CipherUtil.decrypt(loginKey(), sealed, 16);
            ProtocolBuffer body = new ProtocolBuffer(plain, plain.length, true);
            if (cmd == 262) {
                String[] account = accounts.get(userName = body.readString(false));
                String digest = body.readString(false);
                // the client digests password.getBytes() over password.length() bytes
                if (account == null || !digest.equals(new TextEncoder().encode(account[2].getBytes(), account[2].length()))) {
                    reply.writeShort(WRONG_LOGIN);
                    return;
                }
                nickname = account[3];
            } else if (cmd == 270) {
                Integer invited = invites.get(body.readInt());
                body.readLong();
                if (invited == null) {
                    reply.writeShort(WRONG_INVITE);
                    return;
                }
                inviteRoom = invited;
                nickname = userName = body.readString(false);
            }
            if (cmd == 266) {
                body.readShort();
                userId = body.readLong(); // the session's nonce, which is its user id here
            } else {
                userId = userIds.incrementAndGet();
            }
            reply.writeShort((short) 0);
            reply.writeLong(userId);
            if (cmd != 266) {
                reply.writeString("", false);
                reply.writeInt(inviteRoom);
            }
        }

        void join(int id, String password, ProtocolBuffer reply) {
            Room r = rooms.get(id);
            short result = 0;
            if (r == null) {
                result = NO_ROOM;
            } else if (!r.password.isEmpty() && !r.password.equals(password) && inviteRoom != id) {
                result = ROOM_PASSWORD;
            } else if (r.endTime != 0 && r.endTime * 1000 <= System.currentTimeMillis()) {
                result = ROOM_ENDED;
            } else if (waitForAdmin(r)) {
                result = WAIT_FOR_ADMIN;
            }
            reply.writeInt(id);
            reply.writeShort(result);
            reply.writeLong(userId);
            reply.writeString(r == null ? "" : r.name, false);
            if (result == 0) {
                leave();
                attr(r).writeTo(reply);
                room = r;
                r.members.put(userId, this);
                ProtocolBuffer joined = new ProtocolBuffer(new byte[2048], 2048, false);
                joined.writeInt(r.id);
                attender().writeTo(joined);
                toOthers(310, joined);
            }
            send(304, reply);
            if (result == 0) {
                send(3004, mediaList(r)); // who is speaking
            }
        }

        void leave() {
            withdraw();
            if (room == null) {
                return;
            }
            ProtocolBuffer left = new ProtocolBuffer(new byte[16], 16, false);
            left.writeInt(room.id);
            left.writeLong(userId);
            left.writeShort((short) 0);
            toAll(307, left);
            room.members.remove(userId);
            if ((room.sharer & 0xFFFFFFFFL) == userId) {
                room.sharer = 0; // the others end the share on the 307
            }
            room.speakers.removeIf(key -> (key & 0xFFFFFFFFL) == userId);
            room.cameras.removeIf(key -> (key & 0xFFFFFFFFL) == userId);
            room = null;
        }

        /** 313: [room][i32 raw length][deflate of: varint n, Attender x n, i64 speaker, str text]. */
        ProtocolBuffer memberList() {
            byte[] raw = new byte[1024 + room.members.size() * 1024];
            ProtocolBuffer list = new ProtocolBuffer(raw, raw.length, false);
            list.writeVarint(room.members.size());
            for (Client c : room.members.values()) {
                c.attender().writeTo(list);
            }
            list.writeLong(0);
            list.writeString("", false);
            Deflater deflater = new Deflater();
            deflater.setInput(raw, 0, list.getPosition());
            deflater.finish();
            byte[] packed = new byte[raw.length + 64];
            int n = deflater.deflate(packed);
            deflater.end();
            ProtocolBuffer reply = new ProtocolBuffer(new byte[8 + n], 8 + n, false);
            reply.writeInt(room.id);
            reply.writeInt(list.getPosition());
            reply.writeBytes(packed, n);
            return reply;
        }

        /** 327 → 328 with the same layout: [room][i16 kind][i64 from][bool all][i32 n][i64 x n][data]. */
        void relay(byte[] body) {
            if (room == null) {
                return;
            }
            ProtocolBuffer in = new ProtocolBuffer(body, body.length, true);
            in.readInt();
            in.readShort();
            in.readLong();
            boolean all = in.readBoolean();
            List<Long> to = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) {
                to.add(in.readLong());
            }
            for (Client c : room.members.values()) {
                if (c != this && (all || to.contains(c.userId))) {
                    c.send(328, body, body.length);
                }
            }
        }

        /** A further connection (screen, audio, video) of a member joins its room: 304 on it (→ 45000). */
        void attach() {
            for (Room r : rooms.values()) {
                if (r.members.containsKey(userId)) {
                    ProtocolBuffer joined = new ProtocolBuffer(new byte[512], 512, false);
                    joined.writeInt(r.id);
                    joined.writeShort((short) 0);
                    joined.writeLong(userId);
                    joined.writeString(r.name, false);
                    send(304, joined);
                }
            }
        }

        /** 336 starts and 339 stops the share of [room][i64 request][i64 key]: 337/340 with 0 to the sharer, 5001 to the others. */
        void share(int cmd, ProtocolBuffer in) {
            if (room == null || in.readInt() != room.id) {
                return;
            }
            long request = in.readLong();
            long key = in.readLong();
            room.sharer = cmd == 336 ? key : 0;
            ProtocolBuffer reply = new ProtocolBuffer(new byte[32], 32, false);
            reply.writeInt(room.id);
            reply.writeLong(request);
            reply.writeLong(key);
            reply.writeShort((short) 0);
            send(cmd + 1, reply);
            toOthers(5001, shareState(room));
        }

        /** 5002 (a picture) and 5003 (a viewer's state) of [room]...: to the room's other members. */
        void relayScreen(int cmd, int roomId, byte[] body) {
            Room r = rooms.get(roomId);
            if (r == null || !r.members.containsKey(userId)) {
                return;
            }
            for (Client c : r.members.values()) {
                if (c.userId != userId) {
                    c.send(cmd, body, body.length);
                }
            }
        }

        void toAll(int cmd, ProtocolBuffer pb) {
            for (Client c : room.members.values()) {
                c.send(cmd, pb);
            }
        }

        void toOthers(int cmd, ProtocolBuffer pb) {
            for (Client c : room.members.values()) {
                if (c != this) {
                    c.send(cmd, pb);
                }
            }
        }

        /**
         * Media, on any of the user's connections: the floor (315 → 316, then the media list 3004
         * to the others), a camera (321 → 322; the user's own camera is then listed as open, another
         * member's is answered from those listed), a
         * subscription to a stream (3002), audio (3000) to the other members and video (3001) to
         * those who subscribed to it. A joining member gets the list too; a leaving one's media
         * are closed. A 266 login doesn't tell the audio and video points apart, so what is
         * relayed reaches the members on their first connection.
         */
        void media(int cmd, ProtocolBuffer in, byte[] body) {
            Client self = member();
            if (self == null) {
                return;
            }
            int room = in.readInt();
            long first = in.readLong();
            if (cmd == 3002) {
                self.watched.add(first);
            } else if (cmd == 3000 || cmd == 3001) {
                for (Client c : self.room.members.values()) {
                    if (c != self && (cmd == 3000 ? (self.flags & MUTED) == 0 : c.watched.contains(first))) {
                        c.send(cmd, body, body.length);
                    }
                }
            } else {
                long key = in.readLong();
                short result = cmd == 315 ? self.mayAct(key)
                        : (key & 0xFFFFFFFFL) == userId || self.room.cameras.contains(key) ? 0 : NO_CAMERA;
                ProtocolBuffer reply = new ProtocolBuffer(new byte[32], 32, false);
                reply.writeInt(room);
                reply.writeLong(first);
                reply.writeLong(key);
                reply.writeShort(result);
                send(cmd + 1, reply);
                if (result != 0) {
                    return;
                }
                if (cmd == 315) {
                    self.room.speakers.add(key);
                    self.toOthers(3004, mediaList(self.room));
                    self.floor(key, true, reply);
                } else if ((key & 0xFFFFFFFFL) == userId) {
                    self.room.cameras.add(key);
                }
            }
        }

        /**
         * Attendee control, from a member: giving up the floor (318 → 319 to the room), a
         * member's muted bit (342 of type 345 → 343 to the room; a muted member's audio isn't
         * relayed), kicking out (350 → the notice 351 to that member, who then leaves the room)
         * and making or removing a chair (356 → 357 to the room; a removed chair's share stops). Acting on someone else takes
         * host rights; a refused 318 or 356 answers NO_RIGHT to the requester, a refused 342 or
         * 350 is dropped.
         */
        void attendee(int cmd, ProtocolBuffer in) {
            Client self = member();
            if (self == null) {
                return;
            }
            int room = in.readInt();
            short type = cmd == 342 ? in.readShort() : 0;
            long first = in.readLong();
            if (cmd == 342) {
                in.readInt();
            }
            long key = in.readLong();
            Client target = self.room.members.get(key & 0xFFFFFFFFL);
            short result = cmd == 350 || cmd == 356 ? self.mayAct(-1) : self.mayAct(key);
            ProtocolBuffer reply = new ProtocolBuffer(new byte[64], 64, false);
            reply.writeInt(room);
            if (cmd == 318) {
                reply.writeLong(first);
                reply.writeLong(key);
                reply.writeShort(result);
                send(319, reply);
                if (result == 0 && target != null) {
                    self.room.speakers.remove(key);
                    self.toOthers(3004, mediaList(self.room));
                    self.floor(key, false, reply);
                }
            } else if (cmd == 356) {
                boolean chair = in.readBoolean();
                reply.writeLong(first);
                reply.writeLong(key);
                reply.writeShort(result);
                reply.writeBoolean(chair);
                send(357, reply);
                if (result == 0 && target != null) {
                    target.identity = chair ? target.identity | CHAIR : target.identity & ~CHAIR;
                    self.toOthers(357, reply);
                    if (!chair && (target.flags & SHARING) != 0) { // the chair's share ends with it
                        byte[] stop = new byte[20];
                        ProtocolBuffer pb = new ProtocolBuffer(stop, stop.length, false);
                        pb.writeInt(room);
                        pb.writeLong(first);
                        pb.writeLong(self.room.sharer);
                        target.share(339, new ProtocolBuffer(stop, stop.length, true));
                        target.sharing(339, stop);
                    }
                }
            } else if (result == 0 && target != null && cmd == 350) {
                notice(target.userId, NOTICE_INVITED_OUT);
                target.leave();
            } else if (result == 0 && target != null && type == 345) {
                self.status(target, in.readInt(), in.readInt());
            }
        }

        /** A share started or stopped (336, 339 {@code [room][request][key]}): the sharer's bit. */
        void sharing(int cmd, byte[] body) {
            ProtocolBuffer in = new ProtocolBuffer(body, body.length, true);
            in.readInt();
            in.readLong();
            Client sharer = room == null ? null : room.members.get(in.readLong() & 0xFFFFFFFFL);
            if (sharer != null) {
                status(sharer, SHARING, cmd == 336 ? 1 : 0);
            }
        }

        /** A member's status bits under the mask set (value not 0) or cleared: 343 to the room. */
        void status(Client target, int mask, int value) {
            target.flags = value == 0 ? target.flags & ~mask : target.flags | mask;
            ProtocolBuffer notice = new ProtocolBuffer(new byte[32], 32, false);
            notice.writeInt(room.id);
            notice.writeShort((short) 345);
            notice.writeLong(target.userId);
            notice.writeInt(8);
            notice.writeInt(mask);
            notice.writeInt(value);
            toAll(343, notice);
        }

        /** 0 when this member may act on the user of the key (-1: none): on itself, or as a host. */
        short mayAct(long key) {
            return (key & 0xFFFFFFFFL) == userId || host() ? 0 : NO_RIGHT;
        }

        /** A user got (316) or gave up (319) the floor: its speaking bit, and the news to the others. */
        void floor(long key, boolean on, ProtocolBuffer notice) {
            Client speaker = room.members.get(key & 0xFFFFFFFFL);
            if (speaker != null) {
                speaker.flags = on ? speaker.flags | SPEAKING : speaker.flags & ~SPEAKING;
            }
            toOthers(on ? 316 : 319, notice);
        }

        /**
         * The room's files, on any of the user's connections: 9000 registers one under the room's
         * next file id (9001, the record and [i16 0], to the owner; the list 9007 to everyone),
         * 9004 deletes one (9005 to everyone), 9051 [i64 key][i64 offset][i32 n][bytes] is its
         * owner's upload and 9053 [i64 key][bool on][i64 offset] starts (or stops) a download,
         * served in 9051s from the offset as far as uploaded.
         */
        void files(int cmd, ProtocolBuffer in) {
            Client self = member();
            if (self == null) {
                return;
            }
            Room r = self.room;
            if (cmd == 9000 || cmd == 9004) {
                in.readInt();
                long request = in.readLong();
                long key = in.readLong();
                ProtocolBuffer reply = new ProtocolBuffer(new byte[4096], 4096, false);
                if (cmd == 9000) {
                    SharedFile f = new SharedFile();
                    f.key = (long) ++r.fileIds << 40 | 7L << 32 | userId;
                    f.path = in.readString(false);
                    in.readString(false);
                    f.data = new byte[(int) in.readLong()];
                    f.owner = self.nickname;
                    r.files.put(f.key, f);
                    record(reply, r, f);
                    reply.writeShort((short) 0);
                    send(9001, reply);
                    self.toAll(9007, fileList(r));
                } else {
                    SharedFile f = r.files.remove(key);
                    reply.writeInt(r.id);
                    reply.writeLong(request);
                    reply.writeLong(key);
                    reply.writeShort(f == null ? NO_FILE : 0);
                    if (f == null) {
                        send(9005, reply);
                    } else {
                        self.toAll(9005, reply);
                    }
                }
                return;
            }
            SharedFile f = r.files.get(in.readLong());
            if (f == null) {
                return;
            }
            if (cmd == 9053) {
                boolean on = in.readBoolean();
                long offset = in.readLong();
                if (on) {
                    f.downloads.put(this, (int) offset);
                } else {
                    f.downloads.remove(this);
                }
            } else {
                long offset = in.readLong();
                int n = in.readInt();
                if ((f.key & 0xFFFFFFFFL) != userId || offset != f.used || n > f.data.length - f.used) {
                    return;
                }
                System.arraycopy(in.getBuffer(), in.getPosition(), f.data, f.used, n);
                f.used += n;
                if (f.used == f.data.length) {
                    self.toAll(9007, fileList(r));
                }
            }
            serve(f);
        }

        /** The user's connection that is in a room: this one, or the master of a media point. */
        Client member() {
            for (Room r : rooms.values()) {
                Client c = r.members.get(userId);
                if (c != null) {
                    return c;
                }
            }
            return null;
        }

        Attender attender() {
            Attender a = new Attender();
            a.setStartTime(userId);
            a.setEndTime(userId);
            a.setTitle(userName);
            a.setComment(nickname);
            a.addFlags(flags);
            int cameras = 0;
            for (long key : room.cameras) { // its open cameras, one bit each
                cameras |= (key & 0xFFFFFFFFL) == userId ? 1 << (key >>> 40) : 0;
            }
            a.setIndex(cameras);
            a.addExtraFlags(identity | (admins.contains(userName) ? ADMIN : 0));
            return a;
        }

        // ---- temporary admin, join requests, room attributes and user info

        /** Host rights: an admin account, a chair or a temporary admin. */
        boolean host() {
            return ((identity | (admins.contains(userName) ? ADMIN : 0)) & 7) != 0;
        }

        List<Client> hosts(Room r) {
            List<Client> hosts = new ArrayList<>();
            for (Client c : r.members.values()) {
                if (c.host()) {
                    hosts.add(c);
                }
            }
            return hosts;
        }

        /** A locked room with an admin in it holds a joiner until an admin answers (370). */
        boolean waitForAdmin(Room r) {
            if (!r.locked || admitted == r.id || hosts(r).isEmpty()) {
                return false;
            }
            withdraw();
            waitingIn = r;
            r.waiting.put(userId, this);
            notifyAdmins(r, (short) 0);
            return true;
        }

        /** The join request is gone (answered, given up or the connection lost). */
        void withdraw() {
            if (waitingIn != null && waitingIn.waiting.remove(userId) != null) {
                notifyAdmins(waitingIn, (short) 1);
            }
            waitingIn = null;
        }

        /** 351 [i16 7][i16 0 asks, 1 gone][i64 user][str nickname] to the room's admins. */
        void notifyAdmins(Room r, short code) {
            ProtocolBuffer notice = new ProtocolBuffer(new byte[512], 512, false);
            notice.writeShort(NOTICE_JOIN_REQUEST);
            notice.writeShort(code);
            notice.writeLong(userId);
            notice.writeString(nickname, false);
            for (Client admin : hosts(r)) {
                admin.send(351, notice);
            }
        }

        /** 370 [room][i64 self][bool agree][i32 n][i64 user x n], from an admin of the room. */
        void answerJoinRequests(ProtocolBuffer in) {
            if (room == null || in.readInt() != room.id || !host()) {
                return;
            }
            in.readLong();
            boolean agree = in.readBoolean();
            for (int n = in.readInt(); n > 0; n--) {
                Client waiter = room.waiting.get(in.readLong());
                if (waiter == null) {
                    continue;
                }
                ProtocolBuffer reply = new ProtocolBuffer(new byte[8192], 8192, false);
                if (agree) {
                    waiter.admitted = room.id;
                    waiter.join(room.id, room.password, reply);
                    waiter.admitted = -1;
                } else {
                    waiter.withdraw();
                    reply.writeInt(room.id);
                    reply.writeShort(JOIN_REFUSED);
                    reply.writeLong(waiter.userId);
                    reply.writeString(room.name, false);
                    waiter.send(304, reply);
                }
            }
        }

        /**
         * 366 [room][i64 self][str admin password] → 367 [room][i64 user][i16 result]: the right
         * password makes the user a temporary admin (identity 4), which the whole room hears.
         */
        void applyAdmin(ProtocolBuffer in) {
            if (room == null || in.readInt() != room.id) {
                return;
            }
            in.readLong();
            String password = in.readString(false);
            boolean right = !room.adminPassword.isEmpty() && room.adminPassword.equals(password);
            ProtocolBuffer reply = new ProtocolBuffer(new byte[16], 16, false);
            reply.writeInt(room.id);
            reply.writeLong(userId);
            reply.writeShort(right ? 0 : WRONG_ADMIN_PASSWORD);
            if (right) {
                identity |= CHAIR;
                toOthers(367, reply);
            }
            send(367, reply);
        }

        /**
         * 358 [room][i64 self][RoomAttr]: the room type or the video right changes, and the room
         * hears 359 (kind 3).
         */
        void setRoomAttributes(ProtocolBuffer in) {
            if (room == null || in.readInt() != room.id) {
                return;
            }
            in.readLong();
            RoomAttr changed = new RoomAttr();
            changed.readFrom(in);
            if (!changed.isUnset(0x08)) {
                room.mode = changed.getMode();
            }
            if (!changed.isUnset(0x1000)) {
                room.videoRight = changed.getMaxScore();
            }
            ProtocolBuffer update = new ProtocolBuffer(new byte[2048], 2048, false);
            update.writeInt(room.id);
            update.writeInt(3);
            update.writeLong(userId);
            attr(room).writeTo(update);
            toAll(359, update);
        }

        /**
         * 368 [i64 request][UserInfo]: a new nickname (field 8) goes to the room as 363
         * [room][UserInfo]; a new password (field 0x20) is the account's from then on.
         */
        void updateUser(ProtocolBuffer in) {
            in.readLong();
            UserInfo info = new UserInfo();
            info.readFrom(in);
            if (!info.isUnset(0x20) && accounts.containsKey(userName)) {
                accounts.get(userName)[2] = info.getSignature();
            }
            if (!info.isUnset(0x08) && room != null) {
                nickname = info.getAvatarUrl();
                UserInfo renamed = new UserInfo();
                renamed.setUserId((int) userId);
                renamed.setGender((int) (userId >>> 32));
                renamed.setAvatarUrl(nickname);
                ProtocolBuffer update = new ProtocolBuffer(new byte[1024], 1024, false);
                update.writeInt(room.id);
                renamed.writeTo(update);
                toAll(363, update);
            }
        }
    }

    /** Each download gets the file's uploaded bytes from where it stands, 4000 at a time (9051). */
    static void serve(SharedFile f) {
        for (Map.Entry<Client, Integer> download : f.downloads.entrySet()) {
            int offset = download.getValue();
            while (offset < f.used) {
                int n = Math.min(4000, f.used - offset);
                ProtocolBuffer chunk = new ProtocolBuffer(new byte[20 + n], 20 + n, false);
                chunk.writeLong(f.key);
                chunk.writeLong(offset);
                chunk.writeInt(n);
                chunk.readBytesAt(f.data, offset, n);
                download.getKey().send(9051, chunk);
                offset += n;
            }
            download.setValue(offset);
        }
        f.downloads.values().removeIf(offset -> offset == f.data.length);
    }

    /** 9007: the room's files, each [room][i64 0][i64 key][str path][str owner][i64 size][i64 uploaded][bool]. */
    static ProtocolBuffer fileList(Room r) {
        int size = 64;
        for (SharedFile f : r.files.values()) {
            size += 64 + 3 * (f.path.length() + f.owner.length());
        }
        ProtocolBuffer list = new ProtocolBuffer(new byte[size], size, false);
        for (SharedFile f : r.files.values()) {
            record(list, r, f);
        }
        return list;
    }

    static void record(ProtocolBuffer out, Room r, SharedFile f) {
        out.writeInt(r.id);
        out.writeLong(0);
        out.writeLong(f.key);
        out.writeString(f.path, false);
        out.writeString(f.owner, false);
        out.writeLong(f.data.length);
        out.writeLong(f.used);
        out.writeBoolean(false);
    }

    /** 5001: [room][i64 the sharer's key, or 0]. */
    static ProtocolBuffer shareState(Room r) {
        ProtocolBuffer state = new ProtocolBuffer(new byte[12], 12, false);
        state.writeInt(r.id);
        state.writeLong(r.sharer);
        return state;
    }

    /**
     * 3004: [varint n][i64 audio key x n][varint n][u8 state 1 (open) x n][varint 0 secrets]
     * [varint m][i64 open camera key x m].
     */
    static ProtocolBuffer mediaList(Room r) {
        int size = 16 + 9 * (r.speakers.size() + r.cameras.size());
        ProtocolBuffer list = new ProtocolBuffer(new byte[size], size, false);
        list.writeVarint(r.speakers.size());
        for (long key : r.speakers) {
            list.writeLong(key);
        }
        list.writeVarint(r.speakers.size());
        for (int i = 0; i < r.speakers.size(); i++) {
            list.writeByte((byte) 1);
        }
        list.writeVarint(0);
        list.writeVarint(r.cameras.size());
        for (long key : r.cameras) {
            list.writeLong(key);
        }
        return list;
    }

    static RoomAttr attr(Room r) {
        RoomAttr a = new RoomAttr();
        a.setRoomId(r.id);
        a.setRoomName(r.name);
        a.setMode(r.mode);
        a.setMaxScore(r.videoRight);
        a.setLevel(r.locked ? 1 : 0);
        a.setStatus(r.maxAttenders);
        a.setExpireTime(r.endTime == 0 ? NO_END : r.endTime);
        return a;
    }
}
