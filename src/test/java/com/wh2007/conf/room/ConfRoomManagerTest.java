/*
 * Drives a ConfRoomManager through handleMessage with hand-built packets and reads back what it
 * hands to its callback. Each packet body is written into one shared 512-byte array as a room id
 * followed by an Attender or a UserInfo. The callback keeps the last bytes sent for each message
 * or event code in two maps, and the assertions read those maps. A session for room 7 is opened
 * first, and the second packet reuses the first body with only its leading room id rewritten.
 */
package com.wh2007.conf.room;

import static org.junit.Assert.assertEquals;

import com.wh2007.conf.callback.IConfRoomCallback;
import com.wh2007.include.message.Attender;
import com.wh2007.include.message.RoomAttr;
import com.wh2007.include.message.UserInfo;
import com.wh2007.network.contract.NetworkContractA;
import com.wh2007.open.handler.ProtocolBuffer;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ConfRoomManagerTest {

    /**
     * Each map holds a copy of the sent bytes cut to the given length. Later writes into the same
     * array therefore cannot change what is asserted, and a second send with the same code
     * replaces the first.
     */
    private final Map<Integer, byte[]> messages = new HashMap<>();
    private final Map<Integer, byte[]> events = new HashMap<>();

    @Test
    public void roomPacketsReachTheirRoomAndAUserUpdateCarriesTheNewName() {
        ConfRoomManager rooms = new ConfRoomManager();
        rooms.setCallback(new Callback());
        RoomAttr attr = new RoomAttr();
        attr.setRoomId(7);
        rooms.openSession(attr);

        Attender user = new Attender();
        user.setStartTime(42);
        user.setTitle("李四");
        byte[] data = new byte[512];
        ProtocolBuffer out = new ProtocolBuffer(data, data.length, false);
        out.writeInt(7);
        user.writeTo(out);
        // Only out.getPosition() bytes count as the packet, not the whole 512-byte array; for the
        // opened room 7 the call returns 0.
        assertEquals(0, rooms.handleMessage((short) 1, (short) 310, data, out.getPosition()));
        Attender joined = new Attender();
        joined.readFrom(new ProtocolBuffer(messages.get(45202), messages.get(45202).length, true));
        assertEquals("李四", joined.getTitle());

        // The first four bytes, the room id, are overwritten with 8 and the attender bytes after
        // them are left as they were. No session was opened for room 8, so the same packet now
        // returns -5489.
        ProtocolBuffer.writeIntAt(data, 0, 8);
        assertEquals(-5489, rooms.handleMessage((short) 1, (short) 310, data, out.getPosition()));

        UserInfo update = new UserInfo();
        update.setUserId(42);
        update.setAvatarUrl("王五 😀");
        // A new writer starts again at offset 0 of the same array, so the update body overwrites
        // the attender bytes from the start.
        out = new ProtocolBuffer(data, data.length, false);
        out.writeInt(7);
        update.writeTo(out);
        rooms.handleMessage((short) 1, (short) 363, data, out.getPosition());
        byte[] renamed = events.get(45506);
        // The event body is read as the user id (42) and then a string, which must equal the
        // avatar URL set on the update, multi-byte text included.
        ProtocolBuffer in = new ProtocolBuffer(renamed, renamed.length, true);
        assertEquals(42, in.readLong());
        assertEquals("王五 😀", in.readString(false));
    }

    /**
     * Reports self id 1, unlike the user 42 in the packets. It has no requests to give, drops
     * forwarded frames, and records only messages and events.
     */
    private class Callback implements IConfRoomCallback {
        @Override
        public long getSelfId() {
            return 1;
        }

        @Override
        public NetworkContractA getRequest(short channel) {
            return null;
        }

        @Override
        public void removeRequest(short channel) {
        }

        @Override
        public int forward(char type, short key, short cmd, byte[] buffer, int length, boolean retry) {
            return 0;
        }

        @Override
        public int sendMessage(int code, int length, byte[] buffer) {
            messages.put(code, Arrays.copyOf(buffer, length));
            return 0;
        }

        @Override
        public int sendEvent(int target, int code, byte[] buffer, int length) {
            events.put(code, Arrays.copyOf(buffer, length));
            return 0;
        }
    }
}
