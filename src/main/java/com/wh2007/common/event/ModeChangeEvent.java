package com.wh2007.common.event;

/**
 * BaseApplication posts one on the default EventBus for each network change, built from the
 * network type and connected flag.
 */
public class ModeChangeEvent {
    public ModeChangeEvent(int mode, boolean status) {
    }
}
