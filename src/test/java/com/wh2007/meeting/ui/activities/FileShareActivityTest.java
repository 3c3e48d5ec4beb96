/*
 * Tests file sharing in room 7 between ConfManager (Alice, through FileShareActivity) and Bob, a
 * PlainClient. Bob drives the server with raw protocol messages built in ProtocolBuffer: 9000 to
 * share, 9051 for chunks, 9053 to ask for a file, reading replies such as 9001, 9005 and 9007.
 * Alice's side is checked through the screen's two ViewPager tabs, each a RecyclerView measured
 * and laid out by hand so its rows exist. Transfers run off the test thread, so state is polled
 * with waitFor. setUp must point external storage at the test's folder and clear the FileProvider
 * roots before login.
 */
package com.wh2007.meeting.ui.activities;

import static com.wh2007.conf.room.ConfManagerTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.common.contract.PathConfig;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.conf.room.ConfManagerTest;
import com.wh2007.conf.room.ConfManagerTest.PlainClient;
import com.wh2007.fileshare.FileItem;
import com.wh2007.meeting.ui.adapters.FileShareViewPagerAdapter;
import com.wh2007.open.handler.ProtocolBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

/**
 * File share between this app (Alice, through FileShareActivity as the More menu opens it) and
 * Bob, ConfManagerTest's plain protocol client, in room 7 of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileShareActivityTest {
    /**
     * SHARED and TRANSFERS are ViewPager tab positions.
     */
    private static final int ROOM = 7, SHARED = 0, TRANSFERS = 1;

    private final ConfManagerTest base = new ConfManagerTest();
    private final ConfManager conf = ConfManager.getInstance();
    /**
     * Uploads stop at 10000 of these 20000 bytes, which is the 50% shown on the transfers tab.
     */
    private final byte[] bytes = new byte[20000];
    private PlainClient bob;
    private FileShareActivity screen;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same content in every run.
        new Random(18).nextBytes(bytes);
        // The download folder is fixed at its first reading in the process (PathConfig), and the
        // FileProvider keeps its roots: both must name this test's storage.
        ShadowEnvironment.setExternalStorageDirectory(new File(PathConfig.baseDir).getParentFile().toPath());
        // Reflection is needed because the cache is private and static, and it would otherwise
        // keep roots from an earlier test in the same process.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Reuses ConfManagerTest's setup and login, which base.server and base.await below depend
        // on.
        base.setUp();
        base.login();
        conf.setName(ROOM, "");
        base.await("onMeetingStart");
        bob = new PlainClient(base.server.getPort(), "bob", "pass");
        // Bob joins only after Alice's meeting has started, so her room already lists him.
        bob.join(ROOM, "");
    }

    @After
    public void tearDown() throws Exception {
        // Bob's socket is closed before base.tearDown.
        bob.socket.close();
        base.tearDown();
    }

    /** Bob shares a file of the test's bytes (9000); its key from 9001. */
    private long bobShares() throws Exception {
        ProtocolBuffer body = PlainClient.buffer();
        body.writeInt(ROOM);
        body.writeLong(1);
        body.writeLong(g.a(bob.id, (byte) 7, 0L));
        // The path uses backslashes; the list shows only notes.txt, the part after the last one.
        body.writeString("C:\\docs\\notes.txt", false);
        body.writeString("", false);
        // The full size is announced up front, before any bytes are uploaded.
        body.writeLong(bytes.length);
        body.writeLong(0);
        body.writeBoolean(false);
        bob.send(9000, body);
        // The reply's third value is the file key used for uploads and matched on deletion.
        ProtocolBuffer reply = bob.read(9001);
        reply.readInt();
        reply.readLong();
        return reply.readLong();
    }

    /** Bob uploads bytes from..to (9051). */
    private void bobUploads(long key, int from, int to) throws Exception {
        // The body is exact: key (8), offset (8) and length (4) make the 20-byte header, followed
        // by the data.
        ProtocolBuffer body = new ProtocolBuffer(new byte[to - from + 20], to - from + 20, false);
        body.writeLong(key);
        body.writeLong(from);
        body.writeInt(to - from);
        // Copies bytes from..to into the body after the header.
        body.readBytesAt(bytes, from, to - from);
        bob.send(9051, body);
    }

    private void open() {
        screen = Robolectric.buildActivity(FileShareActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list(int tab) {
        ViewPager pager = screen.findViewById(R.id.vp_file_share);
        // Measuring and laying out at 480 by 800 px binds view holders; without it
        // findViewHolderForAdapterPosition has no holder to return.
        RecyclerView rv = ((FileShareViewPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.rv);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    /** A view of the row at position of a tab's list (0 is the section's header). */
    private View row(int tab, int position, int id) {
        View row = list(tab).findViewHolderForAdapterPosition(position).itemView;
        // id 0 asks for the whole row view.
        return id == 0 ? row : row.findViewById(id);
    }

    private String text(int tab, int position, int id) {
        return ((TextView) row(tab, position, id)).getText().toString();
    }

    private void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FileItem file() {
        // These tests share one file, so the first entry is it.
        return conf.getFileListAll().get(0);
    }

    @Test
    public void bobsFileIsListedThenDownloadedWithProgressPausedResumedAndOpened() throws Exception {
        long key = bobShares();
        bobUploads(key, 0, 10000);
        open();
        // Two items: the section header and Bob's file.
        waitFor(() -> list(SHARED).getAdapter().getItemCount() == 2);
        assertEquals("notes.txt", text(SHARED, 1, R.id.tv_file_name));
        assertEquals(screen.getString(R.string.xml_act_file_share_uploader) + "Bob", text(SHARED, 1, R.id.tv_nickname));

        // a tap on the row downloads what Bob has uploaded so far into the download folder
        tap(row(SHARED, 1, 0));
        assertEquals("Download started: notes.txt", ShadowToast.getTextOfLatestToast());
        File copy = new File(screen.getToken(), "notes.txt");
        // Both the local file and ConfManager's count stop at the 10000 bytes uploaded so far.
        waitFor(() -> copy.length() == 10000 && file().getDownloadSize() == 10000);
        waitFor(() -> list(TRANSFERS).getAdapter().getItemCount() == 2
                && text(TRANSFERS, 1, R.id.tv_file_size).endsWith("%)"));
        // 20000 / 1024 is 19.5 KB, and 10000 of 20000 is 50%.
        assertEquals("19.5 KB-(50%)", text(TRANSFERS, 1, R.id.tv_file_size));

        // paused, the rest Bob uploads doesn't come in; resumed, it does
        tap(row(TRANSFERS, 1, R.id.iv_state));
        // The state the tap leaves must be 7.
        assertEquals(7, file().getDownloadState());
        bobUploads(key, 10000, bytes.length);
        // Once the server holds the full upload, 300 ms gives a running download time to grow; the
        // copy staying at 10000 shows it is paused.
        waitFor(() -> file().getUploadState() == 3);
        Thread.sleep(300);
        assertEquals(10000, copy.length());
        tap(row(TRANSFERS, 1, R.id.iv_state));
        // The second tap resumes, and the copy then matches every byte.
        waitFor(() -> file().getDownloadState() == 8);
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        waitFor(() -> text(TRANSFERS, 0, R.id.tv_divider).startsWith(screen.getString(R.string.act_file_share_download_downloaded)));

        // the finished file opens in another app through the FileProvider
        tap(row(TRANSFERS, 1, 0));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("com.example.wanghuimeeting.fileProvider", view.getData().getAuthority());
    }

    @Test
    public void deletingTakesTheFileOffTheRoomsListAndTheDownloadWithItsLocalCopy() throws Exception {
        long key = bobShares();
        // The full upload lets the download finish before deleting.
        bobUploads(key, 0, bytes.length);
        open();
        waitFor(() -> list(SHARED).getAdapter().getItemCount() == 2);
        tap(row(SHARED, 1, 0));
        File copy = new File(screen.getToken(), "notes.txt");
        waitFor(() -> file().getDownloadState() == 8);

        // Deleting asks for confirmation; the commit makes the server send Bob 9005 carrying the
        // key.
        tap(row(SHARED, 1, R.id.iv_delete));
        Dialog prompt = ShadowDialog.getLatestDialog();
        tap(prompt.findViewById(R.id.btn_commit));
        ProtocolBuffer deleted = bob.read(9005);
        deleted.readInt();
        deleted.readLong();
        assertEquals(key, deleted.readLong());
        waitFor(() -> conf.getFileListAll().isEmpty());
        waitFor(() -> list(SHARED).getAdapter().getItemCount() == 1); // the "no files" row

        // the downloaded copy is still listed on this device until deleted with its local file
        waitFor(() -> list(TRANSFERS).getAdapter().getItemCount() == 2);
        tap(row(TRANSFERS, 1, R.id.iv_delete));
        prompt = ShadowDialog.getLatestDialog();
        // The transfers dialog also offers the local file, and checking it removes the copy.
        CheckBox local = prompt.findViewById(R.id.cb_delete_local);
        assertEquals(View.VISIBLE, local.getVisibility());
        local.setChecked(true);
        tap(prompt.findViewById(R.id.btn_commit));
        waitFor(() -> list(TRANSFERS).getAdapter().getItemCount() == 1);
        assertFalse(copy.exists());
    }

    @Test
    public void ownFileIsUploadedAndReachesBob() throws Exception {
        File own = File.createTempFile("plan", ".pdf");
        Files.write(own.toPath(), bytes);
        // loadFile must return 0 here.
        assertEquals(0, conf.loadFile(own));
        // Bob's 9007 lists the key, the full local path and the uploader's name.
        ProtocolBuffer list = bob.read(9007);
        list.readInt();
        list.readLong();
        long key = list.readLong();
        assertEquals(own.getAbsolutePath(), list.readString(false));
        assertEquals("Alice", list.readString(false));

        // Waits for upload state 3, the same value the paused-download test waits for after Bob
        // uploads the rest.
        waitFor(() -> !conf.getFileListAll().isEmpty() && file().getUploadState() == 3);
        ProtocolBuffer ask = PlainClient.buffer();
        ask.writeLong(key);
        ask.writeBoolean(true);
        ask.writeLong(0);
        bob.send(9053, ask);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Chunks come in order: each offset equals the bytes gathered so far, until all 20000
        // arrive.
        while (got.size() < bytes.length) {
            ProtocolBuffer chunk = bob.read(9051);
            assertEquals(key, chunk.readLong());
            assertEquals(got.size(), chunk.readLong());
            byte[] part = new byte[chunk.readInt()];
            chunk.readBytes(part, part.length);
            got.write(part);
        }
        assertArrayEquals(bytes, got.toByteArray());
    }
}
