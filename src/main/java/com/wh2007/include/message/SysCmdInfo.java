/*
 * Holds eight optional command fields and encodes them to and from a ProtocolBuffer: five int
 * arguments, an int code, a text string and a timestamp. Each is written only when its presentMask
 * bit is set, after a count byte, the mask and a length placeholder. Wire order is arg1, arg2,
 * code, arg3, arg4, arg5, text, timestamp, with bits 1 through 128 in that order, so code sits at
 * bit 4 between the second and third arguments. There are no setters, so only unSerialize marks
 * fields present.
 */
package com.wh2007.include.message;

import com.wh2007.open.handler.ProtocolBuffer;
import com.wh2007.open.handler.ProtocolMessage;

public class SysCmdInfo extends ProtocolMessage {
    private int arg1;
    private int arg2;
    private int arg3;
    private int arg4;
    private int arg5;
    private int code;
    private long presentMask;
    private long timestamp;
    private String text;

    /**
     * Sets the fields directly with no bit marked, so a new instance serializes only the header.
     * timestamp takes the current wall-clock time in milliseconds but goes out only once bit 128
     * is set.
     */
    public SysCmdInfo() {
        this.presentMask = 0;
        this.arg1 = 0;
        this.arg2 = 0;
        this.code = 0;
        this.arg3 = 0;
        this.arg4 = 0;
        this.arg5 = 0;
        this.text = "";
        this.timestamp = System.currentTimeMillis();
    }

    public String getText() {
        return this.text;
    }

    public int getCode() {
        return this.code;
    }

    @Override
    public void serialize(ProtocolBuffer buffer) {
        // Announces 8 fields; for example, a mask of 4 writes only code after the length
        // placeholder.
        buffer.writeByte((byte) 8);
        buffer.writeLong(this.presentMask);
        // Remembers where the length int goes and writes zero as a placeholder to patch after the
        // fields.
        int position = buffer.getPosition();
        buffer.writeInt(0);
        if ((this.presentMask & 1) > 0) {
            buffer.writeInt(this.arg1);
        }
        if ((this.presentMask & 2) > 0) {
            buffer.writeInt(this.arg2);
        }
        if ((this.presentMask & 4) > 0) {
            buffer.writeInt(this.code);
        }
        if ((this.presentMask & 8) > 0) {
            buffer.writeInt(this.arg3);
        }
        if ((this.presentMask & 16) > 0) {
            buffer.writeInt(this.arg4);
        }
        if ((this.presentMask & 32) > 0) {
            buffer.writeInt(this.arg5);
        }
        if ((this.presentMask & 64) > 0) {
            buffer.writeString(this.text, false);
        }
        if ((this.presentMask & 128) > 0) {
            buffer.writeLong(this.timestamp);
        }
        int position2 = buffer.getPosition();
        // The length spans from the placeholder's start to the end of the last field, placeholder
        // included, which is the span unSerialize measures against.
        ProtocolBuffer.writeIntAt(buffer.getBuffer(), position, position2 - position);
    }

    @Override
    public void unSerialize(ProtocolBuffer buffer) {
        byte fieldCount = buffer.readByte();
        long fieldMask = buffer.readLong();
        int startPosition = buffer.getPosition();
        int length = buffer.readInt();
        // Keeps the low 8 bits (255) of the received mask, one per field.
        this.presentMask = fieldMask & 255;
        // Caps the loop at 8 fields; a marked field at or beyond a smaller sent count is not read
        // but stays marked.
        if (fieldCount > 8) {
            fieldCount = 8;
        }
        // Fields are not cleared first, so unmarked ones keep earlier values, including the
        // timestamp taken in the constructor. For example, mask 68 reads code and then text.
        for (int field = 0; field < fieldCount; field++) {
            switch (field) {
                case 0:
                    if ((this.presentMask & 1) > 0) {
                        this.arg1 = buffer.readInt();
                        break;
                    }
                    break;
                case 1:
                    if ((this.presentMask & 2) > 0) {
                        this.arg2 = buffer.readInt();
                        break;
                    }
                    break;
                case 2:
                    if ((this.presentMask & 4) > 0) {
                        this.code = buffer.readInt();
                        break;
                    }
                    break;
                case 3:
                    if ((this.presentMask & 8) > 0) {
                        this.arg3 = buffer.readInt();
                        break;
                    }
                    break;
                case 4:
                    if ((this.presentMask & 16) > 0) {
                        this.arg4 = buffer.readInt();
                        break;
                    }
                    break;
                case 5:
                    if ((this.presentMask & 32) > 0) {
                        this.arg5 = buffer.readInt();
                        break;
                    }
                    break;
                case 6:
                    if ((this.presentMask & 64) > 0) {
                        this.text = buffer.readString(false);
                        break;
                    }
                    break;
                case 7:
                    if ((this.presentMask & 128) > 0) {
                        this.timestamp = buffer.readLong();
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
                throw new Exception("CSysCmdInfo unSerialize Error");
            } catch (Exception e) {
            }
        }
        // remaining counts from the start of the length int, matching how serialize measures the
        // length it patches in.
        buffer.skip(buffer.getPosition() + remaining);
    }
}
