/*
 * Runs screen-sharing scenarios between the process-wide ConfManager, logged in through
 * ConfManagerTest's setup, and Bob, a plain protocol client in room 7 with his own
 * ScrShareManager. setUp puts the manager in the room and waits for onMeetingStart before Bob
 * connects, so the onRoomUserInfo it then awaits is Bob's arrival. Bob's reader thread gives
 * incoming frames 5001 and 5002 to his ScrShareManager and queues every other frame, which next
 * and dataOf search by command. Marks travel as room data, sent with command 327 and received as
 * 328, with a kind short choosing request, answer, mark, erase or stop.
 */
package com.wh2007.conf.room;

import static com.wh2007.conf.room.ConfManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.common.BaseApplication;
import com.wh2007.common.util.ScreenShareNotifier;
import com.wh2007.meeting.service.FloatViewService;
import com.wh2007.meeting.ui.activities.RoomActivity;
import com.wh2007.open.handler.ProtocolBuffer;
import com.wh2007.scrshare.ScrShareManager;
import com.wh2007.scrshare.ScrShareManagerTest;
import com.wh2007.scrshare.capture.ScreenFrameQueue;
import com.wh2007.scrshare.mark.CoordinateConverter;
import com.wh2007.scrshare.mark.MarkEncoder;
import com.wh2007.scrshare.mark.MarkMove;
import com.wh2007.scrshare.mark.MarkView;
import com.wh2007.scrshare.mark.PathPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import projection.ScreenProjection;
import standin.ConfServer;

/**
 * Screen sharing and marks between ConfManager (Alice) and Bob in room 7 of the stand-in server.
 * ConfManager is one per process, so Bob is ConfManagerTest's plain protocol client whose screen
 * packets go through a ScrShareManager of his own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenProjection.ShadowMediaProjectionManager.class,
        ScreenProjection.ShadowMediaProjection.class, ScreenProjection.ShadowScreenImageReader.class})
public class ScreenShareTest {
    // Used when Bob joins, returned by his getState and written as the first int of every body he
    // sends.
    private static final int ROOM = 7;

    // Its server, login and await are reused here, so its setUp and tearDown are called by hand
    // around each test.
    private final ConfManagerTest base = new ConfManagerTest();
    private final ConfManager conf = ConfManager.getInstance();
    private Bob bob;

    @Before
    public void setUp() throws Exception {
        base.setUp();
        base.login();
        conf.setName(ROOM, "");
        base.await("onMeetingStart");
        bob = new Bob(base.server.getPort());
        // Index 2 of the onRoomUserInfo arguments must be Bob's id before any test starts.
        assertEquals(bob.client.id, base.await("onRoomUserInfo")[2]);
    }

    @After
    public void tearDown() throws Exception {
        // Bob's screens are stopped first; closing his socket makes his reader thread leave on
        // IOException, and only then is the shared setup torn down.
        bob.screens.stop();
        bob.client.socket.close();
        base.tearDown();
    }

    // Each call makes a new MarkMove, a straight line from (10, 20) to (30, 40) with drawing tool
    // 0; the end X of 30 is what the tests check after it is encoded and decoded.
    private static MarkMove line() {
        return MarkMove.newInstance().setPaint(new MarkView.MarkPaint()).setDrawingTool(0)
                .setStartXY(10, 20).setEndXY(30, 40);
    }

    @Test
    public void ownShareReachesBobWhoseMarksComeBackUntilTheNotificationsStopButton() throws Exception {
        // getSize() gives the manager's own id; it must come back as the share owner at index 2 of
        // onSwitchResult and of onTransferResult.
        long self = conf.getSize();
        assertEquals(0, conf.getRecordState());
        assertEquals("share opened", self, base.await("onSwitchResult")[2]);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the projection shadows named in @Config, an OK result with an empty Intent lets
        // capture begin.
        conf.startActivity(activity, 2007, 6, 11, 0, 0);
        conf.onActivityResult(Activity.RESULT_OK, new Intent());
        // picture after picture reaches Bob's screen queue
        int[] frames = {0};
        waitFor(() -> {
            ScreenFrameQueue queue = bob.screens.getChannelInfo();
            return queue != null && queue.fetchFrame("view") != null && ++frames[0] == 2;
        });
        String dir = RuntimeEnvironment.getApplication().getCacheDir() + File.separator;
        conf.setTitle(dir, "shot"); // the mark menu's Save: the next picture, then its result
        // The wait holds until the PNG has content; onMessage must then report 0 followed by the
        // full path.
        waitFor(() -> new File(dir + "shot.png").length() > 0);
        Object[] saved = base.await("onMessage");
        assertEquals((short) 0, saved[0]);
        assertEquals(dir + "shot.png", saved[1]);

        // while Alice marks, Bob may: his line and its erasing reach her, her end of marking him
        conf.setMarking(true);
        // The request has an empty body, and the answer's first byte must be 1 while the manager
        // is marking.
        bob.data(ConfBackend.DATA_MARK_REQUEST, new byte[0], 0);
        assertEquals(1, bob.dataOf(ConfBackend.DATA_MARK_ANSWER).readByte());
        MarkMove line = line();
        // The same encoded buffer is sent again as the erase, so onUserMoved must report this
        // line's move id at index 1.
        ProtocolBuffer mark = MarkEncoder.encodeMark(bob.client.id, line, new CoordinateConverter());
        bob.data(ConfBackend.DATA_MARK, mark.getBuffer(), mark.getPosition());
        Object[] drawn = base.await("onMarkMove");
        assertEquals(bob.client.id, drawn[0]);
        assertEquals("the host's screen is captured unscaled", 30f, ((MarkMove) drawn[1]).getEndX(), 0f);
        bob.data(ConfBackend.DATA_MARK_ERASE, mark.getBuffer(), mark.getPosition());
        assertEquals(line.getMoveID(), base.await("onUserMoved")[1]);
        conf.stopMark();
        // dataOf fails unless the next 328 frame Bob receives is of the stop kind.
        bob.dataOf(ConfBackend.DATA_MARK_STOP);

        // the stop button of the ongoing-share notification, as the notification holds it
        Context context = BaseApplication.getInstance();
        // The notification must exist first. getBroadcast with FLAG_NO_CREATE returns an existing
        // PendingIntent (request code 3, this action and component) or null, so send() only works
        // on the one the notification registered.
        ScreenShareNotifier.showNotification(context, false, false);
        Intent stop = new Intent("action_stop_screen_share_notification");
        stop.setComponent(new ComponentName(context, "com.wh2007.common.receivers.SSNotificationReceive"));
        PendingIntent.getBroadcast(context, 3, stop, PendingIntent.FLAG_NO_CREATE).send();
        // Idling the main looper delivers the broadcast to its receiver before the share-closed
        // callback is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("share closed", self, base.await("onTransferResult")[2]);
        assertFalse(conf.isRunning());
        // After the share closes, Bob's ScrShareManager must drop its channel, and the
        // notification must be gone as well.
        waitFor(() -> bob.screens.getChannelInfo() == null);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(ScreenShareNotifier.getNotificationId()));
    }

    @Test
    public void bobsShareFillsTheQueueTakesAlicesMarksAndEndsWithHisStop() throws Exception {
        // Bob sends the start command 336 and waits for the server's 337 frame; the manager must
        // then report him as share owner, and getPosition() must return his id.
        bob.share(336);
        bob.next(337);
        assertEquals("share opened", bob.client.id, base.await("onSwitchResult")[2]);
        assertEquals(bob.client.id, conf.getPosition());
        ScreenFrameQueue queue = conf.getStatus();
        assertNotNull(queue);
        // Bob waits for this frame before sending his first picture.
        bob.next(5003); // Alice's screen point is in the room: her state reaches the sharer
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertNotNull(ScrShareManagerTest.shareFirstFrame(bob.screens, bob, activity));
        waitFor(() -> queue.fetchFrame("view") != null);

        // Alice asks Bob to mark. Bob sees the request and answers with byte 1, which
        // onAllowChanged reports as true.
        conf.requestMark();
        bob.dataOf(ConfBackend.DATA_MARK_REQUEST);
        bob.data(ConfBackend.DATA_MARK_ANSWER, new byte[]{1}, 1);
        assertEquals(true, base.await("onAllowChanged")[0]);
        conf.updateMarkInfo(line());
        ProtocolBuffer mark = bob.dataOf(ConfBackend.DATA_MARK);
        // The mark bytes run from the reader's position to the end of the frame body, since next
        // wraps the body array exactly.
        byte[] data = Arrays.copyOfRange(mark.getBuffer(), mark.getPosition(), mark.getBuffer().length);
        // Decoded at scale 1.0, the mark carries Alice's own id and the unchanged end X of 30.
        MarkMove drawn = MarkEncoder.decodeMark(data, data.length, 1.0f);
        assertEquals(conf.getSize(), drawn.getUserID());
        assertEquals(30f, drawn.getEndX(), 0f);

        // Stop command 339, then the server's 340; afterwards the manager must report no running
        // share and no frame queue.
        bob.share(339);
        bob.next(340);
        assertEquals("share closed", bob.client.id, base.await("onTransferResult")[2]);
        assertFalse(conf.isRunning());
        assertNull(conf.getStatus());
    }

    @Test
    public void alicesPenStrokeOnBobsShareReachesHimWhereSheDrewItOnThePicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Overlays are allowed so FloatViewService can add its windows, and binding to it returns
        // the binder of the service created here.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<FloatViewService> floats = Robolectric.buildService(FloatViewService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FloatViewService.class),
                floats.get().onBind(null));
        ActivityController<RoomActivity> controller = Robolectric.buildActivity(RoomActivity.class,
                new Intent(app, RoomActivity.class).putExtras(new Bundle())).setup();
        // The share surface is the first child of sl_screen_share. surfaceCreated is called by
        // hand so the view can act as if its surface exists.
        WHSurfaceView surface = (WHSurfaceView) ((ViewGroup) controller.get().findViewById(R.id.sl_screen_share)).getChildAt(0);
        surface.surfaceCreated(surface.getHolder());
        bob.share(336);
        bob.next(337);
        bob.next(5003);
        ScrShareManagerTest.shareFirstFrame(bob.screens, bob, Robolectric.buildActivity(Activity.class).setup().get());
        // his 320x470 screen reaches Alice's view below the title (y 40, 320x430), drawn at 432/470,
        // 13 px in from the left
        Thread.sleep(500);

        View menu = window(R.id.ll_start_mark);
        // The same start and end point make a tap on the start-mark button.
        touch(menu, menu.findViewById(R.id.ll_start_mark), 5, 5, 5, 5);
        bob.dataOf(ConfBackend.DATA_MARK_REQUEST);
        bob.data(ConfBackend.DATA_MARK_ANSWER, new byte[]{1}, 1);
        // The canvas window only appears after Bob's allowing answer has been handled.
        waitFor(() -> window(R.id.dv_canvas) != null);
        touch(window(R.id.dv_canvas), window(R.id.dv_canvas), 100, 200, 300, 400);
        ProtocolBuffer mark = bob.dataOf(ConfBackend.DATA_MARK);
        byte[] data = Arrays.copyOfRange(mark.getBuffer(), mark.getPosition(), mark.getBuffer().length);
        StringBuilder points = new StringBuilder();
        for (PathPoint point : MarkEncoder.decodeMark(data, data.length, 1.0f).getListPoint()) {
            points.append((int) point.getX()).append(',').append((int) point.getY()).append(' ');
        }
        // Each point is mapped back onto Bob's picture. For the start (100, 200): (100 − 13) × 470
        // / 432 ≈ 94.6 and (200 − 40) × 470 / 432 ≈ 174.1, cast to 94 and 174. The midpoint (200,
        // 300) and the end (300, 400) give 203,282 and 312,391 the same way.
        assertEquals("94,174 203,282 312,391 ", points.toString());
        controller.destroy(); // the room's presenter leaves the EventBus
        floats.destroy();
    }

    /** The window (FloatViewService's) that holds the view. */
    private static View window(int id) {
        // Searches every root view the shadow window manager holds and returns the first that
        // contains the id, or null, which lets waitFor poll for a window to appear.
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (window.findViewById(id) != null) {
                return window;
            }
        }
        return null;
    }

    /** A stroke through its middle (or a tap) on a window, from one point of the view to another. */
    private static void touch(View window, View view, float x, float y, float toX, float toY) {
        // Events go to the window root, so the view's on-screen location is added to the
        // view-relative coordinates.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN is at the start point, MOVE at the midpoint and UP at the end point; for a tap
            // all three coincide.
            float share = action == MotionEvent.ACTION_DOWN ? 0 : action == MotionEvent.ACTION_MOVE ? 0.5f : 1;
            window.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + x + (toX - x) * share,
                    at[1] + y + (toY - y) * share, 0));
        }
        // Runs the main-looper work the touch events queued before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bob: a plain client in the room; his screen packets go through his own ScrShareManager. */
    static class Bob extends ScrShareManagerTest.Network {
        final ConfManagerTest.PlainClient client;
        final ScrShareManager screens = new ScrShareManager();
        /**
         * Holds every frame other than the screen packets, in arrival order; next discards the
         * frames it skips.
         */
        private final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();

        Bob(int port) throws Exception {
            this(new ConfManagerTest.PlainClient(port, "bob", "pass"));
        }

        private Bob(ConfManagerTest.PlainClient client) throws Exception {
            // The Network base class receives Bob's id, and attaching Bob as the callback sends
            // his screen packets through encodeFrame.
            super(client.id);
            this.client = client;
            client.join(ROOM, "");
            screens.attachCallback(this);
            // The reader runs until the socket closes. Each frame is a command and a body, and
            // screen frames 5001 and 5002 go straight to Bob's ScrShareManager.
            new Thread(() -> {
                try {
                    while (true) {
                        Object[] frame = ConfServer.readFrame(client.in);
                        byte[] body = (byte[]) frame[1];
                        if ((Integer) frame[0] == 5001 || (Integer) frame[0] == 5002) {
                            screens.handleMessage((Integer) frame[0], body, body.length);
                        } else {
                            received.add(frame);
                        }
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            }).start();
        }

        @Override
        public int getState() {
            return ROOM;
        }

        @Override
        public synchronized int encodeFrame(char id, short attr, short msgType, byte[] data, int len, boolean ignore) {
            super.encodeFrame(id, attr, msgType, data, len, ignore);
            try {
                ConfServer.writeFrame(client.socket.getOutputStream(), msgType, data, len);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return 0;
        }

        ProtocolBuffer next(int cmd) throws InterruptedException {
            // One 10-second deadline covers all polls. When it has passed, poll gets a
            // non-positive wait and returns null, and the loop fails with the command's number.
            long end = System.currentTimeMillis() + 10000;
            Object[] frame;
            while ((frame = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if ((Integer) frame[0] == cmd) {
                    byte[] body = (byte[]) frame[1];
                    return new ProtocolBuffer(body, body.length, true);
                }
            }
            throw new AssertionError("no " + cmd);
        }

        /** Starts (336) or stops (339) his share. */
        void share(int cmd) {
            // The body holds the room, Bob's id and a long from g.a.
            ProtocolBuffer body = ConfManagerTest.PlainClient.buffer();
            body.writeInt(ROOM);
            body.writeLong(client.id);
            body.writeLong(g.a(client.id, (byte) 3, (byte) 0));
            encodeFrame('\0', (short) 0, (short) cmd, body.getBuffer(), body.getPosition(), true);
        }

        /** Data of a kind to everyone in the room (327). */
        void data(short kind, byte[] data, int length) {
            // The body holds the room, the kind, the sender, true, a zero count of listed ids and
            // then the payload; command 327.
            ProtocolBuffer body = ConfManagerTest.PlainClient.buffer();
            body.writeInt(ROOM);
            body.writeShort(kind);
            body.writeLong(client.id);
            body.writeBoolean(true);
            body.writeInt(0);
            body.writeBytes(data, length);
            encodeFrame('\0', (short) 0, (short) 327, body.getBuffer(), body.getPosition(), true);
        }

        /** The next data to users (328), which is of the kind; positioned at its data. */
        ProtocolBuffer dataOf(short kind) throws InterruptedException {
            // Reads the header of a 328 frame: the room, the kind (asserted), the sender, a
            // boolean and a count of longs to skip. This leaves the reader at the payload.
            ProtocolBuffer in = next(328);
            in.readInt();
            assertEquals(kind, in.readShort());
            in.readLong();
            in.readBoolean();
            for (int n = in.readInt(); n > 0; n--) {
                in.readLong();
            }
            return in;
        }
    }
}
