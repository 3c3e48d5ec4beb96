/*
 * Holds a room's attributes as a message whose fields are each optional, with one presence bit per
 * field in fieldMask. Setters store a value and raise that field's bit. writeTo emits a field
 * count, the mask, a length and then only the flagged fields in bit order, and readFrom reverses
 * that layout, reading a field only when its bit is set before moving to the end of the declared
 * block. mergeFrom copies just the fields a source has flagged, and reset restores defaults and
 * clears every bit, so defaults are not written until a setter marks them.
 */
package com.wh2007.include.message;

import com.wh2007.open.handler.BaseMessage;
import com.wh2007.open.handler.ProtocolBuffer;

public class RoomAttr extends BaseMessage {
    /**
     * Presence bits, one per field in declaration order: 0x01 is roomId, up through 0x100000 for
     * flag. A field is serialized only when its bit is set, so a value changed without its setter
     * is not sent.
     */
    private long fieldMask;

    private int roomId;
    private int seatCount;
    private String roomName;
    private int mode;
    private int level;
    private String description;
    private String ownerName;

    private int status;
    private int stage;

    private long createTime;

    private long expireTime;
    private int minScore;
    private int maxScore;

    private int cost;
    private int reward;
    private int ranking;

    private int maxSeats;
    private int minSeats;

    private int vipLevel;
    private int gameType;

    private int flag;

    /**
     * Starting from reset() gives a new instance its defaults but an empty mask, so it writes no
     * field values yet.
     */
    public RoomAttr(){
        reset();
    }

    /**
     * Overlays only the fields that source has flagged. It goes through the setters, so each
     * copied field also raises its bit here. Fields that source never set keep their current value
     * in this instance, even when source holds a default; if source only set roomName, the merge
     * changes roomName and leaves roomId alone. Returns this so calls can be chained. A null
     * source throws NullPointerException at the first isUnset call.
     */
    public RoomAttr mergeFrom(RoomAttr source) {
        if ( !source.isUnset(0x01) ) {
            setRoomId(source.roomId);
        }
        if ( !source.isUnset(0x02) ) {
            setSeatCount(source.seatCount);
        }
        if ( !source.isUnset(0x04) ) {
            setRoomName(source.roomName);
        }
        if ( !source.isUnset(0x08) ) {
            setMode(source.mode);
        }
        if ( !source.isUnset(0x10) ) {
            setLevel(source.level);
        }
        if ( !source.isUnset(0x20) ) {
            setDescription(source.description);
        }
        if ( !source.isUnset(0x40) ) {
            setOwnerName(source.ownerName);
        }
        if ( !source.isUnset(0x80) ) {
            setStatus(source.status);
        }
        if ( !source.isUnset(0x100) ) {
            setStage(source.stage);
        }
        if ( !source.isUnset(0x200) ) {
            setCreateTime(source.createTime);
        }
        if ( !source.isUnset(0x400) ) {
            setExpireTime(source.expireTime);
        }
        if ( !source.isUnset(0x800) ) {
            setMinScore(source.minScore);
        }
        if ( !source.isUnset(0x1000) ) {
            setMaxScore(source.maxScore);
        }
        if ( !source.isUnset(0x2000) ) {
            setCost(source.cost);
        }
        if ( !source.isUnset(0x4000) ) {
            setReward(source.reward);
        }
        if ( !source.isUnset(0x8000) ) {
            setRanking(source.ranking);
        }
        if ( !source.isUnset(0x10000) ) {
            setMaxSeats(source.maxSeats);
        }
        if ( !source.isUnset(0x20000) ) {
            setMinSeats(source.minSeats);
        }
        if ( !source.isUnset(0x40000) ) {
            setVipLevel(source.vipLevel);
        }
        if ( !source.isUnset(0x80000) ) {
            setGameType(source.gameType);
        }
        if ( !source.isUnset(0x100000) ) {
            setFlag(source.flag);
        }

        return this;
    }

    /**
     * Like every setter here, this stores the value and ORs in the field's bit, so writeTo sends
     * the field even when the value equals the reset default.
     */
    public void setSeatCount(int value) {
        seatCount = value;
        fieldMask |= 0x02;
    }
    public int getSeatCount() {
        return seatCount;
    }

    public int getMinScore() {
        return minScore;
    }

    public void setReward(int value) {
        reward = value;
        fieldMask |= 0x4000;
    }

    public void setRoomId(int value) {
        roomId = value;
        fieldMask |= 0x01;
    }

    public void setLevel(int value) {
        level = value;
        fieldMask |= 0x10;
    }

    public void setStatus(int value) {
        status = value;
        fieldMask |= 0x80;
    }

    public void setStage(int value) {
        stage = value;
        fieldMask |= 0x100;
    }

    public int getRoomId() {
        return roomId;
    }

    public int getLevel() {
        return level;
    }

    public int getStatus() {
        return status;
    }

    public int getStage() {
        return stage;
    }

    public String getDescription() {
        return description;
    }

    public int getMode() {
        return mode;
    }

    public void setRanking(int value) {
        ranking = value;
        fieldMask |= 0x8000;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public int getCost() {
        return cost;
    }

    public String getRoomName() {
        return roomName;
    }

    public int getMaxScore() {
        return maxScore;
    }

    public int getGameType() {
        return gameType;
    }

    public int getRanking() {
        return ranking;
    }

    public void setDescription(String value) {
        description = value;
        fieldMask |= 0x20;
    }

    public void setRoomName(String value) {
        roomName = value;
        fieldMask |= 0x04;
    }

    public void setMinSeats(int value) {
        minSeats = value;
        fieldMask |= 0x20000;
    }

    public int getMinSeats() {
        return minSeats;
    }

    public int getReward() {
        return reward;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setMode(int value) {
        mode = value;
        fieldMask |= 0x08;
    }

    public void setMaxSeats(int value) {
        maxSeats = value;
        fieldMask |= 0x10000;
    }

    public void setVipLevel(int value) {
        vipLevel = value;
        fieldMask |= 0x40000;
    }

    public void setCost(int value) {
        cost = value;
        fieldMask |= 0x2000;
    }

    public void setMaxScore(int value) {
        maxScore = value;
        fieldMask |= 0x1000;
    }

    public void setGameType(int value) {
        gameType = value;
        fieldMask |= 0x80000;
    }

    public int getMaxSeats() {
        return maxSeats;
    }

    public void setCreateTime(long value) {
        createTime = value;
        fieldMask |= 0x200;
    }

    public void setExpireTime(long value) {
        expireTime = value;
        fieldMask |= 0x400;
    }

    public int getFlag() {
        return flag;
    }

    public void setMinScore(int value) {
        minScore = value;
        fieldMask |= 0x800;
    }

    @Override
    public void readFrom(ProtocolBuffer protocolBuffer) {
        // This is the field count the sender wrote. It is a signed byte, so a value above 127
        // reads as negative and the loop below then reads no fields.
        byte fieldCount = protocolBuffer.readByte();

        // Keeps only the 21 low bits this class knows, so bits for fields beyond flag never show
        // as set in isUnset and are never echoed by writeTo.
        fieldMask = protocolBuffer.readLong() & 0x1FFFFF;

        // The position is taken before the length int because writeTo measures the length from the
        // same point, so size counts its own four bytes plus the field payload.
        int position = protocolBuffer.getPosition();
        int size = protocolBuffer.readInt();

        // A sender declaring more than 21 fields is capped here. Bytes of the extra fields stay
        // unread, and the skip at the end passes over them using size.
        if (fieldCount > 21) {
            fieldCount = 21;
        }

        // The case order must match the order of the bit checks in writeTo. A field whose bit is
        // clear takes no bytes, so the next present field is read straight after the previous one.
        // Values are assigned directly rather than through setters because the mask already holds
        // their bits.
        for (int i = 0; i < fieldCount; ++i) {
            switch (i) {
                case 0:
                    if ( (fieldMask & 0x01) > 0 ) {
                        this.roomId = protocolBuffer.readInt();
                    }
                    break;
                case 1:
                    if ( (fieldMask & 0x02) > 0 ) {
                        this.seatCount = protocolBuffer.readInt();
                    }
                    break;
                case 2:
                    if ( (fieldMask & 0x04) > 0 ) {
                        this.roomName = protocolBuffer.readString(false);
                    }
                    break;
                case 3:
                    if ( (fieldMask & 0x08) > 0 ) {
                        this.mode = protocolBuffer.readInt();
                    }
                    break;
                case 4:
                    if ( (fieldMask & 0x10) > 0 ) {
                        this.level = protocolBuffer.readInt();
                    }
                    break;
                case 5:
                    if ( (fieldMask & 0x20) > 0 ) {
                        this.description = protocolBuffer.readString(false);
                    }
                    break;
                case 6:
                    if ( (fieldMask & 0x40) > 0 ) {
                        this.ownerName = protocolBuffer.readString(false);
                    }
                    break;
                case 7:
                    if ( (fieldMask & 0x80) > 0 ) {
                        this.status = protocolBuffer.readInt();
                    }
                    break;
                case 8:
                    if ( (fieldMask & 0x100) > 0 ) {
                        this.stage = protocolBuffer.readInt();
                    }
                    break;
                case 9:
                    if ( (fieldMask & 0x200) > 0 ) {
                        this.createTime = protocolBuffer.readLong();
                    }
                    break;
                case 10:
                    if ( (fieldMask & 0x400) > 0 ) {
                        this.expireTime = protocolBuffer.readLong();
                    }
                    break;
                case 11:
                    if ( (fieldMask & 0x800) > 0 ) {
                        this.minScore = protocolBuffer.readInt();
                    }
                    break;
                case 12:
                    if ( (fieldMask & 0x1000) > 0 ) {
                        this.maxScore = protocolBuffer.readInt();
                    }
                    break;
                case 13:
                    if ( (fieldMask & 0x2000) > 0 ) {
                        this.cost = protocolBuffer.readInt();
                    }
                    break;
                case 14:
                    if ( (fieldMask & 0x4000) > 0 ) {
                        this.reward = protocolBuffer.readInt();
                    }
                    break;
                case 15:
                    if ( (fieldMask & 0x8000) > 0 ) {
                        this.ranking = protocolBuffer.readInt();
                    }
                    break;
                case 16:
                    if ( (fieldMask & 0x10000) > 0 ) {
                        this.maxSeats = protocolBuffer.readInt();
                    }
                    break;
                case 17:
                    if ( (fieldMask & 0x20000) > 0 ) {
                        this.minSeats = protocolBuffer.readInt();
                    }
                    break;
                case 18:
                    if ( (fieldMask & 0x40000) > 0 ) {
                        this.vipLevel = protocolBuffer.readInt();
                    }
                    break;
                case 19:
                    if ( (fieldMask & 0x80000) > 0 ) {
                        this.gameType = protocolBuffer.readInt();
                    }
                    break;
                case 20:
                    if ( (fieldMask & 0x100000) > 0 ) {
                        this.flag = protocolBuffer.readInt();
                    }
                    break;
            }
        }

        // This is the number of block bytes not yet consumed. Example: with only roomId and
        // seatCount present, size is 12 and reading them consumes 12, so leftSize is 0; a sender
        // that appended one more int would send size 16, leaving 4.
        int leftSize = size - (protocolBuffer.getPosition() - position);

        if (leftSize < 0) {
            try {
                throw new Exception("RoomAttr unSerialize Error");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Moves the buffer to the end of the declared block so the next message in the buffer is
        // read from its own start.
        protocolBuffer.skip(protocolBuffer.getPosition() + leftSize);
    }

    public void setOwnerName(String value) {
        this.ownerName = value;
        this.fieldMask |= 0x40;
    }

    public void setFlag(int value) {
        this.flag = value;
        this.fieldMask |= 0x100000;
    }

    /**
     * Restores defaults and clears every bit. roomId starts at -1 and both seat bounds start at 3
     * rather than 0. Because the mask is cleared, none of these defaults is serialized until a
     * setter marks it.
     */
    public void reset() {
        fieldMask = 0;

        roomId = -1;
        seatCount = 0;
        roomName = "";
        mode = 0;
        level = 0;
        description = "";
        ownerName = "";

        status = 0;
        stage = 0;

        createTime = 0;
        expireTime = 0;
        minScore = 0;
        maxScore = 0;

        cost = 0;
        reward = 0;
        ranking = 0;

        maxSeats = 3;
        minSeats = 3;

        vipLevel = 0;
        gameType = 0;

        flag = 0;
    }

    /**
     * Returns true only when none of the bits in mask are set, so a multi-bit mask such as 0x03
     * returns false if either roomId or seatCount is set.
     */
    final public boolean isUnset(long mask) {
        return (mask & fieldMask) == 0;
    }

    @Override
    final public void writeTo(ProtocolBuffer protocolBuffer) {
        // Always declares 21 fields and writes the full mask, whichever fields are actually set;
        // readFrom depends on both.
        protocolBuffer.writeByte((byte)21);
        protocolBuffer.writeLong(fieldMask);

        int position = protocolBuffer.getPosition();
        // This is a placeholder for the block length. It is patched after the fields are written,
        // because the length of the string fields is not known in advance.
        protocolBuffer.writeInt(0);

        // Fields go out in ascending bit order, matching the case order in readFrom; changing this
        // order or a bit value breaks readFrom's decoding.
        if ( (fieldMask & 0x01) > 0 ) {
            protocolBuffer.writeInt(roomId);
        }
        if ( (fieldMask & 0x02) > 0 ) {
            protocolBuffer.writeInt(seatCount);
        }
        if ( (fieldMask & 0x04) > 0 ) {
            protocolBuffer.writeString(roomName, false);
        }
        if ( (fieldMask & 0x08) > 0 ) {
            protocolBuffer.writeInt(mode);
        }
        if ( (fieldMask & 0x10) > 0 ) {
            protocolBuffer.writeInt(level);
        }
        if ( (fieldMask & 0x20) > 0 ) {
            protocolBuffer.writeString(description, false);
        }
        if ( (fieldMask & 0x40) > 0 ) {
            protocolBuffer.writeString(ownerName, false);
        }
        if ( (fieldMask & 0x80) > 0 ) {
            protocolBuffer.writeInt(status);
        }
        if ( (fieldMask & 0x100) > 0 ) {
            protocolBuffer.writeInt(stage);
        }
        if ( (fieldMask & 0x200) > 0 ) {
            protocolBuffer.writeLong(createTime);
        }
        if ( (fieldMask & 0x400) > 0 ) {
            protocolBuffer.writeLong(expireTime);
        }
        if ( (fieldMask & 0x800) > 0 ) {
            protocolBuffer.writeInt(minScore);
        }
        if ( (fieldMask & 0x1000) > 0 ) {
            protocolBuffer.writeInt(maxScore);
        }
        if ( (fieldMask & 0x2000) > 0 ) {
            protocolBuffer.writeInt(cost);
        }
        if ( (fieldMask & 0x4000) > 0 ) {
            protocolBuffer.writeInt(reward);
        }
        if ( (fieldMask & 0x8000) > 0 ) {
            protocolBuffer.writeInt(ranking);
        }
        if ( (fieldMask & 0x10000) > 0 ) {
            protocolBuffer.writeInt(maxSeats);
        }
        if ( (fieldMask & 0x20000) > 0 ) {
            protocolBuffer.writeInt(minSeats);
        }
        if ( (fieldMask & 0x40000) > 0 ) {
            protocolBuffer.writeInt(vipLevel);
        }
        if ( (fieldMask & 0x80000) > 0 ) {
            protocolBuffer.writeInt(gameType);
        }
        if ( (fieldMask & 0x100000) > 0 ) {
            protocolBuffer.writeInt(flag);
        }

        // The stored length covers its own four bytes plus the payload; with only roomId and
        // seatCount set it is 4 + 4 + 4 = 12.
        int count = protocolBuffer.getPosition();
        ProtocolBuffer.writeIntAt(protocolBuffer.getBuffer(), position, count - position);
    }
}
