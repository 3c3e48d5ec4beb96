/*
 * Started, unbindable service that keeps the app in the foreground behind an ongoing notification
 * whose custom view shows an app-stop title. onStartCommand picks a dark or light layout, sets up
 * a silent channel when g.f() holds, builds the notification, and wires a tap on the title to a
 * broadcast carrying the notification id. onDestroy collapses the status bar panel through
 * reflection and then leaves the foreground state, removing the notification. Nothing is kept in
 * fields, so each start rebuilds everything.
 */
package com.wh2007.meeting.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.common.BaseApplication;
import com.wh2007.common.contract.Marker;
import com.wh2007.common.util.NotificationColors;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.oem.OemInfo;
import com.wh2007.open.OpenSdk;

import java.lang.reflect.Method;
import java.util.List;

public class AppStopService extends Service implements Marker {

    private static final String TAG = AppStopService.class.getSimpleName();

    /**
     * The id is the flavor plus 2007, so a flavor of 3 gives 2010; its string form also serves as
     * the channel id and as the extra sent on tap.
     */
    public static int getNotificationId() {
        return OemInfo.getFlavor() + 2007;
    }

    @Override
    public IBinder onBind(Intent intent) {
        g.a(TAG, "onBind()");
        // The service is only meant to be started; any attempt to bind ends in this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        g.a(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        g.a(TAG, "onDestroy()");

        Context context = getApplicationContext();
        try {
            // The status bar service has no public type, so its collapse method is found by
            // reflection: "collapse" on API 16 and below, "collapsePanels" above.
            Object statusBarManager = context.getSystemService("statusbar");
            if (statusBarManager != null) {
                Method collapse;
                if (Build.VERSION.SDK_INT <= 16) {
                    collapse = statusBarManager.getClass().getMethod("collapse");
                } else {
                    collapse = statusBarManager.getClass().getMethod("collapsePanels");
                }
                collapse.invoke(statusBarManager);
            }
        } catch (Exception ex) {
            // Any reflection failure is only printed, so shutdown still reaches stopForeground.
            ex.printStackTrace();
        }

        // The true argument removes the foreground notification as well as the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        g.a(TAG, "onStartCommand()");

        Context context = getApplicationContext();
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager no notification is built and startForeground is never
        // called.
        if (mNotificationManager != null) {
            // The white layout is the default and is swapped for the black one when the background
            // is light.
            RemoteViews remoteViews =
                    new RemoteViews(context.getPackageName(), R.layout.notification_appstop_white);
            // 根据主题动态切换Notification的黑色和白色的View
            if (NotificationColors.isLightBackground(context)) {
                remoteViews =
                        new RemoteViews(context.getPackageName(),
                                R.layout.notification_appstop_black);
            }
            remoteViews.setTextViewText(R.id.tv_title,
                    WHApp.getInstance().getString(R.string.notification_app_stop));

            // When g.f() holds, the builder is tied to the channel created below; otherwise the
            // channel-less constructor is used.
            NotificationCompat.Builder mBuilder;
            if (g.f()) {
                NotificationChannel mChannel = new NotificationChannel(String.valueOf(getNotificationId()),
                        OpenSdk.getString3(R.string.act_menu_screen_share),
                        NotificationManager.IMPORTANCE_DEFAULT);

                //清除原来的推送栏消息
                if (g.f()) {
                    List<NotificationChannel> list = mNotificationManager.getNotificationChannels();
                    // Every other channel of the app is deleted, leaving only the one whose id
                    // matches getNotificationId(); channels with a null id are skipped.
                    for (NotificationChannel channel : list) {
                        if (channel.getId() != null && !channel.getId().equals(String.valueOf(getNotificationId()))) {
                            mNotificationManager.deleteNotificationChannel(channel.getId());
                        }
                    }
                }

                // The channel is silenced: no lights, vibration, badge or sound.
                mChannel.enableLights(false);
                mChannel.enableVibration(false);
                mChannel.setShowBadge(false);
                mChannel.setSound(null, null);

                // Creating a channel whose id already exists is allowed, so repeated starts do not
                // fail here.
                mNotificationManager.createNotificationChannel(mChannel);

                mBuilder = new NotificationCompat.Builder(context, String.valueOf(getNotificationId()));
            } else {
                mBuilder = new NotificationCompat.Builder(context);
            }

            // 设置 Notification 的小图标
            if (g.b() && !g.d()) {
                mBuilder.setSmallIcon(R.drawable.ic_notification_share);
            } else {
                mBuilder.setSmallIcon(BaseApplication.getInstance().getApplicationInfo().icon);
            }

            // One RemoteViews instance serves as both the normal and the expanded content;
            // setOngoing keeps the notification from being swiped away.
            mBuilder.setContent(remoteViews).setColor(Color.parseColor("#222222"))
                    .setOngoing(true)
                    .setWhen(System.currentTimeMillis()).setCustomBigContentView(remoteViews);
            if (!g.f()) {
                // 使用channel时 优先级由channel设置
                mBuilder.setPriority(Notification.PRIORITY_MAX);
            }
            Notification notification = mBuilder.build();

            // The tap sends a broadcast rather than opening an activity; on the g.f() path it is
            // addressed to the receiver class by explicit component name.
            Intent switchIntent = new Intent();
            switchIntent.putExtra("notification_id", getNotificationId());
            switchIntent.setAction("action_app_stop_notification");
            if (g.f()) {
                switchIntent.setComponent(new ComponentName(BaseApplication.getInstance().getPackageName(), "com.wh2007.common.receivers.SSNotificationReceive"));
            }

            // A fixed request code of 8 with FLAG_UPDATE_CURRENT makes repeated starts reuse one
            // PendingIntent and replace its extras.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 8, switchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setOnClickPendingIntent(R.id.tv_title, pendingIntent);

            // The service goes to the foreground under the fixed notification id 110.
            startForeground(110, notification);
        }

        // The start mode returned is the default one from Service.
        return super.onStartCommand(intent, flags, startId);
    }
}
