/*
 * Contract for a control that can be reset, bound to a ControlListener, and positioned.
 */
package com.wh2007.common.callback;

public interface BaseControl {

    void reset();

    void bind(ControlListener listener, boolean isOnlyVideoPlaying);

    void setPosition(int position);
}
