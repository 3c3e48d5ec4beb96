/*
 * Captures one attendee record from an Attender message as a Serializable value object. The
 * constructor copies fifteen fields, each only when the message's isFieldAbsent test for that
 * field's bit is false; the bits are the powers of two from 1 to 16384, one per field. Fields not
 * copied keep their initializers: 0 for numbers and null for the three strings. The six icon
 * fields are never read from the message and change only through their setters. Status and
 * identity can be tested against bit masks.
 */
package app.model;

import com.wh2007.include.message.Attender;

import java.io.Serializable;

public class AttendeeInfo implements Serializable {

    private int m_SrvID = 0;          // 与会者所在会议服务器标识
    private int m_SrvIp = 0;          // 与会者所在会议服务器IP
    private long m_ID = 0;
    private int m_Identity = 0;        // 角色
    private short m_IconIdentity = 0;

    private int m_Status = 0;          // 状态值
    private byte m_Type = 0;
    private int m_SrcIp = 0;          // 源IP
    private byte m_DevID = 0x00;        // 终端设备ID

    private long m_UniqueID = 0;      // 与会者iID

    private int m_VMask = 0;          // 媒体掩码
    private short m_IconVideo = 0;
    private short m_IconAudio = 0;
    private short m_IconShare = 0;
    private short m_IconChat = 0;
    private int m_IconVolume = 0;

    private int m_DefColor = 0;       // 默认色
    private int m_LoginTime = 0;      // 登录时间
    private String m_Username;      // 用户名
    private String m_FriendName;  // 昵称
    private String m_SrcLoc;      // 源位置

    /**
     * Each branch ties one presence bit, one Attender getter and one field together, and those
     * pairings decide what every getter below returns; changing a bit or getter here moves data
     * between fields. A null attender throws NullPointerException at the first isFieldAbsent call.
     */
    public AttendeeInfo(Attender attender) {

        if (!attender.isFieldAbsent(1L)) {
            m_ID = attender.getStartTime();
        }
        if (!attender.isFieldAbsent(2L)) {
            m_UniqueID = attender.getEndTime();
        }
        if (!attender.isFieldAbsent(4L)) {
            m_Username = attender.getTitle();
        }
        if (!attender.isFieldAbsent(8L)) {
            m_FriendName = attender.getComment();
        }
        if (!attender.isFieldAbsent(16L)) {
            m_Type = attender.getType();
        }
        if (!attender.isFieldAbsent(32L)) {
            m_SrvID = attender.getLevel();
        }
        if (!attender.isFieldAbsent(64L)) {
            m_SrvIp = attender.getPriority();
        }
        if (!attender.isFieldAbsent(128L)) {
            m_SrcIp = attender.getSize();
        }
        if (!attender.isFieldAbsent(256L)) {
            m_SrcLoc = attender.getLabel();
        }
        if (!attender.isFieldAbsent(512L)) {
            m_VMask = attender.getIndex();
        }
        if (!attender.isFieldAbsent(1024L)) {
            m_Status = attender.getFlags();
        }
        if (!attender.isFieldAbsent(2048L)) {
            m_Identity = attender.getExtraFlags();
        }
        if (!attender.isFieldAbsent(4096L)) {
            m_DefColor = attender.getMode();
        }
        if (!attender.isFieldAbsent(8192L)) {
            m_LoginTime = attender.getCount();
        }
        if (!attender.isFieldAbsent(16384L)) {
            m_DevID = attender.getFlag();
        }
    }

    public int getDefColor() {
        return m_DefColor;
    }

    public byte getDevID() {
        return m_DevID;
    }

    public long getID() {
        return m_ID;
    }

    public short getIconAudio() {
        return m_IconAudio;
    }

    public short getIconChat() {
        return m_IconChat;
    }

    public short getIconIdentity() {
        return m_IconIdentity;
    }

    public short getIconShare() {
        return m_IconShare;
    }

    public short getIconVideo() {
        return m_IconVideo;
    }

    public int getIconVolume() {
        return m_IconVolume;
    }

    public int getIdentity() {
        return m_Identity;
    }

    /**
     * True when val and m_Identity share any set bit, e.g. val 0x6 with m_Identity 0x4 gives 0x4 >
     * 0, true, while val 0x1 gives 0, false. If the shared bits include the sign bit 0x80000000,
     * the result is negative and the method returns false.
     */
    public boolean getIdentityBit(int val) {
        return (val & m_Identity) > 0;
    }

    public int getLoginTime() {
        return m_LoginTime;
    }

    public String getNickName() {
        return m_FriendName;
    }

    public int getSrcIp() {
        return m_SrcIp;
    }

    public String getSrcLoc() {
        return m_SrcLoc;
    }

    public int getSrvID() {
        return m_SrvID;
    }

    public int getSrvIp() {
        return m_SrvIp;
    }

    public int getStatus() {
        return m_Status;
    }

    /**
     * Same test as getIdentityBit applied to m_Status, including the false result whenever the
     * shared bits include the sign bit.
     */
    public boolean getStatusBit(int val) {
        return (val & m_Status) > 0;
    }

    public byte getType() {
        return m_Type;
    }

    public long getUniqueID() {
        return m_UniqueID;
    }

    public String getUsername() {
        return m_Username;
    }

    public int getVMask() {
        return m_VMask;
    }

    /**
     * The icon setters are the only writers of the icon fields; until one is called, the matching
     * getter returns 0.
     */
    public void setIconAudio(short iconAudio) {
        m_IconAudio = iconAudio;
    }

    public void setIconChat(short iconChat) {
        m_IconChat = iconChat;
    }

    public void setIconIdentity(short iconIdentity) {
        m_IconIdentity = iconIdentity;
    }

    public void setIconShare(short iconShare) {
        m_IconShare = iconShare;
    }

    public void setIconVideo(short iconVideo) {
        m_IconVideo = iconVideo;
    }

    public void setIconVolume(int iconVolume) {
        m_IconVolume = iconVolume;
    }
}
