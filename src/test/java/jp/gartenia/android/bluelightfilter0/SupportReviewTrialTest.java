/*
 * Checks the support screen, the review prompt and the end of the trial, all keyed on the stored
 * reviewtime. launch() sets reviewtime to a number of days before now and opens MainActivity with
 * permissions granted. The tests read started activities from the application's queue through
 * nextStarted() and move time with host.advance to check the 200 ms delay on each support button.
 * Two days back the back press opens Review unless it was answered; fifteen days back is past the
 * trial. There the filter, timer and per-app mode are switched off, their services stop and a pro
 * dialog shows. The switch services, widget and boot receivers then open MainActivity or do
 * nothing instead of switching.
 */
package jp.gartenia.android.bluelightfilter0;

import static jp.gartenia.android.bluelightfilter0.DialogsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 13, 14 and 15: the support screen, the review prompt and the end of the trial. */
@RunWith(RobolectricTestRunner.class)
public class SupportReviewTrialTest {

    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000.
     */
    static final long DAY = 86400000L;
    /**
     * JUnit makes a new instance for each test method, so each test gets its own Host.
     */
    final Host host = new Host();

    /** MainActivity launched days after the first launch, permissions granted. */
    MainActivity launch(long days) {
        // Example: launch(2) stores now minus 172800000 ms, so the first launch looks two days
        // old; commit() writes at once, before the activity reads the value.
        host.prefs().edit().putLong("reviewtime", System.currentTimeMillis() - days * DAY).commit();
        MainActivity activity = DialogsTest.launch(host, true);
        // Drains every activity start the launch queued, so later nextStarted() calls see only
        // what the test itself causes; the empty loop ends when the queue returns null.
        while (shadowOf(host.app).getNextStartedActivity() != null) { }
        return activity;
    }

    Intent nextStarted() {
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void supportScreenButtonsSendTheirIntentsAfter200ms() {
        launch(0).findViewById(R.id.recovery_layout).performClick();
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, nextStarted()).setup().get();
        int[] rows = {R.id.ripple1, R.id.ripple2, R.id.ripple3, R.id.ripple4};
        Intent[] sent = new Intent[4];
        for (int i = 0; i < 4; i++) {
            // For each row nothing is started after 199 ms and one intent is started at 200 ms;
            // sent keeps them in row order.
            tap(support.findViewById(rows[i]));
            host.advance(199);
            assertNull(nextStarted());
            host.advance(1);
            sent[i] = nextStarted();
        }
        // ripple1 and ripple4 start an intent that carries the real one in EXTRA_INTENT: a text
        // share ending with the app's store details path, and a mail.
        Intent share = sent[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/details?id=jp.gartenia.android.bluelightfilter0"));
        // ripple2 opens a store search by publisher and ripple3 the pro app's store page.
        assertEquals("market://search?q=pub:Example Publisher", sent[1].getDataString());
        assertEquals("market://details?id=jp.gartenia.android.bluelightfilterpro&referrer=app", sent[2].getDataString());
        Intent mail = sent[3].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // The mail body carries lines for the device model, the API level and the app version.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(
                "Model: " + Build.MODEL + "\nAPI: " + Build.VERSION.SDK_INT + "\nApp Version: 1.0\n"));

        // ripple0 finishes the support screen after the same 200 ms delay.
        tap(support.findViewById(R.id.ripple0));
        host.advance(199);
        assertFalse(support.isFinishing());
        host.advance(1);
        assertTrue(support.isFinishing());
    }

    @Test
    public void backADayAfterFirstLaunchOpensReview() {
        // Two days after the first launch, a back press starts the Review activity.
        launch(2).onBackPressed();
        Intent prompt = nextStarted();
        assertEquals(Review.class.getName(), prompt.getComponent().getClassName());
        // Each button is tried on a new Review built from the same intent, with reviewzumi reset
        // first, so each one is shown to store the prompt as answered and to finish.
        for (int button : new int[] {R.id.button1, R.id.button2}) {
            host.prefs().edit().putBoolean("reviewzumi", false).commit();
            Review review = Robolectric.buildActivity(Review.class, prompt).setup().get();
            tap(review.findViewById(button));
            assertTrue(host.prefs().getBoolean("reviewzumi", false));
            assertTrue(review.isFinishing());
        }
        // only "review" opens the store
        assertEquals("market://details?id=jp.gartenia.android.bluelightfilter0", nextStarted().getDataString());
        // The queue holds only one store intent, so only one of the two buttons opened the store.
        assertNull(nextStarted());
    }

    @Test
    public void noReviewBeforeADayNorOnceAnsweredNorAfterTheTrial() {
        // Three back presses that start nothing: on the day of the first launch, after an answered
        // prompt at two days, and at 15 days, past the trial, even though the prompt was not
        // answered.
        launch(0).onBackPressed();
        assertNull(nextStarted());
        host.prefs().edit().putBoolean("reviewzumi", true).commit();
        launch(2).onBackPressed();
        assertNull(nextStarted());
        host.prefs().edit().putBoolean("reviewzumi", false).commit();
        launch(15).onBackPressed();
        assertNull(nextStarted());
    }

    @Test
    public void pastTheTrialEverythingStopsAndTheProDialogShows() {
        // All three modes are stored on and both services are started, so the test can watch the
        // trial's end undo each.
        host.prefs().edit().putBoolean("dousatyuu", true).putBoolean("timer_dousa", true)
                .putBoolean("app_betsu", true).commit();
        host.setAccessibility(true);
        host.app.startService(new Intent(host.app, FilterService.class));
        host.app.startService(new Intent(host.app, NotifiService.class).putExtra("filter_on", true));
        host.run();
        // The overlay view is kept so its removal from the window can still be checked once the
        // accessibility service has dropped it.
        View overlay = host.service(Access.class).filterView;
        assertNotNull(overlay.getParent());
        MainActivity main = launch(15);
        // After 600 ms the overlay is detached, filterView is null, all three flags are false and
        // both services have stopped.
        host.advance(600);
        assertNull(overlay.getParent());
        assertNull(host.service(Access.class).filterView);
        assertFalse(host.prefs().getBoolean("dousatyuu", true));
        assertFalse(host.prefs().getBoolean("timer_dousa", true));
        assertFalse(host.prefs().getBoolean("app_betsu", true));
        assertFalse(host.isRunning(FilterService.class));
        assertFalse(host.isRunning(NotifiService.class));
        // The pro dialog is found under the tag dialog in MainActivity's support fragment manager.
        DialogFragment pro = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(pro instanceof MainActivity.ProUpgradeDialog);
        // button1 opens the pro app's store page and finishes MainActivity.
        tap(pro.getDialog().findViewById(R.id.button1));
        assertEquals("market://details?id=jp.gartenia.android.bluelightfilterpro&referrer=app",
                nextStarted().getDataString());
        assertTrue(main.isFinishing());

        // A new launch 15 days back shows the dialog again, and its button2 also finishes
        // MainActivity.
        main = launch(15);
        tap(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
                .findViewById(R.id.button2));
        assertTrue(main.isFinishing());
    }

    @Test
    public void pastTheTrialServicesAndReceiversRefuseToSwitch() {
        // Puts reviewtime 15 days back before the switch paths are tried.
        launch(15);
        Intent widgetTap = new Intent(host.app, WidgetService.class)
                .setAction("jp.gartenia.android.bluelightfilter0.intent.ACTION_WIDGET_TOUCH");
        // Each switch path opens MainActivity instead; the filter stays off, FilterService stays
        // stopped and filter_opacity stays 20, so Up and Down change nothing.
        Intent[] starts = {new Intent(host.app, OnOffService.class), new Intent(host.app, UpService.class),
                new Intent(host.app, DownService.class), widgetTap};
        for (Intent start : starts) {
            host.app.startService(start);
            host.run();
            assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
            assertFalse(host.prefs().getBoolean("dousatyuu", true));
            assertEquals(20, host.prefs().getInt("filter_opacity", 0));
            assertFalse(host.isRunning(FilterService.class));
        }
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // dousatyuu is set true before each broadcast, so finding it false afterwards shows
            // the receiver cleared it, and no service start is queued.
            host.prefs().edit().putBoolean("dousatyuu", true).commit();
            host.app.sendBroadcast(new Intent(action).setPackage(host.app.getPackageName()));
            // Idling the main looper delivers the broadcast to the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(host.prefs().getBoolean("dousatyuu", true));
            assertNull(shadowOf(host.app).peekNextStartedService());
        }
    }
}
