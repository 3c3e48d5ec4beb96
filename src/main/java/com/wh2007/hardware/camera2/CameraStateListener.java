/*
 * An empty interface that declares no methods and carries no state.
 */
package com.wh2007.hardware.camera2;

public interface CameraStateListener {
}
