package com.wh2007.common.event;

/**
 * Wraps one string set at construction; it may be null.
 */
public class StringHolder {
    private String mValue;

    public StringHolder(String str) {
        mValue = str;
    }

    public String getText() {
        return mValue;
    }
}
