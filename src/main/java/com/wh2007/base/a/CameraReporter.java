/*
 * Static reporting entry points: report forwards an event and details string to reportInternal
 * with fixed type 3 and code 103, and reportInternal calls isEnabled, which returns false.
 */
package com.wh2007.base.a;

import com.wh2007.open.network.EmptyMarker;

public class CameraReporter extends EmptyMarker {

    public static void report(String event, String details) {
        CameraReporter.reportInternal(3, 103, event, details);
    }

    public static void reportInternal(int type, int code, String event, String details) {
        // Exceptions from the check are printed rather than passed on to the caller.
        try {
            isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized static boolean isEnabled() {
        return false;
    }
}
