/*
 * Carries a user's profile as a message of eleven optional fields, each with a presence bit in
 * fieldMask that the setters raise. writeTo emits a field count of 11, the mask, a length and then
 * only the flagged fields in bit order. readFrom reads the same layout, taking a field only when
 * its bit is set, and then moves to the end of the declared block. Fields start from their
 * initializers, with the mask empty.
 */
package com.wh2007.include.message;

import com.wh2007.open.handler.BaseMessage;
import com.wh2007.open.handler.ProtocolBuffer;

public class UserInfo extends BaseMessage {
    /**
     * Presence bits in declaration order, from 0x01 for userId up to 0x400 for exp. A field is
     * written only when its bit is set, and the mask starts empty, so a new instance writes no
     * field values.
     */
    private long fieldMask = 0;

    private int userId = 0;
    private int gender = 0;
    private String nickname = "";
    private String avatarUrl = "";
    private int score = 0;
    private String signature = "";

    private int rank = 0;

    private long coins = 0;
    private long gold = 0;
    private String title = "";
    private long exp = 0;

    /**
     * Stores the value and raises bit 0x02. Every setter here follows this pattern, so a field set
     * to its initial value is still serialized.
     */
    public void setGender(int value) {
        gender = value;
        fieldMask |= 0x02;
    }

    public void setUserId(int value) {
        userId = value;
        fieldMask |= 0x01;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public int getRank() {
        return rank;
    }

    public int getGender() {
        return gender;
    }

    public void setNickname(String value) {
        nickname = value;
        fieldMask |= 0x04;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String value) {
        signature = value;
        fieldMask |= 0x20;
    }

    public void setAvatarUrl(String value) {
        avatarUrl = value;
        fieldMask |= 0x08;
    }

    public int getScore() {
        return score;
    }

    /**
     * Returns true only when none of the bits in mask are set; for example, isUnset(0x04) is false
     * once setNickname has run.
     */
    final public boolean isUnset(long mask) {
        return (mask & fieldMask) == 0;
    }

    @Override
    public void readFrom(ProtocolBuffer protocolBuffer) {
        // This is a signed byte, so a declared count above 127 is negative and no fields are read.
        byte fieldCount = protocolBuffer.readByte();

        // Keeps the 11 low bits this class knows and discards flags for fields it cannot read.
        fieldMask = protocolBuffer.readLong() & 0x7FF;

        int position = protocolBuffer.getPosition();
        int size = protocolBuffer.readInt();

        // A sender declaring more than 11 fields is capped here, and the final skip passes over
        // the bytes of the extra fields using size.
        if (fieldCount > 11) {
            fieldCount = 11;
        }

        // The case order must match writeTo's bit order. Absent fields take no bytes, so each
        // present field is read right after the previous one.
        for (int  i = 0; i < fieldCount; ++i) {
            switch (i) {
                case 0:
                    if ( (fieldMask & 0x01) > 0 ) {
                        this.userId = protocolBuffer.readInt();
                    }
                    break;
                case 1:
                    if ( (fieldMask & 0x02) > 0 ) {
                        this.gender = protocolBuffer.readInt();
                    }
                    break;
                case 2:
                    if ( (fieldMask & 0x04) > 0 ) {
                        this.nickname = protocolBuffer.readString(false);
                    }
                    break;
                case 3:
                    if ( (fieldMask & 0x08) > 0 ) {
                        this.avatarUrl = protocolBuffer.readString(false);
                    }
                    break;
                case 4:
                    if ( (fieldMask & 0x10) > 0 ) {
                        this.score = protocolBuffer.readInt();
                    }
                    break;
                case 5:
                    if ( (fieldMask & 0x20) > 0 ) {
                        this.signature = protocolBuffer.readString(false);
                    }
                    break;
                case 6:
                    if ( (fieldMask & 0x40) > 0 ) {
                        this.rank = protocolBuffer.readInt();
                    }
                    break;
                case 7:
                    if ( (fieldMask & 0x80) > 0 ) {
                        this.coins = protocolBuffer.readLong();
                    }
                    break;
                case 8:
                    if ( (fieldMask & 0x100) > 0 ) {
                        this.gold = protocolBuffer.readLong();
                    }
                    break;
                case 9:
                    if ( (fieldMask & 0x200) > 0 ) {
                        this.title = protocolBuffer.readString(false);
                    }
                    break;
                case 10:
                    if ( (fieldMask & 0x400) > 0 ) {
                        this.exp = protocolBuffer.readLong();
                    }
                    break;
            }
        }

        // Block bytes left unread; for example, size 16 with 12 bytes consumed since position
        // leaves 4 to pass over.
        int leftSize = size - (protocolBuffer.getPosition() - position);

        if (leftSize < 0) {
            try {
                throw new Exception("UserInfo unSerialize Error");
            } catch (Exception e) {

            }
        }

        // Moves to the end of the declared block so the next message is read from its start.
        protocolBuffer.skip(protocolBuffer.getPosition() + leftSize);
    }

    @Override
    final public void writeTo(ProtocolBuffer protocolBuffer) {
        // Always declares 11 fields and writes the whole mask.
        protocolBuffer.writeByte((byte) 11);
        protocolBuffer.writeLong(fieldMask);

        int position = protocolBuffer.getPosition();
        // This length placeholder is patched below, after the variable-length strings are written.
        // The stored value counts these 4 bytes plus the payload, so userId and gender alone give
        // 12.
        protocolBuffer.writeInt(0);

        // Fields follow ascending bit order, which is the order readFrom expects.
        if ( (fieldMask & 0x01) > 0 ) {
            protocolBuffer.writeInt(userId);
        }
        if ( (fieldMask & 0x02) > 0 ) {
            protocolBuffer.writeInt(gender);
        }
        if ( (fieldMask & 0x04) > 0 ) {
            protocolBuffer.writeString(nickname, false);
        }
        if ( (fieldMask & 0x08) > 0 ) {
            protocolBuffer.writeString(avatarUrl, false);
        }
        if ( (fieldMask & 0x10) > 0 ) {
            protocolBuffer.writeInt(score);
        }
        if ( (fieldMask & 0x20) > 0 ) {
            protocolBuffer.writeString(signature, false);
        }
        if ( (fieldMask & 0x40) > 0 ) {
            protocolBuffer.writeInt(rank);
        }
        if ( (fieldMask & 0x80) > 0 ) {
            protocolBuffer.writeLong(coins);
        }
        if ( (fieldMask & 0x100) > 0 ) {
            protocolBuffer.writeLong(gold);
        }
        if ( (fieldMask & 0x200) > 0 ) {
            protocolBuffer.writeString(title, false);
        }
        if ( (fieldMask & 0x400) > 0 ) {
            protocolBuffer.writeLong(exp);
        }

        int count = protocolBuffer.getPosition();
        ProtocolBuffer.writeIntAt(protocolBuffer.getBuffer(), position, count - position);
    }
}
