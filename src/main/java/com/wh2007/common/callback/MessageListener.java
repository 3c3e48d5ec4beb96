/*
 * Receives a session-ended UpdateEvent and plain text messages.
 */
package com.wh2007.common.callback;

import com.wh2007.common.update.UpdateEvent;

public interface MessageListener {

    void onSessionEnded(UpdateEvent event);

    void onMessage(String message);
}
