/*
 * Holds ten optional subtitle settings and encodes them to and from a ProtocolBuffer: two ids, a
 * text string, three booleans, a font name, a font size and two colors. Each field owns one bit of
 * presentMask in wire order, from 1 for id to 512 for fontFillColor. serialize writes a count of
 * 10, the mask and a length placeholder, then only the marked fields, and patches the length last;
 * unSerialize reads that layout back. There are no setters, so only reset and unSerialize change
 * the fields and the mask.
 */
package com.wh2007.include.message;

import com.wh2007.open.handler.ProtocolBuffer;
import com.wh2007.open.handler.ProtocolMessage;

public class SubTitleConfig extends ProtocolMessage {
    private int roomId;
    private int fontFillColor;
    private boolean slide;
    private int fontSlideColor;
    private String subTitles;
    private int fontSize;
    private boolean topDisplay;
    /**
     * Bit set of the fields that go on the wire; value 1 << n marks the nth field in wire order,
     * and only the low 10 bits are kept on receipt.
     */
    private long presentMask;
    private long id;
    private String fontName;
    private boolean visible;

    /**
     * Starts with no bit set, so a new instance serializes only the header even though its
     * booleans default to true.
     */
    public SubTitleConfig() {
        reset();
    }

    /**
     * Defaults are sent only once the matching bit is set. The slide color 16777215 is 0xFFFFFF
     * and the fill color 255 is 0x0000FF.
     */
    public void reset() {
        this.presentMask = 0;
        this.id = 0;
        this.roomId = 0;
        this.subTitles = "";
        // The three booleans default to true and fontSize to 66; these stay in place after an
        // unSerialize whose mask leaves their bits clear.
        this.visible = true;
        this.slide = true;
        this.topDisplay = true;
        this.fontName = "";
        this.fontSize = 66;
        this.fontSlideColor = 16777215;
        this.fontFillColor = 255;
    }

    public int getFontFillColor() {
        return this.fontFillColor;
    }

    public String getFontName() {
        return this.fontName;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public int getFontSlideColor() {
        return this.fontSlideColor;
    }

    public long getId() {
        return this.id;
    }

    public int getRoomId() {
        return this.roomId;
    }

    public String getSubTitles() {
        return this.subTitles;
    }

    public boolean isSlide() {
        return this.slide;
    }

    public boolean isTopDisplay() {
        return this.topDisplay;
    }

    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public void unSerialize(ProtocolBuffer buffer) {
        byte fieldCount = buffer.readByte();
        long fieldMask = buffer.readLong();
        int startPosition = buffer.getPosition();
        int length = buffer.readInt();
        // Keeps the low 10 bits (1023) of the received mask, one per field.
        this.presentMask = fieldMask & 1023;
        // Caps the loop at 10 fields, so fields a sender adds beyond them pass under the length
        // skip. A marked field at or beyond a smaller sent count is left unread but still marked.
        if (fieldCount > 10) {
            fieldCount = 10;
        }
        // Fields are not cleared first, so an unmarked field keeps its current value. For example,
        // visible stays true from reset when bit 8 is clear. Booleans use readBoolean and strings
        // use readString(false), matching serialize.
        for (int field = 0; field < fieldCount; field++) {
            switch (field) {
                case 0:
                    if ((this.presentMask & 1) > 0) {
                        this.id = buffer.readLong();
                        break;
                    }
                    break;
                case 1:
                    if ((this.presentMask & 2) > 0) {
                        this.roomId = buffer.readInt();
                        break;
                    }
                    break;
                case 2:
                    if ((this.presentMask & 4) > 0) {
                        this.subTitles = buffer.readString(false);
                        break;
                    }
                    break;
                case 3:
                    if ((this.presentMask & 8) > 0) {
                        this.visible = buffer.readBoolean();
                        break;
                    }
                    break;
                case 4:
                    if ((this.presentMask & 16) > 0) {
                        this.slide = buffer.readBoolean();
                        break;
                    }
                    break;
                case 5:
                    if ((this.presentMask & 32) > 0) {
                        this.topDisplay = buffer.readBoolean();
                        break;
                    }
                    break;
                case 6:
                    if ((this.presentMask & 64) > 0) {
                        this.fontName = buffer.readString(false);
                        break;
                    }
                    break;
                case 7:
                    if ((this.presentMask & 128) > 0) {
                        this.fontSize = buffer.readInt();
                        break;
                    }
                    break;
                case 8:
                    if ((this.presentMask & 256) > 0) {
                        this.fontSlideColor = buffer.readInt();
                        break;
                    }
                    break;
                case 9:
                    if ((this.presentMask & 512) > 0) {
                        this.fontFillColor = buffer.readInt();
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
                throw new Exception("ConfSubTitles unSerialize Error");
            } catch (Exception e) {
            }
        }
        // remaining counts from the start of the length int, the same point serialize measures its
        // length from, so it equals the declared length minus what the header int and the loop
        // consumed.
        buffer.skip(buffer.getPosition() + remaining);
    }

    @Override
    public void serialize(ProtocolBuffer buffer) {
        // Always announces 10 fields; the mask written next tells the reader which of them follow
        // the length.
        buffer.writeByte((byte) 10);
        buffer.writeLong(this.presentMask);
        // Keeps the position of the length int and writes zero as a placeholder, patched once the
        // fields are written.
        int position = buffer.getPosition();
        buffer.writeInt(0);
        if ((this.presentMask & 1) > 0) {
            buffer.writeLong(this.id);
        }
        if ((this.presentMask & 2) > 0) {
            buffer.writeInt(this.roomId);
        }
        if ((this.presentMask & 4) > 0) {
            buffer.writeString(this.subTitles, false);
        }
        if ((this.presentMask & 8) > 0) {
            buffer.writeBoolean(this.visible);
        }
        if ((this.presentMask & 16) > 0) {
            buffer.writeBoolean(this.slide);
        }
        if ((this.presentMask & 32) > 0) {
            buffer.writeBoolean(this.topDisplay);
        }
        if ((this.presentMask & 64) > 0) {
            buffer.writeString(this.fontName, false);
        }
        if ((this.presentMask & 128) > 0) {
            buffer.writeInt(this.fontSize);
        }
        if ((this.presentMask & 256) > 0) {
            buffer.writeInt(this.fontSlideColor);
        }
        if ((this.presentMask & 512) > 0) {
            buffer.writeInt(this.fontFillColor);
        }
        int position2 = buffer.getPosition();
        // Patches the placeholder with the span from its start to the end of the last field, so
        // the length covers itself.
        ProtocolBuffer.writeIntAt(buffer.getBuffer(), position, position2 - position);
    }
}
