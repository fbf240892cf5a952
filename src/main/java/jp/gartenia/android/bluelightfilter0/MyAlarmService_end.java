/*
 * Relays an alarm into the end broadcast. Each start spawns a worker thread that sends an implicit
 * broadcast with the MyAlarmAction_end action, which MyAlarmNotificationReceiver matches to turn
 * the filter off, and then stops the service.
 */
package jp.gartenia.android.bluelightfilter0;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class MyAlarmService_end extends Service {
    private SharedPreferences prefs = null;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Thread thread = new Thread(null, broadcastTask, "MyAlarmServiceThread_end");
            thread.start();
        }catch(Exception e){
            e.getStackTrace();
        }
        // With START_NOT_STICKY, if the process is killed before the thread runs, the service is
        // not recreated and that alarm's broadcast is lost.
        return Service.START_NOT_STICKY;
    }

    Runnable broadcastTask = new Runnable() {
        public void run() {
            try {
                prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("jp.gartenia.android.bluelightfilter0_MyAlarmAction_end");
                sendBroadcast(broadcastIntent);

                stopSelf();
            }
            catch (Exception e) {
                e.getStackTrace();
            }
        }
    };

}
