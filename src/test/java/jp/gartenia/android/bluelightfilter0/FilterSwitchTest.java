/*
 * Follows the main switch from end to end with accessibility enabled. A click starts
 * FilterService, and the Access overlay is checked for window type, touch flag, width and colour.
 * The colour dialog then recolours that same view, and a second click fades it out, stops
 * FilterService and clears filter_animation_tyuu. With accessibility off, the click opens
 * MP_PermissionActivity instead.
 */
package jp.gartenia.android.bluelightfilter0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2 (and the part of job 3 that reaches the running filter): the main switch draws the
 * overlay through FilterService and Access, the colour dialog changes it, the switch takes it away.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterSwitchTest {

    /**
     * Assumes the background is a plain ColorDrawable; any other drawable makes the cast throw.
     */
    static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void switchShowsOverlayColourDialogChangesItSwitchRemovesIt() {
        Host host = new Host();
        host.setAccessibility(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run();
        // Written after the first launch has stored its defaults, so the switch reads filter 3 at
        // 40 %.
        host.prefs().edit().putInt("filter_num", 3).putInt("filter_opacity", 40).apply();

        activity.findViewById(R.id.dousa_switch).performClick();
        host.run();
        assertTrue(host.isRunning(FilterService.class));
        View overlay = host.service(Access.class).filterView;
        assertNotNull(overlay.getParent());
        // The overlay is an accessibility overlay that lets touches pass through, with the width
        // that launch stored as metrics_width2.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, params.type);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(host.prefs().getInt("metrics_width2", -1), params.width);
        // red (filter 3) at 40 %
        assertEquals(Color.argb(102, 0xD5, 0, 0), color(overlay));
        assertEquals(1f, overlay.getAlpha(), 0f);

        activity.findViewById(R.id.img1).performClick();
        host.run();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getDialog().findViewById(R.id.filter_layout6).performClick();
        host.run();
        // Same view as before: row 6 keeps alpha 102, since the opacity is unchanged, and only the
        // RGB changes.
        assertSame(overlay, host.service(Access.class).filterView);
        assertEquals(Color.argb(102, 0x2E, 0x7D, 0x32), color(overlay));
        ((SeekBar) dialog.getDialog().findViewById(R.id.slider)).setProgress(60);
        host.run();
        // Slider 60 gives alpha 153, which is 60 % of 255.
        assertEquals(Color.argb(153, 0x2E, 0x7D, 0x32), color(overlay));
        dialog.dismiss();
        host.run();

        // Robolectric moves the clock a frame at a time while the fade runs.
        long start = SystemClock.uptimeMillis();
        activity.findViewById(R.id.dousa_switch).performClick();
        host.run();
        // run alone has already carried the clock through the whole fade.
        assertTrue(SystemClock.uptimeMillis() - start >= Access.FADE_MILLIS);
        // The extra 600 ms lets any remaining delayed work finish, and advance serves the stops it
        // issues.
        host.advance(600);
        assertNull(overlay.getParent());
        // Access itself is still running, since the lookup does not fail; only its overlay is
        // gone.
        assertNull(host.service(Access.class).filterView);
        assertFalse(host.isRunning(FilterService.class));
        assertFalse(host.prefs().getBoolean("filter_animation_tyuu", true));

        // With the accessibility service off the switch leads to the permission screen instead.
        host.setAccessibility(false);
        activity.findViewById(R.id.dousa_switch).performClick();
        host.advance(600);
        assertFalse(host.isRunning(FilterService.class));
        // No FilterService start reached Access, so it still holds no overlay.
        assertNull(host.service(Access.class).filterView);
        assertEquals(MP_PermissionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
