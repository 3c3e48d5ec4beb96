/*
 * Checks, in one test, the process-wide state that WHApp's startup leaves and how the manifest
 * routes launches and links. A HeadsetSubscriber on the default EventBus counts headset events, so
 * a plug broadcast sent before and after SplashActivity runs shows that the event reaches the bus
 * only after the launcher screen has run. The subscriber is unregistered after the test, so the
 * shared bus keeps no listener into later tests.
 */
package com.wh2007.meeting.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.example.wanghuimeeting.R;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.meeting.event.HeadsetEvent;
import com.wh2007.meeting.ui.activities.CallUpActivity;
import com.wh2007.meeting.ui.activities.LoginActivity;
import com.wh2007.meeting.ui.activities.SplashActivity;
import com.wh2007.oem.OemInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WHAppTest {

    /**
     * Collects every HeadsetEvent posted on the bus; the test reads the list's size to count how
     * many reached it.
     */
    public static class HeadsetSubscriber {
        final List<HeadsetEvent> events = new ArrayList<>();

        @Subscribe
        public void onHeadset(HeadsetEvent event) {
            events.add(event);
        }
    }

    /**
     * JUnit makes a new test object for each test, so each test starts with an empty event list.
     */
    private final HeadsetSubscriber subscriber = new HeadsetSubscriber();

    @After
    public void unregister() {
        // EventBus.getDefault is one bus for the whole process, so a subscriber left registered
        // would keep receiving events in later tests.
        EventBus.getDefault().unregister(subscriber);
    }

    /**
     * Sends a plug broadcast with state 1, then idles the main looper so that any registered
     * receiver has handled it before the caller checks the count; without the idle the delivery
     * would still be queued.
     */
    private void plugHeadset(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appComesUpAsWHAppTheLauncherRegistersTheReceiversAndGoesToLoginAndLinksOpenCallUp() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof WHApp);
        assertSame(app, WHApp.getInstance());
        // init gave the OEM info and installed ConfManager, initSettings (after it) started it:
        // its own user id is there, not an IllegalStateException
        assertTrue(OemInfo.isInitialized());
        assertEquals(0L, ConfManager.getInstance().getSize());

        // Registered before the first broadcast, so zero events below means nothing forwarded the
        // plug while only the application was running.
        EventBus.getDefault().register(subscriber);
        plugHeadset(app);
        assertEquals(0, subscriber.events.size());

        // Granted before SplashActivity is built, so the screen finds them already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // Four seconds of main-looper clock let the splash screen's delayed work run; the login
        // start checked at the end is recorded during this time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        plugHeadset(app);
        assertEquals(1, subscriber.events.size());
        // a link with the app's scheme opens CallUpActivity
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.app_scheme) + "://join?mode=1"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(CallUpActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Read from the application's shadow, which records starts made by the splash screen as
        // well.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
