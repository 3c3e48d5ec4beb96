/*
 * Robolectric tests for the meeting room screen. Setup writes two accounts and two rooms, room 7
 * with an end time three seconds ahead and room 8, then restarts ConfManager and logs alice in,
 * waiting on ConfManagerTest's listener. enter joins a room, brings a PlainClient named bob in
 * with his camera open, and builds RoomActivity. The tests click bar buttons by adapter position,
 * send protocol messages or server notices, and then check the views, started intents, toasts, and
 * result code 3 on leaving. The camera and settings tests reuse MoreActivityTest's static helpers.
 */
package com.wh2007.meeting.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.conf.room.ConfManagerTest;
import com.wh2007.conf.room.ConfManagerTest.PlainClient;
import com.wh2007.meeting.event.HeadsetEvent;
import com.wh2007.meeting.service.AppStopService;
import com.wh2007.mvp.cache.PrefsUtil;
import com.wh2007.open.handler.ProtocolBuffer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import projection.ScreenProjection;
import standin.ConfServer;

/**
 * The room as the Hall opens it: alice joins through ConfManager (one per process) against the
 * stand-in conference server, bob is a plain protocol client in the same room.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomActivityTest {
    private ConfServer server;
    private final ConfManager conf = ConfManager.getInstance();
    /**
     * await on this instance blocks until the listener has seen the named callback.
     */
    private final ConfManagerTest base = new ConfManagerTest(); // its listener of ConfManager's events
    private PlainClient bob;
    private ActivityController<RoomActivity> controller;
    private RoomActivity room;

    @Before
    public void setUp() throws Exception {
        Path file = Files.createTempFile("rooms", ".txt");
        Files.write(file, Arrays.asList("account alice secret Alice", "account bob pass Bob",
                "room 7 " + (System.currentTimeMillis() / 1000 + 3) + " - Short", "room 8 0 - Daily", "admin bob"));
        server = new ConfServer(0, file);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // Tests start with the overlay allowed. The overlay test turns it off before entering.
        ShadowSettings.setCanDrawOverlays(true);
        conf.stop(); // the engine lists the device's cameras when it starts
        conf.start();
        conf.addListener(base.listener);
        conf.configure("alice", "secret", "127.0.0.1", server.getPort());
        base.await("sendLoginResult");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // controller stays null when a test never entered a room.
            controller.destroy(); // the room's presenter and audio routes leave the EventBus
        }
        conf.removeListener(base.listener);
        server.stop();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Unlike MoreActivityTest.idleUntil, this runs only main-looper tasks that are already due
        // and does not move the clock.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Joins as the Hall does and opens the room with bob in it, his camera open, as the Hall starts it. */
    private void enter(int roomId) throws Exception {
        conf.setName(roomId, "");
        // Waits for the meeting to start before bob joins, then for bob's user info, so the room
        // opens with both present.
        base.await("onMeetingStart");
        bob = new PlainClient(server.getPort(), "bob", "pass");
        bob.join(roomId, "");
        bob.openCamera();
        base.await("onRoomUserInfo");
        controller = Robolectric.buildActivity(RoomActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RoomActivity.class).putExtras(new Bundle()));
        room = controller.setup().get();
    }

    private RecyclerView buttons() {
        return room.findViewById(R.id.rv_room_buttons);
    }

    private static boolean shows(View view, String text) {
        // Depth-first search for a TextView with exactly this text. Views that are neither
        // TextView nor ViewGroup never match.
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void click(int button) {
        // The bar is scrolled and idled so that the holder at this position is bound before the
        // click.
        buttons().scrollToPosition(button);
        shadowOf(Looper.getMainLooper()).idle();
        buttons().findViewHolderForAdapterPosition(button).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user of the first audio key in bob's next media list, 0 when nobody has the floor. */
    private long nextSpeaker() throws Exception {
        // Blocks for bob's next 3004. A leading varint of 0 means an empty list, and otherwise the
        // first long goes through g.c.
        ProtocolBuffer list = bob.read(3004);
        return list.readVarint() == 0 ? 0 : g.c(list.readLong());
    }

    @Test
    public void opensWithTheButtonBarAndTheAttendeesTile() throws Exception {
        enter(8);
        // The bar must have nine buttons. Bob takes tile 0 and alice tile 1.
        until(() -> buttons().getChildCount() > 0 && buttons().getAdapter().getItemCount() == 9 && shows(room.findViewById(R.id.ml_video_0), "Bob"));
        assertTrue(shows(buttons(), room.getString(R.string.act_menu_apply_for_a_speech)));
        assertTrue(shows(room.findViewById(R.id.ml_video_1), "Alice"));
    }

    @Test
    public void theMicButtonAppliesForAndReleasesTheFloor() throws Exception {
        enter(8);
        until(() -> buttons().getChildCount() > 0 && buttons().getAdapter().getItemCount() == 9);
        long alice = conf.getSize();
        // Button 1 is the mic. It toggles its label, and bob's media list shows alice and then
        // nobody.
        click(1);
        until(() -> shows(buttons(), room.getString(R.string.act_menu_cancel_speech)));
        assertEquals(alice, nextSpeaker());
        click(1);
        until(() -> shows(buttons(), room.getString(R.string.act_menu_apply_for_a_speech)));
        assertEquals(0, nextSpeaker());
    }

    @Test
    public void aChatMessageCountsOnTheChatButtonUntilChatOpens() throws Exception {
        enter(8);
        until(() -> buttons().getChildCount() > 0 && buttons().getAdapter().getItemCount() == 9);
        // A chat from bob to alice's id shows an unread count of "1" on the bar, and opening chat
        // with button 3 clears it.
        bob.chat(conf.getSize(), "hi");
        until(() -> shows(buttons(), "1"));
        click(3);
        assertFalse(shows(buttons(), "1"));
    }

    @Test
    public void theRoomAsksForTheOverlayPermissionAndGoesOnWhenItIsGiven() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        enter(8);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button leads to the overlay settings screen, which is started for a result.
        Intent settings = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(-1, PrefsUtil.getInt2("camera_index")); // no camera without the overlay
        // The permission is granted before the result arrives, so RESULT_CANCELED still lets the
        // front camera open: "camera_index" goes from -1 to 0.
        shadowOf(room).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(0, PrefsUtil.getInt2("camera_index")); // the front camera opens
    }

    /** The camera the room opened, its preview surface created as in a window, delivers frames. */
    private void cameraFrames(int count) throws Exception {
        // Waits until the room has a camera config before creating its preview surface.
        until(() -> !conf.getCameraConfigs().isEmpty());
        room.getSurfaceView().surfaceCreated(room.getSurfaceView().getHolder());
        MoreActivityTest.previewFrames(count);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theOwnCameraReachesBobOnceItOpens() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        enter(8);
        ProtocolBuffer watch = PlainClient.buffer(); // bob subscribes to alice's camera (3002)
        // Bob subscribes with 3002, giving room 8 and a key from g.a of alice's id and two bytes.
        // The video packet must carry the same key.
        long key = g.a(conf.getSize(), (byte) 1, (byte) 0);
        watch.writeInt(8);
        watch.writeLong(key);
        bob.send(3002, watch);
        // Fifteen frames give the camera time to start and send video.
        cameraFrames(15);
        // Bounds the blocking read to ten seconds, so a missing packet fails the test instead of
        // hanging it.
        bob.socket.setSoTimeout(10000);
        ProtocolBuffer video = bob.read(3001);
        video.readInt();
        assertEquals(key, video.readLong());
    }

    @Test
    public void theCameraSettingsSwitchOpensTheOtherCamera() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back camera at id 1. After the restart the engine lists both cameras, and the settings
        // switch on row 17 must return to id 0, the front.
        ShadowCamera.addCameraInfo(1, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        conf.stop(); // listed again with the back camera, which the room then opens
        conf.start();
        conf.configure("alice", "secret", "127.0.0.1", server.getPort());
        base.await("sendLoginResult");
        enter(8);
        cameraFrames(6);
        MoreActivity more = MoreActivityTest.openMore();
        MoreActivityTest.tapRow(more, R.id.rv_more, 19, false);
        UpdateCameraActivity settings = Robolectric.buildActivity(UpdateCameraActivity.class,
                shadowOf(more).getNextStartedActivity()).setup().get();
        MoreActivityTest.tapRow(settings, R.id.rv_camera, 17, false);
        until(() -> conf.getCameraConfigs().size() == 1 && conf.getCameraConfigs().get(0).getCameraId() == 0);
        assertEquals(room.getString(R.string.common_camera_front),
                MoreActivityTest.row(settings, R.id.rv_camera, 17).getValue());
    }

    @Test
    @Config(shadows = {ScreenProjection.ShadowMediaProjectionManager.class,
            ScreenProjection.ShadowMediaProjection.class, ScreenProjection.ShadowScreenImageReader.class})
    public void theCameraIsBackWhenTheOwnShareEnds() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The Hall is built first so that the room opens over it, as in the app.
        Robolectric.buildActivity(HallActivity.class).setup(); // the room opens over the Hall
        enter(8);
        cameraFrames(6);
        until(() -> buttons().getChildCount() > 0 && buttons().getAdapter().getItemCount() == 9);
        click(0); // the own share, its screen capture granted, closes the camera
        until(() -> shadowOf(room).peekNextStartedActivityForResult() != null);
        // RESULT_OK grants the screen capture. The camera configs then empty, meaning the camera
        // closed for the share.
        shadowOf(room).receiveResult(shadowOf(room).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        until(() -> conf.getCameraConfigs().isEmpty());
        click(0); // its end opens it again
        // After the second tap, isRunning must turn false before frames are fed to the reopened
        // camera.
        until(() -> !conf.isRunning());
        cameraFrames(6);
        assertEquals(View.GONE, room.findViewById(R.id.tv_room_tip).getVisibility()); // no "Video is forbidden"
    }

    @Test
    public void theViewModeAndAudioOutputButtonsSwitch() throws Exception {
        enter(8);
        until(() -> buttons().getChildCount() > 0 && buttons().getAdapter().getItemCount() == 9);
        // Button 2 switches the view mode. One state hides ll_videos and the next shows it again.
        click(2);
        until(() -> shows(buttons(), room.getString(R.string.xml_room_video_model)));
        assertEquals(View.GONE, room.findViewById(R.id.ll_videos).getVisibility());
        click(2);
        until(() -> shows(buttons(), room.getString(R.string.xml_room_audio_model)));
        assertEquals(View.VISIBLE, room.findViewById(R.id.ll_videos).getVisibility());

        // Button 4 flips getCode(4) between 0 and 1, and the bar label follows. For example, 1
        // becomes 0 and the bar shows pt_room_audio_input_open.
        int speaker = conf.getCode(4);
        click(4);
        assertEquals(1 - speaker, conf.getCode(4));
        assertTrue(shows(buttons(), room.getString(speaker == 0
                ? R.string.pt_room_audio_input_close : R.string.pt_room_audio_input_open)));
    }

    @Test
    public void theButtonsAndADoubleTapOpenTheOtherScreens() throws Exception {
        enter(8);
        until(() -> buttons().getChildCount() > 0 && shows(room.findViewById(R.id.ml_video_0), "Bob"));
        // Bar positions 3, 5, 7 and 8 pair in order with the screens below. Each started intent is
        // taken off the queue when it is checked.
        int[] buttons = {3, 5, 7, 8};
        Class<?>[] screens = {ChatActivity.class, MultipleVideoPlayActivity.class, AttendeeActivity.class,
                MoreActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(screens[i].getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
        }
        View tile = room.findViewById(R.id.ml_video_0);
        // Two taps at event times 0 and 100 ms, each lifted 50 ms after it went down. Together
        // they count as a double tap that opens bob's single video.
        for (long t : new long[]{0, 100}) {
            tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        Intent single = shadowOf(room).getNextStartedActivity();
        assertEquals(SingleVideoPlayActivity.class.getName(), single.getComponent().getClassName());
        assertEquals(bob.id, single.getLongExtra("id", 0));
    }

    @Test
    public void theMeetingGoesOnInTheBackgroundWithItsNotification() throws Exception {
        enter(8);
        // Going to the background starts AppStopService, which is built here by hand. It runs in
        // the foreground with notification id 110 and is stopped when the room starts again.
        controller.pause().stop();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AppStopService.class.getName(), started.getComponent().getClassName());
        AppStopService service = Robolectric.buildService(AppStopService.class, started).create().startCommand(0, 1).get();
        assertEquals(110, shadowOf(service).getLastForegroundNotificationId());
        controller.start();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(AppStopService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void aWiredHeadsetTakesTheAudioAndGivesItBackToTheSpeaker() throws Exception {
        enter(8);
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        until(audio::isSpeakerphoneOn);
        // Posted as HeadsetReceiver would. The route changes before the next line runs, as the
        // immediate assertion expects.
        audio.setWiredHeadsetOn(true);
        EventBus.getDefault().post(new HeadsetEvent()); // as HeadsetReceiver does
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(room.getString(R.string.pt_room_onaudio_switch_headset), ShadowToast.getTextOfLatestToast());
        audio.setWiredHeadsetOn(false);
        EventBus.getDefault().post(new HeadsetEvent());
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(room.getString(R.string.pt_room_onaudio_open), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hangingUpReturnsToTheHallAndBobSeesTheLeave() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Login and Hall are built under the room, so both must still be open after the hang-up.
        HallActivity hall = Robolectric.buildActivity(HallActivity.class).setup().get();
        enter(8);
        until(() -> buttons().getChildCount() > 0 && buttons().getAdapter().getItemCount() == 9);
        click(6); // hang up, then the dialog's OK
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(room::isFinishing);
        assertEquals(3, shadowOf(room).getResultCode());
        assertFalse(hall.isFinishing() || login.isFinishing()); // back in the Hall, Login beneath it
        // Bob receives 307, which holds an int and then the id of the user who left, here alice.
        ProtocolBuffer left = bob.read(307);
        left.readInt();
        assertEquals(conf.getSize(), left.readLong());
    }

    @Test
    public void theRoomEndsAtItsEndTime() throws Exception {
        enter(7);
        // Each pass moves looper time on by one second and sleeps 100 ms of real time, so room 7's
        // end three seconds after setup is reached well within the limit.
        for (long end = System.currentTimeMillis() + 10000; !room.isFinishing(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(room.getString(R.string.pt_room_signout_three), ShadowToast.getTextOfLatestToast());
        assertEquals(3, shadowOf(room).getResultCode());
    }

    @Test
    public void aKickOutByTheHostReturnsToTheHallWithItsMessage() throws Exception {
        enter(8);
        // Bob sends 350 with room 8, his own id and then alice's id, and the room closes with the
        // kick-out message.
        ProtocolBuffer kick = PlainClient.buffer();
        kick.writeInt(8);
        kick.writeLong(bob.id);
        kick.writeLong(conf.getSize());
        bob.send(350, kick);
        until(room::isFinishing);
        assertEquals(room.getString(R.string.notice_you_are_invited_out) + room.getString(R.string.pt_room_signout_five),
                ShadowToast.getTextOfLatestToast());
        assertEquals(3, shadowOf(room).getResultCode());
    }

    @Test
    public void aDeletedAccountReturnsToLoginWithItsMessage() throws Exception {
        enter(8);
        // Notice 1 sends the room back to Login, while notice 5 in the next test returns it to the
        // Hall with result code 3.
        server.notice(conf.getSize(), 1);
        until(room::isFinishing);
        assertEquals(room.getString(R.string.notice_count_has_been_delete), ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(room).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void aClosedRoomReturnsToTheHall() throws Exception {
        enter(8);
        server.notice(conf.getSize(), 5);
        until(room::isFinishing);
        assertEquals(room.getString(R.string.notice_room_has_been_closed), ShadowToast.getTextOfLatestToast());
        assertEquals(3, shadowOf(room).getResultCode());
    }
}
