/*
 * Declares callbacks that deliver frames tagged with camera id, type and facing, raw pixel chunks,
 * and a status query.
 */
package com.wh2007.fileshare.callback;

public interface CameraFrameCallback {

    int onFrame(char cameraId, short cameraType, short facing, byte[] data, int dataLen, boolean needEncode);

    int onChunk(int cameraId, int cameraType, byte[] pixels);

    int getStatus();
}
