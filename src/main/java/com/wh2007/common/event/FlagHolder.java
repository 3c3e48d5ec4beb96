package com.wh2007.common.event;

/**
 * Wraps one boolean that is set at construction and has no setter.
 */
public class FlagHolder {
    private boolean mFlag = false;

    public FlagHolder(boolean flag) {
        mFlag = flag;
    }

    public boolean getFlag() {
        return mFlag;
    }
}
