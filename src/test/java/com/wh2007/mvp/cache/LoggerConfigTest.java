/*
 * Checks that LoggerConfig.configure turns debug output on or off and sets its logcat tag, by
 * reading Robolectric's ShadowLog under that tag, and that a LogFilter added with Logger.addSink
 * receives messages.
 */
package com.wh2007.mvp.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import app.log.LogFilter;
import app.log.Logger;

@RunWith(RobolectricTestRunner.class)
public class LoggerConfigTest {

    /**
     * Collects messages with the tag, asserting each one was logged at DEBUG priority.
     */
    private static List<String> linesTagged(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (tag.equals(item.tag)) {
                assertEquals(Log.DEBUG, item.type);
                lines.add(item.msg);
            }
        }
        return lines;
    }

    @Test
    public void debugMessageReachesLogcatOnlyWhenEnabled() {
        // Disabled, the debug line must leave nothing under its tag.
        LoggerConfig.configure(false, "Quiet");
        Logger.debug("not shown");
        assertTrue(linesTagged("Quiet").isEmpty());

        LoggerConfig.configure(true, "Brand");
        // Each line of the message appears as its own row prefixed with a bar and space, next to a
        // line naming the thread.
        Logger.debug("first line\nsecond line");
        List<String> lines = linesTagged("Brand");
        assertTrue(lines.contains("│ first line"));
        assertTrue(lines.contains("│ second line"));
        assertTrue(lines.contains("│ Thread: " + Thread.currentThread().getName()));

        // a filter of the app's own writes what it accepts
        final List<String> written = new ArrayList<>();
        // A sink accepting every priority and tag receives the message text itself, without the
        // bar prefix.
        Logger.addSink(new LogFilter() {
            public boolean isLoggable(int priority, String tag) {
                return true;
            }

            public void write(int priority, String tag, String message) {
                written.add(message);
            }
        });
        Logger.debug("own line");
        assertTrue(written.contains("own line"));
    }
}
