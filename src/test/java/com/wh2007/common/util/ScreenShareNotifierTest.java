package com.wh2007.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.wh2007.common.BaseApplication;
import com.wh2007.conf.room.ConfManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Until WHApp is built, the application is a plain BaseApplication.
@RunWith(RobolectricTestRunner.class)
@Config(application = ScreenShareNotifierTest.App.class)
public class ScreenShareNotifierTest {

    public static class App extends BaseApplication {
        @Override
        protected int getOemType() {
            return 0;
        }
    }

    @After
    public void tearDown() {
        ConfManager.getInstance().stop();
    }

    @Test
    public void stopButtonStopsTheOwnShareAndTakesTheNotificationAway() throws Exception {
        Context context = BaseApplication.getInstance();
        ConfManager conf = ConfManager.getInstance();
        conf.start();
        conf.setSharerId(1001);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ScreenShareNotifier.showNotification(context, false, false);
        assertNotNull(shadowOf(manager).getNotification(ScreenShareNotifier.getNotificationId()));

        // the stop button's broadcast, as the notification holds it (request code 3)
        Intent stop = new Intent("action_stop_screen_share_notification");
        stop.setComponent(new ComponentName(context, "com.wh2007.common.receivers.SSNotificationReceive"));
        PendingIntent button = PendingIntent.getBroadcast(context, 3, stop, PendingIntent.FLAG_NO_CREATE);
        assertNotNull(button);
        button.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse("the share is over", conf.isRunning());
        assertNull(shadowOf(manager).getNotification(ScreenShareNotifier.getNotificationId()));
    }
}
