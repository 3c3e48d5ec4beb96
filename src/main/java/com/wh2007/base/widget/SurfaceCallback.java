package com.wh2007.base.widget;

import android.view.SurfaceHolder;

/**
 * The interface Surface callback.
 */
public interface SurfaceCallback
{
    /**
     * On surface created.
     *
     * @param viewId  the view id
     * @param holder the holder
     */
    void onSurfaceCreated(int viewId, SurfaceHolder holder);

    /**
     * On surface changed.
     *
     * @param viewId  the view id
     * @param holder the holder
     * @param format the format
     * @param width  the width
     * @param height the height
     */
    void onSurfaceChanged(int viewId, SurfaceHolder holder, int format, int width, int height);

    /**
     * On surface destroyed.
     *
     * @param viewId  the view id
     * @param holder the holder
     */
    void onSurfaceDestroyed(int viewId, SurfaceHolder holder);
}
