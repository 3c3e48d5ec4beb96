/*
 * Runs IPConfigActivity and LoginActivity against two local servers. A ConfServer holds one
 * account, an invite code and room 7, and an AppUpdateServer acts as the server directory, listing
 * the ConfServer. In the first two tests the saved address is the directory's port, so a login
 * reaches the conference server through the directory's list. idle both advances the main-looper
 * clock and sleeps in real time, because the servers reply on their own threads while the screens'
 * work is posted to the looper.
 */
package com.wh2007.meeting.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.mvp.cache.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import standin.AppUpdateServer;
import standin.ConfServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private ConfServer conf;
    private AppUpdateServer directory;

    @Before
    public void startServers() throws Exception {
        Path rooms = Files.createTempFile("rooms", ".txt");
        // One account, an invite code tied to room 7, and room 7 itself.
        Files.write(rooms, Arrays.asList("account alice secret Alice", "invite 123456789 7", "room 7 0 - Daily"));
        conf = new ConfServer(0, rooms);
        int port;
        // Opening and closing a socket on port 0 finds a free port, because the directory's own
        // server list has to contain its port before the directory is built.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // the server directory is its own update mirror (no newer version)
        directory = new AppUpdateServer(port, AppUpdateServer.appServerList(conf.getPort(), port), "", new byte[0]);
    }

    @After
    public void stopServers() throws Exception {
        // The directory goes first, then the conference server.
        directory.stop();
        conf.stop();
    }

    /** Runs the main looper (its clock too) while the servers answer on their threads. */
    private static void idle(long ms) throws InterruptedException {
        // Each round moves the looper clock 50 ms and sleeps 50 ms, and at least one round always
        // runs; idle(350) makes about seven rounds.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** A tap, then past the screens' 300 ms double-tap guard. */
    private static void tap(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        idle(350);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Takes the next start recorded on the application's shadow; null when nothing was started.
     */
    private static String nextScreen() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void serverAddressRefusesABadPortAndTheSavedAddressTakesAnAccountLoginToTheHall() throws Exception {
        IPConfigActivity config = Robolectric.buildActivity(IPConfigActivity.class).setup().get();
        type(config, R.id.et_service_address, "127.0.0.1");
        // 70000 is above the highest port, 65535, so the screen shows its port message and stores
        // no address.
        type(config, R.id.et_port, "70000");
        tap(config, R.id.btn_ip_sure);
        assertEquals(config.getString(R.string.pt_ip_switchloginserver_input_port_true), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), PrefsUtil.getStringList("service_address"));
        type(config, R.id.et_port, String.valueOf(directory.getPort()));
        tap(config, R.id.btn_ip_sure);
        // A valid port is stored as host:port in the "service_address" list that the login screen
        // reads.
        assertEquals(Collections.singletonList("127.0.0.1:" + directory.getPort()), PrefsUtil.getStringList("service_address"));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_account, "alice");
        type(login, R.id.et_password, "wrong");
        tap(login, R.id.btn_login);
        // Three seconds for the round trips to the directory and the conference server before the
        // result is checked.
        idle(3000);
        // a wrong password: its message, the progress dialog gone, the login screen left to retry
        assertEquals(g.a(ConfServer.WRONG_LOGIN), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
        type(login, R.id.et_password, "secret");
        tap(login, R.id.btn_login);
        idle(5000);
        assertEquals(HallActivity.class.getName(), nextScreen());
        assertFalse(login.isFinishing()); // beneath the Hall, for its result
    }

    @Test
    public void inviteCodeJoinsItsRoom() throws Exception {
        PrefsUtil.addToList("service_address", "127.0.0.1:" + directory.getPort());
        // joining asks for the microphone first
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The tv_type tap switches the form to the invite code inputs.
        tap(login, R.id.tv_type);
        type(login, R.id.et_code, "123456789");
        // Nine digits are shown in groups of three joined by dashes.
        assertEquals("123-456-789", ((EditText) login.findViewById(R.id.et_code)).getText().toString());
        type(login, R.id.et_nickname, "Carol");
        tap(login, R.id.btn_login);
        idle(5000);
        // The invite code leads straight into RoomActivity, not the hall.
        assertEquals(RoomActivity.class.getName(), nextScreen());
    }

    @Test
    public void emptyAccountEmptyPasswordAndShortInviteCodeShowTheirMessagesAndSendNothing() throws Exception {
        // A bare socket that never answers; it only shows whether a login tried to connect.
        try (ServerSocket server = new ServerSocket(0)) {
            PrefsUtil.addToList("service_address", "127.0.0.1:" + server.getLocalPort());
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            tap(login, R.id.btn_login);
            assertEquals(login.getString(R.string.pt_login_username_is_null), ShadowToast.getTextOfLatestToast());
            type(login, R.id.et_account, "alice");
            tap(login, R.id.btn_login);
            assertEquals(login.getString(R.string.pt_login_pwd_is_null), ShadowToast.getTextOfLatestToast());
            tap(login, R.id.tv_type);
            // Five digits is too short for an invite code.
            type(login, R.id.et_code, "12345");
            type(login, R.id.et_nickname, "Carol");
            tap(login, R.id.btn_login);
            assertEquals(login.getString(R.string.pt_login_invite_code_is_invalid), ShadowToast.getTextOfLatestToast());
            // the inputs stay open and nobody connected to the server
            assertTrue(login.findViewById(R.id.et_code).isEnabled());
            assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
            // accept returns any connection made, even one already waiting; only a timeout after
            // 300 ms shows that no login connected.
            server.setSoTimeout(300);
            try {
                server.accept();
                throw new AssertionError("the login connected to the server");
            } catch (SocketTimeoutException expected) {
                assertNull(nextScreen());
            }
        }
    }
}
