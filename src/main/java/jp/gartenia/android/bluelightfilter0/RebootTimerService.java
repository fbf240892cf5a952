/*
 * Turns the filter back on 30 seconds after it is started, and runs as a foreground service during
 * the wait. onStartCommand posts one of two foreground notifications, chosen by API level. A Timer
 * then fires on its own thread, hands the work to a main-thread Handler, and cancels itself so it
 * fires once. That work starts NotifiService and FilterService with the turn-on extras and stops
 * the service, after which onDestroy removes the notification.
 */
package jp.gartenia.android.bluelightfilter0;

import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

public class RebootTimerService extends Service {

    /**
     * Two managers and two builders back the two notification styles; only the pair for the
     * running API level is filled in.
     */
    NotificationManager notificationManager, settingsNotificationManager;
    String filterChannelId = "my_channel_id_01";
    NotificationCompat.Builder filterNotificationBuilder, settingsNotificationBuilder;
    Intent launchIntent, settingsIntent;
    private SharedPreferences prefs = null;
    PendingIntent pendingIntent;
    /**
     * Channel ID for the API 26+ notification, separate from filterChannelId, so each channel
     * keeps its own name and importance.
     */
    String settingsChannelId = "my_channel_id_0111111";
    Handler handler;
    /**
     * Set in onStartCommand and cleared on the first run of its task, so the repeating schedule
     * never fires a second time.
     */
    Timer timer;

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            stopForeground(true);

        } catch (Exception e0) {
            e0.getStackTrace();
        }
    }


    /**
     * onStartCommand calls this only below API 26, where the channel block inside is skipped.
     * Notification ID 456 is distinct from the 111111 used by startOreoForeground.
     */
    public void startLegacyForeground() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = "Filter Control";
            String description = "Filter Control";
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channel = new NotificationChannel(filterChannelId, name, importance);
            channel.setDescription(description);
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        try {
            // Drops builder and intents left from an earlier start before new ones are built.
            filterNotificationBuilder = null;
            launchIntent = null;
            pendingIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            filterNotificationBuilder = new NotificationCompat.Builder(RebootTimerService.this, filterChannelId);
            filterNotificationBuilder.setSmallIcon(R.mipmap.notifi);
            filterNotificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            filterNotificationBuilder.setWhen(0);
            // A failure here is swallowed, and the service still waits its 30 seconds without a
            // foreground notification.
            startForeground(456, filterNotificationBuilder.build());
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    /**
     * A service started with startForegroundService on API 26+ must call startForeground promptly,
     * which is why onStartCommand runs this first. Tapping the notification opens
     * NotifiSettingActivity100.
     */
    public void startOreoForeground() {

        settingsNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = getString(R.string.ff2);
            String description = getString(R.string.ff3);
            int importance = NotificationManager.IMPORTANCE_MIN;
            // IMPORTANCE_MIN with lights, vibration and badge turned off keeps the notification as
            // quiet as the channel allows.
            NotificationChannel channel = new NotificationChannel(settingsChannelId, name, importance);
            channel.setDescription(description);
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            channel.setShowBadge(false);
            settingsNotificationManager.createNotificationChannel(channel);
        }

        try {
            settingsNotificationBuilder = null;
            settingsIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
        settingsNotificationBuilder = new NotificationCompat.Builder(RebootTimerService.this, settingsChannelId);
        settingsNotificationBuilder.setWhen(0);
        settingsNotificationBuilder.setSmallIcon(R.drawable.small_button_icon);
        settingsNotificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        settingsNotificationBuilder.setContentTitle(getString(R.string.ff4));
        settingsNotificationBuilder.setContentText(getString(R.string.ff5));
        settingsIntent = new Intent(getApplicationContext(), NotifiSettingActivity100.class);

        PendingIntent settingsPendingIntent = PendingIntent.getActivity(getApplicationContext(),
                0, settingsIntent, PendingIntent.FLAG_MUTABLE);
        settingsNotificationBuilder.setContentIntent(settingsPendingIntent);
        // Unlike in startLegacyForeground, this call is not wrapped, so a failure here propagates
        // out of onStartCommand.
        startForeground(111111, settingsNotificationBuilder.build());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= 26) {
            startOreoForeground();
        } else {
            startLegacyForeground();
        }

        // The Handler is created on the main thread, so runnables posted from the Timer's
        // background thread run there.
        prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
        handler = new Handler();
        timer = new Timer();
        // First run after 30 s, with a 30 s period. For example, a start at time t fires at t+30 s
        // and cancels the timer, so the run at t+60 s never happens.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        // Patterns 1 and 2 both get an "on" notification; any other pattern gets
                        // none.
                        if (prefs.getInt("notifi_pattern", 1) == 1 || prefs.getInt("notifi_pattern", 1) == 2) {
                            try {
                                Intent intent2 = new Intent(getApplicationContext(), NotifiService.class);
                                intent2.putExtra("filter_on", true);
                                intent2.setFlags(FLAG_ACTIVITY_NEW_TASK);
                                startService(intent2);
                            } catch (Exception e2) {
                                e2.getStackTrace();
                            }
                        }
                        try {
                            // in_animation is the same extra OnOffService sends when it turns the
                            // filter on.
                            Intent intent1 = new Intent(getApplicationContext(), FilterService.class);
                            intent1.putExtra("in_animation", true);
                            intent1.setFlags(FLAG_ACTIVITY_NEW_TASK);
                            startService(intent1);
                        } catch (Exception e1) {
                            e1.getStackTrace();
                        }
                        // Stopping triggers onDestroy, which removes the foreground notification.
                        stopSelf();

                    }
                });
            }
        }, 30 * 1000, 30 * 1000);
        // If the process is killed during the 30 s wait, the service is not recreated, and the
        // filter stays off.
        return START_NOT_STICKY;
    }

}
