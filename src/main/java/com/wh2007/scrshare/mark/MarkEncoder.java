/*
 * Serializes a MarkMove into a ProtocolBuffer packet and parses such a packet back into a drawable
 * MarkMove. encodeMark writes a 32-byte header (user id as a long, then move id, tool, mode,
 * stroke width and two colour ints), followed by tool-specific coordinates passed through a
 * CoordinateConverter. decodeMark reads the same layout and divides each coordinate by a scale.
 * Both directions run colours through swapRedBlue, so a colour round-trips apart from its alpha.
 */
package com.wh2007.scrshare.mark;

import android.graphics.Paint;

import com.wh2007.open.handler.ProtocolBuffer;

public class MarkEncoder {

    /**
     * Returns null when there is no converter, when the tool is outside 0..3 or when the move has
     * no paint. Tools 0 and 2 get a coordinate body; tools 1 and 3 are sent as the header alone.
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
        // The buffer holds 4 bytes per path point plus slack: 10 points give 40 + 48 + 128 = 216
        // bytes, enough for the 32-byte header, a varint count and either body.
        final int estSize = markMove.getListPointSize() * 4 + 48 + 128;
        final byte[] data = new byte[estSize];
        final ProtocolBuffer buf = new ProtocolBuffer(data, estSize, false);
        buf.writeLong(userId);
        buf.writeInt(markMove.getMoveID());
        buf.writeInt(tool);
        // The mode slot is always written as 0; decodeMark copies it into the drawing mode.
        buf.writeInt(0);
        // The float width is truncated, so 5.7 goes out as 5.
        buf.writeInt((int) paint.getStrokeWidth());
        buf.writeInt(swapRedBlue(paint.getColor()));
        // The colour is written twice; decodeMark uses the first copy and skips the second.
        buf.writeInt(swapRedBlue(paint.getColor()));
        switch (tool) {
            // Line: start and end points, each axis converted on its own, 16 bytes in all.
            case 0: {
                buf.writeInt(coordinateConverter.convertX(markMove.getStartX()));
                buf.writeInt(coordinateConverter.convertY(markMove.getStartY()));
                buf.writeInt(coordinateConverter.convertX(markMove.getEndX()));
                buf.writeInt(coordinateConverter.convertY(markMove.getEndY()));
                break;
            }
            case 2: {
                // The point count goes first as a varint so the reader knows how many ints follow.
                buf.writeVarint(markMove.getListPointSize());
                for (PathPoint pp : markMove.getListPoint()) {
                    // Each point is packed into one int; decodeMark reads x from the high 16 bits
                    // and y from the low 16 bits as signed shorts.
                    buf.writeInt(coordinateConverter.getCombineConvertXY(pp.getX(), pp.getY()));
                }
                break;
            }
        }
        return buf;
    }

    /**
     * The inverse of encodeMark, where the shared screen is shown: a point of the shared picture
     * goes back to the screen by dividing it by the capture scale. Returns null for a tool that
     * encodeMark doesn't write, or for a packet shorter than what it announces. The colour comes
     * back opaque, since the wire has no alpha.
     */
    public static MarkMove decodeMark(byte[] data, int length, float scale) {
        // 32 is the header size: an 8-byte long plus six 4-byte ints. A length past the end of the
        // array is rejected before any read.
        if (data == null || length < 32 || length > data.length) {
            return null;
        }
        final ProtocolBuffer buf = new ProtocolBuffer(data, length, true);
        final long userId = buf.readLong();
        final int moveId = buf.readInt();
        final int tool = buf.readInt();
        if (tool < 0 || tool > 3) {
            return null;
        }
        final int mode = buf.readInt();
        final int width = buf.readInt();
        final int color = swapRedBlue(buf.readInt());
        // The second colour copy is read only to advance past it.
        buf.readInt();
        final MarkView.MarkPaint paint = new MarkView.MarkPaint();
        // Stroke style, round cap, antialiasing and dithering match what MarkView applies to
        // strokes drawn locally.
        paint.setColor(0xFF000000 | color);
        paint.setStrokeWidth((float) width);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setDither(true);
        final MarkMove markMove = new MarkMove().setPaint(paint).setDrawingMode(mode).setDrawingTool(tool);
        markMove.setMoveID(moveId);
        markMove.setUserID(userId);
        switch (tool) {
            case 0: {
                // Four ints, 16 bytes, must remain for the two points.
                if (buf.remaining() < 16) {
                    return null;
                }
                markMove.setStartXY(buf.readInt() / scale, buf.readInt() / scale);
                markMove.setEndXY(buf.readInt() / scale, buf.readInt() / scale);
                break;
            }
            case 2: {
                if (buf.remaining() < 1) {
                    return null;
                }
                final int count = buf.readVarint();
                // Each point needs 4 bytes, so with 40 bytes left at most 10 points are accepted;
                // a count of zero or below is also rejected.
                if (count < 1 || count > buf.remaining() / 4) {
                    return null;
                }
                final MarkView.MarkPath path = new MarkView.MarkPath();
                for (int i = 0; i < count; i++) {
                    final int xy = buf.readInt();
                    // With xy = 0x00640032, x is 100 and y is 50; with scale 2 the point becomes
                    // (50, 25). The short cast keeps a negative half negative.
                    final float x = (short) (xy >> 16) / scale;
                    final float y = (short) xy / scale;
                    // The first point starts the path and sets the start point, and each later one
                    // extends it as a type-1 point, as MarkView.onTouch does for a live stroke.
                    // The end point is set on every pass, so it ends as the last point.
                    if (i == 0) {
                        path.moveTo(x, y);
                        markMove.setStartXY(x, y).setDrawingPathList(path);
                    } else {
                        path.lineTo(x, y);
                        markMove.addPoint(1, x, y);
                    }
                    markMove.setEndXY(x, y);
                }
                break;
            }
        }
        return markMove;
    }

    // Converts between RGB and BGR order; the alpha byte is dropped
    private static int swapRedBlue(int color) {
        // 0x00FF8040 gives r = 0xFF, g = 0x8000 and b = 0x400000, so the result is 0x004080FF; a
        // second call returns 0x00FF8040.
        int r = color & 0xFF0000;
        int b = color & 0xFF;
        int g = color & 0xFF00;
        r >>= 16;
        b <<= 16;
        color = 0;
        return color | r | g | b;
    }
}
