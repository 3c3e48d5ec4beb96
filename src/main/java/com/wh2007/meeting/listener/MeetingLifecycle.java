/*
 * Adds no members of its own on top of Marker.
 */
package com.wh2007.meeting.listener;

import com.wh2007.common.contract.Marker;

public interface MeetingLifecycle extends Marker{
}
