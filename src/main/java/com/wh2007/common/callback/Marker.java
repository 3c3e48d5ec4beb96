/*
 * Declares one method that shows a prompt for a session and takes a listener and two flags.
 */
package com.wh2007.common.callback;

public interface Marker {

    void showPrompt(Session target, boolean storage, ControlListener callback, boolean reportFlag);
}
