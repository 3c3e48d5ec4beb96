package com.wh2007.common.model;

import java.io.Serializable;

/**
 * Serializable bean pairing two int codes with a name and a file name, plus a getter and setter
 * for each.
 */
public class ResourceItem implements Serializable {
    /**
     * Ints default to -1 and strings to empty text, so a no-arg item is never null-named until a
     * setter passes null.
     */
    private int mCode = -1;
    private int mDrawableCode = -1;
    private String mFileName = "";
    private String mName = "";

    public ResourceItem() {
    }

    public int getCode() {
        return this.mCode;
    }

    public int getDrawableCode() {
        return this.mDrawableCode;
    }

    public String getFileName() {
        return this.mFileName;
    }

    public String getName() {
        return this.mName;
    }

    public void setCode(int code) {
        this.mCode = code;
    }

    public void setDrawableCode(int drawableCode) {
        this.mDrawableCode = drawableCode;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Sets all four fields in one call.
     */
    public ResourceItem(int code, int drawableCode, String name, String fileName) {
        this.mCode = code;
        this.mDrawableCode = drawableCode;
        this.mName = name;
        this.mFileName = fileName;
    }
}
