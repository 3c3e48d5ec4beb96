package com.wh2007.scrshare.mark;

/**
 * Maps a point on the viewer's screen (the marking canvas covers it) to a pixel of the shared
 * picture: WHScrShareLayout draws the picture from (offsetX, offsetY) on the screen, scaled by
 * scaleFit to fit and by scaleFactor for the user's zoom. A new converter is the identity.
 */
public class CoordinateConverter {
    private int offsetX = 0;
    private int offsetY = 0;
    private float scaleFactor = 1.0f;
    private float scaleFit = 1.0f;

    public void setScaleParam(int offsetX, int offsetY, float scaleFactor, float scaleFit) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scaleFactor = scaleFactor;
        this.scaleFit = scaleFit;
    }

    /**
     * The copy does not follow later setScaleParam calls on this converter.
     */
    public CoordinateConverter getCopy() {
        CoordinateConverter copy = new CoordinateConverter();
        copy.setScaleParam(offsetX, offsetY, scaleFactor, scaleFit);
        return copy;
    }

    public int convertX(float x) {
        // Example: offset 100, scaleFit 0.5, scaleFactor 2: screen x 300 gives 200. The cast
        // truncates toward zero.
        return (int) ((x - offsetX) / (scaleFactor * scaleFit));
    }

    public int convertY(float y) {
        return (int) ((y - offsetY) / (scaleFactor * scaleFit));
    }

    /**
     * Both coordinates in one int: x in the high 16 bits, y in the low 16 bits, each a signed
     * short.
     */
    public int getCombineConvertXY(float x, float y) {
        // The mask keeps a negative y from filling the high half with ones; x 3, y -1 give
        // 0x0003FFFF. Values outside the short range lose their top bits.
        return (convertX(x) << 16) | (convertY(y) & 0xFFFF);
    }
}
