/*
 * A plain holder of public frame header fields with no behavior or checks.
 */
package com.wh2007.include.packet;

public class FrameHeader {
    public short codec;
    public short flags;
    public byte frameType;
    public int length;
    public boolean keyFrame;
    public short sequence;
    public int timestamp;
}
