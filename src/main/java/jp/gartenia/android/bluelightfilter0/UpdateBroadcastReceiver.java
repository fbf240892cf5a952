/*
 * Restores running state after the app is updated, and acts only on the platform's
 * package-replaced broadcast. It reads the shared "app" preferences in a fixed order. First, once
 * reviewtime is older than trial_period, it clears dousatyuu and stops. Next it starts
 * DetectService, and reschedules the start and end alarms when timer_dousa is on. Last it starts
 * either RebootTimerService (when dousatyuu is true) or NotifiService. On API 26 and above it uses
 * startForegroundService; older releases use startService or the alarm schedulers directly.
 */
package jp.gartenia.android.bluelightfilter0;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import alarm.EndAlarmScheduler;
import alarm.StartAlarmScheduler;

public class UpdateBroadcastReceiver extends BroadcastReceiver {
    /**
     * Preferences are looked up again on every broadcast and kept in this field; no value carries
     * over between broadcasts.
     */
    private SharedPreferences preferences = null;
    Context context;
    boolean active = true;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        this.context = context;
        preferences = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            try {
                long nowtime = System.currentTimeMillis();
                // trial_period is a string resource, parsed as an int and compared with elapsed
                // milliseconds. If reviewtime was never stored it defaults to 0, so elapsed is the
                // full epoch time, about 1.7e12 ms, which exceeds any int. This branch is then
                // always taken. A resource that is not an integer throws here, and the outer catch
                // skips everything below.
                if (nowtime - preferences.getLong("reviewtime", 0) > Integer.parseInt(context.getString(R.string.trial_period))) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("dousatyuu", false);
                    editor.apply();
                    return;

                }
                // Both keys default to true, so with nothing stored this check is false and
                // DetectService is not started. It starts only when app_betsu is on and
                // detect_by_accessibility is explicitly off.
                if (preferences.getBoolean("app_betsu", true) && !preferences.getBoolean("detect_by_accessibility", true)) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        context.startForegroundService(new Intent(context.getApplicationContext(), DetectService.class));
                    } else {
                        context.startService(new Intent(context.getApplicationContext(), DetectService.class));
                    }
                }
                // Both the start alarm and the end alarm are rescheduled. On API 26 and above this
                // is handed to two foreground services, each given REQUEST_CODE 1 and initial_set
                // true.
                if (preferences.getBoolean("timer_dousa", false)) {/* タイマーON */
                    if (Build.VERSION.SDK_INT >= 26) {/* Android 8.0以上 */
                        Intent serviceoreoIntent = new Intent(context.getApplicationContext(), AlarmSetOreoService.class);
                        serviceoreoIntent.putExtra("REQUEST_CODE", 1);
                        serviceoreoIntent.putExtra("initial_set", true);
                        context.startForegroundService(serviceoreoIntent);
                    } else {/*　Android 8.0未満 */
                        // Each scheduler has its own try, so if scheduling the start alarm fails,
                        // the end alarm is still scheduled.
                        try {
                            StartAlarmScheduler scheduler = new StartAlarmScheduler(context);
                            scheduler.schedule();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (Build.VERSION.SDK_INT >= 26) {/* Android 8.0以上 */
                        Intent serviceoreoIntent = new Intent(context.getApplicationContext(), AlarmEndOreoService.class);
                        serviceoreoIntent.putExtra("REQUEST_CODE", 1);
                        serviceoreoIntent.putExtra("initial_set", true);
                        context.startForegroundService(serviceoreoIntent);
                    } else {/*　Android 8.0未満 */
                        try {
                            EndAlarmScheduler scheduler = new EndAlarmScheduler(context.getApplicationContext());
                            scheduler.schedule();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
                // dousatyuu defaults to true here. Because this branch returns, NotifiService
                // below is started only when dousatyuu is stored as false.
                if (preferences.getBoolean("dousatyuu", true)
                ) {
                    try {
                        if (Build.VERSION.SDK_INT >= 26) {
                            Intent serviceIntent = new Intent(context.getApplicationContext(), RebootTimerService.class);
                            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startForegroundService(serviceIntent);
                        } else {
                            Intent serviceIntent = new Intent(context.getApplicationContext(), RebootTimerService.class);
                            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startService(serviceIntent);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    return;
                }
                // Only notifi_pattern 1, which is also the default, restores the notification. It
                // is restored in its filter-off state.
                if (preferences.getInt("notifi_pattern", 1) != 1) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= 26) {/* Android 8.0以上 */
                    Intent serviceIntent = new Intent(context.getApplicationContext(), NotifiService.class);
                    serviceIntent.putExtra("filter_on", false);
                    serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startForegroundService(serviceIntent);
                } else {
                    Intent serviceIntent = new Intent(context.getApplicationContext(), NotifiService.class);
                    serviceIntent.putExtra("filter_on", false);
                    serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startService(serviceIntent);
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }
}
