/*
 * Logs ConfManager in to a ConfServer built from a temporary room file, then opens HallActivity
 * and checks its room grid, the search, the password dialog, the ways of joining, and leaving. By
 * default the hall shows three rooms: Daily can be joined with a tap, Board asks for a password,
 * and Old is refused. Each test builds its own server through openHall. tearDown destroys the
 * activity before stopping ConfManager and then the server.
 */
package com.wh2007.meeting.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.conf.room.ConfManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ConfServer;

/** The hall against the stand-in conference server: its rooms, the search, and joining by a tap. */
@RunWith(RobolectricTestRunner.class)
public class HallActivityTest {
    private ConfServer server;
    /**
     * Kept so that tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<HallActivity> controller;
    private HallActivity hall;

    /** Logs in to a stand-in server holding these rooms and opens the hall, as Login does. */
    private void openHall(String... rooms) throws Exception {
        // The account line always follows the given room lines, so each test only lists its rooms.
        Path file = Files.createTempFile("rooms", ".txt");
        List<String> lines = new ArrayList<>(Arrays.asList(rooms));
        lines.add("account alice secret Alice");
        Files.write(file, lines);
        server = new ConfServer(0, file);
        ConfManager.getInstance().configure("alice", "secret", "127.0.0.1", server.getPort());
        // getName returning the login name is the sign used here that the login has finished
        // before the hall opens.
        waitFor(() -> "alice".equals(ConfManager.getInstance().getName()));
        controller = Robolectric.buildActivity(HallActivity.class).setup();
        hall = controller.get();
    }

    private void openHall() throws Exception {
        // Board's time is one hour from now in seconds, and Old's is fixed at 1000; the tests
        // below show the hall asking for Board's password and refusing Old.
        openHall("room 7 0 - Daily", "room 8 " + (System.currentTimeMillis() / 1000 + 3600) + " pw Board",
                "room 9 1000 - Old");
        // The grid fills asynchronously, so the hall is used only once three cards are shown.
        waitFor(() -> roomNames().size() == 3);
    }

    @After
    public void tearDown() throws Exception {
        // The activity is destroyed first, while ConfManager still runs; then the manager and the
        // server it talks to are stopped.
        controller.pause().stop().destroy();
        ConfManager.getInstance().stop();
        server.stop();
    }

    /**
     * Checks first, then fails after 10 seconds of wall time. Otherwise it advances the looper
     * clock by 150 ms and sleeps 20 ms, so posts delayed by up to 150 ms also come due within a
     * round.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
        }
    }

    private RecyclerView grid() {
        return hall.findViewById(R.id.rv_hall);
    }

    private List<String> roomNames() {
        List<String> names = new ArrayList<>();
        RecyclerView grid = grid();
        // Children without a room-name view are skipped, so only room cards are counted.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.tv_room_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /**
     * Clicks every card whose name matches, then idles once so the click's work has run when the
     * caller checks.
     */
    private void tap(String room) {
        RecyclerView grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            if (room.equals(((TextView) card.findViewById(R.id.tv_room_name)).getText().toString())) {
                card.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheServersRoomsInTwoColumnsAndTheSearchNarrowsThem() throws Exception {
        openHall();
        assertEquals(Arrays.asList("Daily", "Board", "Old"), roomNames());
        // The first two cards share a top edge and the third lies lower, which makes two columns.
        assertEquals(grid().getChildAt(0).getTop(), grid().getChildAt(1).getTop());
        assertTrue(grid().getChildAt(2).getTop() > grid().getChildAt(1).getTop());
        ((EditText) hall.findViewById(R.id.et_search)).setText(" bo");
        // " bo" still finds Board, so the query is trimmed and case is ignored.
        waitFor(() -> roomNames().size() == 1);
        assertEquals(Arrays.asList("Board"), roomNames());
    }

    @Test
    public void aLockedRoomAsksForThePasswordAndRefusesAWrongOne() throws Exception {
        openHall();
        tap("Board");
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.et_roompassword) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_roompassword)).setText("nope");
        dialog.findViewById(R.id.btn_room_dialog_commit).performClick();
        // The toast is the text g.a gives for ConfServer.ROOM_PASSWORD, which appears only after
        // the wrong password has gone to the server and come back.
        waitFor(() -> g.a(ConfServer.ROOM_PASSWORD).equals(ShadowToast.getTextOfLatestToast()));
        // A refused password starts no screen.
        assertNull(shadowOf(hall).getNextStartedActivity());
    }

    @Test
    public void anOpenRoomOpensTheMeetingRoom() throws Exception {
        openHall();
        tap("Daily");
        assertRoomOpened();
    }

    @Test
    public void theOnlyRoomIsJoinedWithoutATap() throws Exception {
        openHall("room 7 0 - Daily");
        // No tap is made: with a single room the hall starts joining it by itself.
        assertRoomOpened();
    }

    private void assertRoomOpened() throws InterruptedException {
        // Polled with peek so the start stays recorded; the get below then takes it.
        waitFor(() -> shadowOf(hall).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult room = shadowOf(hall).getNextStartedActivityForResult();
        assertEquals(RoomActivity.class.getName(), room.intent.getComponent().getClassName());
        // The room is started for a result with request code 2.
        assertEquals(2, room.requestCode);
    }

    @Test
    public void anEndedRoomIsRefused() throws Exception {
        openHall();
        tap("Old");
        // a join would show its loading dialog at once
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(hall).getNextStartedActivity());
    }

    @Test
    public void theTitlesBackLeavesTheHallForLogin() throws Exception {
        openHall();
        hall.findViewById(R.id.rl_title_left).performClick();
        // Without this idle, ButterKnife does not take the later click.
        shadowOf(Looper.getMainLooper()).idle(); // ButterKnife takes clicks again
        assertTrue(hall.isFinishing());
        // Result code 2 is what this screen leaves on finishing.
        assertEquals(2, shadowOf(hall).getResultCode()); // Login's onActivityResult takes it
    }
}
