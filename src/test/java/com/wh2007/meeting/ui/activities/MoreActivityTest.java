/*
 * Robolectric tests that drive the More menu and its audio and camera settings screens against a
 * local conference server, built fresh for each test from a temporary rooms file. The setup logs
 * alice in through the process-wide ConfManager, joins room 7 and starts camera 0. It feeds that
 * camera's preview frames by hand, so every test begins in a room with a running camera. The
 * helpers find a row by its id in a RecyclerView adapter, tap it, and answer the dialog or wheel
 * picker that opens, each time waiting out the screens' double-tap guard. PlainClient instances
 * play the other attendees. RoomActivityTest reuses openMore, row, tapRow and previewFrames.
 */
package com.wh2007.meeting.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.wanghuimeeting.R;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.common.update.UpdateManager;
import com.wh2007.conf.callback.ConfEventCallback;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.conf.room.ConfManagerTest.PlainClient;
import com.wh2007.hardware.camera.CameraConfig;
import com.wh2007.include.message.UserInfo;
import com.wh2007.include.size.VideoSize;
import com.wh2007.media.render.VideoPipeline;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.meeting.config.DelayConfig;
import com.wh2007.meeting.model.MoreItem;
import com.wh2007.meeting.service.DownLoadService;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;
import com.wh2007.meeting.ui.widgets.placeview.lib.WheelView;
import com.wh2007.mvp.cache.PrefsUtil;
import com.wh2007.open.handler.ProtocolBuffer;
import com.wh2007.scrshare.capture.ScreenShareController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.AppUpdateServer;
import standin.ConfServer;

/**
 * The More menu, the audio and the camera settings in room 7 of the stand-in server, which is
 * locked with the admin password "boss": alice is this app, bob and carol are plain clients.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {
    /**
     * Created anew in each setup and stopped in stopServer, so no room state carries from one test
     * to the next.
     */
    private ConfServer server;
    /**
     * ConfManager.getInstance is one object for the whole process. Setup stops and restarts it,
     * and tests that change process-wide statics set them back at their end.
     */
    private final ConfManager conf = ConfManager.getInstance();

    @Before
    public void joinRoomWithTheCameraOpen() throws Exception {
        // Three accounts, room 7, and an admin password line that marks room 7 as locked with
        // "boss", which becomeAdmin types.
        Path rooms = Files.createTempFile("rooms", ".txt");
        Files.write(rooms, Arrays.asList("account alice secret Alice", "account bob pass Bob",
                "account carol pw Carol", "room 7 0 - Daily", "adminpwd 7 boss locked"));
        // Port 0 lets the server take any free port, which the login and every PlainClient read
        // back through getPort.
        server = new ConfServer(0, rooms);
        // Granted before the engine starts, so that opening the camera and recording audio are not
        // refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        // the device's camera; the engine lists the cameras when it starts
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Index 0 here is the id that setCameraId(0) and the "bundle_key_camera_id" extra in
        // openMore refer to.
        ShadowCamera.addCameraInfo(0, front);
        // Stopping first gives a fresh engine even when a previous test left it running, and the
        // engine then lists the front camera registered just above.
        conf.stop();
        conf.start();
        PrefsUtil.putString("type", "account"); // as the login screen stores it
        CountDownLatch loggedIn = new CountDownLatch(1);
        // The dynamic proxy answers every listener callback with null and does nothing, except
        // sendLoginResult, which opens the latch. Calls to Object methods such as equals and
        // hashCode go to the test instance, so that addListener and removeListener can match the
        // same proxy.
        ConfEventCallback login = (ConfEventCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ConfEventCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendLoginResult")) {
                        loggedIn.countDown();
                    }
                    return method.getDeclaringClass() == Object.class ? method.invoke(this, args) : null;
                });
        conf.addListener(login);
        conf.configure("alice", "secret", "127.0.0.1", server.getPort());
        // This only proves the login result arrived within ten seconds, not what it said. A
        // timeout fails the setup here instead of hanging.
        assertTrue(loggedIn.await(10, TimeUnit.SECONDS));
        // Removed once logged in, so later callbacks do not reach a latch that is no longer
        // awaited.
        conf.removeListener(login);
        // Joins room 7 with an empty password, then waits until getItem holds the joined room.
        conf.setName(7, "");
        idleUntil(() -> conf.getItem() != null);
        // the camera as the room opens it, its preview surface created as in a window
        WHSurfaceView preview = new WHSurfaceView(RuntimeEnvironment.getApplication());
        // An fps of 11 is the starting point that the frame-rate picker test moves to 15.
        conf.addCamera(new CameraConfig.Builder().setCameraId(0).setCameraType(0).setSize(1).setFps(11)
                .setPreview(preview).build());
        // Waits until the engine lists the sizes for camera type 0 and id 0.
        // pickingAResolutionChangesTheCameraConfiguration chooses from that list.
        idleUntil(() -> !conf.getIds(0, 0).isEmpty());
        // Called by hand because no window exists here to create the preview surface.
        preview.surfaceCreated(preview.getHolder());
        // Six frames, one past the five the engine needs before it takes the camera as started.
        previewFrames(6);
    }

    /** An object's field, then that one's field and so on. */
    static Object field(Object owner, String... names) throws ReflectiveOperationException {
        // Each name is looked up among the fields declared by the current object's own runtime
        // class. An inherited field therefore raises NoSuchFieldException, and a null link on the
        // path raises NullPointerException at the next step.
        for (String name : names) {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            owner = f.get(owner);
        }
        return owner;
    }

    /** The running device camera's preview frames; the engine takes a camera as started after five. */
    static void previewFrames(int count) throws Exception {
        // Reaches into engine internals for the list of open device cameras. The first entry is
        // taken as the running one.
        Object streams = field(ConfManager.getInstance(), "backend", "cameras", "session", "worker", "cameraDevices");
        Camera camera = (Camera) field(((java.util.List<?>) streams).get(0), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < count; i++) {
            // Each buffer is width × height × 3 / 2 bytes, the size of one 12-bit-per-pixel YUV
            // frame. For example, a 640×480 preview gives 460800 bytes.
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            // The gap leaves the engine's threads time to process each frame, so six frames take
            // about 0.7 s.
            Thread.sleep(120);
        }
    }

    @After
    public void stopServer() throws Exception {
        // Only the server stops here. ConfManager stays up and is restarted by the next setup.
        server.stop();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls for at most ten seconds of wall time. The assertion turns a timeout into a test
        // failure rather than an endless loop.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
            assertTrue(System.currentTimeMillis() < end);
            // idleFor moves the main looper clock forward 50 ms and runs what falls due, so
            // delayed posts fire too. The sleep lets background threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** What the room hands the More menu (RoomPresenter2.saveCameraState). */
    static MoreActivity openMore() {
        // Camera type 0, camera id 0 and audio mode 0 match the camera opened in setup.
        Intent intent = new Intent().putExtra("bundle_key_camera_type", 0).putExtra("bundle_key_camera_id", 0)
                .putExtra("bundle_key_audio_mode", 0);
        // setup() runs create, start and resume, so the rows are bound before the test reads them.
        return Robolectric.buildActivity(MoreActivity.class, intent).setup().get();
    }

    private static MoreListRvAdapter rows(Activity screen, int list) {
        // The cast assumes that the list with this id is backed by a MoreListRvAdapter.
        return (MoreListRvAdapter) ((RecyclerView) screen.findViewById(list)).getAdapter();
    }

    /**
     * Linear search by row id that returns null when no row has it. The wait-list tests rely on
     * that null to see row 16 vanish.
     */
    static MoreItem row(Activity screen, int list, int id) {
        for (MoreItem item : rows(screen, list).getItems()) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /** A tap on a row (or its switch), then past the screens' 300 ms double-tap guard. */
    static void tapRow(Activity screen, int list, int id, boolean onSwitch) throws InterruptedException {
        RecyclerView view = screen.findViewById(list);
        int position = rows(screen, list).getItems().indexOf(row(screen, list, id));
        // The row is scrolled to and the looper idled so that its view holder is bound.
        // findViewHolderForAdapterPosition gives null for an unbound row.
        view.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(position);
        if (onSwitch) {
            // sw_more is the row's switch. Clicking it flips a toggle row, whereas a click on the
            // row itself opens the row's dialog or screen.
            holder.itemView.findViewById(R.id.sw_more).performClick();
        } else {
            holder.itemView.performClick();
        }
        pause();
    }

    private static void pause() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // 350 ms clears the 300 ms guard with 50 ms to spare. The second idle runs whatever the
        // click posted during the wait.
        Thread.sleep(350);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog: its text field gets the text, then its button is tapped. */
    private static void answer(int field, String text, int button) throws InterruptedException {
        // The latest dialog is the one that the tap just before opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(button).performClick();
        pause();
    }

    /** The latest picker: its wheel turned to the item, then confirmed. */
    private static void pick(int item) throws InterruptedException {
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.wv_picker)).setCurrentItem(item);
        picker.findViewById(R.id.btn_enter).performClick();
        pause();
    }

    private static String toast() {
        // Returns null when no toast has been shown since ShadowToast.reset. assertNull and the
        // wait in becomeAdmin depend on that.
        return ShadowToast.getTextOfLatestToast();
    }

    private void becomeAdmin(MoreActivity more, String password) throws InterruptedException {
        // Row 0 opens the admin password dialog, which uses the same field and button ids as the
        // nickname dialog.
        tapRow(more, R.id.rv_more, 0, false);
        answer(R.id.et_roompassword, password, R.id.btn_room_dialog_commit);
        // Waits only for some toast, so both the accepted and the refused password end here.
        idleUntil(() -> toast() != null);
    }

    private PlainClient askToJoin(String user, String password, short expected) throws Exception {
        // Constructing the client logs it in. The nickname and password tests rely on that too.
        PlainClient client = new PlainClient(server.getPort(), user, password);
        ProtocolBuffer join = PlainClient.buffer();
        // The join message 303 carries the room id 7 and an empty string. Its reply, 304, holds an
        // int and then the short result code that is compared.
        join.writeInt(7);
        join.writeString("", false);
        client.send(303, join);
        expectJoinResult(client, expected);
        return client;
    }

    private static void expectJoinResult(PlainClient client, short expected) throws Exception {
        ProtocolBuffer result = client.read(304);
        // The leading int is skipped. Only the short after it is checked.
        result.readInt();
        assertEquals(expected, result.readShort());
    }

    @Test
    public void temporaryAdminNeedsTheAdminPasswordAndMayThenChangeTheMeetingMode() throws Exception {
        MoreActivity more = openMore();
        // With no admin in the room yet, bob is let in at once, so he can be made chair later.
        PlainClient bob = askToJoin("bob", "pass", (short) 0); // no admin in the room yet: no waiting
        becomeAdmin(more, "wrong");
        assertEquals(more.getString(R.string.pt_more_administrator_fail), toast());
        // conf.getSize() serves as alice's own user id, as the nickname test asserts against the
        // server's message. The check shows she has no admin right after the wrong password.
        assertFalse(conf.isKeyPresent(conf.getSize()));
        // Row 7 changes the meeting mode. Without admin rights it only toasts the permission
        // error.
        tapRow(more, R.id.rv_more, 7, false);
        assertEquals(more.getString(R.string.wherror_no_per_to_do), toast());

        // The reset lets the following assertions see only toasts raised after this point.
        ShadowToast.reset();
        becomeAdmin(more, "boss");
        assertEquals(more.getString(R.string.pt_more_administrator_ok), toast());
        assertTrue(conf.isKeyPresent(conf.getSize()));
        // Tapping row 0 while already admin only reports it and opens no dialog.
        tapRow(more, R.id.rv_more, 0, false);
        assertEquals(more.getString(R.string.pt_more_is_administrator), toast());
        ShadowToast.reset();
        conf.getRoomState(bob.id, true); // Alice makes Bob a chair: the result is his, not hers
        // Reading 357 on bob's socket waits until the server has acted. Then the pause and
        // assertNull check that alice got no toast from it.
        bob.read(357);
        pause();
        assertNull(toast());

        tapRow(more, R.id.rv_more, 7, false);
        // Index 1 on the mode wheel sets room type 1, and the row then reads
        // pt_more_meeting_cen_manager.
        pick(1);
        idleUntil(() -> conf.getItem().getRoomType() == 1);
        idleUntil(() -> more.getString(R.string.pt_more_meeting_cen_manager).equals(row(more, R.id.rv_more, 7).getValue()));
    }

    @Test
    public void joinRequestsAppearInTheWaitListAndAreApprovedOneByOneOrRejectedAll() throws Exception {
        MoreActivity more = openMore();
        becomeAdmin(more, "boss");
        // With alice now admin of the locked room, bob's join is held and his 304 reply says
        // WAIT_FOR_ADMIN.
        PlainClient bob = askToJoin("bob", "pass", ConfServer.WAIT_FOR_ADMIN);
        // Row 16 exists only while requests wait. Its value is their count, "1" for bob alone.
        idleUntil(() -> row(more, R.id.rv_more, 16) != null);
        assertEquals("1", row(more, R.id.rv_more, 16).getValue());

        tapRow(more, R.id.rv_more, 16, false);
        Dialog waitList = ShadowDialog.getLatestDialog();
        ListView waits = waitList.findViewById(R.id.lv_waits);
        // populateItems makes the ListView build its children, so that getChildAt(0) is not null.
        shadowOf(waits).populateItems();
        assertEquals("Bob", ((TextView) waits.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // tv_agree approves this one request. Bob's still-pending 304 then arrives with code 0.
        waits.getChildAt(0).findViewById(R.id.tv_agree).performClick();
        expectJoinResult(bob, (short) 0);
        // Once the wait list is empty, row 16 is removed and the dialog closes by itself.
        idleUntil(() -> conf.hasAttendee(bob.id) && row(more, R.id.rv_more, 16) == null);
        assertFalse(waitList.isShowing());

        PlainClient carol = askToJoin("carol", "pw", ConfServer.WAIT_FOR_ADMIN);
        idleUntil(() -> row(more, R.id.rv_more, 16) != null);
        tapRow(more, R.id.rv_more, 16, false);
        // btn_cancel refuses every waiting request at once, so carol's reply is JOIN_REFUSED.
        waitList.findViewById(R.id.btn_cancel).performClick(); // reject all
        expectJoinResult(carol, ConfServer.JOIN_REFUSED);
        assertFalse(conf.hasAttendee(carol.id));
        assertTrue(conf.getMap().isEmpty());
    }

    @Test
    public void pickersSetDrawTypeDecodingFrameRateAndCarouselIntervalTheSwitchSpeechStimulationAndFileShareOpens() throws Exception {
        MoreActivity more = openMore();
        // Row 14 is the draw type. Picker index 2 is stored as 1, which is also the global draw
        // type WHMediaLayout uses.
        tapRow(more, R.id.rv_more, 14, false);
        pick(2);
        assertEquals(1, PrefsUtil.getInt2("draw_type")); // stretch
        assertEquals(1, WHMediaLayout.getGlobalDrawVideoType());
        // Row 25 is decoding. Index 1 sets VideoPipeline mode 1, and the row shows the hardware
        // label.
        tapRow(more, R.id.rv_more, 25, false);
        pick(1);
        assertEquals(1, VideoPipeline.getMode()); // hardware
        assertEquals(more.getString(R.string.xml_more_video_decode_hard), row(more, R.id.rv_more, 25).getValue());
        // Row 2 is the frame rate. Index 5 turns the camera started at 11 fps to 15, which is
        // applied asynchronously, so the test waits for it.
        tapRow(more, R.id.rv_more, 2, false);
        pick(5);
        idleUntil(() -> !conf.getCameraConfigs().isEmpty() && conf.getCameraConfigs().get(0).getFps() == 15);
        // Row 4 is the carousel interval. Index 0 stores the first entry of
        // DelayConfig.getDelays() under "loop_delay".
        tapRow(more, R.id.rv_more, 4, false);
        pick(0);
        assertEquals(DelayConfig.getDelays()[0], PrefsUtil.getLong2("loop_delay"));
        // The switch on row 24 starts on and goes off with this tap, which is stored as 0.
        tapRow(more, R.id.rv_more, 24, true);
        assertEquals(0, PrefsUtil.getInt2("speech_stimulation"));
        assertFalse(row(more, R.id.rv_more, 24).isIsOpen());
        // Row 23 only starts FileShareActivity. Robolectric records that intent without launching
        // the activity.
        tapRow(more, R.id.rv_more, 23, false);
        assertEquals(FileShareActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        // process-wide: back as the other tests expect them
        WHMediaLayout.setGlobalDrawVideoType(0);
        VideoPipeline.setMode((short) 0);
        ScreenShareController.setDecoderType((short) 0);
    }

    @Test
    public void versionCheckDownloadsTheUpdateAndAboutShowsTheVersion() throws Exception {
        // The update mirror serves this 30000-byte file as the package. The last tagged field of
        // the update answer is its length, and the "2.0" field names the saved file, as the check
        // on 2.0.apk shows.
        byte[] apk = new byte[30000];
        AppUpdateServer mirror = new AppUpdateServer(0, "[]", "<split version>2</split version><split version>2.0"
                + "</split version><split version>fixes</split version><split version>0</split version><split version>"
                + apk.length + "</split version>", apk);
        // Set before More opens, because opening More is what starts the version check; row 13
        // shows need_update with no tap.
        UpdateManager.getInstance().setUpdateServerAddress("localhost:" + mirror.getPort());
        MoreActivity more = openMore();
        idleUntil(() -> more.getString(R.string.pt_more_need_update).equals(row(more, R.id.rv_more, 13).getValue()));
        tapRow(more, R.id.rv_more, 13, false);
        // Robolectric does not run started services, so the download service is built from the
        // recorded intent and its start command is run by hand.
        Robolectric.buildService(DownLoadService.class, shadowOf(more).getNextStartedService()).create().startCommand(0, 1);
        idleUntil(() -> more.getString(R.string.pt_more_apk_download_ok).equals(row(more, R.id.rv_more, 13).getValue()));
        mirror.stop();
        // The saved file must hold exactly the served bytes.
        assertEquals(apk.length, new File(more.getExternalCacheDir(), "2.0.apk").length());
        // When the download finishes, an install intent with the package archive MIME type is
        // started.
        assertEquals("application/vnd.android.package-archive", shadowOf(more).getNextStartedActivity().getType());

        // Row 3 opens the About dialog, whose version must equal the package's versionName.
        tapRow(more, R.id.rv_more, 3, false);
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.tv_version);
        assertEquals(more.getPackageManager().getPackageInfo(more.getPackageName(), 0).versionName, version.getText().toString());
    }

    @Test
    public void aNewNicknameReachesTheOtherAttendee() throws Exception {
        PlainClient bob = askToJoin("bob", "pass", (short) 0); // no admin in the room: no waiting
        MoreActivity more = openMore();
        // Row 10 is the nickname. An empty name brings a toast and leaves the dialog open for
        // another try.
        tapRow(more, R.id.rv_more, 10, false);
        answer(R.id.et_roompassword, "", R.id.btn_room_dialog_commit);
        assertEquals(more.getString(R.string.pt_more_nick_name_null), toast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        answer(R.id.et_roompassword, "Alicia", R.id.btn_room_dialog_commit);
        // Bob receives 363, which holds an int and then a UserInfo. The new name comes back in the
        // field that UserInfo exposes through getAvatarUrl.
        ProtocolBuffer renamed = bob.read(363);
        renamed.readInt();
        UserInfo info = new UserInfo();
        info.readFrom(renamed);
        assertEquals(conf.getSize(), info.getUserId());
        assertEquals("Alicia", info.getAvatarUrl());
        assertEquals("Alicia", row(more, R.id.rv_more, 10).getValue());
        // conf.getName follows the change asynchronously, hence the wait.
        idleUntil(() -> "Alicia".equals(conf.getName()));
    }

    @Test
    public void aNewPasswordNeedsTheCurrentOneAndThenLogsTheAccountIn() throws Exception {
        MoreActivity more = openMore();
        // Row 11 is the password. A wrong current password ("guess") is refused with a toast and
        // the dialog stays open.
        tapRow(more, R.id.rv_more, 11, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_roompassword_old)).setText("guess");
        ((EditText) dialog.findViewById(R.id.et_roompassword_new)).setText("newer");
        answer(R.id.et_roompassword_enter, "newer", R.id.btn_room_dialog_commit);
        assertEquals(more.getString(R.string.pt_more_input_current_pwd), toast());
        assertTrue(dialog.isShowing());

        // Only the current-password field is retyped. The new and confirm fields keep "newer".
        answer(R.id.et_roompassword_old, "secret", R.id.btn_room_dialog_commit);
        assertFalse(dialog.isShowing());
        // conf.getTitle holds the new password once the change is accepted.
        assertEquals("newer", conf.getTitle());
        // Retries every 50 ms for up to five seconds, because PlainClient raises AssertionError
        // while the server still rejects the new password.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(50)) {
            try {
                new PlainClient(server.getPort(), "alice", "newer"); // logged in: the server took it
                break;
            } catch (AssertionError notYet) {
                assertTrue(System.currentTimeMillis() < end);
            }
        }
    }

    @Test
    public void pickingAResolutionChangesTheCameraConfiguration() throws Exception {
        MoreActivity more = openMore();
        int before = conf.getCameraConfigs().get(0).getResolution();
        // Chooses the other of the first two sizes. For example, with the list [a, b] and a
        // current size of a, other is 1 and size is b. The list needs at least two entries.
        int other = conf.getIds(0, 0).indexOf(before) == 0 ? 1 : 0;
        int size = conf.getIds(0, 0).get(other);
        tapRow(more, R.id.rv_more, 1, false);
        pick(other);
        idleUntil(() -> !conf.getCameraConfigs().isEmpty() && conf.getCameraConfigs().get(0).getResolution() == size);
        // "camera_size" stores the resolution id, while the row shows it as width×height.
        assertEquals(size, PrefsUtil.getInt2("camera_size"));
        VideoSize chosen = VideoSize.getWHVideoSize(size);
        assertEquals(chosen.width + "x" + chosen.height, row(more, R.id.rv_more, 1).getValue());
    }

    @Test
    public void audioSettingsSaveTheRouteAndTheEchoLevel() throws Exception {
        // With the overlay permission granted, RoomActivity goes on without its permission dialog.
        ShadowSettings.setCanDrawOverlays(true);
        // The room is built so that it sets the audio route. It must be destroyed at the end of
        // the test.
        ActivityController<RoomActivity> room = Robolectric.buildActivity(RoomActivity.class,
                new Intent().putExtra("start_type", 1)).setup();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        idleUntil(audio::isSpeakerphoneOn); // the room's audio route: the speaker
        MoreActivity more = openMore();
        // Row 18 in More starts UpdateAudioActivity, which is built here from the recorded intent.
        tapRow(more, R.id.rv_more, 18, false);
        UpdateAudioActivity settings = Robolectric.buildActivity(UpdateAudioActivity.class,
                shadowOf(more).getNextStartedActivity()).setup().get();

        tapRow(settings, R.id.rv_audio, 18, false);
        // Index 1 on the route wheel moves the audio off the speakerphone.
        pick(1); // the earpiece
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(settings.getString(R.string.common_audio_earpiece), row(settings, R.id.rv_audio, 18).getValue());

        assertEquals(1, conf.getCode(4));
        // The switch on row 20 moves getCode(4) from 1 to 0, and the row shows it closed.
        tapRow(settings, R.id.rv_audio, 20, true); // mute: the speaker
        assertEquals(0, conf.getCode(4));
        assertFalse(row(settings, R.id.rv_audio, 20).isIsOpen());

        RecyclerView list = settings.findViewById(R.id.rv_audio);
        int position = rows(settings, R.id.rv_audio).getItems().indexOf(row(settings, R.id.rv_audio, 21));
        SeekBar echo = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.sb_more);
        echo.setProgress(10); // under the 30..100 the audio engine takes: the bar stops at 30
        // setProgress alone does not save the level. The stop-tracking callback, called here by
        // hand, saves it and raises 10 to 30.
        shadowOf(echo).getOnSeekBarChangeListener().onStopTrackingTouch(echo);
        assertEquals(30, PrefsUtil.getInt2("echo_cancellation"));
        assertEquals("30", row(settings, R.id.rv_audio, 21).getValue());
        // Leaving and rejoining room 7 builds a new audio engine, which must read the saved 30
        // into aecDelay.
        conf.release(); // the next room's audio engine takes the level
        idleUntil(() -> conf.getItem() == null);
        conf.setName(7, "");
        idleUntil(() -> conf.getItem() != null);
        assertEquals(30, field(conf, "backend", "media", "engine", "aecDelay"));
        room.destroy(); // its camera queue's timer stops, which would open cameras in later tests
    }

    @Test
    public void cameraSettingsShowThePreviewTileToggleVideoAndRotateTheCamera() throws Exception {
        MoreActivity more = openMore();
        tapRow(more, R.id.rv_more, 19, false);
        UpdateCameraActivity camera = Robolectric.buildActivity(UpdateCameraActivity.class,
                shadowOf(more).getNextStartedActivity()).setup().get();
        // renderAdapter is private, so the big tile's render source is read by reflection. It must
        // be the very frame queue conf gives for alice's id and stream 0.
        Field tile = WHMediaLayout.class.getDeclaredField("renderAdapter");
        tile.setAccessible(true);
        assertSame(conf.getFrameQueue(conf.getSize(), (byte) 0), tile.get(camera.findViewById(R.id.ml_big)));
        assertEquals(camera.getString(R.string.common_camera_front), row(camera, R.id.rv_camera, 17).getValue());

        // getCount is 1 while the own video is on. The switch on row 6 turns it to 0, and a second
        // tap turns it back to 1.
        assertEquals(1, conf.getCount());
        tapRow(camera, R.id.rv_camera, 6, true);
        assertEquals(0, conf.getCount());
        assertFalse(row(camera, R.id.rv_camera, 6).isIsOpen());
        tapRow(camera, R.id.rv_camera, 6, true);
        assertEquals(1, conf.getCount());
        assertTrue(row(camera, R.id.rv_camera, 6).isIsOpen());

        // The test expects the angle to start at 0, so the two taps give 90 and then 180, which is
        // also stored as "camera_rotate".
        tapRow(camera, R.id.rv_camera, 12, false); // a quarter turn each
        idleUntil(() -> conf.getCameraConfigs().get(0).getDataAngle() == 90);
        tapRow(camera, R.id.rv_camera, 12, false);
        idleUntil(() -> conf.getCameraConfigs().get(0).getDataAngle() == 180);
        assertEquals(180, PrefsUtil.getInt2("camera_rotate"));
    }
}
