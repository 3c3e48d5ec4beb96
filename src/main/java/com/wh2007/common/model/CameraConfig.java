/*
 * Serializable camera settings bean with a getter and a setter per field and no validation.
 */
package com.wh2007.common.model;

import java.io.Serializable;

public class CameraConfig implements Serializable {
    private int mBaseRotate = 0;
    /**
     * Starts at 3, unlike the other ints, so getCameraFront returns 3 until setCameraFront is
     * called.
     */
    private int mCameraFront = 3;
    private int mCameraId = 0;
    private int mCameraType = 0;
    /**
     * Mirroring is off until setMirror(true) is called.
     */
    private boolean mIsMirror = false;

    public int getBaseRotate() {
        return this.mBaseRotate;
    }

    public int getCameraFront() {
        return this.mCameraFront;
    }

    public int getCameraID() {
        return this.mCameraId;
    }

    public int getCameraType() {
        return this.mCameraType;
    }

    public boolean isMirror() {
        return this.mIsMirror;
    }

    public void setBaseRotate(int baseRotate) {
        this.mBaseRotate = baseRotate;
    }

    public void setCameraFront(int cameraFront) {
        this.mCameraFront = cameraFront;
    }

    public void setCameraID(int cameraId) {
        this.mCameraId = cameraId;
    }

    public void setCameraType(int cameraType) {
        this.mCameraType = cameraType;
    }

    public void setMirror(boolean isMirror) {
        this.mIsMirror = isMirror;
    }
}
