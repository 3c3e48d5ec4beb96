/*
 * Shows, refreshes and removes the ongoing screen-share notification, whose custom RemoteViews
 * carries close, play or pause, rotate and stop buttons. Each button fires a broadcast built by
 * buildActionIntent that carries the notification id and the current pause and land flags.
 * ButtonHandler is registered on the default EventBus when the notification is shown and
 * unregistered when it is cancelled. It receives those presses as NamedState events, acts on
 * ConfManager or the current activity, and calls showNotification again with the new state. One id
 * serves as both notification id and channel id, and deleteOtherChannels clears every other
 * channel when the channel is created and when the notification is cancelled.
 */
package com.wh2007.common.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.bumptech.glide.q.g;
import com.wh2007.common.BaseApplication;
import com.example.wanghuimeeting.R;
import com.wh2007.common.contract.Marker;
import com.wh2007.common.event.NamedState;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.mvp.app.AppActivityManager;
import com.wh2007.oem.OemInfo;
import com.wh2007.open.OpenSdk;
import com.wh2007.open.network.AppVersionUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;

public class ScreenShareNotifier implements Marker {

    public static int getNotificationId() {
        // The id is the flavor plus 2007 once OemInfo is initialized (flavor 3 gives 2010),
        // otherwise 2007; notification, channel and intent extra all use it.
        return OemInfo.isInitialized() ?
                OemInfo.getFlavor() + 2007 : 2007;
    }

    public static void showNotification(Context context, boolean paused, boolean isLand) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null == manager) return;

        // The white layout is the default, and the black layout replaces it when
        // NotificationColors reports a light background.
        RemoteViews layout = new RemoteViews(context.getPackageName(), R.layout.notification_screenshare_white);
        if (NotificationColors.isLightBackground(context)) {
            layout = new RemoteViews(context.getPackageName(), R.layout.notification_screenshare_black);
        }

        layout.setTextViewText(R.id.tv_title, AppVersionUtils.getAppName(BaseApplication.getInstance()));

        NotificationCompat.Builder builder;
        // When g.f() is true, a silent channel (no lights, vibration, badge or sound) named by the
        // screen-share menu string is created and the builder is bound to it. Otherwise a
        // channel-less builder is used, and max priority is set further down.
        if (g.f()) {
            NotificationChannel mChannel = new NotificationChannel(
                    String.valueOf(getNotificationId()),
                    OpenSdk.getString(R.string.act_menu_screen_share),
                    NotificationManager.IMPORTANCE_DEFAULT);

            // Runs before the channel is created, so only this id's channel survives.
            deleteOtherChannels(manager);

            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);
            mChannel.setSound(null, null);

            manager.createNotificationChannel(mChannel);
            builder = new NotificationCompat.Builder(context, String.valueOf(getNotificationId()));
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // Request codes are 1 close, 2 play or port, 6 pause or land, and 3 stop. PendingIntents
        // with equal codes still differ by action, and FLAG_UPDATE_CURRENT swaps in fresh extras
        // so the pause and land flags match the state just shown.
        PendingIntent intent = PendingIntent.getBroadcast(context, 1,
                buildActionIntent("action_close_screen_share_notification", paused, isLand),
                PendingIntent.FLAG_UPDATE_CURRENT);

        layout.setOnClickPendingIntent(R.id.iv_close, intent);

        // While paused, the button shows the play icon and sends play with paused true; while
        // running, it shows pause and sends pause.
        if (paused) {
            layout.setImageViewResource(R.id.iv_play, R.drawable.ic_play);

            intent = PendingIntent.getBroadcast(context, 2,
                    buildActionIntent("action_play_screen_share_notification", true, isLand),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            layout.setOnClickPendingIntent(R.id.iv_play, intent);

        } else {
            layout.setImageViewResource(R.id.iv_play, R.drawable.ic_pause);

            intent = PendingIntent.getBroadcast(context, 6,
                    buildActionIntent("action_pause_screen_share_notification", false, isLand),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            layout.setOnClickPendingIntent(R.id.iv_play, intent);
        }

        // The rotate button toggles: in landscape it shows the land icon and sends port, in
        // portrait it sends land.
        if (isLand) {
            layout.setImageViewResource(R.id.iv_rotate, R.drawable.ic_land);

            intent = PendingIntent.getBroadcast(context, 2,
                    buildActionIntent("action_port_screen_share_notification", paused, true),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            layout.setOnClickPendingIntent(R.id.iv_rotate, intent);

        } else {
            layout.setImageViewResource(R.id.iv_rotate, R.drawable.ic_port);

            intent = PendingIntent.getBroadcast(context, 6,
                    buildActionIntent("action_land_screen_share_notification", paused, false),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            layout.setOnClickPendingIntent(R.id.iv_rotate, intent);
        }

        intent = PendingIntent.getBroadcast(context, 3,
                buildActionIntent("action_stop_screen_share_notification", paused, isLand),
                PendingIntent.FLAG_UPDATE_CURRENT);
        layout.setOnClickPendingIntent(R.id.iv_stop, intent);

        int icon;
        if (g.b() && !g.d()) {
            icon = R.drawable.ic_notification_share;
        } else {
            icon = BaseApplication.getInstance().getApplicationInfo().icon;
        }

        // The same layout fills both the collapsed and the expanded view, and ongoing keeps the
        // notification from being swiped away.
        builder.setSmallIcon(icon)
                .setContent(layout)
                .setColor(Color.parseColor("#222222"))
                .setOngoing(true)
                .setWhen(System.currentTimeMillis())
                .setCustomBigContentView(layout);

        if (!g.f()) {
            builder.setPriority(Notification.PRIORITY_MAX);
        }

        Notification notification = builder.build();
        manager.notify(getNotificationId(), notification);
        // showNotification is called again from ButtonHandler while it is already registered, and
        // EventBus throws on a second registration of the same subscriber, so the check is needed.
        if (!EventBus.getDefault().isRegistered(BUTTONS)) {
            EventBus.getDefault().register(BUTTONS);
        }
    }

    /**
     * One shared handler, so the registration check here and the unregister in cancelNotification
     * act on the same object.
     */
    private static final ButtonHandler BUTTONS = new ButtonHandler();

    /**
     * Acts on the notification's buttons, which SSNotificationReceive posts as NamedState (the
     * notification's pause and land state in enabled and visible); it listens while the
     * notification is up. Stop ends the own share as the room's share button does, pause and play
     * pause and resume the capture, land and port turn the current screen, close takes the
     * notification away; the notification is shown again with the new state.
     */
    public static class ButtonHandler {
        @Subscribe
        public void onButton(NamedState state) {
            Context context = BaseApplication.getInstance();
            boolean paused = state.isEnabled();
            boolean isLand = state.isVisible();
            switch (state.getName()) {
                case "action_stop_screen_share_notification":
                    // Stop calls startRecord and then reset on ConfManager before removing the
                    // notification.
                    ConfManager.getInstance().startRecord();
                    ConfManager.getInstance().reset();
                    cancelNotification(context);
                    break;
                case "action_pause_screen_share_notification":
                    ConfManager.getInstance().stopCapture();
                    showNotification(context, true, isLand);
                    break;
                case "action_play_screen_share_notification":
                    ConfManager.getInstance().startCapture();
                    showNotification(context, false, isLand);
                    break;
                case "action_land_screen_share_notification":
                case "action_port_screen_share_notification":
                    // Both rotate actions share this branch; the action name alone sets the new
                    // orientation, and the incoming land flag is overwritten.
                    isLand = state.getName().equals("action_land_screen_share_notification");
                    // With no current activity, only the notification's rotate icon changes.
                    Activity activity = AppActivityManager.getInstance().getCurrentActivity();
                    if (activity != null) {
                        activity.setRequestedOrientation(isLand ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    showNotification(context, paused, isLand);
                    break;
                case "action_close_screen_share_notification":
                    cancelNotification(context);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The receiver turns these extras (notification_id, notification_pause, notification_land) and
     * the action name into the NamedState event; when g.f() is true, the intent is made explicit
     * to SSNotificationReceive in this app's package.
     */
    private static Intent buildActionIntent(String action, boolean paused, boolean isLand) {
        Intent intent = new Intent();
        intent.putExtra("notification_id", getNotificationId());
        intent.putExtra("notification_pause", paused);
        intent.putExtra("notification_land", isLand);
        intent.setAction(action);

        if (g.f()) {
            ComponentName componentName = new ComponentName(
                    BaseApplication.getInstance().getPackageName(),
                    "com.wh2007.common.receivers.SSNotificationReceive");
            intent.setComponent(componentName);
        }

        return intent;
    }

    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (null == manager) return;
        manager.cancel(getNotificationId());
        EventBus.getDefault().unregister(BUTTONS);

        // Collapses the status bar panel by reflection on the "statusbar" service, calling
        // collapse up to API 16 and collapsePanels after; any failure is only printed.
        try {
            Object statusBarService = context.getSystemService("statusbar");
            if (null != statusBarService) {
                Method collapse;
                if (Build.VERSION.SDK_INT <= 16) {
                    collapse = statusBarService.getClass().getMethod("collapse");
                } else {
                    collapse = statusBarService.getClass().getMethod("collapsePanels");
                }

                collapse.invoke(statusBarService);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        deleteOtherChannels(manager);
    }

    /**
     * Acts only when g.f() is true; it skips channels with a null id and the one matching
     * getNotificationId, and deletes all others.
     */
    private static void deleteOtherChannels(NotificationManager manager) {
        if (g.f()) {
            for (NotificationChannel nc : manager.getNotificationChannels()) {
                if (nc.getId() == null
                        || nc.getId().equals(String.valueOf(getNotificationId()))) {
                    continue;
                }

                manager.deleteNotificationChannel(nc.getId());
            }
        }
    }
}
