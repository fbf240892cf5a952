/*
 * Drives the permission flow through Robolectric in two tests, each with its own Host and a call
 * to host.run() after each step before asserting. The first test clicks the main switch with no
 * accessibility grant and checks the intent sent to MP_PermissionActivity. It then builds that
 * activity from the same intent, takes the access row through its dialog and the autoback helper
 * service, grants access and notifications, and resumes the main screen to find the filter
 * running. The second test sets the static fields of MpPermissionUtil so the overlay row waits
 * behind the usage row, then ages the change time until the overlay row is the active step again.
 */
package jp.gartenia.android.bluelightfilter0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;
import jp.gartenia.android.lib_mypermission.MP_PermissionAutobackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import permission.MpPermissionUtil;

/**
 * Job 12 as job 2 reaches it: the main switch without the accessibility service opens the
 * permission screen; granting there brings the filter on when the main screen resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionStepTest {

    @Test
    public void switchAsksForAccessAndNotificationThenTurnsFilterOn() {
        Host host = new Host();
        // setup() takes the activity through create, start and resume, so the main screen is in
        // front before the switch is clicked.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        host.run();
        main.get().findViewById(R.id.dousa_switch).performClick();
        host.run();
        // getNextStartedActivity removes the intent from the queue, so it is read once here and
        // reused below to build the permission screen.
        Intent asked = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MP_PermissionActivity.class.getName(), asked.getComponent().getClassName());
        assertTrue(asked.getBooleanExtra("access", false));
        assertTrue(asked.getBooleanExtra("notification", false));
        assertEquals(host.app.getPackageName(), asked.getStringExtra("access_package"));
        assertEquals(host.app.getString(R.string.te2000), asked.getStringExtra("access_desc_dialog"));
        // Pausing and stopping stand for the main screen going behind the permission screen; it is
        // restarted and resumed at the end to check what happens on its return.
        main.pause().stop();

        ActivityController<MP_PermissionActivity> screen = Robolectric.buildActivity(MP_PermissionActivity.class, asked).setup();
        MP_PermissionActivity activity = screen.get();
        // Only the rows named in the intent are visible: access (ripple4) and notification
        // (ripple10), while the overlay row (ripple1) stays gone; the texts 1 and 2 number them.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ripple4).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ripple10).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ripple1).getVisibility());
        assertEquals("1", ((TextView) activity.findViewById(R.id.text4)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.text10)).getText().toString());
        // The access row is enabled and the notification row is not, so the steps are taken in
        // their numbered order.
        assertTrue(activity.findViewById(R.id.ripple4).isEnabled());
        assertFalse(activity.findViewById(R.id.ripple10).isEnabled());

        activity.findViewById(R.id.ripple4).performClick();
        // The access row opens a dialog that shows the text passed as access_desc_dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.app.getString(R.string.te2000),
                ((TextView) dialog.findViewById(R.id.access_text)).getText().toString());
        dialog.findViewById(R.id.ok_btn).performClick();
        assertFalse(dialog.isShowing());
        // OK closes the dialog and starts MP_PermissionAutobackService with the access flag and
        // package; after host.run() the service is running and the accessibility settings screen
        // has been opened.
        Intent helper = shadowOf(host.app).peekNextStartedService();
        assertEquals(MP_PermissionAutobackService.class.getName(), helper.getComponent().getClassName());
        assertTrue(helper.getBooleanExtra("access", false));
        assertEquals(host.app.getPackageName(), helper.getStringExtra("access_package"));
        host.run();
        assertTrue(host.isRunning(MP_PermissionAutobackService.class));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // granted in the settings; the screen is back in front and closes
        host.setAccessibility(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A pause and resume stand for coming back from settings; with both grants present the
        // screen finishes and the helper service is no longer running.
        screen.pause().resume();
        host.run();
        assertTrue(activity.isFinishing());
        assertFalse(host.isRunning(MP_PermissionAutobackService.class));

        // The main screen's return after the grants is what turns the filter on: dousatyuu is
        // stored true, FilterService runs and the accessibility service holds a filterView.
        main.restart().resume();
        host.run();
        assertTrue(host.prefs().getBoolean("dousatyuu", false));
        assertTrue(host.isRunning(FilterService.class));
        assertNotNull(host.service(Access.class).filterView);
    }

    @Test
    public void overlayRowTakesItsTurnAgainAfterTheGraceWindow() {
        Host host = new Host();
        // Both steps start ungranted: overlays cannot be drawn and the usage-stats op is set to
        // MODE_IGNORED.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // a grant reported by the op watch counts for 20 s, so the usage step goes first
        MpPermissionUtil.overlayGranted = true;
        // A change time of now puts the reported overlay grant inside its window.
        MpPermissionUtil.overlayChangedTime = System.currentTimeMillis();
        // The intent asks only for overlay and usage, so rows ripple1 and ripple2 are the two
        // steps.
        Intent asked = new Intent(host.app, MP_PermissionActivity.class).putExtra("overlay", true).putExtra("usage", true);
        ActivityController<MP_PermissionActivity> screen = Robolectric.buildActivity(MP_PermissionActivity.class, asked).setup();
        View overlayRow = screen.get().findViewById(R.id.ripple1);
        // Inside the window the overlay row counts as done and is disabled, leaving the usage row
        // (ripple2) as the active step.
        assertFalse(overlayRow.isEnabled());
        assertTrue(screen.get().findViewById(R.id.ripple2).isEnabled());

        // the window passes and the overlay is still missing
        MpPermissionUtil.overlayChangedTime -= 20001;
        // After the time is moved back 20001 ms the grant is just over 20 s old; on resume the
        // overlay, still not drawable, becomes the active row and usage waits.
        screen.pause().resume();
        assertTrue(overlayRow.isEnabled());
        assertFalse(screen.get().findViewById(R.id.ripple2).isEnabled());
        overlayRow.performClick();
        // Clicking the overlay row opens the overlay permission settings.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen.get()).getNextStartedActivity().getAction());
        // The static flag outlives this test, so it is set back to keep other tests in the same
        // run from seeing a granted overlay.
        MpPermissionUtil.overlayGranted = false;
    }
}
