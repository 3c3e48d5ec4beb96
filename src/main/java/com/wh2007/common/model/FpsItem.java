/*
 * Frame-rate entry for a picker list, with a flag marking the chosen one.
 */
package com.wh2007.common.model;

import java.io.Serializable;

public class FpsItem implements Serializable {
    /**
     * The no-arg constructor keeps this default, so a fresh item reads 15FPS.
     */
    private int mFps = 15;
    private boolean mIsSelect = false;

    public FpsItem() {
    }

    public int getFps() {
        return mFps;
    }

    public String getPickerViewText() {
        // The rate followed by FPS, for example 15 gives 15FPS; toString returns the same text.
        return String.valueOf(mFps)+"FPS";
    }

    public boolean isSelect() {
        return mIsSelect;
    }

    public void setFps(int fps) {
        mFps = fps;
    }

    public void setIsSelect(boolean isSelect) {
        mIsSelect = isSelect;
    }

    public String toString() {
        return String.valueOf(mFps) + "FPS";
    }

    public FpsItem(int fps, boolean isSelect) {
        mFps = fps;
        mIsSelect = isSelect;
    }
}
