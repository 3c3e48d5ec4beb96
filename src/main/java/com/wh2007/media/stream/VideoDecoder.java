/*
 * Contract for video decoders: set a FrameReceiver, decode MediaFrames, then release.
 */
package com.wh2007.media.stream;

import com.wh2007.include.packet.MediaFrame;
import com.wh2007.media.api.FrameReceiver;

public interface VideoDecoder {

    boolean isReady();
    void setListener(FrameReceiver dataSink);
    void useHardDecode();
    void release();
    long getId();
    int decode(MediaFrame frame);
    boolean isSoftware();
}
