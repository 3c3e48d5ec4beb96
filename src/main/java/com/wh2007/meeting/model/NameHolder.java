/*
 * Wraps one String name, readable through getName.
 */
package com.wh2007.meeting.model;

public class NameHolder {
	
	private String name;
	
	public String getName() {
		return name;
	}

}
