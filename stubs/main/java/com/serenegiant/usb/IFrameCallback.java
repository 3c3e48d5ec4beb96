package com.serenegiant.usb;

import java.nio.ByteBuffer;

/**
 * Stand-in for the UVCCamera library's frame callback (a USB camera library served by no
 * registry): receives each preview frame in the format given to UVCCamera.setFrameCallback.
 */
public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
