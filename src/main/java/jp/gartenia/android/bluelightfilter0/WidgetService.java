/*
 * Backs the home-screen widget. On each start it rebuilds the widget views with an image that
 * matches dousatyuu. It makes a tap restart this same service with the touch action, then pushes
 * the views to every WidgetProvider instance and stops itself. On a tap, updatewidget toggles the
 * filter. It flips dousatyuu, holds filter_animation_tyuu true for 600 ms, starts FilterService
 * with an in- or out-animation extra, and starts or stops NotifiService according to
 * notifi_pattern. The toggle needs the trial window to be open and the accessibility service to be
 * enabled; otherwise MainActivity is opened instead.
 */
package jp.gartenia.android.bluelightfilter0;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class WidgetService extends Service {

    Intent settingsIntent;
    PendingIntent contentIntent;
    NotificationManager manager;
    NotificationCompat.Builder builder;
    /**
     * The same id is used to create the channel and to build the notification; the two must match
     * for the notification to be posted on API 26 and above.
     */
    String CHANNEL_ID = "my_channel_id_0111111";
    private SharedPreferences preferences = null;
    /**
     * Marks intents that come from a widget tap. onStartCommand checks the incoming action against
     * this value to decide whether to toggle.
     */
    private static String widgetTouchAction = "jp.gartenia.android.bluelightfilter0.intent.ACTION_WIDGET_TOUCH";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Changes the RemoteViews passed in by onStartCommand, which pushes them afterwards. The new
     * image therefore appears only after this method returns. The early-return paths leave the
     * views unchanged.
     */
    private void updatewidget(RemoteViews remoteViews)  {
        try {
            preferences = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            long nowtime = System.currentTimeMillis();
            // Uses the same trial-period test as the update receiver. Once the period has passed,
            // a tap opens MainActivity and toggles nothing.
            if(nowtime - preferences.getLong("reviewtime", 0) > (Integer.parseInt(getString(R.string.trial_period)))){
                try{
                    Intent serviceIntent = new Intent(getApplicationContext(), MainActivity.class);
                    serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(serviceIntent);
                }catch (Exception e){e.getStackTrace();}
                return;
            }
            boolean access = AccessibilityHelper.isAccessibilityServiceEnabled(getApplicationContext());
            if (access) {
                // An unset dousatyuu counts as on, so the first tap on a fresh install turns the
                // filter off.
                if (preferences.getBoolean("dousatyuu", true)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("dousatyuu", false);
                    editor.putBoolean("filter_animation_tyuu", true);
                    editor.apply();
                    // widget2 is the image for the off state, matching the mapping in
                    // onStartCommand.
                    remoteViews.setImageViewResource(R.id.ImageViewId, R.mipmap.widget2);
                    // Pattern 1 keeps the notification and updates it to filter-off. Pattern 2
                    // removes it. Any other value leaves NotifiService alone.
                    if (preferences.getInt("notifi_pattern", 1) == 1) {
                        try {
                            Intent intent = new Intent(getApplicationContext(), NotifiService.class);
                            intent.putExtra("filter_on", false);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startService(intent);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (preferences.getInt("notifi_pattern", 1) == 2) {
                        try {
                            Intent intent = new Intent(getApplicationContext(), NotifiService.class);
                            stopService(intent);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    try {
                        Intent intent = new Intent(getApplicationContext(), FilterService.class);
                        intent.putExtra("out_animation", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startService(intent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    // The Handler is created on the service's main thread. It clears
                    // filter_animation_tyuu 600 ms after the toggle, so the flag stays set for
                    // that long.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("filter_animation_tyuu", false);
                            editor.apply();
                        }
                    }, 600);
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("dousatyuu", true);
                    editor.putBoolean("filter_animation_tyuu", true);
                    editor.apply();
                    remoteViews.setImageViewResource(R.id.ImageViewId, R.mipmap.widget1);
                    try {
                        // Turning the filter on shows the notification with filter_on true for
                        // both pattern 1 and pattern 2. Only other values skip it.
                        if (preferences.getInt("notifi_pattern", 1) == 1 || preferences.getInt("notifi_pattern", 1) == 2) {
                            Intent intent = new Intent(getApplicationContext(), NotifiService.class);
                            intent.putExtra("filter_on", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startService(intent);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    try {
                        Intent intent = new Intent(getApplicationContext(), FilterService.class);
                        intent.putExtra("in_animation", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startService(intent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("filter_animation_tyuu", false);
                            editor.apply();
                        }
                    }, 600);
                }
                // app_foreground defaults to true, so unless it is explicitly disabled, every
                // successful toggle also brings MainActivity to the front.
                if (preferences.getBoolean("app_foreground", true)) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                // apply updates the in-memory preferences at once. So dousatyuu read here is
                // already the toggled value, and that new state is what gets stored in
                // app_betsu_jikkoumae_dousatyuu.
                if (preferences.getBoolean("app_betsu", false) && preferences.getBoolean("home_hyoujityuu", false)) {
                    SharedPreferences.Editor editor;
                    if (preferences.getBoolean("dousatyuu", false)) {
                        editor = preferences.edit();
                        editor.putBoolean("app_betsu_jikkoumae_dousatyuu", true);
                    } else {
                        editor = preferences.edit();
                        editor.putBoolean("app_betsu_jikkoumae_dousatyuu", false);
                    }
                    editor.apply();
                }
            } else {
                // When the accessibility service is not enabled, the tap opens MainActivity
                // instead of toggling.
                try{
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }catch (Exception e){e.getStackTrace();}
            }

        }
        catch (Exception e) {e.getStackTrace();}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground notification is posted before anything else, even when the intent is
        // null.
        if (Build.VERSION.SDK_INT >= 26) {
            createForegroundNotification();// startForegroundを実行する！
        }
        try {
            // A null intent, as on a sticky restart, skips the widget update; the service still
            // stops itself.
            if (intent != null) {
                preferences = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.main);

                // An unset dousatyuu is shown as on (widget1), the same default that updatewidget
                // uses.
                if(preferences.getBoolean("dousatyuu",true)){
                    remoteViews.setImageViewResource(R.id.ImageViewId, R.mipmap.widget1);
                }
                else{
                    remoteViews.setImageViewResource(R.id.ImageViewId, R.mipmap.widget2);
                }

                Intent touchIntent = new Intent(getApplicationContext(), WidgetService.class);
                touchIntent.setAction(widgetTouchAction);

                // Request code 0 and a fixed action mean every rebuild gets an equivalent
                // PendingIntent. FLAG_IMMUTABLE satisfies the mutability flag that recent platform
                // releases require.
                PendingIntent pendingIntent =  PendingIntent.getService(this, 0, touchIntent, PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.widgetview, pendingIntent);

                // The toggle runs before updateAppWidget, so the views that get pushed already
                // show the new state.
                if(widgetTouchAction.equals(intent.getAction())){
                    updatewidget(remoteViews);
                }

                // Updating by ComponentName applies the same views to every placed instance of
                // WidgetProvider.
                ComponentName componentName = new ComponentName(getPackageName(), WidgetProvider.class.getName());
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                appWidgetManager.updateAppWidget(componentName, remoteViews);

            }
            // The service ends after one pass. The START_STICKY return value still asks the system
            // to restart it, which arrives with a null intent.
            stopSelf();
        } catch (Exception e) {e.getStackTrace();}
        return START_STICKY;
    }

    //ForegroundServiceをStartForegroundする為の設定。
    public void createForegroundNotification() {

        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = getString(R.string.ff2);
            String description = getString(R.string.ff3);
            // Minimum importance and minimum priority keep this required foreground notification
            // as unobtrusive as the platform allows.
            int importance = NotificationManager.IMPORTANCE_MIN;  //　以下通知の外観を設定。
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500,1000});
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);
            manager.createNotificationChannel(mChannel);
        }
        try {
            builder = null;
            settingsIntent = null;
            contentIntent= null;
        } catch (Exception e) {e.getStackTrace();}
        builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        // setWhen(0) gives the notification a fixed timestamp, so it does not show the time it was
        // posted.
        builder.setWhen(0);
        builder.setSmallIcon(R.drawable.small_button_icon);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);

        if (Build.VERSION.SDK_INT >= 26) {
            builder.setContentTitle(getString(R.string.ff4));
            builder.setContentText(getString(R.string.ff5));
            settingsIntent = new Intent(getApplicationContext(), NotifiSettingActivity100.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, settingsIntent, PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }
        // The fixed id 999 means each start replaces the same foreground notification rather than
        // adding a new one.
        startForeground(999, builder.build());
    }

}
