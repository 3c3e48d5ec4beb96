package com.wh2007.scrshare.sink;

/**
 * Marker for what receives a screen queue's room changes; ScreenFrameQueue casts it to
 * ScreenShareController.
 */
public interface FrameListener {
}
