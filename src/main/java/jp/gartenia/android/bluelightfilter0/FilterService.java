/*
 * Keeps the screen filter running as a foreground service and passes each start request on to the
 * Access service. Every onStartCommand first posts a minimum-importance notification on Android O
 * and later. It then copies the in_animation, out_animation and opacity_change extras into fields
 * and sends them to Access together with filter=true. The fields outlive a single start, so a
 * start with a null intent resends the previous values, or false in a fresh instance. onDestroy
 * removes the notification and sends Access an out_animation request.
 */
package jp.gartenia.android.bluelightfilter0;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class FilterService extends Service {
    /**
     * NotifiSettingActivity100 opens the settings page for this same id, so the two strings must
     * change together.
     */
    String channelId = "my_channel_id_0111111";
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    Intent settingsIntent;
    /**
     * These hold the last animation flags received and are sent to Access on every start; each
     * stays false until an intent supplies it.
     */
    boolean inAnimation = false;
    boolean outAnimation = false;
    boolean opacityChange = false;

    public void showForegroundNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. The channel is registered on every call, before the
        // builder that names it is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    getString(R.string.ff2),
                    NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setDescription(getString(R.string.ff3));
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        try {
            notificationBuilder = null;
            settingsIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }

        // The builder is made afresh on each call, so settings from an earlier start never carry
        // over.
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setWhen(0);
        notificationBuilder.setSmallIcon(R.drawable.small_button_icon);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        notificationBuilder.setContentTitle(getString(R.string.ff4));
        notificationBuilder.setContentText(getString(R.string.ff5));

        // Tapping the notification opens the system settings of this notification channel
        settingsIntent = new Intent(getApplicationContext(), NotifiSettingActivity100.class);
        // FLAG_IMMUTABLE fixes the intent's contents, and request code 0 with this fixed component
        // makes repeated calls reuse the same PendingIntent.
        PendingIntent pendingSettingsIntent = PendingIntent.getActivity(getApplicationContext(), 0, settingsIntent, PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingSettingsIntent);
        // Calling startForeground again with the same id 111111 updates the existing notification
        // instead of adding a second one.
        startForeground(111111, notificationBuilder.build());
    }

    /**
     * This binder has no methods; binding yields only a handle to the running service.
     */
    public class LocalBinder extends Binder {

    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after all clients had unbound.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Below O the service runs as a plain started service and posts no notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showForegroundNotification();
        }

        // Without the accessibility service nothing is forwarded, though the foreground
        // notification is still posted until the filter is switched off.
        if (AccessibilityHelper.isAccessibilityServiceEnabled(getApplicationContext())) {
            try {
                if(intent != null) {
                    inAnimation = intent.getBooleanExtra("in_animation", false);
                    outAnimation = intent.getBooleanExtra("out_animation", false);
                    opacityChange = intent.getBooleanExtra("opacity_change", false);
                }
            } catch (Exception e) {
                e.getStackTrace();
            }

            Intent intent1 = new Intent(getApplicationContext(), Access.class);
            intent1.putExtra("filter", true);
            intent1.putExtra("in_animation", inAnimation);
            intent1.putExtra("out_animation", outAnimation);
            intent1.putExtra("opacity_change", opacityChange);
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent1);
        } else if (intent != null && intent.getBooleanExtra("out_animation", false)) {
            // Access stops this service once the filter is gone. Without it nothing is drawn and
            // nothing else would stop it, so switching off ends it here.
            stopSelf();
        }
        // After a kill, START_STICKY has the system recreate the service and call this with a null
        // intent, which the null checks above allow for.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Passing true also removes the notification posted by showForegroundNotification.
            stopForeground(true);
        } catch (Exception e) {
            e.getStackTrace();
        }
        // The overlay goes with the service, also when it is stopped from outside (past the
        // trial). After Access's own removal there is no overlay left and nothing happens.
        if (AccessibilityHelper.isAccessibilityServiceEnabled(getApplicationContext())) {
            startService(new Intent(getApplicationContext(), Access.class).putExtra("filter", true)
                    .putExtra("out_animation", true));
        }
    }
}
