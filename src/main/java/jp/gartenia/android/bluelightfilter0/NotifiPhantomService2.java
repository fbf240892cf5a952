/*
 * Takes foreground status under the control notification's channel and then starts FilterService.
 * Each start reads in_animation from the intent and posts a bare minimum-priority notification
 * with id 888. It then starts FilterService with in_animation=true when that flag was set, or with
 * no extras otherwise. The service never stops itself; its notification is removed only in
 * onDestroy.
 */
package jp.gartenia.android.bluelightfilter0;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class NotifiPhantomService2 extends Service {
        /**
         * The same channel id as NotifiService, registered with the same IMPORTANCE_LOW, since
         * registering it again with a lower importance would lower the shared channel for good.
         */
        String channelId = "my_channel_id_01";
        NotificationManager notificationManager;
        PendingIntent pendingIntent;
        Intent intent;
        NotificationCompat.Builder notificationBuilder;
        /**
         * Copied from the start intent before startPhantomForeground reads it.
         */
        boolean inAnimation = false;

    public void startPhantomForeground() {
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

        try {
            notificationBuilder = null;
            intent = null;
            pendingIntent = null;
        }catch (Exception e){
            e.getStackTrace();
        }

        try {
            // No title or text is set, so only the icon appears. A failure here is swallowed, and
            // FilterService is still started below.
            notificationBuilder = new NotificationCompat.Builder(this, channelId);
            notificationBuilder.setSmallIcon(R.mipmap.notifi);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            startForeground(888, notificationBuilder.build());
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if(inAnimation){
                Intent intent2 = new Intent(getApplicationContext(), FilterService.class);
                intent2.putExtra("in_animation", true);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(intent2);
            }
            else{
                // Without the extra, FilterService reads in_animation as false and forwards no
                // entry animation.
                Intent intent2 = new Intent(getApplicationContext(), FilterService.class);
                startService(intent2);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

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
            // true also removes the id 888 notification.
            stopForeground(true);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This line needs a non-null intent; START_NOT_STICKY means the system does not restart
        // the service with a null one after killing it.
        inAnimation = intent.getBooleanExtra("in_animation", false);
        startPhantomForeground();
        return Service.START_NOT_STICKY;
    }
}
