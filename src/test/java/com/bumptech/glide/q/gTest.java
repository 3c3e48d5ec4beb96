package com.bumptech.glide.q;

import static org.junit.Assert.assertEquals;

import com.wh2007.open.handler.ProtocolBuffer;

import org.junit.Test;

public class gTest {

    @Test
    public void protocolBufferValuesReadBackLittleEndian() {
        byte[] data = new byte[32];
        ProtocolBuffer out = new ProtocolBuffer(data, data.length, false);
        out.writeShort((short) -2);
        out.writeInt(0x12345678);
        out.writeLong(-5L);

        assertEquals(0x78, data[2] & 0xFF); // low byte first

        ProtocolBuffer in = new ProtocolBuffer(data, out.getPosition(), true);
        assertEquals(-2, in.readShort());
        assertEquals(0x12345678, in.readInt());
        assertEquals(-5L, in.readLong());
    }

    @Test
    public void keysUnpackToTheirParts() {
        long video = g.a(4000000000L, (byte) 1, (byte) 15);
        assertEquals(4000000000L, g.c(video));
        assertEquals(1, g.f(video));
        assertEquals(15, g.e(video));

        long file = g.a(7L, (byte) 7, 123456L);
        assertEquals(7L, g.c(file));
        assertEquals(7, g.f(file));
        assertEquals(123456, g.e(file));
    }
}
