/*
 * Static checks, one per kind of permission, each answering from the platform's current state,
 * plus needsPermission, which combines the flagged ones. Below the API level where a permission
 * becomes a runtime or special grant, its check returns true. The accessibility check and settings
 * opener hand off to AccessibilityHelper.
 */
package permission;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import jp.gartenia.android.bluelightfilter0.AccessibilityHelper;

/**
 * The permission checks and settings openers of the permission screen. Each check reports whether
 * the platform grants the permission now.
 */
public class MpPermissionUtil {

    /**
     * Set by MP_PermissionActivity while it watches the overlay permission; a grant it saw counts
     * for 20 s from overlayChangedTime, before canDrawOverlays may report it.
     */
    public static boolean overlayGranted = false;
    public static long overlayChangedTime = 0;

    private static boolean granted(Context context, String permission) {
        // ContextCompat compares against PERMISSION_GRANTED; before API 23 a permission declared
        // in the manifest reads as granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing when the op can't be checked.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        // MODE_DEFAULT defers to the permission itself; MODE_IGNORED or MODE_ERRORED fall through
        // and read as not granted.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return granted(context, Manifest.permission.PACKAGE_USAGE_STATS);
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean canWriteSettings(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(context);
    }

    public static boolean hasStoragePermission(Context context) {
        return granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasLocationPermission(Context context) {
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasBluetoothPermission(Context context) {
        // BLUETOOTH_CONNECT exists from API 31, so earlier levels count as granted.
        return Build.VERSION.SDK_INT < 31 || granted(context, Manifest.permission.BLUETOOTH_CONNECT);
    }

    public static boolean hasManageStoragePermission(Context context) {
        // All-files access exists from API 30, so earlier levels count as granted.
        return Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageManager();
    }

    /**
     * The accessibility service of this app, the one package that hands itself in here.
     */
    public static boolean isAccessEnabled(Context context, String accessPackage) {
        return AccessibilityHelper.isAccessibilityServiceEnabled(context);
    }

    public static void openAccessSettings(Context context, String accessPackage) {
        AccessibilityHelper.openAccessibilitySettings(context);
    }

    public static boolean hasNotificationPermission(Context context) {
        // From API 33 notifications need POST_NOTIFICATIONS; before that, the app's notification
        // switch is what counts.
        if (Build.VERSION.SDK_INT >= 33) {
            return granted(context, Manifest.permission.POST_NOTIFICATIONS);
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * True when any permission whose flag is set is missing.
     */
    public static boolean needsPermission(Context context, boolean overlay, boolean usage, boolean system, boolean storage,
            boolean location, boolean bluetooth, boolean manageStorage, boolean access, String accessPackage, boolean notification) {
        // Stops at the first missing permission, so later checks don't run. With every flag false
        // the result is false. AppActivity sets only usage or access.
        return (overlay && !canDrawOverlays(context))
                || (usage && !hasUsageAccess(context))
                || (system && !canWriteSettings(context))
                || (storage && !hasStoragePermission(context))
                || (location && !hasLocationPermission(context))
                || (bluetooth && !hasBluetoothPermission(context))
                || (manageStorage && !hasManageStoragePermission(context))
                || (access && !isAccessEnabled(context, accessPackage))
                || (notification && !hasNotificationPermission(context));
    }
}
