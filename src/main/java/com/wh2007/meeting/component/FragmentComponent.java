/*
 * Marker type returned by the fragment builder; declares no methods.
 */
package com.wh2007.meeting.component;

public interface FragmentComponent {
}
