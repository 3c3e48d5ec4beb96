/*
 * Checks that CoreApplication's onCreate calls its setup hooks in a fixed order and publishes
 * itself as AppGlobals.context, and that activity lifecycle changes switch its timers. The hooks
 * only append their names to a list, so each assertion compares the order of calls.
 */
package com.wh2007.mvp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// CoreApplication runs under a subclass that only records its hooks, so their order shows.
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreApplicationTest.RecordingApplication.class)
public class CoreApplicationTest {

    public static class RecordingApplication extends CoreApplication {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onPreInit() {
            calls.add("onPreInit");
        }

        @Override
        protected void init() {
            calls.add("init");
        }

        @Override
        protected void initCrashReport() {
            calls.add("initCrashReport");
        }

        @Override
        protected void initSettings() {
            calls.add("initSettings");
        }

        @Override
        protected void onPostInit() {
            calls.add("onPostInit");
        }

        @Override
        public void startRefreshTimer() {
            calls.add("startRefreshTimer");
        }

        @Override
        public void stopTimers() {
            calls.add("stopTimers");
        }
    }

    @Test
    public void onCreateRunsTheHooksInOrderAndTheBackgroundStartsTheRefreshTimer() {
        RecordingApplication app = (RecordingApplication) RuntimeEnvironment.getApplication();
        // onCreate has already run by the time the test starts, so the context and the hook order
        // can be checked at once.
        assertSame(app, AppGlobals.context);
        assertEquals(Arrays.asList("onPreInit", "init", "initCrashReport", "initSettings", "onPostInit"),
                app.calls);
        // Cleared so the checks below see only the calls caused by the screens.
        app.calls.clear();

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // a second screen started before the first stops: the app stays in the foreground
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        // Stopping one screen while another is still started records stopTimers once and starts no
        // refresh timer.
        assertEquals(Arrays.asList("stopTimers"), app.calls);

        second.pause().stop();
        // Once the last started screen stops, the app is in the background and the refresh timer
        // starts.
        assertEquals(Arrays.asList("stopTimers", "startRefreshTimer"), app.calls);
        // Coming back to the foreground stops the timers again.
        second.start();
        assertEquals(Arrays.asList("stopTimers", "startRefreshTimer", "stopTimers"), app.calls);
    }
}
