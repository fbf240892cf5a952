/*
 * A started foreground service that, on each start, posts its minimum-priority notification, sets
 * its subclass's daily alarm again and registers MyAlarmNotificationReceiver for the subclass's
 * action once. Subclasses choose the scheduler, the action and the notification id. onDestroy
 * undoes all three steps.
 */
package jp.gartenia.android.bluelightfilter0;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import alarm.DailyAlarmScheduler;

/**
 * Holds one of the timer's daily alarms from API 26 on. While it runs, the alarm is set and
 * MyAlarmNotificationReceiver is registered for the alarm's action, since a receiver declared in
 * the manifest no longer gets implicit broadcasts there. Stopping the service cancels the alarm.
 */
abstract class TimerAlarmService extends Service {

    /**
     * Non-null exactly while registered, which keeps repeated starts from registering a second
     * receiver.
     */
    MyAlarmNotificationReceiver receiver;

    /**
     * A new scheduler is built on each call. schedule and cancel still match because the
     * PendingIntent depends only on the service class.
     */
    abstract DailyAlarmScheduler scheduler();

    abstract String action();

    abstract int notificationId();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void startForegroundNotification() {
        String channelId = "my_channel_id_0111111";
        if (Build.VERSION.SDK_INT >= 26) {
            // Both subclasses share this channel id; creating a channel that already exists again
            // does no harm.
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.ff2), NotificationManager.IMPORTANCE_MIN);
            channel.setDescription(getString(R.string.ff3));
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        PendingIntent settingsPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(getApplicationContext(), NotifiSettingActivity100.class), PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setWhen(0)
                .setSmallIcon(R.drawable.small_button_icon)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentTitle(getString(R.string.ff4))
                .setContentText(getString(R.string.ff5))
                .setContentIntent(settingsPendingIntent);
        // Separate ids per subclass let both services hold a notification at the same time.
        startForeground(notificationId(), builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();
        try {
            // Each start recomputes the first firing from the current prefs; setRepeating replaces
            // any earlier alarm with the same PendingIntent.
            scheduler().schedule();
        } catch (Exception e) {
            e.getStackTrace();
        }
        if (receiver == null) {
            receiver = new MyAlarmNotificationReceiver();
            registerReceiver(receiver, new IntentFilter(action()));
        }
        // START_STICKY has the system recreate the service after it is killed and run this method
        // again, which doesn't read the intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            scheduler().cancel();
        } catch (Exception e) {
            e.getStackTrace();
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        // true also removes the notification.
        stopForeground(true);
    }
}
