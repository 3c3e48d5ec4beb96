/*
 * Immutable entry that pairs an int id, a CameraConfig and a display label, all fixed by the
 * constructor with no setters.
 */
package com.wh2007.meeting.model;

import com.wh2007.hardware.camera.CameraConfig;

public class DeviceItem {

	private int id;
	
	private CameraConfig device;
	private String label;
	
	public DeviceItem(int id, CameraConfig device, String label) {
		this.id = id;
	 	this.device = device;
		this.label = label;
	}

	public CameraConfig getDevice() {
		return device;
	}

	public String getLabel() {
		return label;
	}

	public int getId() {
		return id;
	}
}
