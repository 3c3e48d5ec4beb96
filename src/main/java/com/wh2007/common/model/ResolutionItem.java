/*
 * Resolution entry for a picker list holding width, height, a size value and a selection flag.
 */
package com.wh2007.common.model;

import java.io.Serializable;

import com.wh2007.include.size.VideoSize;

public class ResolutionItem implements Serializable {
    /**
     * -1 marks unset, so a no-arg item prints as -1x-1 and its TV text is -1P.
     */
    private int mHeight = -1;
    private boolean mIsSelect = false;
    private int mSize = -1;
    private int mWidth = -1;

    public ResolutionItem() {
    }

    public int getHeight() {
        return mHeight;
    }

    public String getPickerViewText() {
        return toString();
    }

    public int getSize() {
        return mSize;
    }

    public String getTvPickerViewText() {
        // Height followed by P, for example a height of 720 gives 720P.
        return String.valueOf(mHeight)+"P";
    }

    public int getWidth() {
        return mWidth;
    }

    public boolean isSelect() {
        return mIsSelect;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setIsSelect(boolean isSelect) {
        mIsSelect = isSelect;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public String toString() {
        // Width, x, then height, for example 1280 and 720 give 1280x720; getPickerViewText returns
        // this too.
        return mWidth + "x" + mHeight;
    }

    /**
     * This constructor leaves mSize at -1.
     */
    public ResolutionItem(int width, int height, boolean isSelect) {
        mWidth = width;
        mHeight = height;
        mIsSelect = isSelect;
    }

    /**
     * Copies width, height and size from the VideoSize fields; a null argument throws
     * NullPointerException.
     */
    public ResolutionItem(VideoSize video, boolean isSelect) {
        mWidth = video.width;
        mHeight = video.height;
        mSize = video.size;
        mIsSelect = isSelect;
    }
}
