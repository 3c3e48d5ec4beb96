/*
 * Decoder contract: read or flush by id with a timeout, and decode a byte buffer together with an
 * AudioFrameHeader.
 */
package com.wh2007.media.api;

import com.wh2007.media.audio.AudioFrameHeader;

/**
 * 解码器
 */
public interface FrameDecoder {

    int readFrame(long id,int timeout);

    /**
     * 解码
     */
    int decodeInto(byte[] data,int length,AudioFrameHeader header,long timeout);

    int flush(long id,int timeout);
}
