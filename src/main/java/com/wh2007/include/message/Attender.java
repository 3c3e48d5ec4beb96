/*
 * Holds fifteen optional fields of a protocol message and encodes them to and from a
 * ProtocolBuffer. Each field owns one bit of presentMask, from 1 for startTime up to 16384 for
 * flag, and each setter sets its bit. serialize writes a field count, the mask as a long and a
 * length placeholder, then only the marked fields in bit order, and patches the length at the end.
 * unSerialize reads the same layout back, and the copy constructor copies only the fields its
 * source marks as present.
 */
package com.wh2007.include.message;

import com.wh2007.open.handler.ProtocolBuffer;
import com.wh2007.open.handler.ProtocolMessage;

public class Attender extends ProtocolMessage {
    private int count;
    private String comment;
    /**
     * Bit set of the fields that hold a value to send; value 1 << n marks the nth field in wire
     * order, and unSerialize keeps only the low 15 bits.
     */
    private long presentMask;
    private int extraFlags;
    /**
     * type, level, size and label have no setter, so only the copy constructor and unSerialize
     * give them values and present bits.
     */
    private int level;
    private int index;
    private long endTime;
    private int mode;
    private long startTime;
    private String title;
    /**
     * A single byte at bit 16384, sent last; it is separate from the int flags bit set at bit
     * 1024.
     */
    private byte flag;
    private int priority;
    private int flags;
    private int size;
    private byte type;
    private String label;

    /**
     * Starts with no bit set, so serializing a new instance writes only the count, mask and
     * length.
     */
    public Attender() {
        reset();
    }

    /**
     * Each setter stores its value and marks its bit, so the field goes out on the next serialize;
     * bits are cleared only by reset or replaced by unSerialize.
     */
    public void setComment(String comment) {
        this.comment = comment;
        this.presentMask |= 8;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        this.presentMask |= 1;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
        this.presentMask |= 2;
    }

    public String getComment() {
        return this.comment;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public int getExtraFlags() {
        return this.extraFlags;
    }

    public void setPriority(int priority) {
        this.priority = priority;
        this.presentMask |= 64;
    }

    public int getSize() {
        return this.size;
    }

    public String getLabel() {
        return this.label;
    }

    public int getLevel() {
        return this.level;
    }

    public int getPriority() {
        return this.priority;
    }

    public int getFlags() {
        return this.flags;
    }

    public byte getType() {
        return this.type;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public String getTitle() {
        return this.title;
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * True when the AND of the argument and flags is positive. For example, after
     * setStateValue(1), hasFlag(0x400000) is true. It does not look at bit 1024, so an absent
     * flags field reads as zero.
     */
    public boolean hasFlag(int flag) {
        return (flag & this.flags) > 0;
    }

    public void setTitle(String title) {
        this.title = title;
        this.presentMask |= 4;
    }

    public void clearFlags(int mask) {
        // mask ^ -1 is the bitwise complement, so only the bits in mask are cleared. For example,
        // flags 0x400001 with mask 0x400000 leaves 0x1. Bit 1024 is marked even when nothing
        // changed.
        this.flags = (mask ^ (-1)) & this.flags;
        this.presentMask |= 1024;
    }

    public void setMode(int mode) {
        this.mode = mode;
        this.presentMask |= 4096;
    }

    public void addExtraFlags(int mask) {
        // ORs the mask in and marks bit 2048, even when the mask is zero and the value is
        // unchanged.
        this.extraFlags = mask | this.extraFlags;
        this.presentMask |= 2048;
    }

    public void addFlags(int mask) {
        this.flags = mask | this.flags;
        this.presentMask |= 1024;
    }

    /**
     * The room state of status bit 0x400000: set while value is non-zero.
     */
    public void setStateValue(int value) {
        if (value != 0) {
            addFlags(0x400000);
        } else {
            clearFlags(0x400000);
        }
    }

    public void setIndex(int index) {
        this.index = index;
        this.presentMask |= 512;
    }

    /**
     * reset first clears every field and bit. Then each field present in the source is copied and
     * its bit set, so fields absent in the source keep reset defaults here, not the source's
     * values.
     */
    public Attender(Attender attender) {
        reset();
        if (!attender.isFieldAbsent(1)) {
            setStartTime(attender.startTime);
        }
        if (!attender.isFieldAbsent(2)) {
            setEndTime(attender.endTime);
        }
        if (!attender.isFieldAbsent(4)) {
            setTitle(attender.title);
        }
        if (!attender.isFieldAbsent(8)) {
            setComment(attender.comment);
        }
        if (!attender.isFieldAbsent(16)) {
            this.type = attender.type;
            this.presentMask |= 16;
        }
        if (!attender.isFieldAbsent(32)) {
            this.level = attender.level;
            this.presentMask |= 32;
        }
        if (!attender.isFieldAbsent(64)) {
            setPriority(attender.priority);
        }
        if (!attender.isFieldAbsent(128)) {
            this.size = attender.size;
            this.presentMask |= 128;
        }
        if (!attender.isFieldAbsent(256)) {
            this.label = attender.label;
            this.presentMask |= 256;
        }
        if (!attender.isFieldAbsent(512)) {
            setIndex(attender.index);
        }
        if (!attender.isFieldAbsent(1024)) {
            this.flags = attender.flags;
            this.presentMask |= 1024;
        }
        if (!attender.isFieldAbsent(2048)) {
            this.extraFlags = attender.extraFlags;
            this.presentMask |= 2048;
        }
        if (!attender.isFieldAbsent(4096)) {
            setMode(attender.mode);
        }
        if (!attender.isFieldAbsent(8192)) {
            setCount(attender.count);
        }
        if (!attender.isFieldAbsent(16384)) {
            setFlag(attender.flag);
        }
    }

    public void setFlag(byte flag) {
        this.flag = flag;
        this.presentMask |= 16384;
    }

    public void clearExtraFlags(int mask) {
        this.extraFlags = (mask ^ (-1)) & this.extraFlags;
        this.presentMask |= 2048;
    }

    public byte getFlag() {
        return this.flag;
    }

    /**
     * Clears the mask and restores defaults: zero for numbers and empty strings for title, comment
     * and label.
     */
    public void reset() {
        this.presentMask = 0;
        this.startTime = 0;
        this.endTime = 0;
        this.title = "";
        this.comment = "";
        this.type = 0;
        this.level = 0;
        this.priority = 0;
        this.size = 0;
        this.label = "";
        this.index = 0;
        this.flags = 0;
        this.extraFlags = 0;
        this.mode = 0;
        this.count = 0;
        this.flag = 0;
    }

    public void setCount(int count) {
        this.count = count;
        this.presentMask |= 8192;
    }

    public int getMode() {
        return this.mode;
    }

    public int getCount() {
        return this.count;
    }

    @Override
    public void unSerialize(ProtocolBuffer buffer) {
        // Reads the header in serialize's order: count byte, mask, then the length int, whose
        // start is kept so the unread rest of the block can be passed over.
        byte fieldCount = buffer.readByte();
        long fieldMask = buffer.readLong();
        int startPosition = buffer.getPosition();
        int length = buffer.readInt();
        // Keeps the low 15 bits (32767), one per field; higher bits in the received mask are
        // dropped and so never written back.
        this.presentMask = fieldMask & 32767;
        // Caps the loop at 15 fields; extra fields from a sender pass unread under the length
        // skip. If the sent count is smaller, a marked field at or beyond it is not read but stays
        // marked.
        if (fieldCount > 15) {
            fieldCount = 15;
        }
        // Fields are not cleared first, so any field not read keeps the value this object already
        // held. For example, mask 5 reads startTime, passes case 1, then reads title.
        for (int field = 0; field < fieldCount; field++) {
            switch (field) {
                case 0:
                    if ((this.presentMask & 1) > 0) {
                        this.startTime = buffer.readLong();
                        break;
                    }
                    break;
                case 1:
                    if ((this.presentMask & 2) > 0) {
                        this.endTime = buffer.readLong();
                        break;
                    }
                    break;
                case 2:
                    if ((this.presentMask & 4) > 0) {
                        this.title = buffer.readString(false);
                        break;
                    }
                    break;
                case 3:
                    if ((this.presentMask & 8) > 0) {
                        this.comment = buffer.readString(false);
                        break;
                    }
                    break;
                case 4:
                    if ((this.presentMask & 16) > 0) {
                        this.type = buffer.readByte();
                        break;
                    }
                    break;
                case 5:
                    if ((this.presentMask & 32) > 0) {
                        this.level = buffer.readInt();
                        break;
                    }
                    break;
                case 6:
                    if ((this.presentMask & 64) > 0) {
                        this.priority = buffer.readInt();
                        break;
                    }
                    break;
                case 7:
                    if ((this.presentMask & 128) > 0) {
                        this.size = buffer.readInt();
                        break;
                    }
                    break;
                case 8:
                    if ((this.presentMask & 256) > 0) {
                        this.label = buffer.readString(false);
                        break;
                    }
                    break;
                case 9:
                    if ((this.presentMask & 512) > 0) {
                        this.index = buffer.readInt();
                        break;
                    }
                    break;
                case 10:
                    if ((this.presentMask & 1024) > 0) {
                        this.flags = buffer.readInt();
                        break;
                    }
                    break;
                case 11:
                    if ((this.presentMask & 2048) > 0) {
                        this.extraFlags = buffer.readInt();
                        break;
                    }
                    break;
                case 12:
                    if ((this.presentMask & 4096) > 0) {
                        this.mode = buffer.readInt();
                        break;
                    }
                    break;
                case 13:
                    if ((this.presentMask & 8192) > 0) {
                        this.count = buffer.readInt();
                        break;
                    }
                    break;
                case 14:
                    if ((this.presentMask & 16384) > 0) {
                        this.flag = buffer.readByte();
                        break;
                    }
                    break;
                default:
                    break;
            }
        }
        // Moves past any bytes of the block that were not read
        int remaining = length - (buffer.getPosition() - startPosition);
        if (remaining < 0) {
            try {
                throw new Exception("Attender unSerialize Error");
            } catch (Exception e) {
            }
        }
        // remaining is measured from startPosition, the start of the length int, the same point
        // serialize measures from. For example, a block with only startTime declares a length of
        // the length int plus one long.
        buffer.skip(buffer.getPosition() + remaining);
    }

    /**
     * True only when none of the mask's bits are marked; with a multi-bit mask, any one present
     * bit makes it false.
     */
    public final boolean isFieldAbsent(long mask) {
        return (mask & this.presentMask) == 0;
    }

    @Override
    public final void serialize(ProtocolBuffer buffer) {
        // Always announces 15 fields whatever is present; the mask that follows tells the reader
        // which fields come after the length.
        buffer.writeByte((byte) 15);
        buffer.writeLong(this.presentMask);
        // Remembers where the length int goes and writes zero there as a placeholder to patch
        // later.
        int position = buffer.getPosition();
        buffer.writeInt(0);
        if ((this.presentMask & 1) > 0) {
            buffer.writeLong(this.startTime);
        }
        if ((this.presentMask & 2) > 0) {
            buffer.writeLong(this.endTime);
        }
        if ((this.presentMask & 4) > 0) {
            buffer.writeString(this.title, false);
        }
        if ((this.presentMask & 8) > 0) {
            buffer.writeString(this.comment, false);
        }
        if ((this.presentMask & 16) > 0) {
            buffer.writeByte(this.type);
        }
        if ((this.presentMask & 32) > 0) {
            buffer.writeInt(this.level);
        }
        if ((this.presentMask & 64) > 0) {
            buffer.writeInt(this.priority);
        }
        if ((this.presentMask & 128) > 0) {
            buffer.writeInt(this.size);
        }
        if ((this.presentMask & 256) > 0) {
            buffer.writeString(this.label, false);
        }
        if ((this.presentMask & 512) > 0) {
            buffer.writeInt(this.index);
        }
        if ((this.presentMask & 1024) > 0) {
            buffer.writeInt(this.flags);
        }
        if ((this.presentMask & 2048) > 0) {
            buffer.writeInt(this.extraFlags);
        }
        if ((this.presentMask & 4096) > 0) {
            buffer.writeInt(this.mode);
        }
        if ((this.presentMask & 8192) > 0) {
            buffer.writeInt(this.count);
        }
        if ((this.presentMask & 16384) > 0) {
            buffer.writeByte(this.flag);
        }
        int position2 = buffer.getPosition();
        // Patches the placeholder with the span from its own start to the end of the last field,
        // so the length includes the length int itself.
        ProtocolBuffer.writeIntAt(buffer.getBuffer(), position, position2 - position);
    }
}
