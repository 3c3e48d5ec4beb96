package com.wh2007.scrshare.mark;

import android.graphics.Paint;

import com.wh2007.open.handler.ProtocolBuffer;

public class MarkEncoder {

    /**
     * Returns null when there is no converter, the tool is not in 0 to 3, or the paint is missing.
     * Tools 1 and 3 write only the header.
     */
    public static ProtocolBuffer encodeMark(long userId, MarkMove markMove, CoordinateConverter coordinateConverter) {
        if (coordinateConverter == null) {
            return null;
        }
        final int tool = markMove.getDrawingTool();
        if (tool < 0 || tool > 3) {
            return null;
        }
        final Paint paint = markMove.getPaint();
        if (paint == null) {
            return null;
        }
        // The buffer size is a guess: 4 bytes per point plus fixed room for the header and varint.
        final int estSize = markMove.getListPointSize() * 4 + 48 + 128;
        final byte[] data = new byte[estSize];
        final ProtocolBuffer buf = new ProtocolBuffer(data, estSize, false);
        buf.writeLong(userId);
        buf.writeInt(markMove.getMoveID());
        buf.writeInt(tool);
        // Field order is part of the wire format. The colour is written twice with red and blue
        // swapped.
        buf.writeInt(0);
        buf.writeInt((int) paint.getStrokeWidth());
        buf.writeInt(swapRedBlue(paint.getColor()));
        buf.writeInt(swapRedBlue(paint.getColor()));
        switch (tool) {
            case 0: {
                buf.writeInt(coordinateConverter.convertX(markMove.getStartX()));
                buf.writeInt(coordinateConverter.convertY(markMove.getStartY()));
                buf.writeInt(coordinateConverter.convertX(markMove.getEndX()));
                buf.writeInt(coordinateConverter.convertY(markMove.getEndY()));
                break;
            }
            case 2: {
                buf.writeVarint(markMove.getListPointSize());
                for (PathPoint pp : markMove.getListPoint()) {
                    // Each point is packed into one int by the converter.
                    buf.writeInt(coordinateConverter.getCombineConvertXY(pp.getX(), pp.getY()));
                }
                break;
            }
        }
        return buf;
    }

    // Converts between RGB and BGR order; the alpha byte is dropped
    private static int swapRedBlue(int color) {
        int r = color & 0xFF0000;
        int b = color & 0xFF;
        int g = color & 0xFF00;
        r >>= 16;
        b <<= 16;
        color = 0;
        return color | r | g | b;
    }
}
