/*
 * Named mode entry for a picker list with a selection flag. The picker text and toString are the
 * name alone.
 */
package com.wh2007.common.model;

import java.io.Serializable;

public class ModeItem implements Serializable {
    private boolean mIsSelect = false;
    /**
     * Defaults to 15 and an empty name, so a no-arg item shows as an empty string.
     */
    private int mMode = 15;
    private String mName = "";

    public ModeItem() {
    }

    public int getMode() {
        return mMode;
    }

    public String getName() {
        return mName;
    }

    public String getPickerViewText() {
        return mName;
    }

    /**
     * The accessor name doubles Is; callers must use isIsSelect.
     */
    public boolean isIsSelect() {
        return mIsSelect;
    }

    public void setIsSelect(boolean isSelect) {
        mIsSelect = isSelect;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setName(String name) {
        mName = name;
    }

    public String toString() {
        return mName;
    }

    /**
     * Leaves the selection flag false.
     */
    public ModeItem(String name, int mode) {
        mName = name;
        mMode = mode;
    }

    public ModeItem(String name, int mode, boolean isSelect) {
        mName = name;
        mMode = mode;
        mIsSelect = isSelect;
    }
}
