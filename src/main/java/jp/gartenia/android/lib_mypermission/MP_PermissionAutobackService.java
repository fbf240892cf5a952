/*
 * Polls one permission on the main thread. onStartCommand stores the step intent and posts check,
 * which reposts itself every CHECK_INTERVAL until isGranted returns true. It then brings the
 * permission activity to the front and stops. Each new start drops the pending poll first, so only
 * the latest step is watched.
 */
package jp.gartenia.android.lib_mypermission;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import permission.MpPermissionUtil;

/**
 * Started with one step's extra just before a settings screen opens. It checks that one
 * permission every half second and, once it is granted, brings MP_PermissionActivity back to the
 * front and stops. MP_PermissionActivity stops it on every resume.
 */
public class MP_PermissionAutobackService extends Service {

    static final long CHECK_INTERVAL = 500;

    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The latest step intent, read only by check.
     */
    Intent watched;

    final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (isGranted(watched)) {
                Intent i = new Intent(MP_PermissionAutobackService.this, MP_PermissionActivity.class);
                // NEW_TASK is needed to start an activity from a service; REORDER_TO_FRONT brings
                // an existing MP_PermissionActivity forward instead of stacking a new one.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
                stopSelf();
            } else {
                handler.postDelayed(this, CHECK_INTERVAL);
            }
        }
    };

    /**
     * Extras are tested in this fixed order and the first true one decides. An intent with none of
     * them set never counts as granted, so polling goes on until the service is stopped.
     */
    boolean isGranted(Intent step) {
        if (step.getBooleanExtra("overlay", false)) {
            return MpPermissionUtil.canDrawOverlays(this);
        } else if (step.getBooleanExtra("usage", false)) {
            return MpPermissionUtil.hasUsageAccess(this);
        } else if (step.getBooleanExtra("system", false)) {
            return MpPermissionUtil.canWriteSettings(this);
        } else if (step.getBooleanExtra("storage", false)) {
            return MpPermissionUtil.hasStoragePermission(this);
        } else if (step.getBooleanExtra("location", false)) {
            return MpPermissionUtil.hasLocationPermission(this);
        } else if (step.getBooleanExtra("bluetooth", false)) {
            return MpPermissionUtil.hasBluetoothPermission(this);
        } else if (step.getBooleanExtra("manage_external_storage", false)) {
            return MpPermissionUtil.hasManageStoragePermission(this);
        } else if (step.getBooleanExtra("access", false)) {
            return MpPermissionUtil.isAccessEnabled(this, step.getStringExtra("access_package"));
        } else if (step.getBooleanExtra("notification", false)) {
            return MpPermissionUtil.hasNotificationPermission(this);
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(check);
        // Without a step there is nothing to watch.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        watched = intent;
        // The first check waits half a second instead of running at once.
        handler.postDelayed(check, CHECK_INTERVAL);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the callback ends the loop; otherwise check would keep reposting after the
        // service is gone.
        handler.removeCallbacks(check);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
