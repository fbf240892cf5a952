/*
 * Drives the control notification (id 123) by inflating its RemoteViews and clicking its views,
 * then checks the stored opacity, the shown percentage, the on/off icon and started services. It
 * also checks that opacity steps clamp at 0 and 100, that NotifiPhantomService2 leaves the control
 * channel at low importance, and that tapping the foreground notification (111111) opens its
 * channel settings.
 */
package jp.gartenia.android.bluelightfilter0;

import static jp.gartenia.android.bluelightfilter0.DialogsTest.launch;
import static jp.gartenia.android.bluelightfilter0.DialogsTest.posted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 and 6: the control notification's buttons and the tap on the foreground notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    final Host host = new Host();

    /** The control notification as the shade draws it. */
    View controls() {
        // Inflated anew on each call from the latest post, so each read reflects the repost a
        // press caused.
        return posted(123).contentView.apply(host.app, new FrameLayout(host.app));
    }

    void press(int button) {
        controls().findViewById(button).performClick();
        // run serves whatever service the click started, which reposts the notification.
        host.run();
    }

    String shown() {
        return ((TextView) controls().findViewById(R.id.view5_text)).getText().toString();
    }

    int icon() {
        // The drawable's source resource id tells which mipmap the on/off icon shows.
        return shadowOf(((ImageView) controls().findViewById(R.id.img_view1)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void controlNotificationButtonsReachTheirServices() {
        launch(host, true);
        assertEquals(R.layout.notification_layout_sdk31, posted(123).contentView.getLayoutId());
        assertEquals("20%", shown());
        assertEquals(R.mipmap.onoff_off, icon());
        // view3 raises opacity by 5 (20 to 25) and view4 lowers it by 5, so two presses give 15.
        press(R.id.view3);
        assertEquals(25, host.prefs().getInt("filter_opacity", 0));
        assertEquals("25%", shown());
        press(R.id.view4);
        press(R.id.view4);
        assertEquals(15, host.prefs().getInt("filter_opacity", 0));
        assertEquals("15%", shown());
        // Drains earlier starts so the next read is the activity view2 opens.
        while (shadowOf(host.app).getNextStartedActivity() != null) { }
        press(R.id.view2);
        assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // view1 turns the filter on: dousatyuu is stored, FilterService runs and the icon
        // switches.
        press(R.id.view1);
        assertTrue(host.prefs().getBoolean("dousatyuu", false));
        assertTrue(host.isRunning(FilterService.class));
        assertEquals(R.mipmap.onoff_on, icon());
    }

    @Test
    public void opacityStepsStayWithin0And100() {
        launch(host, true);
        // Pairs of stored and expected values: 98 + 5 clamps to 100, 100 stays at 100, 3 − 5
        // clamps to 0, and 0 stays at 0. The first two use view3, the last two view4.
        int[][] steps = {{98, 100}, {100, 100}, {3, 0}, {0, 0}};
        for (int i = 0; i < steps.length; i++) {
            host.prefs().edit().putInt("filter_opacity", steps[i][0]).commit();
            press(i < 2 ? R.id.view3 : R.id.view4);
            assertEquals(steps[i][1], host.prefs().getInt("filter_opacity", -1));
            assertEquals(steps[i][1] + "%", shown());
        }
    }

    @Test
    public void phantomServiceLeavesTheControlChannelAsLoud() {
        launch(host, true);
        host.app.startService(new Intent(host.app, NotifiPhantomService2.class));
        // After the phantom service has run, the control channel's importance is still
        // IMPORTANCE_LOW.
        host.run();
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("my_channel_id_01").getImportance());
    }

    @Test
    public void foregroundNotificationTapOpensItsChannelSettings() throws Exception {
        MainActivity activity = launch(host, true);
        activity.findViewById(R.id.dousa_switch).performClick();
        // One second covers the fade-in and FilterService posting its foreground notification.
        host.advance(1000);
        PendingIntent tap = posted(111111).contentIntent;
        // Sending the PendingIntent records the activity start on the shadow application.
        tap.send();
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(NotifiSettingActivity100.class.getName(), started.getComponent().getClassName());
        // On setup the settings activity opens the channel's own settings page for this package
        // and then finishes itself.
        NotifiSettingActivity100 settings = Robolectric.buildActivity(NotifiSettingActivity100.class, started).setup().get();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals("my_channel_id_0111111", opened.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(host.app.getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertTrue(settings.isFinishing());
    }
}
