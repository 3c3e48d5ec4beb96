package com.wh2007.media.api;

import com.wh2007.include.packet.MediaFrame;

/**
 * Receives decoded frames; H264Decoder calls deliver with its own stream id.
 */
public interface FrameReceiver {
    /**
     * deliver
     * @param id id
     * @param frame frame
     */
    void deliver(long id, MediaFrame frame);
}
