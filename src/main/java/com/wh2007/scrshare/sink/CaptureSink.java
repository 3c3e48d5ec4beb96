package com.wh2007.scrshare.sink;

/**
 * The network side of screen sharing, which ScrShareManager writes its packets through; the
 * conference backend implements it, the same way it implements media.api.Encoder.
 */
public interface CaptureSink {

    /**
     * Written first in every screen-share packet.
     */
    int getState();

    /**
     * The own user id.
     */
    long getTimestamp();

    /**
     * Sends a packet of len bytes with the given message type (5002 frames, 5003 receiver
     * state).
     */
    int encodeFrame(char id, short attr, short msgType, byte[] data, int len, boolean ignoreDuplication);

    /**
     * Sends a packet or a local status message (45240, 45241, 47009, 47010) of len bytes.
     */
    int fillBuffer(int msgType, int len, byte[] data);
}
