package com.wh2007.common.event;

/**
 * A name fixed at construction plus two mutable flags, both false until their setters run. The
 * fields are package-private, so code in this package can also write them directly.
 */
public class NamedState {
    String mName;
    boolean mEnabled;
    boolean mVisible;

    public NamedState(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }
}
