/*
 * Lowers the stored filter opacity by 5 and passes the result on to the other services, then
 * stops. It first compares the time since "reviewtime" with R.string.trial_period, in
 * milliseconds; once that is exceeded it only opens MainActivity and returns. Otherwise
 * FilterService is restarted only while dousatyuu is true, NotifiService is always told the
 * current on/off state, and MainActivity is opened when app_foreground is set.
 */
package jp.gartenia.android.bluelightfilter0;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class DownService extends Service {

    private SharedPreferences prefs = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    int filterOpacity = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        Intent woke_intent=null;

        try {
            prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

            // 使用期限チェック
            long reviewTime = prefs.getLong("reviewtime", 0);
            // reviewtime defaults to 0, so with no stored time the elapsed value is the whole
            // epoch time, which exceeds any int period; a period string that is not an int throws
            // and ends in the outer catch.
            if (System.currentTimeMillis() - reviewTime > Integer.parseInt(getString(R.string.trial_period))){

                try {
                    woke_intent = new Intent(getApplicationContext(), MainActivity.class);
                    woke_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(woke_intent);

                } catch (Exception e) {
                    e.getStackTrace();
                }

                return START_NOT_STICKY;
            }

            // Example: the default 20 becomes 15, and a stored 3 becomes -2, which is clamped to
            // 0.
            filterOpacity = (prefs.getInt("filter_opacity", 20) - 5);
            if (filterOpacity <= 0) {
                filterOpacity = 0;
            }

            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("filter_opacity", filterOpacity);
                editor.apply();
            } catch (Exception e) {
                e.getStackTrace();
            }

            if (prefs.getBoolean("dousatyuu", true)) {//動作中のみサーバー起動
                try {
                    Intent serverService = new Intent(getApplicationContext(), FilterService.class);
                    // The new opacity is already written by this point, and opacity_change goes to
                    // FilterService with in_animation false.
                    serverService.putExtra("in_animation", false);
                    serverService.putExtra("opacity_change", true);
                    serverService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(serverService);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    Intent notifiIntent = new Intent(getApplicationContext(), NotifiService.class);
                    notifiIntent.putExtra("filter_on", true);
                    notifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(notifiIntent);

                } catch (Exception e) {
                    e.getStackTrace();
                }

            } else {
                try {
                    Intent notifiIntent = new Intent(getApplicationContext(), NotifiService.class);
                    notifiIntent.putExtra("filter_on", false);
                    notifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(notifiIntent);

                } catch (Exception e) {
                    e.getStackTrace();
                }
            }

            //バックグラウンドで起動の場合は起動しない
            if (prefs.getBoolean("app_foreground", true)) {

                try {
                    woke_intent = new Intent(getApplicationContext(), MainActivity.class);
                    woke_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(woke_intent);

                } catch (Exception e) {
                    e.getStackTrace();
                }
            }

        } catch (Exception e1) {
            e1.getStackTrace();
        }

        // Ends the service after each request, and START_NOT_STICKY keeps the system from
        // restarting it.
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



}
