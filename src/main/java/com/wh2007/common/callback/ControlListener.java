/*
 * Callbacks a control uses to seek, report progress, set looping, and start or stop.
 */
package com.wh2007.common.callback;

public interface ControlListener {

    void seekTo(int msec);

    void onProgressChanged(int progress, boolean fromUser);

    void setLooping(boolean looping);

    void start();

    void stop();
}
