/*
 * Pairs a stream id with a channel byte; matches is true only when both equal the given values.
 */
package com.wh2007.include.packet;

public class StreamKey {
    public byte channel = 0;
    public long streamId = 0;

    public StreamKey(long streamId, byte channelId) {
        this.streamId = streamId;
        this.channel = channelId;
    }

    public boolean matches(long streamId, byte channelId) {
        return this.streamId == streamId && this.channel == channelId;
    }
}
