package com.wh2007.network.packet;

/**
 * A plain data holder: a compressed flag, kind, code, size and payload bytes.
 */
public class MessagePacket {
    public boolean compressed;
    public short kind;
    public short code;
    public int size;
    public byte[] payload;
}
