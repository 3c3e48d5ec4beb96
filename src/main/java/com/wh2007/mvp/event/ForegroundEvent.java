/*
 * Immutable flag, true when the app comes to the foreground and false when it leaves.
 */
package com.wh2007.mvp.event;

public class ForegroundEvent {
    private boolean foreground = false;

    public ForegroundEvent(boolean foreground) {
        this.foreground = foreground;
    }

    public boolean getForeground() {
        return foreground;
    }
}
