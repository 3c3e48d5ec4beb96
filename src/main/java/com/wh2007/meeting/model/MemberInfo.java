/*
 * Member record with an id, a name, an ownership flag, a short level and a count. Only level can
 * change after construction, through setLevel.
 */
package com.wh2007.meeting.model;

public class MemberInfo {
	
	private int id;
	
	private String name;
	private boolean owned;
	
	private short level;
	private int  count;	
	
	private boolean flagged;
	
	/**
	 * Leaves flagged at Java's default of false; only the six-argument constructor sets it.
	 */
	public MemberInfo(int id, boolean owned, String name, short level,int count) {
		super();
		this.id = id;
		this.owned = owned;
		this.name = name;
		this.level = level;
		this.count = count;
	}
	
	public MemberInfo(int id, boolean owned, String name, short level,int count,boolean flagged) {
		super();
		this.id = id;
		this.owned = owned;
		this.name = name;
		this.level = level;
		this.count = count;
		this.flagged = flagged;
	}
	
	public short getLevel() {
		return level;
	}
	
	public void setLevel(short level) {
		this.level = level;
	}
	
	public int getCount() {
		return count;
	}
	
	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public boolean isOwned() {
		return owned;
	}
	
	public boolean isFlagged() {
		return flagged;
	}
}
