/*
 * Drives Access directly and through FilterService under Robolectric, checking how each start flag
 * is handled. in_animation fades the overlay in, opacity_change or no flag re-applies the colour
 * and attaches an overlay if none exists, and out_animation detaches it and stops FilterService.
 * The filter_animation preference decides whether each fade runs or the change happens at once. A
 * per-test Host serves service starts and stops between steps.
 */
package jp.gartenia.android.bluelightfilter0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Access's rules for the flags FilterService forwards; an idle's clock time is the fade's length. */
@RunWith(RobolectricTestRunner.class)
public class AccessTest {

    /**
     * JUnit builds a new instance for each test, so every test gets a Host with an empty
     * running-service map.
     */
    final Host host = new Host();

    /**
     * Every start carries the filter extra; a null flag gives a start with no action flag.
     */
    static Intent start(String flag) {
        Intent intent = new Intent().putExtra("filter", true);
        return flag == null ? intent : intent.putExtra(flag, true);
    }

    /**
     * The main looper's clock only moves through queued delayed work, so the elapsed uptime
     * measures how long the fade kept posting frames.
     */
    static long idle() {
        long start = SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        return SystemClock.uptimeMillis() - start;
    }

    /** The filter as the switch turns it on: FilterService running, Access drawing. */
    Access filterOn() {
        // Accessibility has to be on first, because without it FilterService starts but Access is
        // never started, as the last test shows.
        host.setAccessibility(true);
        host.app.startService(new Intent(host.app, FilterService.class).putExtra("in_animation", true));
        // run serves FilterService's start and then the Access start it sends; the returned Access
        // is null if it never started.
        host.run();
        return host.service(Access.class);
    }

    @Test
    public void inAnimationFadesInOnlyWithFilterAnimation() {
        // Built outside Host, so onStartCommand is called directly and nothing here is served by
        // run.
        Access access = Robolectric.buildService(Access.class).create().get();
        access.onStartCommand(start("in_animation"), 0, 1);
        View view = access.filterView;
        // Alpha stays 0 until the looper runs; the 400 to 600 ms window allows for the clock
        // moving a frame at a time.
        assertEquals(0f, view.getAlpha(), 0f);
        long fade = idle();
        assertEquals(1f, view.getAlpha(), 0f);
        assertTrue(fade >= 400 && fade < 600);

        // With filter_animation false, the same flag shows the overlay at full alpha with no idle
        // needed.
        host.prefs().edit().putBoolean("filter_animation", false).apply();
        Access plain = Robolectric.buildService(Access.class).create().get();
        plain.onStartCommand(start("in_animation"), 0, 1);
        assertEquals(1f, plain.filterView.getAlpha(), 0f);
    }

    @Test
    public void opacityChangeOrNoFlagReappliesColourAndAddsAMissingOverlay() {
        // 50 % of 255 is 127.5, and it is asserted as alpha 128 alongside filter 2's colour.
        host.prefs().edit().putInt("filter_num", 2).putInt("filter_opacity", 50).apply();
        Access access = Robolectric.buildService(Access.class).create().get();
        // a colour row's start (or FilterService's sticky restart) finds no overlay yet
        access.onStartCommand(start(null), 0, 1);
        View view = access.filterView;
        assertNotNull(view.getParent());
        assertEquals(Color.argb(128, 0xFF, 0x6D, 0), ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(1f, view.getAlpha(), 0f);

        host.prefs().edit().putInt("filter_num", 8).putInt("filter_opacity", 100).apply();
        access.onStartCommand(start("opacity_change"), 0, 1);
        // assertSame shows opacity_change recolours the existing view instead of building a new
        // one.
        assertSame(view, access.filterView);
        // Filter 8 at opacity 100 comes out as fully opaque black.
        assertEquals(Color.BLACK, ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(1f, view.getAlpha(), 0f);
    }

    @Test
    public void outAnimationRemovesOverlayAndStopsFilterServiceAfterFadeOrAtOnce() {
        Access access = filterOn();
        View view = access.filterView;
        access.onStartCommand(start("out_animation"), 0, 1);
        // The view stays attached while the fade runs and is detached only when it ends.
        assertNotNull(view.getParent());
        long fade = idle();
        assertNull(view.getParent());
        assertTrue(fade >= 400 && fade < 600);
        // The second run serves the FilterService stop that the removal requests, and Access drops
        // its view reference.
        host.run();
        assertFalse(host.isRunning(FilterService.class));
        assertNull(access.filterView);

        host.prefs().edit().putBoolean("filter_animation", false).apply();
        access = filterOn();
        view = access.filterView;
        access.onStartCommand(start("out_animation"), 0, 1);
        // Without animation the view is detached inside onStartCommand itself, before any idle.
        assertNull(view.getParent());
        host.run();
        assertFalse(host.isRunning(FilterService.class));
    }

    @Test
    public void filterServiceDrawsNothingWithoutTheAccessibilityService() {
        // FilterService runs but Access is never started, so nothing is drawn; an out_animation
        // start still stops FilterService.
        host.setAccessibility(false);
        host.app.startService(new Intent(host.app, FilterService.class).putExtra("in_animation", true));
        host.run();
        assertTrue(host.isRunning(FilterService.class));
        assertFalse(host.isRunning(Access.class));
        // switched off, as MainActivity's resume does while the service is missing
        host.app.startService(new Intent(host.app, FilterService.class).putExtra("out_animation", true));
        host.run();
        assertFalse(host.isRunning(FilterService.class));
    }
}
