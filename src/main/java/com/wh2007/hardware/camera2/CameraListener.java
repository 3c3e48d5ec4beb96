package com.wh2007.hardware.camera2;

/**
 * Marker interface with no methods; implementers gain no callbacks from it.
 */
public interface CameraListener {
}
