/*
 * Pairs a byte array with a FrameHeader and a size; both references start as null.
 */
package com.wh2007.include.packet;

public class MediaFrame {
    public byte[] data = null;
    public FrameHeader header = null;
    public int size;
}
