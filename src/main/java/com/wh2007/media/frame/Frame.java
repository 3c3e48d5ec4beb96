/*
 * Holder for a slice of a byte array, given as data, offset and length, with a quality value and
 * key-frame and intra flags. The array is stored by reference, not copied, and only getters follow
 * the constructor.
 */
package com.wh2007.media.frame;

public class Frame {

    private boolean keyFrame;
    private boolean intra;
    private int quality = 15;
    private byte[] data;
    private int offset;
    private int length;

    /**
     * Arguments map by position, not by name: index becomes quality and process becomes offset.
     * The field default of 15 is therefore always replaced, because this is the only constructor.
     */
    public Frame(byte[] item, int ctx, int index, int process, int length, boolean isIntra, boolean key) {
        this.data = item;
        this.offset = process;
        this.length = length;
        this.quality = index;
        this.intra = isIntra;
        this.keyFrame = key;
    }

    public int getQuality() {
        return quality;
    }

    public int getLength() {
        return length;
    }

    public byte[] getData() {
        return data;
    }

    public int getOffset() {
        return offset;
    }

    public boolean isKeyFrame() {
        return keyFrame;
    }

    public boolean isIntra() {
        return intra;
    }
}
