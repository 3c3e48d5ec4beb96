/*
 * Immutable triple of a primary id, a secondary id and an enabled flag, with no setters.
 */
package com.wh2007.meeting.event;

public class SelectionState {

	private int 	primaryId;
	private int 	secondaryId;
	private boolean enabled;
	
	public SelectionState(int _primaryId, int _secondaryId, boolean _enabled){
		primaryId = _primaryId;
		enabled = _enabled;
		
		secondaryId = _secondaryId;
	}
	
	/**
	 * Leaves secondaryId at Java's default of 0, so getSecondaryId returns 0 for objects built
	 * here.
	 */
	public SelectionState(int id, boolean enabled) {
		this.primaryId = id;
		this.enabled = enabled;
	}

	public int getSecondaryId() {
		return secondaryId;
	}

	public int getPrimaryId() {
		return primaryId;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
