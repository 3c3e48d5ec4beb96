package com.wh2007.network.packet;

/**
 * A plain data holder for header values such as length, checksum, timestamp and sequence.
 */
public class PacketHeader {
    public int length;
    public int checksum;
    public short code;
    public boolean flag;
    public long timestamp;
    public int sequence;
    public int version;
}
