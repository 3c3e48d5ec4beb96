package com.wh2007.scrshare.sink;

/**
 * Marker interface with no methods, like the hardware.camera2 markers.
 */
public interface StateListener {
}
