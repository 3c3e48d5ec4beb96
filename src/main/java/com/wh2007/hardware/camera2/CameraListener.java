/*
 * Declares camera operations addressed by id and type: starting from a CameraConfig, closing,
 * setting resolution, fps and rotation, listing sizes and cameras, and reading or setting
 * rotation. Most of them return an int.
 */
package com.wh2007.hardware.camera2;

import com.wh2007.hardware.camera.CameraConfig;

import java.util.ArrayList;

/**
 * The camera session's operations, as CameraHost.getSession() hands them out.
 */
public interface CameraListener {
    int closeCamera(int id, int type);

    int startCamera(CameraConfig camera);

    int setCameraParams(int cameraId, int cameraType, int resolution, int fps, int rotate);

    ArrayList<Integer> getSupportedSizes(int id, int type);

    ArrayList<CameraConfig> getCameras();

    int setDisplayRotation(int id, int type, int rotate);

    int getCameraRotation(int id, int type);
}
