/*
 * Exercises MainActivity's colour dialog (img1) and notification dialog (img2) under Robolectric.
 * It checks the preferences each row writes, the check marks, the opacity slider's label, the
 * control notification posted as id 123, and the POST_NOTIFICATIONS request through Dexter.
 * Helpers launch the activity with or without permission, open a dialog by its button and find
 * numbered views by resource name. Each tap is followed by host.run, so services a choice starts
 * are served before the assertions read their state.
 */
package jp.gartenia.android.bluelightfilter0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.balysv.materialripple.MaterialRippleLayout;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 3 and 4: the colour dialog (img1) and the notification dialog (img2). */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    final Host host = new Host();

    /** A user's tap: MaterialRippleLayout hands its click to its one child once the ripple ends. */
    static void tap(View v) {
        (v instanceof MaterialRippleLayout ? ((ViewGroup) v).getChildAt(0) : v).performClick();
    }

    /**
     * Returns the notification currently posted under that id, or null once it is cancelled, as
     * after pattern 3.
     */
    static Notification posted(int id) {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * permitted grants the notification permission and enables accessibility together; false
     * leaves both off. setup drives the activity through resume, and run serves services started
     * there, such as NotifiService for pattern 1.
     */
    static MainActivity launch(Host host, boolean permitted) {
        if (permitted) {
            shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            host.setAccessibility(true);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run();
        return activity;
    }

    /**
     * Both dialogs, and the help dialog opened from the colour one, use the fragment tag "dialog",
     * so the lookup finds whichever was shown last; run lets the fragment transaction complete
     * first.
     */
    Dialog open(MainActivity activity, int button) {
        activity.findViewById(button).performClick();
        host.run();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    /**
     * Resolves ids by name so numbered rows like filter_layout1 to filter_layout8 can be reached
     * in a loop; getIdentifier returns 0 for an unknown name.
     */
    int id(String name) {
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }

    void tap(Dialog dialog, int id) {
        tap(dialog.findViewById(id));
        host.run();
    }

    @Test
    public void colourDialogStoresColourOpacityAnimationAndOpensTileHelp() {
        MainActivity activity = launch(host, false);
        Dialog dialog = open(activity, R.id.img1);
        // Walking from row 8 down means every tap changes the stored filter_num, and the inner
        // loop checks that only the tapped row's check mark is visible.
        for (int row = 8; row >= 1; row--) {
            tap(dialog, id("filter_layout" + row));
            assertEquals(row, host.prefs().getInt("filter_num", 0));
            for (int c = 1; c <= 8; c++) {
                assertEquals(c == row, dialog.findViewById(id("filter_check" + c)).getVisibility() == View.VISIBLE);
            }
        }
        TextView shown = dialog.findViewById(R.id.slider_suuti);
        ((SeekBar) dialog.findViewById(R.id.slider)).setProgress(55);
        // setProgress calls the dialog's listener at once, so the stored 55 and the "55%" label
        // are read without running the looper.
        assertEquals(55, host.prefs().getInt("filter_opacity", 0));
        assertEquals("55%", shown.getText().toString());

        // ripple1 toggles filter_animation: from its default the first tap stores false and the
        // second stores true.
        tap(dialog, R.id.ripple1);
        assertFalse(host.prefs().getBoolean("filter_animation", true));
        tap(dialog, R.id.ripple1);
        assertTrue(host.prefs().getBoolean("filter_animation", false));

        // ripple6 replaces the colour dialog with QuickPanelHelpDialog under the same tag; its
        // dialog_button2 removes the fragment.
        tap(dialog, R.id.ripple6);
        DialogFragment help = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(help instanceof MainActivity.QuickPanelHelpDialog);
        assertTrue(help.getDialog().isShowing());
        tap(help.getDialog(), R.id.dialog_button2);
        assertFalse(help.isAdded());
    }

    @Test
    public void notificationDialogSetsPatternPriorityAndTheme() {
        // The permitted launch starts in pattern 1 with the notification showing; pattern 2 stops
        // NotifiService while the filter is off, and returning to pattern 1 reposts it at minimum
        // priority.
        Dialog dialog = open(launch(host, true), R.id.img2);
        tap(dialog, R.id.ripple2);
        assertEquals(2, host.prefs().getInt("notifi_pattern", 0));
        assertFalse(host.isRunning(NotifiService.class));
        tap(dialog, R.id.ripple1);
        assertEquals(1, host.prefs().getInt("notifi_pattern", 0));
        assertEquals(Notification.PRIORITY_MIN, posted(123).priority);

        // Each toggle reposts id 123: priority-min off gives PRIORITY_MAX, and the dark theme
        // swaps the content layout.
        tap(dialog, R.id.ripple4);
        assertFalse(host.prefs().getBoolean("notifi_priority_min", true));
        assertEquals(Notification.PRIORITY_MAX, posted(123).priority);
        tap(dialog, R.id.ripple5);
        assertTrue(host.prefs().getBoolean("notifi_dark_theme", false));
        assertEquals(R.layout.notification_layout_dark_sdk31, posted(123).contentView.getLayoutId());

        // Pattern 3 stops NotifiService and leaves nothing posted under id 123.
        tap(dialog, R.id.ripple3);
        assertEquals(3, host.prefs().getInt("notifi_pattern", 0));
        assertFalse(host.isRunning(NotifiService.class));
        assertNull(posted(123));
    }

    @Test
    public void patternsShowTheNotificationOnlyWhenTheyShould() {
        host.prefs().edit().putInt("notifi_pattern", 2).commit();
        Dialog dialog = open(launch(host, true), R.id.img2);
        // launched with pattern 2 and the filter off: no notification
        assertFalse(host.isRunning(NotifiService.class));
        // pattern 3: the toggles post nothing
        tap(dialog, R.id.ripple3);
        // In pattern 3 the priority and theme toggles start no notification.
        tap(dialog, R.id.ripple4);
        tap(dialog, R.id.ripple5);
        assertFalse(host.isRunning(NotifiService.class));
        // pattern 2 while the filter is on shows the on state
        host.prefs().edit().putBoolean("dousatyuu", true).commit();
        tap(dialog, R.id.ripple2);
        // The started NotifiService reads dousatyuu and shows the on state.
        assertTrue(host.service(NotifiService.class).filterOn);
        // launched with pattern 3, the app stops the notification
        host.prefs().edit().putInt("notifi_pattern", 3).commit();
        launch(host, true);
        assertFalse(host.isRunning(NotifiService.class));
    }

    @Test
    public void withoutPermissionPatternsOneAndTwoAskThroughDexter() {
        // Starting from pattern 3 means a granted tap would visibly change the stored pattern; the
        // loop checks it stays 3 while permission is missing.
        host.prefs().edit().putInt("notifi_pattern", 3).commit();
        Dialog dialog = open(launch(host, false), R.id.img2);
        for (int row : new int[] {R.id.ripple1, R.id.ripple2}) {
            // Drains earlier starts so the next read is the activity this tap opened.
            while (shadowOf(host.app).getNextStartedActivity() != null) { }
            tap(dialog, row);
            assertEquals(3, host.prefs().getInt("notifi_pattern", 0));
            Intent ask = shadowOf(host.app).getNextStartedActivity();
            assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
            // Building DexterActivity from the captured intent lets its shadow record which
            // permission was requested.
            DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
            String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
            // denied; Robolectric shows no rationale, so Dexter counts it as permanent
            dexter.onRequestPermissionsResult(42, asked, new int[] {-1});
            // After run, Dexter is finishing and MainActivity's static settingsDialog is showing.
            host.run();
            assertTrue(dexter.isFinishing());
            assertTrue(MainActivity.isDialogShowing(MainActivity.settingsDialog));
            // The positive button dismisses the dialog and opens this package's app details
            // settings.
            MainActivity.settingsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run();
            assertFalse(MainActivity.isDialogShowing(MainActivity.settingsDialog));
            Intent settings = shadowOf(host.app).getNextStartedActivity();
            assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            assertEquals("package:jp.gartenia.android.bluelightfilter0", settings.getDataString());
        }
    }
}
