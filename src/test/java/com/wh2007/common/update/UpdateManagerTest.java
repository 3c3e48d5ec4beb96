/*
 * Tests the app update flow against an AppUpdateServer started in the test process on a free port,
 * whose address is set on the UpdateManager singleton before each check. Each test starts the
 * server with a version reply and the APK bytes, triggers a check through UpdateManager or an
 * UpdateAgent, then sleeps and drains the main looper until enough callbacks have arrived. Every
 * callback (the PlaybackListener, the EventBus subscriber for download stages, a ControlListener,
 * or agent hooks) appends to the shared results list, so assertions read it in arrival order.
 * tearDown stops the server and unregisters the test from EventBus.
 */
package com.wh2007.common.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.wh2007.common.callback.ControlListener;
import com.wh2007.common.callback.PlaybackListener;
import com.wh2007.common.event.IntPair;
import com.wh2007.meeting.service.DownLoadService;
import com.wh2007.mvp.app.AppActivityManager;
import com.wh2007.open.OpenSdk;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AppUpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    /**
     * setUp fills it with each index cast to a byte (index 300 holds 44), so the content is fixed
     * and a downloaded file can be compared byte for byte.
     */
    private static final byte[] APK = new byte[50000];
    /**
     * Five tagged fields; the first test reads versionName 2.0 from the second, the last carries
     * the APK size, and lowering the first to 1 gives no update in the last test.
     */
    private static final String NEWER = "<split version>2</split version><split version>2.0</split version>"
            + "<split version>fixes\\nmore fixes</split version><split version>0</split version>"
            + "<split version>" + APK.length + "</split version>";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppUpdateServer mirror;
    /**
     * Every listener and subscriber appends here, so awaitMain polls its size and tests depend on
     * the order of arrival.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        OpenSdk.initialize(app);
        for (int i = 0; i < APK.length; i++) {
            APK[i] = (byte) i;
        }
    }

    @After
    public void tearDown() {
        if (mirror != null) {
            mirror.stop();
        }
        EventBus.getDefault().unregister(this);
    }

    private void startMirror(String versionText) throws IOException {
        // Port 0 lets the server take any free port, which getPort then reports.
        mirror = new AppUpdateServer(0, "[]", versionText, APK);
        // The singleton keeps this address between tests, so each test sets it before checking.
        UpdateManager.getInstance().setUpdateServerAddress("localhost:" + mirror.getPort());
    }

    /**
     * Sleeps 10 ms and drains the main looper up to 1000 times (about 10 s) until results holds
     * count items; callbacks posted to the main thread run only during idle(), and on timeout it
     * returns quietly so the following assertion fails instead.
     */
    private void awaitMain(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The first test reads a VersionInfo from onPlaybackError and the unreachable-server test
     * reads an UpdateEvent from onSessionReady; both simply land in results.
     */
    private final PlaybackListener versionListener = new PlaybackListener() {
        @Override
        public void onSessionReady(UpdateEvent event) {
            results.add(event);
        }

        @Override
        public void onPlaybackError(VersionInfo versionInfo, int status) {
            results.add(versionInfo);
        }
    };

    /**
     * DownLoadService posts its stages here once the test registers: first 0, then 1 with the
     * percentage in the second value, and 2 last.
     */
    @Subscribe
    public void onDownload(IntPair stage) {
        results.add(stage);
    }

    @Test
    public void checkFindsNewerVersionAndDownloadServiceFetchesIt() throws Exception {
        startMirror(NEWER);
        UpdateManager.checkUpdate(app, versionListener);
        awaitMain(1);
        // Removing the VersionInfo leaves results empty, so the stage checks below start at index
        // 0.
        VersionInfo info = (VersionInfo) results.remove(0);
        assertTrue(info.hasUpdate);
        assertEquals("2.0", info.versionName);

        // as MorePresenter2.checkVersion starts it
        EventBus.getDefault().register(this);
        Intent intent = new Intent(app, DownLoadService.class)
                .putExtra("url", info.downloadPath)
                .putExtra("versionName", info.versionName)
                .putExtra("fileSize", info.fileSize);
        Robolectric.buildService(DownLoadService.class, intent).create().startCommand(0, 1);
        // Stops when the newest stage's first value reaches 2 or after about 10 s.
        for (int i = 0; i < 1000 && (results.isEmpty() || ((IntPair) results.get(results.size() - 1)).getFirst() < 2); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The stage just before the final one must be the last progress report, at 100.
        IntPair progress = (IntPair) results.get(results.size() - 2);
        assertEquals(0, ((IntPair) results.get(0)).getFirst());
        assertEquals(1, progress.getFirst());
        assertEquals(100, progress.getSecond());
        assertEquals(2, ((IntPair) results.get(results.size() - 1)).getFirst());
        assertArrayEquals(APK, Files.readAllBytes(new File(info.apkPath).toPath()));
    }

    @Test
    public void loginCheckPromptsThenDownloadsWithProgressAndInstalls() throws Exception {
        startMirror(NEWER);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The prompt dialog is shown over the current activity that AppActivityManager holds.
        AppActivityManager.getInstance().pushActivity(activity);
        UpdateManager.getInstance(app).checkUpdate(null, false);
        // Waits up to about 5 s for the update prompt to appear.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming replaces the prompt with a ProgressDialog; the loop waits until the download
        // closes it.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < 1000 && progress.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The download is named after versionName in the external cache directory.
        File apk = new File(app.getExternalCacheDir(), "2.0.apk");
        assertEquals(100, progress.getProgress());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void ownParserPromptDownloaderAndFailureListenerAreUsed() throws Exception {
        startMirror("3.0");
        UpdateAgent agent = new UpdateAgent(app, "localhost:" + mirror.getPort(), UpdateManager.versionPath(), false);
        // This parser ignores tags altogether and takes the whole body, here "3.0", as the version
        // name.
        agent.setVersionParser(text -> {
            VersionInfo info = new VersionInfo();
            info.hasUpdate = true;
            info.versionName = text;
            info.downloadPath = "http://localhost/3.0.apk";
            return info;
        });
        // Records the offered version, then calls attach directly so the flow goes on without a
        // dialog.
        agent.setPromptListener((target, storage, callback, reportFlag) -> {
            results.add(target.getChannel().versionName);
            target.attach(false, callback, reportFlag);
        });
        // Records the URL, reports UpdateEvent 2005 and then finishes, so the failure listener
        // receives that code.
        agent.setDownloader((client, url, file, length, callback, reportFlag) -> {
            results.add(url);
            client.onChannelUpdate(new UpdateEvent(2005));
            client.onDownloadFinished(callback, reportFlag);
        });
        agent.setOnFailureListener((error, callback, reportFlag, isMain) -> results.add(error.mCode));
        agent.downloadIfConnected(null, false);
        awaitMain(3);

        // The order shows the prompt, the downloader and the failure listener ran in sequence.
        assertEquals(Arrays.asList("3.0", "http://localhost/3.0.apk", 2005), results);
    }

    @Test
    public void unreachableMirrorGivesItsEvent() throws Exception {
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // connection is refused.
        ServerSocket socket = new ServerSocket(0);
        UpdateManager.getInstance().setUpdateServerAddress("localhost:" + socket.getLocalPort());
        socket.close();
        UpdateManager.checkUpdate(app, versionListener);
        awaitMain(1);

        assertEquals(2004, ((UpdateEvent) results.get(0)).mCode);
    }

    @Test
    public void noNewerVersionLetsTheLoginGoOn() throws Exception {
        // Lowering the first field from 2 to 1 is the only change from the newer reply.
        startMirror(NEWER.replace("<split version>2</split version>", "<split version>1</split version>"));
        UpdateManager.getInstance(app).checkUpdate(new ControlListener() {
            public void seekTo(int msec) { results.add(msec); }
            public void onProgressChanged(int progress, boolean fromUser) { results.add(progress); }
            public void setLooping(boolean looping) { }
            public void start() { results.add("start"); }
            public void stop() { results.add("stop"); }
        }, false);
        awaitMain(1);

        // The check calls start on the ControlListener when no update is found.
        assertEquals("start", results.get(0));
    }
}
