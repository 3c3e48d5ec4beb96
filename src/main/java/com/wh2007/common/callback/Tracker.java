/*
 * Declares one method that handles an update error and takes a listener and two flags.
 */
package com.wh2007.common.callback;

import com.wh2007.common.update.UpdateEvent;

public interface Tracker {

    void handleFailure(UpdateEvent error, ControlListener callback, boolean reportFlag, boolean isMain);
}
