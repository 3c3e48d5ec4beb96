/*
 * Marker type returned by the service builder; declares no methods.
 */
package com.wh2007.meeting.component;

public interface ServiceComponent {

}
