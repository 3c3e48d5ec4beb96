/*
 * Immutable wrapper carrying a single int id set at construction.
 */
package com.wh2007.meeting.event;

public class IdHolder {
	
	private int id;

	public IdHolder(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
