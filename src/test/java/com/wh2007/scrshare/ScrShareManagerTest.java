/*
 * Exercises screen sharing end to end without a server: a sharer ScrShareManager captures the
 * activity's screen and hands encoded packets to a recording Network, and a second manager, fed
 * those same bytes, decodes them into its frame queue. shareFirstFrame sets up the sharer in a
 * fixed order: a token message, then a user-state message, then startCapture, then the permission
 * result, then it waits for the first packet. Every manager created goes into a list that tearDown
 * stops.
 */
package com.wh2007.scrshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.bumptech.glide.q.g;
import com.wh2007.include.packet.MediaFrame;
import com.wh2007.open.handler.ProtocolBuffer;
import com.wh2007.scrshare.capture.ScreenFrameQueue;
import com.wh2007.scrshare.sink.CaptureSink;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import projection.ScreenProjection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenProjection.ShadowMediaProjectionManager.class, ScreenProjection.ShadowMediaProjection.class,
        ScreenProjection.ShadowScreenImageReader.class})
public class ScrShareManagerTest {

    /** The network side, as the conference backend is to it: it keeps what the manager sends. */
    public static class Network implements CaptureSink {
        /**
         * Built from the id passed in; token and userState messages for this network are built
         * from the same id.
         */
        final long userId;
        /**
         * Each entry is {message type, payload copy}, in the order the manager sent them.
         */
        final List<Object[]> sent = new ArrayList<>();

        public Network(long userId) {
            this.userId = userId;
        }

        @Override
        public int getState() {
            // The same 7 is the first int the screen packet test reads back from the sharer's
            // packet.
            return 7;
        }

        @Override
        public long getTimestamp() {
            return userId;
        }

        @Override
        public synchronized int encodeFrame(char id, short attr, short msgType, byte[] data, int len, boolean ignore) {
            // Keeps a copy of only the first len bytes, so later reuse of the caller's array does
            // not change the recorded packet.
            sent.add(new Object[]{(int) msgType, Arrays.copyOf(data, len)});
            return 0;
        }

        @Override
        public synchronized int fillBuffer(int msgType, int len, byte[] data) {
            sent.add(new Object[]{msgType, Arrays.copyOf(data, len)});
            return 0;
        }

        /**
         * Returns the earliest recorded payload of that type, or null if none has been sent yet.
         */
        synchronized byte[] first(int msgType) {
            for (Object[] packet : sent) {
                if ((int) packet[0] == msgType) {
                    return (byte[]) packet[1];
                }
            }
            return null;
        }
    }

    private final List<ScrShareManager> managers = new ArrayList<>();

    @After
    public void tearDown() {
        for (ScrShareManager manager : managers) {
            manager.stop();
        }
    }

    private ScrShareManager manager(Network network) {
        ScrShareManager manager = new ScrShareManager();
        manager.attachCallback(network);
        managers.add(manager);
        return manager;
    }

    static byte[] token(long userId) {
        // Twelve bytes: an int 0 followed by the key for the user's channel 3, matching the length
        // passed to handleMessage.
        byte[] data = new byte[12];
        ProtocolBuffer buffer = new ProtocolBuffer(data, data.length, false);
        buffer.writeInt(0);
        buffer.writeLong(g.a(userId, (byte) 3, (byte) 0));
        return data;
    }

    static byte[] userState(long userId, short state) {
        // Ten bytes: the user id (8) and the state (2).
        byte[] data = new byte[10];
        ProtocolBuffer buffer = new ProtocolBuffer(data, data.length, false);
        buffer.writeLong(userId);
        buffer.writeShort(state);
        return data;
    }

    /** Starts sharing on the sharer's side and waits for its first screen packet (5002). */
    public static byte[] shareFirstFrame(ScrShareManager sharer, Network network, Activity activity) throws Exception {
        sharer.handleMessage(5001, token(network.userId), 12);
        sharer.handleMessage(45000, userState(network.userId, (short) 3), 10);
        assertEquals(0, sharer.startCapture(activity, 2007, 6, 11, 0, 0));
        // startCapture must have asked for the projection permission through
        // startActivityForResult; the configured shadows stand in for the system's projection
        // classes.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(request);
        // Granting the request returns 0 and starts the capture.
        assertEquals(0, sharer.onActivityResult(Activity.RESULT_OK, new Intent()));
        // Up to 100 rounds, each moving the looper 100 ms and sleeping 50 ms, which gives the
        // capture and encoder threads about 5 s of wall-clock time.
        for (int i = 0; i < 100 && network.first(5002) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return network.first(5002);
    }

    @Test
    public void capturedScreenIsEncodedAndSentAsScreenPacket() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View content = new View(activity);
        content.setBackgroundColor(Color.RED);
        activity.setContentView(content);
        Network network = new Network(1001);
        ScrShareManager sharer = manager(network);

        byte[] packet = shareFirstFrame(sharer, network, activity);

        assertNotNull("no screen packet", packet);
        // Fields are read in the order the packet is laid out; the true flag sets up this buffer
        // for reading the packet.
        ProtocolBuffer buffer = new ProtocolBuffer(packet, packet.length, true);
        assertEquals(7, buffer.readInt());
        // The same key the token message carried for user 1001.
        assertEquals(g.a(1001L, (byte) 3, (byte) 0), buffer.readLong());
        assertEquals(3, buffer.readByte());
        assertTrue("first frame is a key frame", buffer.readBoolean());
        assertEquals("frame number", 0, buffer.readShort());
        // Read only to skip past it.
        buffer.readInt();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // Width and height are rounded down to even numbers, e.g. 481 & ~1 = 480.
        assertEquals(screen.widthPixels & ~1, buffer.readShort());
        assertEquals(screen.heightPixels & ~1, buffer.readShort());
        assertEquals("channel", 1, buffer.readByte());
        assertEquals("no payload", 0, buffer.readInt());
        assertEquals("the encoded frame follows", "MS2V", new String(packet, buffer.getPosition(), 4));
    }

    @Test
    public void viewerQueueGetsTheSharedScreenUntilTheShareStops() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View content = new View(activity);
        content.setBackgroundColor(Color.RED);
        activity.setContentView(content);
        Network sharerNetwork = new Network(1001);
        byte[] packet = shareFirstFrame(manager(sharerNetwork), sharerNetwork, activity);
        Network viewerNetwork = new Network(2002);
        ScrShareManager viewer = manager(viewerNetwork);

        viewer.handleMessage(5001, token(1001), 12);
        // The viewer gets the sharer's key through the token for user 1001, then the sharer's
        // first packet exactly as sent.
        viewer.handleMessage(5002, packet, packet.length);
        ScreenFrameQueue queue = viewer.getChannelInfo();
        assertNotNull(queue);
        MediaFrame frame = null;
        // Decoding runs off the test thread, so the queue is polled up to 100 times at 20 ms.
        for (int i = 0; i < 100 && frame == null; i++) {
            Thread.sleep(20);
            frame = queue.fetchFrame("view");
        }

        assertNotNull("no decoded frame", frame);
        // For decoded frames the header's sequence and flags fields carry the picture's width and
        // height.
        int width = frame.header.sequence;
        int height = frame.header.flags;
        // the middle of the picture is the sharer's red screen: Y 82, V 240 in BT.601
        assertEquals(82, frame.data[width * height / 2 + width / 2] & 0xFF, 3);
        // With Y, U and V planes in that order and each chroma plane a quarter of Y, the V plane
        // starts at w·h·5/4; its middle is w·h/8 + w/4 further on, e.g. 640×480 gives 384000 +
        // 38400 + 160 = 422560. Both checks allow a difference of 3.
        assertEquals(240, frame.data[width * height * 5 / 4 + width * height / 8 + width / 4] & 0xFF, 3);

        // Sixteen bytes: the sharer's id, then the same channel key the token carried.
        byte[] stop = new byte[16];
        ProtocolBuffer buffer = new ProtocolBuffer(stop, stop.length, false);
        buffer.writeLong(1001L);
        buffer.writeLong(g.a(1001L, (byte) 3, (byte) 0));
        viewer.handleMessage(45241, stop, 16);
        // Once that message is handled, the viewer no longer has a frame queue for the share.
        assertNull(viewer.getChannelInfo());
    }
}
