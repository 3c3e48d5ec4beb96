/*
 * Marker type returned by the activity builder; declares no methods.
 */
package com.wh2007.meeting.component;

public interface ActivityComponent {
}
