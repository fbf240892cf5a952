/*
 * Toggles the filter from the home-screen widget and from the Quick Settings tile. After each
 * toggle it checks that the stored flag, FilterService, the accessibility overlay and the control
 * notification's icon agree. The Launcher shadow is installed through @Config so an update sent by
 * provider reaches the widgets Robolectric created, letting getViewFor show the new image. Each
 * test starts from a new Host with notifications and accessibility granted and MainActivity set
 * up. Each ends past the trial, where a toggle opens MainActivity and leaves the filter as it was.
 */
package jp.gartenia.android.bluelightfilter0;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 7 and 8: the Quick Settings tile and the home-screen widget switch the filter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTileTest.Launcher.class)
public class WidgetTileTest {

    /** The launcher's side of updateAppWidget(provider, views), which Robolectric leaves out. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards to the id-based overload with every id bound to the provider, so the views
            // reach each created widget.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    Host host;

    @Before
    public void newUser() {
        host = new Host();
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.setAccessibility(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        host.run();
    }

    static int imageOf(View root, int id) {
        // Reads the resource id the ImageView's drawable was created from, so it can be compared
        // with R.mipmap values.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Overlay, control notification and stored state all tell the same. */
    void assertFilter(boolean on) {
        // The default is !on, so a missing key fails the check either way.
        assertEquals(on, host.prefs().getBoolean("dousatyuu", !on));
        assertEquals(on, host.isRunning(FilterService.class));
        Access access = host.service(Access.class);
        // Off means there is either no Access service or no filterView.
        assertEquals(on, access != null && access.filterView != null);
        Notification n = shadowOf(host.service(NotifiService.class)).getLastForegroundNotification();
        // The notification's content view is inflated to read which icon img_view1 shows.
        assertEquals(on ? R.mipmap.onoff_on : R.mipmap.onoff_off, imageOf(n.contentView.apply(host.app, null), R.id.img_view1));
    }

    void pastTrial() {
        // 15 days back is 1296000000 ms, and clearing the queue leaves only starts the next toggle
        // causes.
        host.prefs().edit().putLong("reviewtime", System.currentTimeMillis() - 15 * 24 * 3600 * 1000L).apply();
        shadowOf(host.app).clearNextStartedActivities();
    }

    void assertOnlyMainActivityOpens(boolean wasOn) {
        // After 1000 ms MainActivity has been started, and the flag and FilterService keep their
        // earlier state.
        host.advance(1000);
        assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(wasOn, host.prefs().getBoolean("dousatyuu", !wasOn));
        assertEquals(wasOn, host.isRunning(FilterService.class));
    }

    @Test
    public void widgetShowsAndTogglesTheFilter() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        // A widget created while the filter is off shows widget2.
        int id = widgets.createWidget(WidgetProvider.class, R.layout.main);
        host.run();
        assertEquals(R.mipmap.widget2, imageOf(widgets.getViewFor(id), R.id.ImageViewId));

        widgets.getViewFor(id).findViewById(R.id.widgetview).performClick();
        host.advance(1000);
        assertFilter(true);
        assertEquals(R.mipmap.widget1, imageOf(widgets.getViewFor(id), R.id.ImageViewId));
        // a widget added while the filter is on shows it
        int second = widgets.createWidget(WidgetProvider.class, R.layout.main);
        host.run();
        assertEquals(R.mipmap.widget1, imageOf(widgets.getViewFor(second), R.id.ImageViewId));

        widgets.getViewFor(id).findViewById(R.id.widgetview).performClick();
        host.advance(1000);
        assertFilter(false);
        assertEquals(R.mipmap.widget2, imageOf(widgets.getViewFor(id), R.id.ImageViewId));

        // Past the trial a tap opens MainActivity and the widget keeps the off image.
        pastTrial();
        widgets.getViewFor(id).findViewById(R.id.widgetview).performClick();
        assertOnlyMainActivityOpens(false);
        assertEquals(R.mipmap.widget2, imageOf(widgets.getViewFor(id), R.id.ImageViewId));
    }

    @Test
    public void tileShowsAndTogglesTheFilter() {
        QuickSettingTileService tile = Robolectric.setupService(QuickSettingTileService.class);
        // onStartListening sets the tile from the current state, inactive while the filter is off.
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        tile.onClick();
        host.advance(1000);
        assertFilter(true);
        // Stopping and starting listening again refreshes the tile to active.
        tile.onStopListening();
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        tile.onClick();
        host.advance(1000);
        assertFilter(false);
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        // Past the trial a click opens MainActivity and the tile stays inactive.
        pastTrial();
        tile.onClick();
        assertOnlyMainActivityOpens(false);
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }
}
