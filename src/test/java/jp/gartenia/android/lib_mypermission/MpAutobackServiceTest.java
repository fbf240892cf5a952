/*
 * Tests MP_PermissionAutobackService under Robolectric. The service is started to watch only
 * accessibility access for this app's package. An unrelated notification grant does not end the
 * wait. Once the secure settings list an enabled accessibility service, the service starts
 * MP_PermissionActivity in a new task and stops itself, with no later launches. Time moves only
 * through the idle helper, so every periodic check runs on the main looper inside the test.
 */
package jp.gartenia.android.lib_mypermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MpAutobackServiceTest {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Advancing the paused main looper's clock runs delayed callbacks that come due in that span,
     * which is how the service's timed checks get to run.
     */
    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void waitsForItsOnePermissionThenBringsTheScreenBackAndStops() {
        Intent start = new Intent(app, MP_PermissionAutobackService.class)
                .putExtra("access", true).putExtra("access_package", app.getPackageName());
        MP_PermissionAutobackService service = Robolectric.buildService(MP_PermissionAutobackService.class, start)
                .create().startCommand(0, 1).get();

        // another permission granted: still waiting for the accessibility service
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The null activity and the still-running service after this wait show that the
        // notification grant alone does not satisfy the watch.
        idle(2000);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Accessibility is reported on here only through these two secure settings: the global
        // enabled flag and the list of enabled services.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "jp.gartenia.android.bluelightfilter0/jp.gartenia.android.bluelightfilter0.Access");
        // One check interval is enough for the next check to see the changed settings.
        idle(MP_PermissionAutobackService.CHECK_INTERVAL);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MP_PermissionActivity.class.getName(), back.getComponent().getClassName());
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a service context, which
        // has no task of its own.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Idling again after the self-stop shows that no later check launches the screen a second
        // time.
        idle(2000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
