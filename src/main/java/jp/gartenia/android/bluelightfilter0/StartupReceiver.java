/*
 * Restores the app's scheduled work and filter state when a broadcast arrives, reading everything
 * from the "app" preferences. After the trial window ends, it only clears "dousatyuu". Otherwise
 * it may start DetectService and re-arms the start and end alarms when "timer_dousa" is set. It
 * then either starts RebootTimerService to bring the filter back or shows the off notification.
 * Foreground starts are used from API 26 and plain starts below it; the intent's action is never
 * checked.
 */
package jp.gartenia.android.bluelightfilter0;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import alarm.EndAlarmScheduler;
import alarm.StartAlarmScheduler;

public class StartupReceiver extends BroadcastReceiver {

    /**
     * Holds the Context passed to onReceive, which every start below uses.
     */
    Context context = null;
    private SharedPreferences prefs = null;

    @Override
    public void onReceive(Context cont, Intent intent) {

        try {
            context = cont;
            prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

            long currentTime;
            String s;
            currentTime = System.currentTimeMillis();
            s = context.getString(R.string.trial_period);
            // Same trial test as in OnOffService. Once it has expired, "dousatyuu" is cleared and
            // nothing else starts, so the filter stays off.
            if (currentTime - prefs.getLong("reviewtime", 0) > Integer.parseInt(s)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("dousatyuu", false);
                editor.apply();
                return;
            }
            // DetectService starts only when "app_betsu" is true or unset and
            // "detect_by_accessibility" is explicitly false, because that key's default of true
            // negates to false.
            if (prefs.getBoolean("app_betsu", true) && !prefs.getBoolean("detect_by_accessibility", true)) {
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(new Intent(context.getApplicationContext(),
                            DetectService.class));
                } else {
                    context.startService(new Intent(context.getApplicationContext(),
                            DetectService.class));
                }
            }

            // タイマー設定時のみサービス起動
            if (prefs.getBoolean("timer_dousa", false)) {

                // On API 26+, scheduling is handed to AlarmSetOreoService as a foreground service;
                // older devices schedule directly with StartAlarmScheduler.
                if (Build.VERSION.SDK_INT >= 26) {
                    Intent intent0 = new Intent(context.getApplicationContext(),
                            AlarmSetOreoService.class);
                    // Both alarm services receive REQUEST_CODE 1 and initial_set true.
                    intent0.putExtra("REQUEST_CODE", 1);
                    intent0.putExtra("initial_set", true);
                    context.startForegroundService(intent0);
                } else {
                    try {
                        StartAlarmScheduler timerObj = new StartAlarmScheduler(context);
                        timerObj.schedule();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }

                // The end alarm follows the same API split, using EndAlarmScheduler below API 26.
                if (Build.VERSION.SDK_INT >= 26) {
                    Intent intent0 = new Intent(context.getApplicationContext(),
                            AlarmEndOreoService.class);
                    intent0.putExtra("REQUEST_CODE", 1);
                    intent0.putExtra("initial_set", true);
                    context.startForegroundService(intent0);
                } else {
                    try {
                        EndAlarmScheduler timerObj0 = new EndAlarmScheduler(context.getApplicationContext());
                        timerObj0.schedule();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }

            // Turn the filter back on after boot if it was running
            if (prefs.getBoolean("dousatyuu", true)) {
                // A missing "dousatyuu" counts as on. RebootTimerService then waits 30 seconds
                // before turning the filter on.
                try {
                    if (Build.VERSION.SDK_INT >= 26) {
                        Intent intent0 =
                                new Intent(context.getApplicationContext(), RebootTimerService.class);
                        intent0.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startForegroundService(intent0);
                    } else {
                        Intent intent0 =
                                new Intent(context.getApplicationContext(), RebootTimerService.class);
                        intent0.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startService(intent0);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            } else {
                // When the filter is off, only notification pattern 1 starts NotifiService with
                // filter_on false; other patterns start nothing.
                if (prefs.getInt("notifi_pattern", 1) == 1) {
                    try {
                        {
                            if (Build.VERSION.SDK_INT >= 26) {
                                Intent intent0 = new Intent(context.getApplicationContext(), NotifiService.class);
                                intent0.putExtra("filter_on", false);
                                intent0.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startForegroundService(intent0);
                            } else {
                                Intent intent0 = new Intent(context.getApplicationContext(), NotifiService.class);
                                intent0.putExtra("filter_on", false);
                                intent0.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startService(intent0);
                            }
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        } catch (Exception e0) {
            // Any failure, including a trial_period string that does not parse, ends onReceive
            // silently here.
            e0.getStackTrace();
        }
    }
}
