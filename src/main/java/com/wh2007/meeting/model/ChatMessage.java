/*
 * Serializable chat entry. It is either a user message, with sender, destination, receivers, font
 * style and text, or a system notice whose text buildMsg assembles from localized strings. Every
 * constructor stamps the creation time both as an HH:mm:ss string and as epoch milliseconds.
 * initTitle, called directly or through parseMsg, builds the header line once and records the
 * sender name. The rest of the state is plain getters and setters with no validation.
 */
package com.wh2007.meeting.model;

import android.text.TextUtils;

import com.example.wanghuimeeting.R;
import com.wh2007.meeting.listener.Identifiable;
import com.wh2007.open.OpenSdk;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatMessage implements Serializable,Identifiable{
	// 发送者
	private String mOpName = "";
	private long mOpId = 0;

	// 发送的目的
	private long mDstId = 0;
	/**
	 * Together with a non-zero mDstId, makes initTitle append the private marker.
	 */
	private boolean mPrivate = false;

	// 字体设置
	private String mFontName;
	private int mFontSize = 12;
	private boolean mBold = false;
	private boolean mItalic = false;
	private boolean mUnderline = false;
	private int mClrFontColor = 0xfff;

	/**
	 * Stays null until initTitle or setTitle sets it; initTitle refuses to run once it is
	 * non-null.
	 */
	private String mTitle = null;
	// 消息内容
	private String mText;
	// 消息发送者
	private boolean mIsOwn = false;
	/**
	 * Null unless the six-argument constructor or setReceivers sets it. The list reference is
	 * stored and returned as is.
	 */
	private ArrayList<Long> mReceivers = null;

	// 是否是系统消息
	private boolean mIsMessage = false;
	private String mMsgContent = "";

	// 消息发送的时间
	private String mDate = "";
	private long mBuildTime = 0;

	public ChatMessage(){
		stampTime();
	}

	public ChatMessage(long opId, long dstId, boolean isPriv, String fontName, int fontSize, boolean isBold, boolean isItalic, boolean isUnderline, int clrFontColor, String text, boolean isOwn, ArrayList<Long> dsts){
		mOpId = opId;
		mDstId = dstId;
		mPrivate = isPriv;
		mFontName = fontName;
		mFontSize = fontSize;
		mBold = isBold;
		mItalic = isItalic;
		mUnderline = isUnderline;
		mClrFontColor = clrFontColor;
		mText = text;
		mIsOwn = isOwn;

		stampTime();
	}

	public ChatMessage(long opId, long dstId, boolean isPriv, String text, boolean isOwn, ArrayList<Long> dsts){
		mOpId = opId;
		mDstId = dstId;
		mPrivate = isPriv;
		mText = text;
		mIsOwn = isOwn;
		mReceivers = dsts;

		stampTime();
	}

	public ChatMessage(boolean isMsg){
		mIsMessage = isMsg;
		stampTime();
	}

	/**
	 * Creates a new formatter on each call, so no SimpleDateFormat instance is shared, since that
	 * class is not thread-safe. The time string uses the default time zone.
	 */
	private void stampTime() {
		SimpleDateFormat nowTime = new SimpleDateFormat("HH:mm:ss");
		mDate = nowTime.format(new Date(System.currentTimeMillis()));
		mBuildTime = System.currentTimeMillis();
	}

	/**
	 * Always sets mIsMessage and replaces mMsgContent. Types 0, 9 and 10 call methods on content
	 * and throw on null. The other types append a null content as the text "null".
	 */
	public void buildMsg(int msgType, String content){
		mIsMessage = true;

		StringBuilder builder = new StringBuilder();
		switch (msgType) {
			case 0:// 新用户进入
				builder.append(OpenSdk.getString(R.string.chat_msg_welcome));
				builder.append(" ");
				// Names longer than 10 characters are cut to their first 10 plus an ellipsis: the
				// 12-character "abcdefghijkl" becomes "abcdefghij...".
				builder.append(content.length() > 10 ? content.substring(0, 10) + "..." : content);
				builder.append(" ");
				builder.append(OpenSdk.getString(R.string.chat_msg_enter));
				break;
			case 1:
				builder.append(content);
				builder.append(" ");
				builder.append(OpenSdk.getString(R.string.chat_msg_leave));
				break;
			case 2:
				// Types 2 to 8 share one shape: a localized privilege label, a colon and a space,
				// then content.
				builder.append(OpenSdk.getString(R.string.chat_msg_video_privs));
				builder.append(": ");
				builder.append(content);
				break;
			case 3:
				builder.append(OpenSdk.getString(R.string.chat_msg_chat_privs));
				builder.append(": ");
				builder.append(content);
				break;
			case 4:
				builder.append(OpenSdk.getString(R.string.chat_msg_record_privs));
				builder.append(": ");
				builder.append(content);
				break;
			case 5:
				builder.append(OpenSdk.getString(R.string.chat_msg_whiteboard_privs));
				builder.append(": ");
				builder.append(content);
				break;
			case 6:
				builder.append(OpenSdk.getString(R.string.chat_msg_screenshare_privs));
				builder.append(": ");
				builder.append(content);
				break;
			case 7:
				builder.append(OpenSdk.getString(R.string.chat_msg_media_privs));
				builder.append(": ");
				builder.append(content);
				break;
			case 8:
				builder.append(OpenSdk.getString(R.string.chat_msg_sync_privs));
				builder.append(": ");
				builder.append(content);
				break;
			case 9:
				// Only the exact strings "free" and "cen" pick their own modes; any other value
				// falls through to the report mode.
				if (content.equals("free")) {//自由会议
					builder.append(OpenSdk.getString(R.string.chat_msg_conference_mode_free));
				} else if (content.equals("cen")) {
					builder.append(OpenSdk.getString(R.string.chat_msg_conference_mode_cen));
				} else {
					builder.append(OpenSdk.getString(R.string.chat_msg_conference_mode_report));
				}
				break;
			case 10:// 会议状态
				// Only "lock" selects the locked text; every other value reads as unlocked.
				if (content.equals("lock")) {
					builder.append(OpenSdk.getString(R.string.chat_msg_conference_state_lock));
				} else {
					builder.append(OpenSdk.getString(R.string.chat_msg_conference_state_unlock));
				}
				break;
			// Unknown types, including negative values and values above 10, show content
			// unchanged.
			default:
				builder.append(content);
		}

		mMsgContent = builder.toString();
	}

	public long getBuildTime() {
		return mBuildTime;
	}

	public long getDstId() {
		return mDstId;
	}

	public long getOpId() {
		return mOpId;
	}

	public String getOpName() {
		return mOpName;
	}

	public String getDate() {
		return mDate;
	}

	public String getFontName() {
		return mFontName;
	}

	public int getFontSize() {
		return mFontSize;
	}

	public int getClrFontColor() {
		return mClrFontColor;
	}

	public String getMsgContent() {
		return mMsgContent;
	}

	public String getText() {
		return mText;
	}

	public boolean isIsOwn() {
		return mIsOwn;
	}

	public String getTitle() {
		return mTitle;
	}

	public boolean isPrivate() {
		return mPrivate;
	}

	public boolean isMessage() {
		return mIsMessage;
	}

	public boolean isBold() {
		return mBold;
	}

	public boolean isItalic() {
		return mItalic;
	}

	public boolean isUnderline() {
		return mUnderline;
	}

	/**
	 * Changes only the millisecond stamp. mDate keeps the time formatted at construction unless
	 * setDate is also called.
	 */
	public void setBuildTime(long buildTime) {
		mBuildTime = buildTime;
	}

	public void setItalic(boolean italic) {
		mItalic = italic;
	}

	public void setUnderline(boolean underline) {
		mUnderline = underline;
	}

	public void setBold(boolean mBold) {
		this.mBold = mBold;
	}

	public void setFontName(String fontName) {
		mFontName = fontName;
	}

	public void setTitle(String tit) {
		mTitle = tit;
	}

	public void setFontSize(int fontSize) {
		mFontSize = fontSize;
	}

	public void setClrFontColor(int clrFontColor) {
		mClrFontColor = clrFontColor;
	}

	public void setDate(String date) {
		mDate = date;
	}

	public void setDstId(long dstId) {
		mDstId = dstId;
	}

	public void setText(String text) {
		mText = text;
	}

	public void setIsMessage(boolean isMessage) {
		mIsMessage = isMessage;
	}

	public void setMsgContent(String msgContent) {
		mMsgContent = msgContent;
	}

	public void setOpId(long opId) {
		mOpId = opId;
	}

	public void setOpName(String opName) {
		mOpName = opName;
	}

	public void setPrivate(boolean aPrivate) {
		mPrivate = aPrivate;
	}

	public void setIsOwn(boolean isOwn) {
		mIsOwn = isOwn;
	}

	public ArrayList<Long> getReceivers() {
		return mReceivers;
	}

	public void setReceivers(ArrayList<Long> receivers) {
		mReceivers = receivers;
	}

	/**
	 * Joins, in order: the name, the first say-to string, the chat targets with a separator
	 * between items but not after the last, an optional private marker, then the second say-to
	 * string. With no targets nothing appears between the two say-to strings; a null array throws.
	 */
	public void initTitle(String name,String[] chatObjs) {
		// Makes the title write-once: a second call returns early and keeps the first title and
		// mOpName. Calling setTitle(null) allows it to run again.
		if (mTitle != null) {
			com.bumptech.glide.q.g.b(ChatMessage.class.getName(), "the mTitle already init!");
			return;
		}

		mOpName = name;
		StringBuilder builder = new StringBuilder();
		builder.append(name).append(" ").append(OpenSdk.getString(R.string.chat_msg_model_say_to_1)).append(" ");
		for (int i = 0; i < chatObjs.length; i++) {
			builder.append(chatObjs[i]);
			if (i != chatObjs.length - 1) {
				builder.append("??");
			}
		}
		if (mPrivate && mDstId != 0) {
			builder.append("(").append(OpenSdk.getString(R.string.xml_frag_main_private)).append(")");
		}
		builder.append(" ").append(OpenSdk.getString(R.string.chat_msg_model_say_to_2));
		mTitle = builder.toString();
	}

	/**
	 * If no targets are passed, varargs hands initTitle an empty array.
	 */
	public void parseMsg(String name,String... chatObjs ){
		initTitle(name,chatObjs);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The private flag is appended right after the destination id with no space. So ids 5 and
		// 7, private true and text "hi" give "5 to 7true hi". Null or empty text leaves a trailing
		// space.
		builder.append(mOpId).append(" to ").append(mDstId).append(mPrivate).append(" ").append(TextUtils.isEmpty(mText) ? "" : mText);
		return builder.toString();
	}
}
