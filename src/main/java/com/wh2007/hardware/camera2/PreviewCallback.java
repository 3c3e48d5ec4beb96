package com.wh2007.hardware.camera2;

import java.nio.ByteBuffer;

/**
 * Receives the frames and events of a camera driver, passed to setPreviewCallback.
 */
public interface PreviewCallback {
    void onPreviewFrame(int cameraId, int cameraType, int facing, int orientation, int type, byte[] data,
                        ByteBuffer y, ByteBuffer u, ByteBuffer v, int size, int width, int height,
                        int frameRate, boolean keyFrame, boolean needPool);

    void notifyEvent(int code, int id, int type);

    void onPreviewSizeChange(int id, int type);
}
