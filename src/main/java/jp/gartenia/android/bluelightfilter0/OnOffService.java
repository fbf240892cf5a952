/*
 * Toggles the filter on or off each time it is started, and keeps the state in the shared "app"
 * preferences. onStartCommand does nothing once the trial window measured from "reviewtime" has
 * passed, and it needs the accessibility service to be enabled; without it, it only opens
 * MainActivity. A toggle flips "dousatyuu", sets "filter_animation_tyuu" for 600 ms and tells
 * NotifiService and FilterService the new state. It then restarts WidgetService and the quick
 * settings tile service so they redraw from the flipped preference. Every path returns
 * START_NOT_STICKY.
 */
package jp.gartenia.android.bluelightfilter0;

import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

public class OnOffService extends Service {

    /**
     * Re-read at the start of every onStartCommand; the delayed runnables below write through this
     * field, not through a local copy.
     */
    private SharedPreferences prefs = null;
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a start-only service, so it cannot be bound.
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
            // Passing true also removes any foreground notification when the service is destroyed.
            stopForeground(true);
        } catch (Exception e0) {
            e0.getStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        try {
            // MODE_MULTI_PROCESS asks the platform to reload the file, so writes made from other
            // processes are seen here.
            prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

            // 試用版のみ状態確認

            long currentTime0 = System.currentTimeMillis();
            String s = getString(R.string.trial_period);
            // Elapsed milliseconds since "reviewtime" are compared with the trial_period resource
            // parsed as an int. With reviewtime T and period P, the toggle stops working once now
            // passes T+P. A missing "reviewtime" counts from 0. A period string that does not
            // parse throws, falls to the outer catch, and nothing is toggled.
            if (currentTime0 - prefs.getLong("reviewtime", 0) > Integer.parseInt(s)) {
                try {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // After the trial the user is sent to MainActivity and nothing is toggled.
                return START_NOT_STICKY;
            }
            if (AccessibilityHelper.isAccessibilityServiceEnabled(getApplicationContext())) {
                try {
                    // Closes system dialogs such as the notification shade before the filter
                    // changes.
                    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    // A missing "dousatyuu" counts as on, so the first toggle on a fresh install
                    // turns the filter off.
                    if (prefs.getBoolean("dousatyuu", true)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("dousatyuu", false);
                        // Set in the same write as the state flip and cleared only by the runnable
                        // posted 600 ms later.
                        editor.putBoolean("filter_animation_tyuu", true);
                        editor.apply();

                        // When turning off, pattern 1 keeps NotifiService running with filter_on
                        // false and pattern 2 stops it. Any other value leaves the notification
                        // untouched.
                        if (prefs.getInt("notifi_pattern", 1) == 1) {
                            try {
                                Intent intent2 = new Intent(getApplicationContext(), NotifiService.class);
                                intent2.putExtra("filter_on", false);
                                intent2.setFlags(FLAG_ACTIVITY_NEW_TASK);
                                startService(intent2);
                            } catch (Exception e2) {
                                e2.getStackTrace();
                            }
                        }
                        if (prefs.getInt("notifi_pattern", 1) == 2) {
                            try {
                                Intent intent2 = new Intent(getApplicationContext(), NotifiService.class);
                                stopService(intent2);
                            } catch (Exception e2) {
                                e2.getStackTrace();
                            }
                        }
                        try {
                            // FilterService gets out_animation here; the turn-on branch below
                            // sends in_animation instead.
                            Intent intent1 = new Intent(getApplicationContext(), FilterService.class);
                            intent1.putExtra("out_animation", true);
                            intent1.setFlags(FLAG_ACTIVITY_NEW_TASK);
                            startService(intent1);
                        } catch (Exception e1) {
                            e1.getStackTrace();
                        }
                        // 実行中状態の解除時間
                        Handler handler = new Handler();
                        // The Handler binds to the main looper because onStartCommand runs on the
                        // main thread. For example, a toggle at time t clears the flag at t+600
                        // ms.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences.Editor editor2 = prefs.edit();
                                editor2.putBoolean("filter_animation_tyuu", false);
                                editor2.apply();
                            }

                        }, 600);

                    } else {
                        // When turning on, NotifiService is started with filter_on true whatever
                        // the notification pattern is.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("dousatyuu", true);
                        editor.putBoolean("filter_animation_tyuu", true);
                        editor.apply();
                        try {
                            Intent intent2 = new Intent(getApplicationContext(), NotifiService.class);
                            intent2.putExtra("filter_on", true);
                            intent2.setFlags(FLAG_ACTIVITY_NEW_TASK);
                            startService(intent2);
                        } catch (Exception e2) {
                            e2.getStackTrace();
                        }
                        try {
                            Intent intent1 = new Intent(getApplicationContext(), FilterService.class);
                            intent1.putExtra("in_animation", true);
                            intent1.setFlags(FLAG_ACTIVITY_NEW_TASK);
                            startService(intent1);
                        } catch (Exception e1) {
                            e1.getStackTrace();
                        }
                        // 実行中状態の解除時間
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences.Editor editor2 = prefs.edit();
                                editor2.putBoolean("filter_animation_tyuu", false);
                                editor2.apply();
                            }

                        }, 600);
                    }


                    // These starts come after the preference writes, and apply() updates the
                    // in-memory copy at once, so both services read the new "dousatyuu".
                    try {
                        startService(new Intent(getApplicationContext(), WidgetService.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    try {
                        // TileService exists from API 24, so older devices skip this start. When
                        // started, it redraws the tile and stops itself.
                        if (Build.VERSION.SDK_INT >= 24) {
                            startService(new Intent(getApplicationContext(), QuickSettingTileService.class));
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    // "app_foreground", which is true when unset, brings MainActivity to the front
                    // after every toggle.
                    if (prefs.getBoolean("app_foreground", true)) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    if (prefs.getBoolean("app_betsu", false)) {
                        if (prefs.getBoolean("home_hyoujityuu", false)) {
                            // Read after the flip, so "app_betsu_jikkoumae_dousatyuu" stores the
                            // new state. It is written only while both "app_betsu" and
                            // "home_hyoujityuu" are true.
                            if (prefs.getBoolean("dousatyuu", false)) {
                                SharedPreferences.Editor editor0 = prefs.edit();
                                editor0.putBoolean("app_betsu_jikkoumae_dousatyuu", true);
                                editor0.apply();
                            } else {
                                SharedPreferences.Editor editor0 = prefs.edit();
                                editor0.putBoolean("app_betsu_jikkoumae_dousatyuu", false);
                                editor0.apply();
                            }
                        }

                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            } else {
                // Without accessibility the filter state is left unchanged.
                try {
                    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }

        } catch (Exception e) {
            e.getStackTrace();
        }
        // Also reached after any exception above, which the outer catch swallows.
        return START_NOT_STICKY;
    }

}
