/*
 * Raises the filter opacity by one step each time the service is started, then refreshes the
 * filter and its notification and brings the main screen back. onStartCommand first compares the
 * current time with the stored reviewtime; once the allowed period has passed, it only opens
 * MainActivity. Otherwise it adds 5 to filter_opacity, capped at 100, and saves it. When dousatyuu
 * is true it restarts FilterService with opacity_change set and tells NotifiService the filter is
 * on; when false it only tells NotifiService the filter is off.
 */
package jp.gartenia.android.bluelightfilter0;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.IBinder;

public class UpService extends Service {

    private SharedPreferences prefs = null;

    int opacity = 0;

	@Override
	public IBinder onBind(Intent intent){
		return null;
	}

  	@Override
    public void onCreate() {
  	    super.onCreate();

  	}  
	
	@Override
    public void onDestroy() {
		super.onDestroy();
    }

    /**
     * Each start does all its work on the main thread in one pass.
     */
    public int onStartCommand(Intent intent, int flags, int startId){

        try{

            prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            // Both values are epoch milliseconds. A missing reviewtime reads as 0, so the
            // difference becomes the current epoch time in milliseconds, which is far above any
            // int that parseInt can return; in that case the early branch is always taken.
            long besttime = prefs.getLong("reviewtime",0);
            long nowtime = System.currentTimeMillis();
            // trial_period must parse as an int. Otherwise the NumberFormatException goes to the
            // outer catch, which skips every update and falls through to stopSelf.
            if((nowtime - besttime)> Integer.parseInt(getString(R.string.trial_period))){
                try{
                    Intent back = new Intent(getApplicationContext(), MainActivity.class);
                    back.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(back);
                }catch(Exception e){
                    e.getStackTrace();
                }
                // Returns here, before the opacity update and before the stopSelf at the end.
                return Service.START_NOT_STICKY;
            }

            // Defaults to 20 when unset. For example, 20 becomes 25, while 98 becomes 103 and is
            // clamped to 100, so repeated starts stop at 100.
            opacity = prefs.getInt("filter_opacity", 20);
            opacity = opacity + 5;

            if (opacity >= 100) {
                opacity = 100;
            }

            try {
                Editor editor = prefs.edit();
                editor.putInt("filter_opacity", opacity);
                editor.apply();
            } catch (Exception e) {
                e.getStackTrace();
            }


            // A missing dousatyuu counts as true, so by default the filter is refreshed.
            if(prefs.getBoolean("dousatyuu",true)) {

                try {
                    Intent service = new Intent(getApplicationContext(), FilterService.class);
                    service.putExtra("in_animation",false);
                    service.putExtra("opacity_change",true);
                    service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(service);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    Intent i = new Intent(getApplicationContext(), NotifiService.class);
                    i.putExtra("filter_on",true);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(i);
                } catch (Exception e) {
                    e.getStackTrace();
                }

            } else {

                try {

                    Intent i = new Intent(getApplicationContext(), NotifiService.class);
                    i.putExtra("filter_on",false);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(i);

                } catch (Exception e) {
                    e.getStackTrace();
                }

            }

            // A missing app_foreground also counts as true, which reopens MainActivity.
            if(prefs.getBoolean("app_foreground", true)) {
                Intent back = new Intent(getApplicationContext(), MainActivity.class);
                back.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(back);
            }

        }catch(Exception e){
            e.getStackTrace();
        }

        // START_NOT_STICKY tells the system not to recreate the service if it is killed after this
        // start.
        stopSelf();
        return Service.START_NOT_STICKY;
    }
 
}
