/*
 * Checks that marks drawn with touch events on a MarkView come back from MarkEncoder's encode and
 * decode with the same ids, tool, paint and points. The tests run under Robolectric so the Android
 * view and event classes work on the JVM. drawStroke turns a list of points into one finished
 * stroke through the view's listener, and bytesOf cuts the encoded buffer down to the bytes
 * written. Each test then decodes that array, or a shortened or altered copy that must give null.
 */
package com.wh2007.scrshare.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.wh2007.open.handler.ProtocolBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarkEncoderTest {

    /**
     * Feeds the points to the view as one gesture (first as ACTION_DOWN, last as ACTION_UP, the
     * rest as ACTION_MOVE) and returns the stroke the listener reports; it needs at least two
     * points, or no UP is sent and nothing finishes.
     */
    private static MarkMove drawStroke(MarkView view, float[][] points) {
        final List<MarkMove> finished = new ArrayList<>();
        view.setOnDrawViewListener(new MarkView.DrawViewListener() {
            @Override
            public void onStrokeStarted() {
            }

            @Override
            public void onStrokeFinished(MarkMove markMove) {
                finished.add(markMove);
            }

            @Override
            public void onMarksChanged() {
            }

            @Override
            public void onMarkErased(MarkMove markMove) {
            }
        });
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events share the down time t, step 10 ms apart and go to onTouch directly, with no
            // dispatch.
            MotionEvent event = MotionEvent.obtain(t, t + i * 10, action, points[i][0], points[i][1], 0);
            view.onTouch(view, event);
            event.recycle();
        }
        // Exactly one stroke must finish on the UP event; none or two fail here, not in the
        // caller.
        assertEquals(1, finished.size());
        return finished.get(0);
    }

    private static byte[] bytesOf(ProtocolBuffer buffer) {
        // Sized by getPosition(), so the array's length is the packet length the tests hand to
        // decodeMark.
        byte[] data = new byte[buffer.getPosition()];
        System.arraycopy(buffer.getBuffer(), 0, data, 0, data.length);
        return data;
    }

    @Test
    public void penStrokeDecodesToTheSameStrokeOnTheSharersScreen() {
        MarkView view = new MarkView(RuntimeEnvironment.getApplication(), null);
        view.setDrawColor(Color.rgb(0, 128, 0)).setDrawWidth(4).setDrawingMode(0).setDrawingTool(2);
        MarkMove stroke = drawStroke(view, new float[][]{{40, 60}, {50, 70}, {64, 90}, {80, 90}});
        stroke.setUserID(2002);
        // the viewer shows the shared picture from (20, 10), at half its size
        CoordinateConverter viewer = new CoordinateConverter();
        viewer.setScaleParam(20, 10, 1.0f, 0.5f);

        byte[] packet = bytesOf(MarkEncoder.encodeMark(2002, stroke, viewer));
        // the sharer captures its screen at half its size
        MarkMove decoded = MarkEncoder.decodeMark(packet, packet.length, 0.5f);

        assertNotNull(decoded);
        assertEquals(2002, decoded.getUserID());
        assertEquals(stroke.getMoveID(), decoded.getMoveID());
        assertEquals(2, decoded.getDrawingTool());
        assertEquals(Color.rgb(0, 128, 0), decoded.getPaint().getColor());
        assertEquals(4f, decoded.getPaint().getStrokeWidth(), 0f);
        assertNotNull(decoded.getDrawingPath());
        assertEquals(stroke.getListPointSize(), decoded.getListPointSize());
        for (int i = 0; i < stroke.getListPointSize(); i++) {
            PathPoint drawn = stroke.getListPoint().get(i);
            PathPoint shown = decoded.getListPoint().get(i);
            assertEquals(drawn.getType(), shown.getType());
            // Expected coordinates remove the viewer offset and scale by 4, for the half-size view
            // and the half-size capture: a point drawn at (40, 60) must arrive at (80, 200).
            assertEquals((drawn.getX() - 20) * 4, shown.getX(), 0f);
            assertEquals((drawn.getY() - 10) * 4, shown.getY(), 0f);
        }
    }

    @Test
    public void lineKeepsItsEndsAndUnknownToolsAndShortPacketsAreRefused() {
        MarkView view = new MarkView(RuntimeEnvironment.getApplication(), null);
        view.setDrawingTool(0);
        MarkMove line = drawStroke(view, new float[][]{{10, 10}, {30, 20}, {60, 40}});
        byte[] packet = bytesOf(MarkEncoder.encodeMark(7, line, new CoordinateConverter()));

        // A default CoordinateConverter and a capture scale of 1.0 should leave the line's ends at
        // the first and last drawn points, (10, 10) and (60, 40).
        MarkMove decoded = MarkEncoder.decodeMark(packet, packet.length, 1.0f);
        assertEquals(0, decoded.getDrawingTool());
        assertEquals(10f, decoded.getStartX(), 0f);
        assertEquals(10f, decoded.getStartY(), 0f);
        assertEquals(60f, decoded.getEndX(), 0f);
        assertEquals(40f, decoded.getEndY(), 0f);

        view.setDrawingTool(1); // a rectangle goes as the header alone, which names it to erase it
        MarkMove rect = drawStroke(view, new float[][]{{10, 10}, {30, 20}, {60, 40}});
        byte[] header = bytesOf(MarkEncoder.encodeMark(7, rect, new CoordinateConverter()));
        assertEquals(rect.getMoveID(), MarkEncoder.decodeMark(header, header.length, 1.0f).getMoveID());

        // A packet four bytes short must be refused with null, not decoded as a partial mark.
        assertNull(MarkEncoder.decodeMark(packet, packet.length - 4, 1.0f));
        // Setting byte 12 to 9 must also give null, which is the case the test's name calls an
        // unknown tool.
        packet[12] = 9;
        assertNull(MarkEncoder.decodeMark(packet, packet.length, 1.0f));
    }
}
