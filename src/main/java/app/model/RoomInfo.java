/*
 * Holds a room's settings as a Serializable value object, either empty from the no-argument
 * constructor or filled from a RoomAttr message. The RoomAttr constructor copies twenty-one
 * fields, each only when attr.isUnset for that field's bit is false, with one power of two per
 * field from 1 to 1048576. Unset fields keep their initializers: -1 for the room id, empty strings
 * for the room name and the two passwords, and 0 elsewhere. Begin and end times are kept as
 * received and scaled by 1000 on read. The last join time and TV sort value change only through
 * their setters.
 */
package app.model;

import com.wh2007.include.message.RoomAttr;

import java.io.Serializable;

/** 描述房间的基本属性信息 */
public class RoomInfo implements Serializable {
  /**
   * -1 stays here both after the default constructor and when bit 1 is unset, so it marks a room
   * id that was never supplied.
   */
  private int m_RoomID = -1; // 房间ID
  private int m_BizID = 0;
  private String m_URoomName = ""; // 房间名称
  private int m_RoomType = 0; // 房间类型
  private int m_RoomIsLocked = 0; // 房间加锁
  private String m_RoomPwd = ""; // 房间密码
  private String m_RoomAdminPwd = ""; // 管理员密码
  private int m_RoomMaxAttenders = 0; // 房间最大人数
  private int m_RoomMaxSpeakers = 0; // 房间最大麦序人数
  private long m_RoomBeginTime = 0; // 房间开始时间
  private long m_RoomEndTime = 0; // 房间结束时间
  public static long MAX_END_DATA = (long) 4102415998000L; // 一个无穷大的日期
  private int m_LoginAuthCode = 0; // 用户入会时的权限
  private int m_VideoPrivilege = 0; // 房间视频权限
  private int m_TextPrivilege = 0; // 房间聊天权限
  private int m_RecPrivilege = 0; // 房间录像权限
  private int m_WbdPrivilege = 0; // 房间白板权限
  private int m_ScrPrivilege = 0; // 房间屏幕共享权限
  private int m_MediaPrivilege = 0;
  private int m_SyncPrivilege = 0;
  /**
   * Null until setLastJoinTime is called, unlike the other strings, which start empty.
   */
  private String mLastJoinTime;
  private int mTvSort;
  private int m_VideoQuality = 0; // 房间视频质量
  private int m_AllowedDefaultAttender = 0;

  public RoomInfo() {
  }

  public int getAllowedDefaultAttender() {
    return m_AllowedDefaultAttender;
  }

  public int getBizID() {
    return m_BizID;
  }

  public String getLastJoinTime() {
    return mLastJoinTime;
  }

  public int getLoginAuthCode() {
    return m_LoginAuthCode;
  }

  public int getMediaPrivilege() {
    return m_MediaPrivilege;
  }

  public int getRecPrivilege() {
    return m_RecPrivilege;
  }

  public String getRoomAdminPwd() {
    return m_RoomAdminPwd;
  }

  public long getRoomBeginTime() {
    // The product is computed in long because the field is long, so a stored 3000000 returns
    // 3000000000 without int overflow; an unset begin time returns 0.
    return m_RoomBeginTime * 1000;
  }

  public long getRoomEndTime() {
    // Same scaling as getRoomBeginTime; e.g. a stored 90 returns 90000.
    return m_RoomEndTime * 1000;
  }

  public int getRoomID() {
    return m_RoomID;
  }

  public int getRoomIsLocked() {
    return m_RoomIsLocked;
  }

  public int getRoomMaxAttenders() {
    return m_RoomMaxAttenders;
  }

  public int getRoomMaxSpeakers() {
    return m_RoomMaxSpeakers;
  }

  public String getRoomPwd() {
    return m_RoomPwd;
  }

  public int getRoomType() {
    return m_RoomType;
  }

  public int getScrPrivilege() {
    return m_ScrPrivilege;
  }

  public int getSyncPrivilege() {
    return m_SyncPrivilege;
  }

  public int getTextPrivilege() {
    return m_TextPrivilege;
  }

  public int getTvSort() {
    return mTvSort;
  }

  public String getURoomName() {
    return m_URoomName;
  }

  public int getVideoPrivilege() {
    return m_VideoPrivilege;
  }

  public int getVideoQuality() {
    return m_VideoQuality;
  }

  public int getWbdPrivilege() {
    return m_WbdPrivilege;
  }

  public void setLastJoinTime(String lastJoinTime) {
    mLastJoinTime = lastJoinTime;
  }

  public void setTvSort(int tvSort) {
    this.mTvSort = tvSort;
  }

  /**
   * Each branch ties one bit, one RoomAttr getter and one field together, and that pairing fixes
   * what each getter above returns. A null attr throws NullPointerException at the first isUnset
   * call.
   */
  public RoomInfo(RoomAttr attr) {

    if (!attr.isUnset(1L)) {
      m_RoomID = attr.getRoomId();
    }
    if (!attr.isUnset(2L)) {
      m_BizID = attr.getSeatCount();
    }
    if (!attr.isUnset(4L)) {
      m_URoomName = attr.getRoomName();
    }
    if (!attr.isUnset(8L)) {
      m_RoomType = attr.getMode();
    }
    if (!attr.isUnset(16L)) {
      m_RoomIsLocked = attr.getLevel();
    }
    if (!attr.isUnset(32L)) {
      m_RoomPwd = attr.getDescription();
    }
    if (!attr.isUnset(64L)) {
      m_RoomAdminPwd = attr.getOwnerName();
    }
    if (!attr.isUnset(128L)) {
      m_RoomMaxAttenders = attr.getStatus();
    }
    if (!attr.isUnset(256L)) {
      m_RoomMaxSpeakers = attr.getStage();
    }
    if (!attr.isUnset(512L)) {
      // Stored as received; the factor of 1000 is applied on each read by getRoomBeginTime, not
      // here.
      m_RoomBeginTime = attr.getCreateTime();
    }
    if (!attr.isUnset(1024L)) {
      m_RoomEndTime = attr.getExpireTime();
    }
    if (!attr.isUnset(2048L)) {
      m_LoginAuthCode = attr.getMinScore();
    }
    if (!attr.isUnset(4096L)) {
      m_VideoPrivilege = attr.getMaxScore();
    }
    if (!attr.isUnset(8192L)) {
      m_TextPrivilege = attr.getCost();
    }
    if (!attr.isUnset(16384L)) {
      m_RecPrivilege = attr.getReward();
    }
    if (!attr.isUnset(32768L)) {
      m_WbdPrivilege = attr.getRanking();
    }
    if (!attr.isUnset(65536L)) {
      m_ScrPrivilege = attr.getMaxSeats();
    }
    if (!attr.isUnset(131072L)) {
      m_MediaPrivilege = attr.getMinSeats();
    }
    if (!attr.isUnset(262144L)) {
      m_SyncPrivilege = attr.getVipLevel();
    }
    if (!attr.isUnset(524288L)) {
      m_VideoQuality = attr.getGameType();
    }
    if (!attr.isUnset(1048576L)) {
      m_AllowedDefaultAttender = attr.getFlag();
    }
  }
}
