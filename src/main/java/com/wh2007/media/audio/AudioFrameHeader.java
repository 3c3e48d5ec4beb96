/*
 * Mutable header the capture loop refills and passes along with each captured frame.
 */
package com.wh2007.media.audio;

public class AudioFrameHeader {
    public byte payloadType;

    public short seq;

    public int timestamp;
}
