/*
 * Checks ProtocolBuffer encoding: a writer over a byte array (last argument false) stores values,
 * then a reader (true) limited to the writer's position reads them back. Scalars are little-endian
 * and varints and strings round trip; reading past the limit throws. Message blocks round trip
 * through writeTo and readFrom, each followed by an int -1 whose read proves the block was
 * consumed exactly. Blocks the app only receives are built by hand with a length prefix patched in
 * afterwards, including a field the reader must skip.
 */
package com.wh2007.open.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.wh2007.include.message.Attender;
import com.wh2007.include.message.RoomAttr;
import com.wh2007.include.message.SubTitleConfig;
import com.wh2007.include.message.SysCmdInfo;
import com.wh2007.include.message.UserInfo;

import org.junit.Test;

import java.util.Arrays;

public class ProtocolBufferTest {

    /**
     * CJK, an accented letter and a symbol make strings use multi-byte characters.
     */
    private static final String NAME = "会议室 Zoë ✓";

    @Test
    public void valuesRoundTripLittleEndianWithPrefixedStrings() {
        byte[] data = new byte[256];
        ProtocolBuffer out = new ProtocolBuffer(data, data.length, false);
        out.writeInt(0x01020304);
        out.writeShort((short) -2);
        // Sets bits above 32, the sign and low bytes, so all eight bytes matter.
        out.writeLong(-5L << 40 | 0x0A0B);
        out.writeBoolean(true);
        // Values sit on each side of the 7, 14, 21 and 28 bit boundaries.
        int[] varints = {0, 0x7F, 0x80, 0x3FFF, 0x4000, 0x1FFFFF, 0x200000, 0x0FFFFFFF, 0x10000000};
        for (int v : varints) {
            out.writeVarint(v);
        }
        out.writeString(NAME, false);
        out.writeString(NAME, true);
        out.writeString("", false);
        // 0x01020304 is stored as 4, 3, 2, 1 and the short -2 as FE FF, so both are little-endian.
        assertArrayEquals(new byte[] {4, 3, 2, 1, (byte) 0xFE, (byte) 0xFF}, Arrays.copyOf(data, 6));

        // The limit is the writer's position, not the array length.
        ProtocolBuffer in = new ProtocolBuffer(data, out.getPosition(), true);
        assertEquals(0x01020304, in.readInt());
        assertEquals(-2, in.readShort());
        assertEquals(-5L << 40 | 0x0A0B, in.readLong());
        assertTrue(in.readBoolean());
        for (int v : varints) {
            assertEquals(v, in.readVarint());
        }
        assertEquals(NAME, in.readString(false));
        assertEquals(NAME, in.readString(true));
        assertEquals("", in.readString(false));
        assertEquals(0, in.remaining());
        // the array goes on past the limit, but nothing is read from there
        assertThrows(IndexOutOfBoundsException.class, in::readInt);
        assertEquals(0, in.remaining());
    }

    @Test
    public void blocksRoundTripTheirFields() {
        Attender attender = new Attender();
        // Needs more than 32 bits, so a truncated field would not compare equal.
        attender.setStartTime(1L << 40 | 7);
        attender.setEndTime(-3);
        attender.setTitle(NAME);
        attender.setComment("备注");
        attender.setPriority(6);
        attender.setIndex(0x30);
        // 2 | 64 comes back as 66, and the extra flag 4 does not show in getFlags.
        attender.addFlags(2 | 64);
        attender.addExtraFlags(4);
        attender.setMode(0xFF00);
        attender.setCount(99);
        attender.setFlag((byte) 3);
        Attender attenderBack = new Attender();
        byte[] bytes = roundTrip(attender, attenderBack);
        assertEquals(1L << 40 | 7, attenderBack.getStartTime());
        assertEquals(-3, attenderBack.getEndTime());
        assertEquals(NAME, attenderBack.getTitle());
        assertEquals("备注", attenderBack.getComment());
        assertEquals(66, attenderBack.getFlags());
        assertEquals(3, attenderBack.getFlag());
        // Writing the read-back copy gives identical bytes, so fields not asserted also survive.
        assertArrayEquals(bytes, roundTrip(attenderBack, new Attender()));

        RoomAttr room = new RoomAttr();
        room.setRoomId(12);
        room.setSeatCount(2);
        room.setRoomName(NAME);
        room.setMode(3);
        room.setLevel(4);
        room.setDescription("密码");
        room.setOwnerName("管理");
        room.setStatus(5);
        room.setStage(6);
        room.setCreateTime(1700000000L);
        room.setExpireTime(1800000000L);
        room.setMinScore(7);
        room.setMaxScore(8);
        room.setCost(9);
        room.setReward(10);
        room.setRanking(11);
        room.setMaxSeats(12);
        room.setMinSeats(13);
        room.setVipLevel(14);
        room.setGameType(15);
        room.setFlag(16);
        RoomAttr roomBack = new RoomAttr();
        bytes = roundTrip(room, roomBack);
        assertEquals(NAME, roomBack.getRoomName());
        assertEquals("管理", roomBack.getOwnerName());
        assertEquals(1800000000L, roomBack.getExpireTime());
        assertEquals(16, roomBack.getFlag());
        assertArrayEquals(bytes, roundTrip(roomBack, new RoomAttr()));

        UserInfo user = new UserInfo();
        user.setUserId(-9);
        user.setGender(1);
        user.setNickname(NAME);
        user.setAvatarUrl("新名字");
        user.setSignature("签名");
        UserInfo userBack = new UserInfo();
        bytes = roundTrip(user, userBack);
        assertEquals(-9, userBack.getUserId());
        assertEquals(1, userBack.getGender());
        assertEquals(NAME, userBack.getNickname());
        assertEquals("新名字", userBack.getAvatarUrl());
        assertArrayEquals(bytes, roundTrip(userBack, new UserInfo()));
    }

    /**
     * SysCmdInfo and SubTitleConfig are only received: a block is written as a server would, one
     * field newer than the reader, and read back; the reader skips the unknown field.
     */
    @Test
    public void receivedBlocksReadAsTheServerWritesThemAndSkipUnknownFields() {
        byte[] data = new byte[512];
        ProtocolBuffer out = new ProtocolBuffer(data, data.length, false);
        out.writeByte((byte) 9);
        out.writeLong(4 | 64 | 256);
        // Marks where the length goes; a placeholder 0 is written first.
        int start = out.getPosition();
        out.writeInt(0);
        out.writeInt(345);
        out.writeString(NAME, false);
        // The extra field the reader does not know.
        out.writeInt(0x5555);
        // The length counts from start, so it includes its own four bytes.
        ProtocolBuffer.writeIntAt(data, start, out.getPosition() - start);
        out.writeByte((byte) 10);
        out.writeLong(4 | 64);
        start = out.getPosition();
        out.writeInt(0);
        out.writeString(NAME, false);
        out.writeString("宋体", false);
        ProtocolBuffer.writeIntAt(data, start, out.getPosition() - start);
        // The trailer is read only if both readers stopped exactly at their block ends, the skip
        // included.
        out.writeInt(-1);

        ProtocolBuffer in = new ProtocolBuffer(data, out.getPosition(), true);
        SysCmdInfo command = new SysCmdInfo();
        command.readFrom(in);
        SubTitleConfig subtitle = new SubTitleConfig();
        subtitle.readFrom(in);
        assertEquals(-1, in.readInt());
        assertEquals(345, command.getCode());
        assertEquals(NAME, command.getText());
        assertEquals(NAME, subtitle.getSubTitles());
        assertEquals("宋体", subtitle.getFontName());

        byte[] again = new byte[512];
        ProtocolBuffer rewrite = new ProtocolBuffer(again, again.length, false);
        subtitle.writeTo(rewrite);
        // The subtitle block ends just before the 4-byte trailer; rewriting it must reproduce that
        // many bytes at its end.
        int subtitleStart = out.getPosition() - 4 - rewrite.getPosition();
        assertArrayEquals(Arrays.copyOfRange(data, subtitleStart, out.getPosition() - 4),
                Arrays.copyOf(again, rewrite.getPosition()));
    }

    /**
     * Writes the block and a -1 trailer into a 1024-byte array, reads it into the given object,
     * checks the trailer and returns the written bytes for comparing a second round trip.
     */
    private static byte[] roundTrip(BaseMessage message, BaseMessage into) {
        byte[] data = new byte[1024];
        ProtocolBuffer out = new ProtocolBuffer(data, data.length, false);
        message.writeTo(out);
        out.writeInt(-1);
        ProtocolBuffer in = new ProtocolBuffer(data, out.getPosition(), true);
        into.readFrom(in);
        assertEquals(-1, in.readInt());
        return Arrays.copyOf(data, out.getPosition());
    }
}
