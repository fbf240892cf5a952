/*
 * Launches MainActivity on a fresh install and checks the defaults it writes, the bound switch and
 * recovery views, and that pattern 1 starts NotifiService. A landscape configuration change then
 * checks that the same activity still has the switch and img4's click listener.
 */
package jp.gartenia.android.bluelightfilter0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstLaunchSeedsDefaultsAndBindsBothLayouts() {
        Host host = new Host();
        // setup runs create through resume; run then serves the services started during launch.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        host.run();
        MainActivity activity = controller.get();
        SharedPreferences prefs = host.prefs();
        assertFalse(prefs.getBoolean("dousatyuu", true));
        assertEquals(1, prefs.getInt("filter_num", 0));
        assertEquals(20, prefs.getInt("filter_opacity", 0));
        assertEquals(18, prefs.getInt("timer_start_hour", 0));
        assertTrue(prefs.getInt("metrics_width2", 0) > 0);
        assertNotNull(activity.filterSwitch);
        assertNotNull(activity.recoveryLayout);
        // pattern 1: the control notification shows the off state
        assertTrue(host.isRunning(NotifiService.class));

        // Adds the landscape qualifier and delivers the change through the controller, while the
        // test keeps using the first activity reference.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertNotNull(activity.findViewById(R.id.dousa_switch));
        assertTrue(activity.findViewById(R.id.img4).hasOnClickListeners());
    }
}
