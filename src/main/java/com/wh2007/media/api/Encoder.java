/*
 * Declares an encoding contract: encode input bytes with or without a FrameHeader, write raw data,
 * and query the timestamp, the size and the frame type for an id.
 */
package com.wh2007.media.api;

import com.wh2007.include.packet.FrameHeader;

//编码
public interface Encoder {

    int encode(char id, short attr, short bf, byte[] in, int len, boolean ignoreDuplication);

    int encodeWithInfo(char id, short attr, short bf, byte[] in, int len, boolean ignoreDuplication, FrameHeader frameHeader);

    int write(int id, int attr, byte[] data);

    long getTimestamp();

    int getSize();

    boolean isIdr(long id);

    boolean isReference(long id);
}
