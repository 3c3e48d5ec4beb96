/*
 * Sends packet data with a FrameHeader and reports a timestamp.
 */
package com.wh2007.media.api;

import com.wh2007.include.packet.FrameHeader;

//发送帧数据
public interface FrameSender {

    long getTimestamp();

    void sendPacket(byte[] data, int i, FrameHeader idx, byte ft, long index);
}
