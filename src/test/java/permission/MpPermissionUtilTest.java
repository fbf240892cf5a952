/*
 * Tests MpPermissionUtil.needsPermission, which returns true only while at least one requested
 * permission is still missing. With nothing requested it is false even though nothing is granted.
 * Then each of four requests is tried alone against an all-missing state. After that, grants are
 * added one at a time through Robolectric shadows of the settings, AppOps and the application.
 */
package permission;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MpPermissionUtilTest {

    final Application app = RuntimeEnvironment.getApplication();
    final String pkg = app.getPackageName();

    /**
     * Keeps the five middle flags false, so only overlay, usage stats, accessibility for pkg and
     * notification are exercised; the argument order follows needsPermission's parameter list.
     */
    boolean needs(boolean overlay, boolean usage, boolean access, boolean notification) {
        return MpPermissionUtil.needsPermission(app, overlay, usage, false, false, false, false, false, access, pkg, notification);
    }

    /**
     * Usage access is an app-op rather than a runtime permission, so its mode is set for this
     * process's uid and pkg on the AppOpsManager shadow.
     */
    void usageMode(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), pkg, mode);
    }

    @Test
    public void needsPermissionOnlyWhileARequestedOneIsMissing() {
        // nothing is granted, but nothing is asked for
        assertFalse(MpPermissionUtil.needsPermission(app, false, false, false, false, false, false, false, false, pkg, false));

        // each requested one that is missing counts
        ShadowSettings.setCanDrawOverlays(false);
        // Together with the overlay line above, this makes each of the four checks start out
        // missing, so each single request below must return true.
        usageMode(AppOpsManager.MODE_DEFAULT);
        assertTrue(needs(false, false, true, false));
        assertTrue(needs(false, false, false, true));
        assertTrue(needs(true, false, false, false));
        assertTrue(needs(false, true, false, false));

        // Both the global flag and the service list are written, which turns accessibility on for
        // the request that follows.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "jp.gartenia.android.bluelightfilter0/jp.gartenia.android.bluelightfilter0.Access");
        // With accessibility on, a request for it alone no longer counts as missing.
        assertFalse(needs(false, false, true, false));
        // access granted, notification still missing
        assertTrue(needs(false, false, true, true));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        usageMode(AppOpsManager.MODE_ALLOWED);
        // Once all four are granted, requesting all four gives false.
        assertFalse(needs(true, true, true, true));
    }
}
