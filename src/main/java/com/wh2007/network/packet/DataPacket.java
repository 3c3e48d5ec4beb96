package com.wh2007.network.packet;

/**
 * A plain data holder: public fields for id, type, flags, status and payload bytes.
 */
public class DataPacket {
    public int id;
    public short type;
    public byte flags;
    public byte status;
    public byte[] payload;
}
