/*
 * Posts and refreshes the ongoing control notification for the filter as a foreground service.
 * onStartCommand loads the shared "app" preferences, reads filter_on and priority_change from the
 * intent, and calls showNotification. showNotification rebuilds the whole notification from those
 * fields and the notifi_dark_theme, filter_opacity and notifi_priority_min preferences. The custom
 * view has four tap targets, which start OnOffService, MainActivity, UpService and DownService,
 * and a label showing the opacity. Every rebuild reposts under id 123, replacing the previous
 * content.
 */
package jp.gartenia.android.bluelightfilter0;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class NotifiService extends Service {
    /**
     * NotifiPhantomService2 uses this id too and registers it with the same name and importance.
     */
    String channelId = "my_channel_id_01";
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    android.widget.RemoteViews remoteViews;
    private SharedPreferences prefs = null;
    /**
     * Set from each start intent, so a start without filter_on shows the off icon.
     */
    boolean filterOn = false;
    /**
     * When true, the notification is removed before the repost, so it is posted anew rather than
     * updated in place.
     */
    boolean priorityChanged = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * prefs must be loaded first; onStartCommand assigns it before calling here. If prefs is null,
     * the exception lands in the catch and no notification is posted.
     */
    public void showNotification() {
        try {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        channelId,
                        "Filter Control",
                        NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription("Filter Control");
                notificationChannel.enableLights(false);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                notificationChannel.enableVibration(false);
                notificationChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            notificationBuilder = new NotificationCompat.Builder(this, channelId);
            notificationBuilder.setSmallIcon(R.mipmap.notifi);
            notificationBuilder.setWhen(0);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setGroup("Filter Control");

            // All four PendingIntents use request code 0, but each targets a different component,
            // so they stay distinct.
            PendingIntent pendingIntent1 = PendingIntent.getService(this, 0, new Intent(getApplicationContext(), OnOffService.class), PendingIntent.FLAG_IMMUTABLE);
            PendingIntent pendingIntent2 = PendingIntent.getActivity(this, 0, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
            PendingIntent pendingIntent3 = PendingIntent.getService(this, 0, new Intent(getApplicationContext(), UpService.class), PendingIntent.FLAG_IMMUTABLE);
            PendingIntent pendingIntent4 = PendingIntent.getService(this, 0, new Intent(getApplicationContext(), DownService.class), PendingIntent.FLAG_IMMUTABLE);

            // There are four layouts: light or dark by notifi_dark_theme, each with an sdk31
            // variant used from API 31 on.
            if (!prefs.getBoolean("notifi_dark_theme", false)) {
                if (Build.VERSION.SDK_INT >= 31) {
                    remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout_sdk31);
                } else {
                    remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
                }
            } else {
                if (Build.VERSION.SDK_INT >= 31) {
                    remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout_dark_sdk31);
                } else {
                    remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout_dark);
                }
            }

            remoteViews.setOnClickPendingIntent(R.id.view1, pendingIntent1);
            remoteViews.setOnClickPendingIntent(R.id.view2, pendingIntent2);
            remoteViews.setOnClickPendingIntent(R.id.view3, pendingIntent3);
            remoteViews.setOnClickPendingIntent(R.id.view4, pendingIntent4);
            // Shows the stored opacity with a percent sign; for example, 35 gives "35%", and 20 is
            // shown when nothing is stored.
            remoteViews.setTextViewText(R.id.view5_text, String.valueOf(prefs.getInt("filter_opacity", 20)) + "%");

            if (!prefs.getBoolean("notifi_dark_theme", false)) {
                if (filterOn) {
                    remoteViews.setImageViewResource(R.id.img_view1, R.mipmap.onoff_on);
                } else {
                    remoteViews.setImageViewResource(R.id.img_view1, R.mipmap.onoff_off);
                }
            } else {
                if (filterOn) {
                    remoteViews.setImageViewResource(R.id.img_view1, R.mipmap.onoff_on00);
                } else {
                    remoteViews.setImageViewResource(R.id.img_view1, R.mipmap.onoff_off00);
                }
            }

            notificationBuilder.setContent(remoteViews);
            // From Android 13 the custom content is wrapped in the system's notification
            // decoration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            }
            // notifi_priority_min defaults to true, so the priority is PRIORITY_MIN unless that
            // preference is false, which gives PRIORITY_MAX. On O and later the channel's
            // importance applies instead.
            if(prefs.getBoolean("notifi_priority_min", true)) {
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            }
            if(!prefs.getBoolean("notifi_priority_min", true)) {
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            }
            startForeground(123, notificationBuilder.build());

        }catch (Exception e){
            e.getStackTrace();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The preferences are reloaded on every start, so values changed elsewhere in the
            // "app" file are used in the rebuild.
            prefs = getSharedPreferences("app", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            if (intent != null) {
                try {
                    filterOn = intent.getBooleanExtra("filter_on", false);
                    priorityChanged = intent.getBooleanExtra("priority_change", false);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            if(priorityChanged){
                try {
                    stopForeground(true);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            showNotification();
        }catch (Exception e){
            e.getStackTrace();
        }
        // After a kill the system recreates the service with a null intent, so both flags keep
        // their default false and the off icon is shown.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            stopForeground(true);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

}
