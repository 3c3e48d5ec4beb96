/*
 * Control surface for a stream pipeline: set bitrate, resolution, flags, mode, level and timeout,
 * attach an Encoder, open a FrameQueue channel per id, register a FrameListener, start processing,
 * and query state, count, duration and closed status.
 */
package com.wh2007.media.api;

import com.wh2007.media.render.FrameQueue;

/**
 * 流程处理
 *
 */
public interface StreamPipeline {

    int setBitrate(int id);

    int setResolution(int x, int y);

    int process(int cmd, int what, byte[] arg1, int arg2, int arg3, int arg4, boolean arg5, int arg6);

    int readInto(int id, byte[] data, int len);

    int attachEncoder(Encoder id);

    int setFlags(short cmd);

    FrameQueue openChannel(long id, byte attr);

    void setListener(FrameListener listener);

    int setMode(int cmd);

    void start();

    int getState();

    int setLevel(int id);

    int getCount();

    int setTimeout(int time);

    int getDuration();

    boolean isClosed();
}
