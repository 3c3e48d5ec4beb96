/*
 * Declares two sinks, one for frames with size, key flag and timestamp, and one for raw bytes,
 * both keyed by channel.
 */
package com.wh2007.hardware.camera2;

public interface EncoderOutput {
    void writeFrame(int channel, int type, byte[] data, int width, int height, int length, boolean keyFrame, int timestamp);

    void writeData(int channel, byte[] data, int length);
}
