/*
 * Drives the room's single-video and carousel screens through a local conference server, with
 * Alice as this app's user and Bob and Carol as protocol clients whose media engines send
 * pictures. The setup logs Alice in, joins room 7, opens the room screen, adds both attendees and
 * waits until this app holds a frame queue for each. The shared events queue records every
 * conference callback by name, in arrival order; await consumes it, and idleUntil runs main-looper
 * work until a condition holds. Screens and engines opened along the way are kept in lists so
 * leave can close them after each test.
 */
package com.wh2007.meeting.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.conf.callback.ConfEventCallback;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.conf.room.ConfManagerTest.PlainClient;
import com.wh2007.include.message.RoomAttr;
import com.wh2007.include.packet.MediaFrame;
import com.wh2007.media.MediaManager;
import com.wh2007.media.render.FrameQueue;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.meeting.ui.widgets.placeview.lib.WheelView;
import com.wh2007.open.handler.ProtocolBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.ConfServer;

/**
 * The single-video and carousel screens in a room of the stand-in conference server, opened over
 * the room screen; the other attendees are plain protocol clients with media engines of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest {
    private ConfServer server;
    private ConfManager conf;
    /**
     * Filled in the order attendee() is called, so Bob's engine is always at index 0 and Carol's
     * at 1.
     */
    private final List<MediaManager> engines = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private PlainClient bob, carol;

    @Before
    public void joinTheRoom() throws Exception {
        Path rooms = Files.createTempFile("rooms", ".txt");
        Files.write(rooms, Arrays.asList("account alice secret Alice", "account bob pass Bob",
                "account carol pass Carol", "room 7 0 - Daily"));
        server = new ConfServer(0, rooms);
        conf = ConfManager.getInstance();
        conf.addListener((ConfEventCallback) Proxy.newProxyInstance(ConfEventCallback.class.getClassLoader(),
                new Class<?>[]{ConfEventCallback.class}, (proxy, method, args) -> {
                    // Only the method name is kept; arguments are dropped, so a test can wait for
                    // a kind of callback but not for a particular payload.
                    events.add(method.getName());
                    // Object's own methods (equals, hashCode, toString) go to the test instance so
                    // the proxy behaves as an ordinary listener object; every callback method just
                    // records its name and returns null.
                    return method.getDeclaringClass() == Object.class ? method.invoke(this, args) : null;
                }));
        conf.configure("alice", "secret", "127.0.0.1", server.getPort());
        // The login result must come before the room is entered, and the meeting start before the
        // room screen is opened.
        await("sendLoginResult");
        conf.setName(7, "");
        await("onMeetingStart");
        open(RoomActivity.class, null);
        bob = attendee("bob");
        carol = attendee("carol");
        // the room has taken both attendees' videos
        idleUntil(() -> conf.getFrameQueue(bob.id, (byte) 0) != null && conf.getFrameQueue(carol.id, (byte) 0) != null);
    }

    @After
    public void leave() throws Exception {
        // Walks backwards so the screens opened last, which sit on top, are torn down first.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy(); // their video layouts' drawing stops
        }
        for (MediaManager media : engines) {
            media.start(); // MediaManager's start() stops it
        }
        // Stopped last, after the screens and engines that still use its connections.
        server.stop();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs the screen through create, start and resume, so it is live when returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private void await(String name) throws InterruptedException {
        // Waits up to 10 s of wall-clock time; the remaining time is recomputed on every poll.
        for (long end = System.currentTimeMillis() + 10000; ; ) {
            // Every name polled ahead of the wanted one is dropped, so a later await cannot find
            // it.
            if (name.equals(events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS))) {
                return;
            }
            // A poll that times out returns null and fails here once the deadline has passed.
            assertTrue("no " + name, System.currentTimeMillis() < end);
        }
    }

    /** Runs what is due on the main looper, without moving its clock, until the condition holds. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any idling, so one that already holds returns at once;
        // the 20 ms sleep lets network threads deliver between rounds, with a 10 s wall-clock
        // limit.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** An attendee whose camera is open: his engine sends what it is given to those who watch him. */
    private PlainClient attendee(String user) throws Exception {
        PlainClient client = new PlainClient(server.getPort(), user, "pass");
        client.join(7, "");
        client.openCamera();
        // The key built from the client's id is written after that id into the message given to
        // the engine below.
        long key = g.a(client.id, (byte) 1, (byte) 0);
        MediaManager media = new MediaManager();
        engines.add(media);
        media.attachEncoder(client);
        ProtocolBuffer opened = PlainClient.buffer();
        opened.writeLong(client.id);
        opened.writeLong(key);
        // The engine gets this message before the client starts listening, so it is set up when
        // the first request arrives.
        media.readInto(45204, opened.getBuffer(), opened.getPosition());
        client.listen(media);
        return client;
    }

    private static FrameQueue shownQueue(WHMediaLayout layout) {
        try {
            // The layout keeps its queue in a private field, read here by reflection.
            Field adapter = WHMediaLayout.class.getDeclaredField("renderAdapter");
            adapter.setAccessible(true);
            return (FrameQueue) adapter.get(layout);
        } catch (ReflectiveOperationException e) {
            // Rethrown as an assertion failure, so callers need no checked exception and a renamed
            // field fails the test.
            throw new AssertionError(e);
        }
    }

    /** Whether the layout shows the stream this client receives from the attendee. */
    private boolean shows(WHMediaLayout layout, PlainClient attendee) {
        FrameQueue queue = conf.getFrameQueue(attendee.id, (byte) 0);
        // Identity, not equality: the layout must draw the very queue this client fills for that
        // attendee; a missing queue never counts as shown.
        return queue != null && queue == shownQueue(layout);
    }

    private static void tap(SingleVideoPlayActivity activity, long at) {
        // A press and release at the same point, 50 ms apart, with the timestamps given by the
        // caller so two taps can be spaced exactly.
        activity.onTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
        activity.onTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void singleVideoShowsTheOthersFramesAndHidesTheTitleUntilTapped() throws Exception {
        Intent watch = new Intent().putExtra("id", bob.id).putExtra("name", "Bob").putExtra("index", 0);
        SingleVideoPlayActivity screen = open(SingleVideoPlayActivity.class, watch);
        assertEquals("Bob", ((TextView) screen.findViewById(R.id.tv_title_center)).getText().toString());
        assertEquals(View.VISIBLE, screen.mRlTitle.getVisibility());

        idleUntil(() -> shows(screen.mMediaLayout, bob));
        FrameQueue queue = shownQueue(screen.mMediaLayout);
        // With its own owner the test can take frames from the queue alongside the screen.
        queue.addOwner("test"); // the test reads the frames instead of the screen's drawing
        // A 64×48 picture at 1.5 bytes per pixel: 64 × 48 × 3 / 2 = 4608 bytes.
        byte[] picture = new byte[64 * 48 * 3 / 2];
        for (int i = 0; i < picture.length; i++) {
            // A pattern that changes with position, e.g. i = 650 gives 650 % 64 + 650 / 640 = 10 +
            // 1 = 11, so a shifted or truncated copy fails the comparison.
            picture[i] = (byte) (i % 64 + i / 640);
        }
        MediaFrame frame = null;
        // Sends again every 50 ms for up to 5 s, since an early picture may not yet reach the
        // queue.
        for (long end = System.currentTimeMillis() + 5000; frame == null && System.currentTimeMillis() < end; ) {
            MediaManager bobs = engines.get(0);
            bobs.setFlags((short) 0); // the encoder takes the next picture
            // A clone is passed so the engine cannot alter the reference picture compared below.
            bobs.process(0, 0, picture.clone(), picture.length, 64, 48, true, 15);
            Thread.sleep(50);
            frame = queue.getFrame("test");
        }
        assertNotNull(frame);
        // Only the first frame.size bytes are compared, as the frame's array may be longer than
        // its content.
        assertArrayEquals(picture, Arrays.copyOf(frame.data, frame.size));

        // Moves the looper clock forward 5 s with no touch, after which the title bar has hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, screen.mRlTitle.getVisibility());
        tap(screen, SystemClock.uptimeMillis());
        // After a single tap, 400 ms of looper time are enough for the title to come back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, screen.mRlTitle.getVisibility());
        long now = SystemClock.uptimeMillis();
        tap(screen, now);
        // A second tap 100 ms after the first closes the screen.
        tap(screen, now + 100);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void singleVideoClosesWhenTheAttendeeLeaves() throws Exception {
        Intent watch = new Intent().putExtra("id", bob.id).putExtra("name", "Bob").putExtra("index", 0);
        SingleVideoPlayActivity screen = open(SingleVideoPlayActivity.class, watch);
        ProtocolBuffer leave = PlainClient.buffer();
        leave.writeInt(7);
        // The message sent from Bob's client carries room number 7.
        bob.send(306, leave);
        idleUntil(screen::isFinishing);
        assertEquals(screen.getString(R.string.pt_single_video_leave), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheRightToWatchTheSingleVideoLeavesAndTheCarouselRefuses() throws Exception {
        Intent watch = new Intent().putExtra("id", bob.id).putExtra("name", "Bob").putExtra("index", 0);
        SingleVideoPlayActivity single = open(SingleVideoPlayActivity.class, watch);
        RoomAttr rights = new RoomAttr();
        rights.setMaxScore(1); // the attendees' video right taken away
        ProtocolBuffer change = PlainClient.buffer();
        change.writeInt(7);
        change.writeLong(bob.id);
        rights.writeTo(change);
        bob.send(358, change);
        // Losing the right makes the open single-video screen close with its own toast.
        idleUntil(single::isFinishing);
        assertTrue(ShadowToast.showedToast(single.getString(R.string.pt_multip_video_update_single_no_authority)));

        MultipleVideoPlayActivity carousel = open(MultipleVideoPlayActivity.class, null);
        // Opened after the right is gone, the carousel finishes already during setup and shows its
        // refusal toast.
        assertTrue(carousel.isFinishing());
        assertTrue(ShadowToast.showedToast(carousel.getString(R.string.pt_multip_video_no_authority)));
    }

    @Test
    public void carouselMovesOnAtTheChosenIntervalAndStopsWhenPaused() throws Exception {
        MultipleVideoPlayActivity screen = open(MultipleVideoPlayActivity.class, null);
        WHMediaLayout layout = screen.findViewById(R.id.ml_big);
        TextView progress = screen.findViewById(R.id.tv_progress);
        // "1/2" is the first of the two attendees, reached once the carousel has started.
        idleUntil(() -> "1/2".equals(progress.getText().toString()));
        // the room asks for bob's video again: the carousel shows the new stream and keeps it
        conf.countKey(bob.id, (byte) 0);
        idleUntil(() -> shows(layout, bob));

        // the interval: 10 s from the picker, which starts the next step at once
        screen.findViewById(R.id.iv_title_right).performClick();
        screen.optionDialog.findViewById(R.id.tv_option_delay).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.wv_picker)).setCurrentItem(0);
        picker.findViewById(R.id.btn_enter).performClick();
        idleUntil(() -> "2/2".equals(progress.getText().toString()));
        assertTrue(shows(layout, carol));

        // One full interval of looper time brings the carousel back round from 2/2 to 1/2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        idleUntil(() -> "1/2".equals(progress.getText().toString()));
        assertTrue(shows(layout, bob));

        screen.findViewById(R.id.iv_title_right).performClick();
        TextView loop = screen.optionDialog.findViewById(R.id.tv_option_loop);
        loop.performClick();
        assertEquals(screen.getString(R.string.pt_multip_video_loop_start), loop.getText().toString());
        // Cleared so only callbacks that arrive while the carousel is paused are counted.
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Gives network threads time to deliver any callback the 20 s of looper time might have
        // set off.
        Thread.sleep(500);
        assertFalse(events.contains("onIndexSet")); // no video asked for
        // Runs the work already posted, so the progress text is read after any pending update.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1/2", progress.getText().toString());
        // resumed, it moves on at once
        screen.findViewById(R.id.iv_title_right).performClick();
        loop.performClick();
        idleUntil(() -> "2/2".equals(progress.getText().toString()));
    }
}
