/*
 * Callback interface that receives a long id and an int what code.
 */
package com.wh2007.media.api;

public interface FrameListener {
    void onFrame(long id,int what);
}
