/*
 * Holds one selectable entry: a type, an icon id and icon background, a name and its colour, a
 * selection state from the SELECT_STATUS constants, and a message count. The only constructor sets
 * every field except the message count, and every setter stores its argument unchecked.
 */
package com.wh2007.meeting.model;

import java.io.Serializable;

public class SelectItem implements Serializable {

    //0未选 1已选 2其他
    public static final int SELECT_STATUS_FALSE=0;
    public static final int SELECT_STATUS_TRUE=1;
    public static final int SELECT_STATUS_OTHER=2;

    /**
     * The only field the constructor leaves out; it stays 0 until setMsgCount is called.
     */
    private int mMsgCount= 0;
    private int mType;
    private int mIconId= 0;
    private String mName;
    private int mNameColor;
    private int mIconBg;
    private int mSelect=0;//0未选 1已选 2其他

    /**
     * The last parameter is stored in mSelect as given, so any of the three status values, or any
     * other int, is accepted despite its name.
     */
    public SelectItem(int type, int iconId, int iconBg, String name, int color, int selectFalse) {
        this.mType = type;
        this.mIconId = iconId;
        this.mName = name;
        this.mNameColor = color;
        this.mSelect = selectFalse;
        this.mIconBg = iconBg;
    }

    public int getMsgCount() {
        return mMsgCount;
    }

    public void setMsgCount(int msgCount) {
        this.mMsgCount = msgCount;
    }

    public int getSelect() {
        return mSelect;
    }

    public void setSelect(int select) {
        this.mSelect = select;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getIconId() {
        return mIconId;
    }

    public void setIconId(int iconId) {
        mIconId = iconId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getNameColor() {
        return mNameColor;
    }

    public void setNameColor(int nameColor) {
        mNameColor = nameColor;
    }

    public int getIconBg() {
        return mIconBg;
    }

    public void setIconBg(int iconBg) {
        mIconBg = iconBg;
    }
}
