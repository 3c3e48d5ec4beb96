package com.wh2007.common.event;

/**
 * Wraps one int that is set at construction and has no setter.
 */
public class IntHolder {
    private int mValue;

    public IntHolder(int i) {
        mValue = i;
    }

    public int getValue() {
        return mValue;
    }
}
