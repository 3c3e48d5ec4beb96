package com.wh2007.hardware.camera2;

/**
 * Marker interface with no methods, passed to setPreviewCallback.
 */
public interface PreviewCallback {
}
