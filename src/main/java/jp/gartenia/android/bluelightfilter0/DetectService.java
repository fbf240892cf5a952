/*
 * Watches which app is in the foreground and switches the screen filter on or off per app while
 * the "app_betsu" mode is set. onStartCommand loads the shared "app" preferences, registers a
 * ScreenReceiver for screen on and off, and starts a Timer whose ticks run on a Handler;
 * pauseDetection and resumeDetection cancel and recreate that Timer. On each change of foreground
 * app, a tick reads that app's stored setting, writes the new state flags to the preferences, and
 * starts or stops FilterService, NotifiService, WidgetService and QuickSettingTileService. Each
 * visit to the launcher records whether the filter was on, and leaving a per-app override later
 * restores that recorded state.
 */
package jp.gartenia.android.bluelightfilter0;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import screen.ScreenReceiver;
import screen.ScreenStateListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs as a started service; binding only returns an empty LocalBinder, and the screen on/off
 * callbacks arrive through ScreenStateListener.
 */
public class DetectService extends Service implements ScreenStateListener {
    NotificationCompat.Builder builder;
    NotificationManager notificationManager;
    PendingIntent settingsPendingIntent;
    ScreenReceiver screenReceiver;
    /**
     * Null whenever polling is stopped; resumeDetection and onStartCommand test it for null before
     * starting polling, and startDetection itself does not.
     */
    Timer timer;
    Handler handler;
    Intent settingsIntent;

    /**
     * Used both to create the channel and to build the notification, so the two must name the same
     * channel.
     */
    String channelId = "my_channel_id_0111111";

    private SharedPreferences prefs = null;

    /**
     * Both start as "test", so the first real package that is read counts as a change.
     */
    String currentPackage = "test";
    String lastPackage = "test";
    String targetPackage = "test";
    /**
     * The per-app value read for targetPackage: 1 turns the filter on and 2 turns it off; 0 or any
     * other value does nothing.
     */
    int targetState = 0;

    /**
     * Resolved at the end of each app change and read at the start of the next one, so each change
     * is compared against the launcher found on the previous one; "homeapp" marks a failed lookup.
     */
    String homePackage = null;

    /**
     * The Timer is cancelled and then set to null, because a cancelled Timer cannot be scheduled
     * again and the null is what the restart checks look for.
     */
    @Override
    public void pauseDetection() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Restarts polling only when no Timer exists, so repeated resume calls do not stack timers.
     */
    @Override
    public void resumeDetection() {
        try {
            if (timer == null) {
                startDetection();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Puts the service in the foreground with a minimal-importance notification under id 999;
     * onStartCommand calls it when the "detect_by_accessibility" flag is false.
     */
    public void startForegroundNotification() {

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26 on; calling this again with the same id does not
        // create a second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.ff2), NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setDescription(getString(R.string.ff3));
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        try {
            builder = null;
            settingsIntent = null;
            settingsPendingIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }

        // The builder is created again on every call, so each call builds a new notification
        // instead of changing an earlier one.
        builder = new NotificationCompat.Builder(this, channelId);
        builder.setWhen(0);
        builder.setSmallIcon(R.drawable.small_button_icon);
        // It only matters below API 26, where there is no channel importance.
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        // Title, text and the tap action that opens NotifiSettingActivity100 are set only on API
        // 26 and up; below that the notification has none of them.
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setContentTitle(getString(R.string.ff4));
            builder.setContentText(getString(R.string.ff5));

            settingsIntent = new Intent(getApplicationContext(), NotifiSettingActivity100.class);
            settingsPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, settingsIntent, PendingIntent.FLAG_MUTABLE);
            builder.setContentIntent(settingsPendingIntent);
        }

        // On API 26 and up this needs the channel created above, because the builder refers to it
        // through channelId.
        startForeground(999, builder.build());
    }

    /**
     * Looks for this package's FilterService among the running services by comparing full class
     * names; any exception counts as not running. Only the app's own service is looked for, and
     * that is what the call still reports on newer releases.
     */
    private boolean isFilterServiceRunning() {
        boolean isRunningService = false;
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getClassName().equals(getPackageName() + ".FilterService")) {
                    isRunningService = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return isRunningService;
    }

    // Polls the foreground app every 700 ms and switches the filter according to the per-app settings.
    public void startDetection() {

        // Handler() binds to the looper of the calling thread, so every tick's body runs there and
        // not on the Timer's own thread; startDetection therefore has to be called from a thread
        // with a looper, such as the main thread that runs onStartCommand.
        try {
            handler = new Handler();
            timer = new Timer();
            // With a delay of 0 and a period of 700, the first tick runs at once and the later
            // ones about every 700 ms. Each tick only posts a Runnable, so the Timer thread never
            // touches the preferences itself.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            try {

                                // While this flag is off, lastPackage keeps its old value, so the
                                // first tick after the flag is turned on compares against that
                                // value.
                                if (!prefs.getBoolean("app_betsu", false)) {
                                    return;
                                }

                                // Returns lastPackage when no foreground event falls in the last
                                // 10 seconds, which makes the comparison below see no change.
                                currentPackage = getForegroundPackage();

                                // All of the work below runs only when the foreground app changes,
                                // so staying in one app costs one usage query per tick.
                                if (!currentPackage.equals(lastPackage)) {

                                    lastPackage = currentPackage;
                                    targetPackage = currentPackage;

                                    try {
                                        // Records whether the new app is the launcher, using
                                        // homePackage from the previous change; nothing is written
                                        // when it is "homeapp". The match is a substring test in
                                        // both directions: with a launcher "a.b.home", both
                                        // "a.b.home" and "a.b" count as the launcher.
                                        if (!homePackage.equals("homeapp")) {
                                            if (targetPackage.contains(homePackage) || homePackage.contains(targetPackage)) {
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putBoolean("home_hyoujityuu", true);
                                                editor.apply();
                                            } else {
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putBoolean("home_hyoujityuu", false);
                                                editor.apply();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }

                                    // No override is active, so this app's own setting is looked
                                    // up; it is stored as an int under the package name itself.
                                    if (!prefs.getBoolean("app_betsu_jikkoutyuu", false)) {

                                        if (prefs.contains(targetPackage)) {
                                            // The default 0 is never used here because contains
                                            // was checked first; a value of another type stored
                                            // under that key would throw and end the tick in the
                                            // outer catch.
                                            targetState = prefs.getInt(targetPackage, 0);

                                            // Setting 1 while FilterService is not running: the
                                            // filter is marked on, the override is marked active
                                            // and tied to this app, and the other services are
                                            // then started.
                                            if (targetState == 1 && !isFilterServiceRunning()) {

                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putBoolean("dousatyuu", true);
                                                editor.putBoolean("app_betsu_jikkoutyuu", true);
                                                editor.putBoolean("filter_animation_tyuu", true);
                                                editor.putString("app_betsu_dousa_package", targetPackage);
                                                editor.apply();

                                                // Notification patterns 1 and 2 show the on state in
                                                // NotifiService; pattern 3 or any other value shows
                                                // nothing when the filter turns on. The default is
                                                // 1.
                                                if (prefs.getInt("notifi_pattern", 1) == 1 || prefs.getInt("notifi_pattern", 1) == 2) {
                                                    try {
                                                        Intent intent = new Intent(getApplicationContext(), NotifiService.class);
                                                        intent.putExtra("filter_on", true);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startService(intent);
                                                    } catch (Exception e) {
                                                        e.getStackTrace();
                                                    }
                                                }

                                                try {
                                                    Intent serverService = new Intent(getApplicationContext(), FilterService.class);
                                                    // The in_animation extra goes with this start;
                                                    // filter_animation_tyuu was set to true above and is
                                                    // cleared 600 ms later by the delayed task below.
                                                    serverService.putExtra("in_animation", true);
                                                    serverService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startService(serverService);
                                                } catch (Exception e) {
                                                    e.getStackTrace();
                                                }

                                                // The new Handler uses the same looper as the tick,
                                                // so the flag is cleared on that thread after 600
                                                // ms, even if later ticks have run in between.
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putBoolean("filter_animation_tyuu", false);
                                                        editor.apply();
                                                    }
                                                }, 600);

                                                try {

                                                    Intent intent1 = new Intent(getApplicationContext(), WidgetService.class);
                                                    startService(intent1);
                                                } catch (Exception e) {
                                                    e.getStackTrace();
                                                }

                                                try {
                                                    // Quick Settings tiles exist from API 24, hence the
                                                    // version check before starting the tile service.
                                                    if (Build.VERSION.SDK_INT >= 24) {
                                                        Intent intent2 = new Intent(getApplicationContext(), QuickSettingTileService.class);
                                                        startService(intent2);
                                                    }
                                                } catch (Exception e) {
                                                    e.getStackTrace();
                                                }

                                            }

                                            // Setting 2 while FilterService is running is the
                                            // mirror case: dousatyuu goes false, and the override
                                            // is still marked active and tied to this app.
                                            if (targetState == 2 && isFilterServiceRunning()) {

                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putBoolean("dousatyuu", false);
                                                editor.putBoolean("app_betsu_jikkoutyuu", true);
                                                editor.putBoolean("filter_animation_tyuu", true);
                                                editor.putString("app_betsu_dousa_package", targetPackage);
                                                editor.apply();

                                                // When the filter turns off, pattern 1 switches the
                                                // notification to its off state, while patterns 2
                                                // and 3 remove it by stopping NotifiService.
                                                if (prefs.getInt("notifi_pattern", 1) == 1) {
                                                    try {
                                                        Intent intent = new Intent(getApplicationContext(), NotifiService.class);
                                                        intent.putExtra("filter_on", false);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startService(intent);
                                                    } catch (Exception e) {
                                                        e.getStackTrace();
                                                    }

                                                }
                                                if (prefs.getInt("notifi_pattern", 1) == 3 || prefs.getInt("notifi_pattern", 1) == 2) {

                                                    try {
                                                        Intent intent = new Intent(getApplicationContext(), NotifiService.class);
                                                        stopService(intent);
                                                    } catch (Exception e) {
                                                        e.getStackTrace();
                                                    }
                                                }

                                                try {
                                                    Intent serverService = new Intent(getApplicationContext(), FilterService.class);
                                                    // FilterService is started again with out_animation
                                                    // instead of being stopped here.
                                                    serverService.putExtra("out_animation", true);
                                                    serverService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startService(serverService);
                                                } catch (Exception e) {
                                                    e.getStackTrace();
                                                }

                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putBoolean("filter_animation_tyuu", false);
                                                        editor.apply();
                                                    }
                                                }, 600);

                                                try {

                                                    Intent intent1 = new Intent(getApplicationContext(), WidgetService.class);
                                                    startService(intent1);
                                                } catch (Exception e) {
                                                    e.getStackTrace();
                                                }

                                                try {
                                                    if (Build.VERSION.SDK_INT >= 24) {
                                                        Intent intent2 = new Intent(getApplicationContext(), QuickSettingTileService.class);
                                                        startService(intent2);
                                                    }
                                                } catch (Exception e) {
                                                    e.getStackTrace();
                                                }

                                            }
                                        }
                                    } else {

                                        // An override is active. The snapshot
                                        // app_betsu_jikkoumae_dousatyuu, taken at the launcher,
                                        // decides which state comes back: false means the filter
                                        // was off there, so it is switched off if it is running.
                                        // Example: with the filter on at the launcher (snapshot
                                        // true), opening app A stored as 2 turns the filter off
                                        // and records A; opening app B next finds that B differs
                                        // from A, so the branch below turns the filter back on.
                                        if (!prefs.getBoolean("app_betsu_jikkoumae_dousatyuu", false)) {

                                            // The override ends only when the new foreground app
                                            // differs from the one saved in
                                            // app_betsu_dousa_package.
                                            if (!targetPackage.equals(prefs.getString("app_betsu_dousa_package", "test"))) {
                                                if (isFilterServiceRunning()) {
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    editor.putBoolean("dousatyuu", false);
                                                    editor.putBoolean("filter_animation_tyuu", true);
                                                    // Clearing app_betsu_jikkoutyuu ends the override,
                                                    // so the next change goes back to the per-app
                                                    // lookup.
                                                    editor.putBoolean("app_betsu_jikkoutyuu", false);
                                                    editor.apply();

                                                    // The notification is handled the same way as when
                                                    // setting 2 turns the filter off.
                                                    if (prefs.getInt("notifi_pattern", 1) == 1) {
                                                        try {
                                                            Intent intent = new Intent(getApplicationContext(), NotifiService.class);
                                                            intent.putExtra("filter_on", false);
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            startService(intent);
                                                        } catch (Exception e) {
                                                            e.getStackTrace();
                                                        }
                                                    }
                                                    if (prefs.getInt("notifi_pattern", 1) == 3 || prefs.getInt("notifi_pattern", 1) == 2) {
                                                        try {
                                                            Intent intent = new Intent(getApplicationContext(), NotifiService.class);
                                                            stopService(intent);
                                                        } catch (Exception e) {
                                                            e.getStackTrace();
                                                        }
                                                    }
                                                    try {
                                                        Intent serverService = new Intent(getApplicationContext(), FilterService.class);
                                                        serverService.putExtra("out_animation", true);
                                                        serverService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startService(serverService);
                                                    } catch (Exception e) {
                                                        e.getStackTrace();
                                                    }

                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            SharedPreferences.Editor editor = prefs.edit();
                                                            editor.putBoolean("filter_animation_tyuu", false);
                                                            editor.apply();
                                                        }
                                                    }, 600);

                                                    try {
                                                        Intent intent1 = new Intent(getApplicationContext(), WidgetService.class);
                                                        startService(intent1);
                                                    } catch (Exception e) {
                                                        e.getStackTrace();
                                                    }

                                                    try {
                                                        if (Build.VERSION.SDK_INT >= 24) {
                                                            Intent intent2 = new Intent(getApplicationContext(), QuickSettingTileService.class);
                                                            startService(intent2);
                                                        }
                                                    } catch (Exception e) {
                                                        e.getStackTrace();
                                                    }

                                                }
                                            }
                                        } else {

                                            // Snapshot true: the filter was on before the
                                            // override, so it is started again if FilterService is
                                            // not running, and the override is cleared.
                                            if (!targetPackage.equals(prefs.getString("app_betsu_dousa_package", "test"))) {
                                                if (!isFilterServiceRunning()) {

                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    editor.putBoolean("dousatyuu", true);
                                                    editor.putBoolean("filter_animation_tyuu", true);
                                                    editor.putBoolean("app_betsu_jikkoutyuu", false);
                                                    editor.apply();

                                                    if (prefs.getInt("notifi_pattern", 1) == 1 || prefs.getInt("notifi_pattern", 1) == 2) {
                                                        try {
                                                            Intent intent = new Intent(getApplicationContext(), NotifiService.class);
                                                            intent.putExtra("filter_on", true);
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            startService(intent);
                                                        } catch (Exception e) {
                                                            e.getStackTrace();
                                                        }
                                                    }

                                                    try {
                                                        Intent serverService = new Intent(getApplicationContext(), FilterService.class);
                                                        serverService.putExtra("in_animation", true);
                                                        serverService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startService(serverService);
                                                    } catch (Exception e) {
                                                        e.getStackTrace();
                                                    }


                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            SharedPreferences.Editor editor = prefs.edit();
                                                            editor.putBoolean("filter_animation_tyuu", false);
                                                            editor.apply();
                                                        }
                                                    }, 600);


                                                    try {
                                                        Intent intent1 = new Intent(getApplicationContext(), WidgetService.class);
                                                        startService(intent1);
                                                    } catch (Exception e) {
                                                        e.getStackTrace();
                                                    }

                                                    try {
                                                        if (Build.VERSION.SDK_INT >= 24) {
                                                            Intent intent2 = new Intent(getApplicationContext(), QuickSettingTileService.class);
                                                            startService(intent2);
                                                        }
                                                    } catch (Exception e) {
                                                        e.getStackTrace();
                                                    }

                                                }
                                            }
                                        }
                                    }

                                    // Finds the default launcher for the next change. Any
                                    // exception, including one from a null resolve result, stores
                                    // "homeapp", which turns the launcher substring checks off.
                                    try {
                                        PackageManager pm = getPackageManager();
                                        Intent intent = new Intent(Intent.ACTION_MAIN);
                                        intent.addCategory(Intent.CATEGORY_HOME);
                                        final ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                        final ActivityInfo activityInfo = resolveInfo.activityInfo;
                                        homePackage = activityInfo.packageName;

                                    } catch (Exception e) {
                                        homePackage = "homeapp";
                                        e.getStackTrace();
                                    }

                                    if (homePackage == null) {
                                        homePackage = "homeapp";
                                    }
                                    // Unlike the check at the top of this branch, this one uses
                                    // the launcher just resolved. On the launcher the override is
                                    // cleared and the current dousatyuu value becomes the snapshot
                                    // that a later override restores. When the launcher is
                                    // unknown, the snapshot is refreshed on every app change
                                    // instead.
                                    try {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        if (!homePackage.equals("homeapp") && (targetPackage.indexOf(homePackage) != -1 || homePackage.indexOf(targetPackage) != -1)) {
                                            editor.putBoolean("app_betsu_jikkoutyuu", false);
                                            if (prefs.getBoolean("dousatyuu", false)) {
                                                editor.putBoolean("app_betsu_jikkoumae_dousatyuu", true);
                                            } else {
                                                editor.putBoolean("app_betsu_jikkoumae_dousatyuu", false);
                                            }
                                        }
                                        if (homePackage.equals("homeapp")) {
                                            if (prefs.getBoolean("dousatyuu", false)) {
                                                editor.putBoolean("app_betsu_jikkoumae_dousatyuu", true);
                                            } else {
                                                editor.putBoolean("app_betsu_jikkoumae_dousatyuu", false);
                                            }
                                        }
                                        editor.apply();
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                }

                            } catch (Exception e) {
                                // Catches any failure in a tick, so it never reaches the looper
                                // and later ticks keep running.
                                e.getStackTrace();
                            }
                        }
                    });
                }
            }, 0, 700);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Keeps the package of the last MOVE_TO_FOREGROUND event in a 10-second window. Example: if
     * app A came to the front 15 s ago and nothing has happened since, the window holds no such
     * event and lastPackage is returned.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String getForegroundPackage() {
        String currentApp = null;
        UsageStatsManager usm = (UsageStatsManager) this.getSystemService(USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        // 10 * 1000 is the 10-second window in milliseconds, ending now.
        UsageEvents usageEvents = usm.queryEvents(time - 10 * 1000, time);
        if (usageEvents != null) {
            while (usageEvents.hasNextEvent()) {
                try {
                    UsageEvents.Event event = new UsageEvents.Event();
                    usageEvents.getNextEvent(event);
                    // Events come in time order, so the last match is the most recent foreground
                    // app.
                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        currentApp = event.getPackageName();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
        if (currentApp == null) {
            currentApp = this.lastPackage;
        }
        return currentApp;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The returned LocalBinder has no methods, so a bound client gets a connection and nothing
        // to call on it.
        return binder;
    }

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * unregisterReceiver throws when the receiver was never registered, and the catch absorbs
     * that; cancelling the Timer stops the ticks after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    /**
     * Can run many times: the preferences are reloaded on every call, while the receiver and the
     * Timer are created only when they are absent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // MODE_MULTI_PROCESS makes the preferences reload from disk, so values written by other
        // processes are seen.
        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

        try {
            if (screenReceiver == null) {
                screenReceiver = new ScreenReceiver(this);
                // One receiver instance is registered for both screen on and screen off, and the
                // single unregisterReceiver in onDestroy removes both.
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                registerReceiver(screenReceiver, filter);

                filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                registerReceiver(screenReceiver, filter);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        if (timer == null) {
            startDetection();
        }

        // When the flag is true, which is also its default, the service stops itself right after
        // starting; once no client is bound this leads to onDestroy, which cancels the Timer and
        // unregisters the receiver.
        if (!prefs.getBoolean("detect_by_accessibility", true)) {
            startForegroundNotification();
        }else{
            stopSelf();
        }

        // START_STICKY has the system restart the service after it is killed and call
        // onStartCommand again, possibly with a null intent, which this method does not read.
        return START_STICKY;
    }
}
