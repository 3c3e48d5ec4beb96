/*
 * BaseApplication posts one on the default EventBus each time connectivity changes; subscribers
 * receive it by type.
 */
package com.wh2007.common.event;

public class ConnectionEvent {
    public ConnectionEvent(boolean status) {

    }
}
