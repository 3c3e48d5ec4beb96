/*
 * Holds one subtitle's text, owning room, display flags and font settings as a Serializable value
 * object. Both constructors run resetAll first, so every field starts from the same defaults. The
 * SubTitleConfig constructor then overwrites all ten fields through the setters, so those defaults
 * show only with the no-argument form or after a later resetAll. Setters store their argument
 * without checks.
 */
package app.model;

import com.wh2007.include.message.SubTitleConfig;

import java.io.Serializable;

public class SubtitleInfo implements Serializable {

    /** 字幕ID*/
    private long m_Id;
    /** 所属房间号 */
    private int m_RoomId;
    /** 显示的字幕*/
    private String m_SubTitles;
    /** 是否显示*/
    private boolean m_IsVisible;
    /** 是否滑动显示*/
    private boolean m_IsSlide;
    /** 是否置顶显示*/
    private boolean m_IsTopDisplay;
    /** 字幕字体*/
    private String m_FontName;
    /** 字幕大小*/
    private long m_FontSize;
    /** 滑动颜色*/
    private long m_FontSlideColor;
    /** 填充颜色*/
    private long m_FontFillColor;

    /**
     * Uses resetAll rather than Java's field defaults, so the three flags start true and the two
     * strings start empty instead of null.
     */
    public SubtitleInfo() {
        resetAll();
    }

    public long getFontFillColor() {
        return m_FontFillColor;
    }

    public String getFontName() {
        return m_FontName;
    }

    public long getFontSize() {
        return m_FontSize;
    }

    public long getFontSlideColor() {
        return m_FontSlideColor;
    }

    public long getID() {
        return m_Id;
    }

    public int getRoomID() {
        return m_RoomId;
    }

    public String getSubTitles() {
        return m_SubTitles;
    }

    public boolean isSlide() {
        return m_IsSlide;
    }

    public boolean isTopDisplay() {
        return m_IsTopDisplay;
    }

    public boolean isVisible() {
        return m_IsVisible;
    }

    /**
     * Restores every field in place, so an instance can be reused; e.g. after resetAll,
     * isVisible() returns true, getFontSize() returns 66 and getSubTitles() returns an empty
     * string.
     */
    public void resetAll() {
        m_Id = 0;
        m_RoomId = 0;
        m_SubTitles = "";
        m_IsVisible = true;
        m_IsSlide = true;
        m_IsTopDisplay = true;
        m_FontName = "";
        m_FontSize = 66;
        m_FontSlideColor = 16777215;
        m_FontFillColor = 255;
    }

    public void setFontFillColor(long fontFillColor) {
        m_FontFillColor = fontFillColor;
    }

    public void setFontName(String fontName) {
        m_FontName = fontName;
    }

    public void setFontSize(long fontSize) {
        m_FontSize = fontSize;
    }

    public void setFontSlideColor(long fontSlideColor) {
        m_FontSlideColor = fontSlideColor;
    }

    public void setID(long id) {
        m_Id = id;
    }

    public void setIsSlide(boolean isSlide) {
        m_IsSlide = isSlide;
    }

    public void setIsTopDisplay(boolean isTopDisplay) {
        m_IsTopDisplay = isTopDisplay;
    }

    public void setIsVisible(boolean isVisible) {
        m_IsVisible = isVisible;
    }

    public void setRoomID(int roomId) {
        m_RoomId = roomId;
    }

    public void setSubTitles(String subTitles) {
        m_SubTitles = subTitles;
    }

    /**
     * Each setter below writes one field and none reads another, so their order does not matter. A
     * null subTitleConfig throws NullPointerException at getId, after resetAll has already run.
     */
    public SubtitleInfo(SubTitleConfig subTitleConfig) {
        resetAll();
        setID(subTitleConfig.getId());
        setRoomID(subTitleConfig.getRoomId());
        setSubTitles(subTitleConfig.getSubTitles());
        setIsVisible(subTitleConfig.isVisible());
        setIsSlide(subTitleConfig.isSlide());
        setIsTopDisplay(subTitleConfig.isTopDisplay());
        setFontName(subTitleConfig.getFontName());
        setFontSize(subTitleConfig.getFontSize());
        setFontSlideColor(subTitleConfig.getFontSlideColor());
        setFontFillColor(subTitleConfig.getFontFillColor());
    }
}
