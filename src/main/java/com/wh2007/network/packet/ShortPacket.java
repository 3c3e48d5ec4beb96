package com.wh2007.network.packet;

/**
 * A plain data holder with only an id, a type and payload bytes.
 */
public class ShortPacket
{
    public int id;
    public short type;
    public byte[] payload;
}
