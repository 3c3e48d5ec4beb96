package com.wh2007.meeting.event;

/**
 * Posted by HeadsetReceiver each time a wired headset is plugged in or out.
 */
public class HeadsetEvent {
}
