/*
 * Drives AttendeeActivity and AttendeeDetailsActivity against a ConfServer built from a temporary
 * room file, with this process's ConfManager as one attendee and a PlainClient socket as the
 * other. Each test first calls meet, which waits for a successful login, the joined room and the
 * other attendee's arrival, and only then opens screens. Actions taken on the screens are checked
 * on the wire by reading the PlainClient's next message of a given type. Messages the PlainClient
 * sends are checked by polling ConfManager state and row icons. waitFor is the only
 * synchronisation: it idles the main looper so work posted there runs while the server and client
 * run on their own threads.
 */
package com.wh2007.meeting.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.conf.callback.ConfEventCallback;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.conf.room.ConfManagerTest.PlainClient;
import com.wh2007.mvp.cache.PrefsUtil;
import com.wh2007.open.handler.ProtocolBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.ConfServer;

/**
 * The attendee list and an attendee's details, as this app shows them in room 7 of the stand-in
 * server, with a plain protocol client as the other attendee. Alice is an admin, Bob is not.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendeeActivityTest {
    /**
     * Fetched once when the test object is made; every call in a test goes to this one instance.
     */
    private final ConfManager conf = ConfManager.getInstance();
    private ConfServer server;
    private PlainClient other;
    /**
     * Set by openDetailsOfOther and read again by roles, which lays out the list's second row
     * anew.
     */
    private AttendeeActivity list; // the list the details are opened from

    @Before
    public void setUp() throws Exception {
        // The room file holds two accounts, admin rights for the first, room 7, and a limit of 10
        // for room 7, which shows as the "/10" in the list's title.
        Path file = Files.createTempFile("rooms", ".txt");
        Files.write(file, Arrays.asList("account alice secret Alice", "account bob pass Bob", "admin alice",
                "room 7 0 - Daily", "limit 7 10"));
        // Port 0 is passed and getPort is read back for every connection afterwards, so no fixed
        // port is assumed.
        server = new ConfServer(0, file);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** This app logs in as one user and joins room 7, then the other user joins it too. */
    private void meet(String user, String password, String otherUser, String otherPassword) throws Exception {
        // The flag is set from the login callback and read by waitFor below.
        AtomicBoolean loggedIn = new AtomicBoolean();
        // A dynamic proxy handles every ConfEventCallback method with the one lambda, returning
        // null, so only sendLoginResult needs to be picked out.
        conf.addListener((ConfEventCallback) Proxy.newProxyInstance(ConfEventCallback.class.getClassLoader(),
                new Class<?>[]{ConfEventCallback.class}, (proxy, method, args) -> {
                    // compareAndSet(false, x) only changes the flag while it is false, so the
                    // first result with code 0 sets it and no later call can clear it.
                    loggedIn.compareAndSet(false, method.getName().equals("sendLoginResult") && (short) args[0] == 0);
                    return null;
                }));
        // configure starts the connection and the login; the result arrives on the proxy above,
        // which is why the wait follows.
        conf.configure(user, password, "127.0.0.1", server.getPort());
        waitFor(loggedIn::get);
        // Asks for room 7 with an empty second argument; getItem turning non-null is the sign used
        // here that this app is in the room.
        conf.setName(7, "");
        waitFor(() -> conf.getItem() != null);
        other = new PlainClient(server.getPort(), otherUser, otherPassword);
        // A 10 second read timeout makes other.read fail with an exception instead of blocking
        // forever when an expected message never comes.
        other.socket.setSoTimeout(10000);
        other.join(7, "");
        // Screens opened after meet list both attendees, because meet returns only once
        // ConfManager itself knows the other id.
        waitFor(() -> conf.hasAttendee(other.id));
    }

    /**
     * Polls every 20 ms for up to 10 seconds. The main looper is idled before each check because
     * ConfManager's callbacks and the screens' updates are posted there and would not run
     * otherwise. The timeout is asserted after the check, so a condition that becomes true on the
     * last poll still passes.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * Views are not laid out without a layout pass here, so on every poll the list is measured and
     * laid out in a 1000x2000 box until there is one child view for each adapter item; the tall
     * box keeps every row of these short lists on screen.
     */
    private static RecyclerView rows(android.app.Activity screen, int id) throws InterruptedException {
        RecyclerView list = screen.findViewById(id);
        waitFor(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            return list.getChildCount() == list.getAdapter().getItemCount();
        });
        return list;
    }

    /**
     * Compares the resource id the drawable was created from, as recorded by its Robolectric
     * shadow, since two drawables for the same resource are not equal objects.
     */
    private static int icon(RecyclerView list, int position) {
        ImageView voice = list.getChildAt(position).findViewById(R.id.im_voice);
        return shadowOf(voice.getDrawable()).getCreatedFromResId();
    }

    /** The other attendee's details, opened from the row the list shows them in (the own row is first). */
    private AttendeeDetailsActivity openDetailsOfOther() throws Exception {
        // A new list screen, kept in the field so roles can lay it out again later.
        list = Robolectric.buildActivity(AttendeeActivity.class).setup().get();
        // Waits on the adapter count, because rows arrive as the attendees reach the screen; 2 is
        // the own row plus the other attendee.
        waitFor(() -> rowsOf(list) == 2);
        // The click records a start intent on the list's shadow; the details screen is built from
        // that intent so it gets the extras the list passed.
        rows(list, R.id.rv_attendee).getChildAt(1).performClick();
        return Robolectric.buildActivity(AttendeeDetailsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static int rowsOf(AttendeeActivity screen) {
        return ((RecyclerView) screen.findViewById(R.id.rv_attendee)).getAdapter().getItemCount();
    }

    /**
     * Finds the row whose tv_name text equals the action label, clicks it and idles so the click's
     * work runs. A label that no row shows, for example an action the role does not offer, ends in
     * an AssertionError naming it.
     */
    private static void click(RecyclerView list, String action) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (action.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
                list.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + action);
    }

    /** The other attendee's role as the open list (laid out again) and details show it. */
    private String roles(AttendeeDetailsActivity details) {
        // Laid out again by hand because new data reaches row views only in a layout pass. The
        // result joins the list row's role and the details screen's role with a space, e.g.
        // "Temporary admin (Temporary admin)".
        RecyclerView rows = list.findViewById(R.id.rv_attendee);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        return ((TextView) rows.getChildAt(1).findViewById(R.id.tv_attendeetype)).getText() + " "
                + ((TextView) details.findViewById(R.id.tv_attendee_type)).getText();
    }

    @Test
    public void listShowsBothAttendeesWithTheCountAndFiltersByName() throws Exception {
        meet("alice", "secret", "bob", "pass");
        AttendeeActivity screen = Robolectric.buildActivity(AttendeeActivity.class).setup().get();
        RecyclerView list = rows(screen, R.id.rv_attendee);
        // Two child views: the own row first, then the other attendee's.
        assertEquals(2, list.getChildCount());
        TextView title = screen.findViewById(R.id.tv_title_center);
        // Two attendees out of the limit of 10 set for room 7 in the room file.
        assertEquals("Members(2/10)", title.getText().toString());
        assertEquals("Alice", ((TextView) list.getChildAt(0).findViewById(R.id.tv_attendeename)).getText().toString());
        assertEquals("Admin", ((TextView) list.getChildAt(0).findViewById(R.id.tv_attendeetype)).getText().toString());
        assertEquals("Participant", ((TextView) list.getChildAt(1).findViewById(R.id.tv_attendeetype)).getText().toString());

        ((TextView) screen.findViewById(R.id.et_search)).setText("OB");
        // "OB" is found inside "Bob" but not in "Alice", so the filter ignores case and matches
        // inside names; the count in the title follows the filtered list.
        assertEquals("Members(1/10)", title.getText().toString());
        assertEquals("Bob", ((TextView) rows(screen, R.id.rv_attendee).getChildAt(0)
                .findViewById(R.id.tv_attendeename)).getText().toString());
    }

    @Test
    public void theInviteLinkOpensTheLoginAtTheServerAndRoomOfTheMeeting() throws Exception {
        // Seeds the saved server addresses before the invite is made; the login screen later
        // reports exactly this address.
        PrefsUtil.addToList("service_address", "127.0.0.1:" + server.getPort()); // as the server-address screen stores it
        meet("alice", "secret", "bob", "pass");
        AttendeeActivity screen = Robolectric.buildActivity(AttendeeActivity.class).setup().get();
        // morePopup is read straight off the activity; its invite item starts a share chooser
        // whose wrapped intent carries the link as EXTRA_TEXT.
        screen.morePopup.getContentView().findViewById(R.id.tv_invite).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        String link = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The link goes straight to CallUpActivity with the permissions it checks already granted;
        // four seconds of looper clock let it move on to the login screen.
        Robolectric.buildActivity(CallUpActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is started with the server, address type and room that the link
        // carried.
        assertEquals("127.0.0.1:" + server.getPort(), login.getStringExtra("addr"));
        assertEquals("1", login.getStringExtra("addrtype")); // not 6501: the server directory, as the login took it
        assertEquals("7", login.getStringExtra("roomID"));
    }

    @Test
    public void micAppliedForOnTheListReachesTheOtherClientAndTheirsShowsHere() throws Exception {
        meet("alice", "secret", "bob", "pass");
        AttendeeActivity screen = Robolectric.buildActivity(AttendeeActivity.class).setup().get();
        RecyclerView list = rows(screen, R.id.rv_attendee);
        // The own row's voice icon starts grey; clicking it sends the request.
        assertEquals(R.drawable.ic_avoice_gray, icon(list, 0));
        list.getChildAt(0).findViewById(R.id.im_voice).performClick();

        // Blocks until a message of type 316 reaches the other client. The int and the first long
        // are skipped; the next long, passed through g.c, must equal this app's getSize value, and
        // the short must be 0.
        ProtocolBuffer granted = other.read(316); // the other client hears of the floor
        granted.readInt();
        granted.readLong();
        assertEquals(conf.getSize(), g.c(granted.readLong()));
        assertEquals(0, granted.readShort());
        // The own row's icon turns blue once the server has answered.
        waitFor(() -> icon(list, 0) == R.drawable.ic_voice_blue);

        // The other client builds the message by hand: room 7, its own id, then g.a of its id with
        // two zero bytes, sent as type 315; this app shows it by turning row 1's icon blue.
        ProtocolBuffer apply = PlainClient.buffer();
        apply.writeInt(7);
        apply.writeLong(other.id);
        apply.writeLong(g.a(other.id, (byte) 0, (byte) 0));
        other.send(315, apply);
        waitFor(() -> icon(list, 1) == R.drawable.ic_voice_blue);
    }

    @Test
    public void hostKicksAnAttendeeOutOfTheRoom() throws Exception {
        meet("alice", "secret", "bob", "pass");
        // This app is the admin account here, so the details screen offers the host's actions.
        AttendeeDetailsActivity details = openDetailsOfOther();
        assertEquals("Bob", ((TextView) details.findViewById(R.id.tv_attendee_name)).getText().toString());
        click(rows(details, R.id.rv_details), "Kick out");

        // Blocks until type 351 arrives: short 6, short 0, then the other client's id.
        ProtocolBuffer notice = other.read(351); // removed from the room
        assertEquals(6, notice.readShort());
        assertEquals(0, notice.readShort());
        assertEquals(other.id, notice.readLong());
        // The screen closes itself once the attendee has left ConfManager's list; the build below
        // checks that a new details screen for the departed id also finishes at once.
        waitFor(() -> !conf.hasAttendee(other.id) && details.isFinishing());
        // Bob's details opened again after he has gone: the page closes
        assertTrue(Robolectric.buildActivity(AttendeeDetailsActivity.class, details.getIntent())
                .setup().get().isFinishing());
    }

    @Test
    public void hostMutesAnAttendeeMakesThemChairAndStopsTheirShare() throws Exception {
        meet("alice", "secret", "bob", "pass");
        AttendeeDetailsActivity details = openDetailsOfOther();
        click(rows(details, R.id.rv_details), "Mute");
        // The mute arrives as type 343: an int, short 345, the target id, another int, then 128
        // and 1. After it, ConfManager shows status bit 128 set for that attendee.
        ProtocolBuffer muted = other.read(343);
        muted.readInt();
        assertEquals(345, muted.readShort());
        assertEquals(other.id, muted.readLong());
        muted.readInt();
        assertEquals(128, muted.readInt());
        assertEquals(1, muted.readInt());
        waitFor(() -> conf.getAttendee(other.id).getStatusBit(128));
        Thread.sleep(300); // past the screen's double-click guard
        // Clicked by label, so this also checks that the row's text has changed from "Mute".
        click(rows(details, R.id.rv_details), "Unmute"); // the row offers the way back
        waitFor(() -> !conf.getAttendee(other.id).getStatusBit(128));

        Thread.sleep(300);
        click(rows(details, R.id.rv_details), "Ask to share the screen");
        // The label on the row differs from what is done: the toast reports an invitation to
        // chair.
        assertEquals("Invited (Bob) to chair", ShadowToast.getTextOfLatestToast());
        // Type 357 carries the target id in its second long and ends with short 0 and true;
        // afterwards isKeyPresent is true for the id and both screens show the temporary admin
        // role.
        ProtocolBuffer chair = other.read(357);
        chair.readInt();
        chair.readLong();
        assertEquals(other.id, chair.readLong());
        assertEquals(0, chair.readShort());
        assertTrue(chair.readBoolean());
        waitFor(() -> conf.isKeyPresent(other.id) && roles(details).equals("Temporary admin (Temporary admin)"));

        // The other client starts sharing by sending type 336 with g.a of its id and byte 3; this
        // app records it as status bit 64.
        ProtocolBuffer share = PlainClient.buffer();
        share.writeInt(7);
        share.writeLong(other.id);
        share.writeLong(g.a(other.id, (byte) 3, (byte) 0));
        other.send(336, share);
        waitFor(() -> conf.getAttendee(other.id).getStatusBit(64));
        Thread.sleep(300);
        click(rows(details, R.id.rv_details), "Stop sharing"); // the chair is taken back
        // Type 340 repeats the g.a value of the share; once it has been handled, bit 64 is clear
        // and isKeyPresent is false for the id.
        ProtocolBuffer stopped = other.read(340);
        stopped.readInt();
        stopped.readLong();
        assertEquals(g.a(other.id, (byte) 3, (byte) 0), stopped.readLong());
        waitFor(() -> !conf.getAttendee(other.id).getStatusBit(64) && !conf.isKeyPresent(other.id));
    }

    @Test
    public void nonHostIsRefusedAKickOut() throws Exception {
        // Roles are swapped: this app logs in as the account without admin rights, and the other
        // client is the admin.
        meet("bob", "pass", "alice", "secret");
        click(rows(openDetailsOfOther(), R.id.rv_details), "Kick out");
        // The toast refuses, the other attendee is still in the room, and isKeyPresent stays false
        // for this app's own getSize value.
        assertEquals("You have no right to do this", ShadowToast.getTextOfLatestToast());
        assertTrue(conf.hasAttendee(other.id));
        assertFalse(conf.isKeyPresent(conf.getSize()));
    }
}
