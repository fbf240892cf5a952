/*
 * Turns the filter on or off when the timer alarms fire, reacting to the two actions broadcast by
 * MyAlarmService and MyAlarmService_end. Nothing happens unless the timer_dousa preference is
 * true. The start action runs only when FilterService is not running and the accessibility service
 * is enabled; the end action runs only while FilterService is running. Each path updates the
 * shared "app" preferences and updates or stops NotifiService according to notifi_pattern. It then
 * starts FilterService with an animation flag, clears the animation flag 600 ms later, may bring
 * MainActivity forward, and starts WidgetService and QuickSettingTileService.
 */
package jp.gartenia.android.bluelightfilter0;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

public class MyAlarmNotificationReceiver extends BroadcastReceiver {
    /**
     * Both fields are set at the top of onReceive and read by isServiceRunning and the delayed
     * runnables, so they must be assigned before either runs.
     */
    private SharedPreferences prefs = null;
    Context context = null;

    /**
     * Looks for FilterService among the running services by its fully qualified class name. Any
     * exception, a null context included, yields false, which the start branch treats as not
     * running.
     */
    private boolean isServiceRunning() {
        try {
            ActivityManager activitymanager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            for (ActivityManager.RunningServiceInfo info : activitymanager.getRunningServices(Integer.MAX_VALUE))
                if (info.service.getClassName().equals("jp.gartenia.android.bluelightfilter0.FilterService")) {
                    return true;
                }
        } catch (Exception exception) {
            exception.getStackTrace();
        }
        return false;
    }

    @Override
    public void onReceive(Context context1, Intent intent) {
        try {
            context = context1;
            // The same mode NotifiService uses for the "app" file.
            prefs = this.context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            if (prefs.getBoolean("timer_dousa", false)) {
                // A null action throws here, and the outer catch ends the call with nothing
                // changed.
                if (intent.getAction().equals("jp.gartenia.android.bluelightfilter0_MyAlarmAction") && isServiceRunning() == false && (AccessibilityHelper.isAccessibilityServiceEnabled(this.context))) {

                    SharedPreferences.Editor editor = prefs.edit();
                    // dousatyuu is written before the app_betsu check below. apply updates the
                    // in-memory values at once, so that check reads true on this path.
                    editor.putBoolean("dousatyuu", true);
                    editor.putBoolean("filter_animation_tyuu", true);
                    editor.apply();

                    // notifi_pattern defaults to 1. Patterns 1 and 2 start the control
                    // notification in its on state; any other value starts none.
                    if(prefs.getInt("notifi_pattern", 1) == 1 || prefs.getInt("notifi_pattern", 1) == 2) {

                        try {
                            Intent notifiIntent = new Intent(this.context.getApplicationContext(), NotifiService.class);
                            notifiIntent.putExtra("filter_on", true);
                            notifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.context.startService(notifiIntent);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }

                    try {
                        Intent serviceIntent = new Intent(this.context.getApplicationContext(), FilterService.class);
                        // FilterService forwards in_animation to Access as the entry animation.
                        serviceIntent.putExtra("in_animation", true);
                        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.context.startService(serviceIntent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    // Clear the animation flag once the filter animation has finished
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("filter_animation_tyuu", false);
                                    editor.apply();
                                }
                            },
                            450 + 150
                    );

                    try {
                        // app_foreground defaults to true, so MainActivity is launched unless the
                        // preference was set false. FLAG_ACTIVITY_NEW_TASK is required when
                        // starting an activity from a receiver's context.
                        if (prefs.getBoolean("app_foreground", true)) {
                            Intent intent2 = new Intent(context.getApplicationContext(), MainActivity.class);
                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent2);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    // Copies the current dousatyuu into app_betsu_jikkoumae_dousatyuu, but only
                    // when app_betsu and home_hyoujityuu are both true. With dousatyuu just set
                    // true, this stores true.
                    if (prefs.getBoolean("app_betsu", false)) {
                        if(prefs.getBoolean("home_hyoujityuu", false)) {
                            if (!prefs.getBoolean("dousatyuu", false)) {
                                SharedPreferences.Editor editor3 = prefs.edit();
                                editor3.putBoolean("app_betsu_jikkoumae_dousatyuu", false);
                                editor3.apply();
                            } else {
                                SharedPreferences.Editor editor3 = prefs.edit();
                                editor3.putBoolean("app_betsu_jikkoumae_dousatyuu", true);
                                editor3.apply();
                            }
                        }
                    }

                    try {
                        Intent startIntent = new Intent(this.context.getApplicationContext(), WidgetService.class);
                        this.context.startService(startIntent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    try {
                        // QuickSettingTileService is started only from API 24, the level that
                        // introduced tile services.
                        if (Build.VERSION.SDK_INT >= 24) {
                            Intent click_intent = new Intent(this.context.getApplicationContext(), QuickSettingTileService.class);
                            this.context.startService(click_intent);
                        }
                    } catch (Exception e3) {
                        e3.getStackTrace();
                    }

                }

            // This check sits inside the timer_dousa check, so turning the timer setting off also
            // disables the end alarm.
            if (intent.getAction().equals("jp.gartenia.android.bluelightfilter0_MyAlarmAction_end") && isServiceRunning()) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("dousatyuu", false);
                // filter_animation_tyuu is set true here as on the start path, and the delayed
                // runnable below clears it again.
                editor.putBoolean("filter_animation_tyuu", true);
                editor.apply();

                // Pattern 1 keeps the notification and switches it to the off state, while
                // patterns 2 and 3 stop NotifiService. For example, pattern 2 shows the
                // notification only while the filter is on.
                if(prefs.getInt("notifi_pattern", 1) == 1) {

                    try {
                        Intent notifiIntent = new Intent(this.context.getApplicationContext(), NotifiService.class);
                        notifiIntent.putExtra("filter_on", false);
                        notifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.context.startService(notifiIntent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }

                if(prefs.getInt("notifi_pattern", 1) == 3 || prefs.getInt("notifi_pattern", 1) == 2) {

                    try {
                        Intent notifiIntent = new Intent(this.context.getApplicationContext(), NotifiService.class);
                        this.context.stopService(notifiIntent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }

                try {
                    Intent serviceIntent = new Intent(this.context.getApplicationContext(), FilterService.class);
                    // FilterService forwards out_animation to Access as the exit request.
                    serviceIntent.putExtra("out_animation", true);
                    serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startService(serviceIntent);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                // Clear the animation flag once the filter animation has finished
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("filter_animation_tyuu", false);
                                editor.apply();
                            }
                        },
                        450 + 150
                );


                try {
                    if (prefs.getBoolean("app_foreground", true)) {
                        Intent intent2 = new Intent(context.getApplicationContext(), MainActivity.class);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent2);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }

                // This is the same copy as on the start path; here dousatyuu was just set false,
                // so false is stored.
                if (prefs.getBoolean("app_betsu", false)) {
                    if(prefs.getBoolean("home_hyoujityuu", false)) {
                        if (!prefs.getBoolean("dousatyuu", false)) {
                            SharedPreferences.Editor editor3 = prefs.edit();
                            editor3.putBoolean("app_betsu_jikkoumae_dousatyuu", false);
                            editor3.apply();
                        } else {
                            SharedPreferences.Editor editor3 = prefs.edit();
                            editor3.putBoolean("app_betsu_jikkoumae_dousatyuu", true);
                            editor3.apply();
                        }
                    }

                }

                // WidgetService is started without extras after the preference writes, in the same
                // order as on the start path.
                try {
                    Intent startIntent = new Intent(this.context.getApplicationContext(), WidgetService.class);
                    this.context.startService(startIntent);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    if (Build.VERSION.SDK_INT >= 24) {
                        Intent click_intent = new Intent(this.context.getApplicationContext(), QuickSettingTileService.class);
                        this.context.startService(click_intent);
                    }
                } catch (Exception e3) {
                    e3.getStackTrace();
                }

            }

            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}
