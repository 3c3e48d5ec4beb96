/*
 * Holds the data for one row in a list of options: a type code, left and right icon ids, key and
 * value text, a text colour id, top margin and button-line values, a switch state, a progress
 * value and a disabled flag. There is no logic beyond storage; each constructor fills one subset
 * of fields and the rest keep their declared defaults, so the constructor chosen decides, for
 * example, whether mType is 0 and mNeedMarginTop is 8. Every field has a getter and setter, and
 * none checks its argument.
 */
package com.wh2007.meeting.model;

import java.io.Serializable;

public class MoreItem implements Serializable {

    public static  final  int MORE_ITEM_TYPE_DEFAULT =0;
    public static  final  int MORE_ITEM_TYPE_SWITCH =1;
    public static  final  int MORE_ITEM_TYPE_SEEKBAR =3;
    public static  final  int MORE_ITEM_TYPE_COUNT =2;

    public int getType() {
        return mType;
    }

    public void setType(int mType) {
        this.mType = mType;
    }

    /**
     * Only the two constructors with a leading type argument set this; the other five, including
     * the no-argument one, leave it 0, which matches MORE_ITEM_TYPE_DEFAULT.
     */
    private int mType;

    private int mIconId = 0;
    private String mKey = "";
    private String mValue = "";
    private int mRightIconId = 0;
    private boolean mHideRightIcon = false;
    private int mId = 0;
    private int mTextColorID = 0;
    /**
     * Starts at 8, not 0, so the no-argument constructor and the six- and seven-parameter ones
     * leave 8 here; only the eight- and nine-parameter constructors and the setter change it.
     */
    private int mNeedMarginTop = 8;
    private int mNeedButtonLine =0;
    /**
     * Starts false, so items take taps unless setDisabled(true) is called; no constructor sets
     * it.
     */
    private boolean mIsDisabled= false;

    /**
     * Set only by the boolean-valued constructor and setIsOpen; that constructor does not touch
     * mValue, so such an item keeps mValue at its declared default.
     */
    private boolean mIsOpen= false;
    public boolean isIsOpen() {
        return mIsOpen;
    }

    public void setIsOpen(boolean isOpen) {
        this.mIsOpen = isOpen;
    }

    /**
     * Stays -1 until setProgress is called; no constructor sets it and the setter accepts any int.
     */
    private int mProgress= -1;

    public MoreItem() {
    }

    public MoreItem(int id, int iconId, String key, String value, int rightIconId, boolean hideRightIcon) {
        this.mIconId = iconId;
        this.mKey = key;
        this.mValue = value;
        this.mRightIconId = rightIconId;
        this.mHideRightIcon = hideRightIcon;
        this.mId = id;
    }

    public MoreItem(int id, int iconId, String key, String value, int rightIconId, boolean hideRightIcon,int needMarginTop,int needButtonLine) {
        this.mIconId = iconId;
        this.mKey = key;
        this.mValue = value;
        this.mRightIconId = rightIconId;
        this.mHideRightIcon = hideRightIcon;
        this.mId = id;
        this.mNeedMarginTop = needMarginTop;
        this.mNeedButtonLine = needButtonLine;
    }

    //开关
    public MoreItem(int type,int id, int iconId, String key, boolean value, int rightIconId, boolean hideRightIcon,int needMarginTop,int needButtonLine) {
        this.mType = type;
        this.mIconId = iconId;
        this.mKey = key;
        this.mIsOpen = value;
        this.mRightIconId = rightIconId;
        this.mHideRightIcon = hideRightIcon;
        this.mId = id;
        this.mNeedMarginTop = needMarginTop;
        this.mNeedButtonLine = needButtonLine;
    }

    public MoreItem(int type,int id, int iconId, String key, String value, int rightIconId, boolean hideRightIcon,int needMarginTop,int needButtonLine) {
        this.mType = type;
        this.mIconId = iconId;
        this.mKey = key;
        this.mValue = value;
        this.mRightIconId = rightIconId;
        this.mHideRightIcon = hideRightIcon;
        this.mId = id;
        this.mNeedMarginTop = needMarginTop;
        this.mNeedButtonLine = needButtonLine;
    }

    /**
     * Same parameter count as the constructor above; the compiler tells them apart because the
     * third argument here is a String key, while above it is an int icon id.
     */
    public MoreItem(int id, int iconId, String key, String value, int textColorId, int rightIconId, boolean hideRightIcon, int needMarginTop, int needButtonLine) {
        this.mIconId = iconId;
        this.mKey = key;
        this.mValue = value;
        this.mRightIconId = rightIconId;
        this.mHideRightIcon = hideRightIcon;
        this.mId = id;
        this.mTextColorID = textColorId;
        this.mNeedMarginTop = needMarginTop;
        this.mNeedButtonLine = needButtonLine;
    }

    public MoreItem(int id, int iconId, String key, String value, int textColorId, int rightIconId, boolean hideRightIcon) {
        this.mIconId = iconId;
        this.mKey = key;
        this.mValue = value;
        this.mRightIconId = rightIconId;
        this.mHideRightIcon = hideRightIcon;
        this.mId = id;
        this.mTextColorID = textColorId;
    }

    public boolean isDisabled() {
        return mIsDisabled;
    }

    public void setDisabled(boolean disabled) {
        mIsDisabled = disabled;
    }

    public int getIconId() {
        return mIconId;
    }

    public void setIconId(int iconId) {
        this.mIconId = iconId;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String mKey) {
        this.mKey = mKey;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Accepts null, which then replaces the declared default and is what getValue returns; setKey
     * behaves the same way.
     */
    public void setValue(String mValue) {
        this.mValue = mValue;
    }

    public int getRightIconId() {
        return mRightIconId;
    }

    public void setRightIconId(int rightIconId) {
        this.mRightIconId = rightIconId;
    }

    public boolean isHideRightIcon() {
        return mHideRightIcon;
    }

    public void setHideRightIcon(boolean hideRightIcon) {
        this.mHideRightIcon = hideRightIcon;
    }

    public int getTextColorID() {
        return mTextColorID;
    }

    public void setTextColorID(int textColorID) {
        this.mTextColorID = textColorID;
    }

    public int getNeedMarginTop() {
        return mNeedMarginTop;
    }

    public void setNeedMarginTop(int needMarginTop) {
        this.mNeedMarginTop = needMarginTop;
    }

    public int getNeedButtonLine() {
        return mNeedButtonLine;
    }

    public void setNeedButtonLine(int needButtonLine) {
        this.mNeedButtonLine = needButtonLine;
    }

}
