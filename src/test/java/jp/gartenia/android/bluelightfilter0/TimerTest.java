/*
 * Checks the timer's two daily alarms, the start one aimed at MyAlarmService and the end one at
 * MyAlarmService_end, through Robolectric's AlarmManager shadow. alarms() keys the scheduled
 * alarms by the class their PendingIntent targets. fire() sends an alarm's PendingIntent and waits
 * for the worker threads, and assertDueNext checks the trigger time against the wall clock. The
 * first test goes from MainActivity to TimerActivity, then switches the timer on, fires both
 * alarms, moves the end time and switches the timer off. The second test restores the alarms and
 * the filter from the boot and package-replaced broadcasts.
 */
package jp.gartenia.android.bluelightfilter0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 9 and 10: the timer's daily start and end alarms, and their restore after a reboot or an
 * update.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    /**
     * Keys into the map from alarms(): the class name of the component each alarm's intent
     * targets.
     */
    static final String START = MyAlarmService.class.getName();
    static final String END = MyAlarmService_end.class.getName();

    @Test
    public void timerTurnsFilterOnAndOffAtItsTimes() throws Exception {
        Host host = new Host();
        host.setAccessibility(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run();
        // img4 starts TimerActivity, which is built from the intent MainActivity started.
        main.findViewById(R.id.img4).performClick();
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // ripple1 switches the timer on; after 1000 ms exactly two alarms exist, the start due at
        // 18:00 and the end at 6:00.
        tap(timer, R.id.ripple1);
        host.advance(1000);
        Map<String, ScheduledAlarm> alarms = alarms(host);
        assertEquals(2, alarms.size());
        assertDueNext(alarms.get(START), 18, 0);
        assertDueNext(alarms.get(END), 6, 0);

        // Firing the start alarm turns on the flag, the notification state, the fade-in and the
        // attached overlay.
        fire(host, alarms.get(START));
        assertTrue(host.prefs().getBoolean("dousatyuu", false));
        assertTrue(host.service(NotifiService.class).filterOn);
        assertTrue(host.service(FilterService.class).inAnimation);
        assertTrue(host.service(Access.class).filterView.isAttachedToWindow());

        // The end alarm's effects are checked after a further 1000 ms: flag off, notification off,
        // FilterService stopped, overlay gone.
        fire(host, alarms.get(END));
        host.advance(1000);
        assertFalse(host.prefs().getBoolean("dousatyuu", true));
        assertFalse(host.service(NotifiService.class).filterOn);
        assertFalse(host.isRunning(FilterService.class));
        assertNull(host.service(Access.class).filterView);

        // ripple3 opens the end-time picker; confirming 7:30 moves only the end alarm, while the
        // start stays at 18:00.
        tap(timer, R.id.ripple3);
        host.advance(1000);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(7, 30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        alarms = alarms(host);
        assertDueNext(alarms.get(START), 18, 0);
        assertDueNext(alarms.get(END), 7, 30);

        // A second tap on ripple1 switches the timer off: no alarms remain and neither Oreo alarm
        // service runs.
        tap(timer, R.id.ripple1);
        host.advance(1000);
        assertTrue(alarms(host).isEmpty());
        assertFalse(host.isRunning(AlarmSetOreoService.class) || host.isRunning(AlarmEndOreoService.class));
    }

    @Test
    public void rebootAndUpdateRestoreTimerAndFilter() throws Exception {
        Host host = new Host();
        host.setAccessibility(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        host.run();
        // apply() updates the in-memory values at once, so the boot receiver sees both flags.
        host.prefs().edit().putBoolean("timer_dousa", true).putBoolean("dousatyuu", true).apply();

        // On boot both alarms come back at 18:00 and 6:00, and RebootTimerService runs while
        // FilterService has not started yet.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.run();
        Map<String, ScheduledAlarm> alarms = alarms(host);
        assertDueNext(alarms.get(START), 18, 0);
        assertDueNext(alarms.get(END), 6, 0);
        assertTrue(host.isRunning(RebootTimerService.class));
        assertFalse(host.isRunning(FilterService.class));
        // RebootTimerService's java.util.Timer runs on real time: 30 s.
        for (int i = 0; i < 400 && !host.isRunning(FilterService.class); i++) {
            // Polls every 100 ms up to 400 times, 40 s in all, so the 30 s real-time delay fits;
            // the loop ends early once FilterService runs.
            Thread.sleep(100);
            host.run();
        }
        // After the delay the filter is fully on and RebootTimerService is no longer running.
        assertTrue(host.service(FilterService.class).inAnimation);
        assertTrue(host.service(NotifiService.class).filterOn);
        assertTrue(host.service(Access.class).filterView.isAttachedToWindow());
        assertFalse(host.isRunning(RebootTimerService.class));

        // The update ends the old process and its alarms.
        host.app.stopService(new Intent(host.app, AlarmSetOreoService.class));
        // With both Oreo services stopped no alarms remain, so anything found after the update
        // broadcast was scheduled by it.
        host.app.stopService(new Intent(host.app, AlarmEndOreoService.class));
        host.run();
        assertTrue(alarms(host).isEmpty());
        // The package-replaced broadcast schedules both alarms again at the same times and starts
        // RebootTimerService.
        host.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        host.run();
        alarms = alarms(host);
        assertDueNext(alarms.get(START), 18, 0);
        assertDueNext(alarms.get(END), 6, 0);
        assertTrue(host.isRunning(RebootTimerService.class));
    }

    /** A finger's tap: MaterialRippleLayout hands the click to its child after the ripple. */
    static void tap(Activity activity, int id) {
        // Both events hit (10, 10) in the view's own coordinates and share one down time; the up's
        // event time is 50 ms later.
        View view = activity.findViewById(id);
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The alarm goes off: its service sends the broadcast from a worker thread. */
    static void fire(Host host, ScheduledAlarm alarm) throws Exception {
        // send() fires the PendingIntent as the alarm would.
        alarm.operation.send();
        host.run();
        // Joins every live thread whose name starts with MyAlarmServiceThread, waiting at most 5 s
        // for each, then runs the host again so the broadcast it sent is handled.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("MyAlarmServiceThread")) {
                thread.join(5000);
            }
        }
        host.run();
    }

    static Map<String, ScheduledAlarm> alarms(Host host) {
        // Keyed by class name, so two alarms for one class would collapse into one entry; a size
        // of 2 means two distinct target classes.
        Map<String, ScheduledAlarm> map = new HashMap<>();
        AlarmManager alarmManager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            map.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm);
        }
        return map;
    }

    /** Daily, and due at the next hour:min within a day from now. */
    static void assertDueNext(ScheduledAlarm alarm, int hour, int min) {
        long now = System.currentTimeMillis();
        // INTERVAL_DAY is 86400000 ms, so the alarm repeats daily.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // The trigger must lie in (now, now + one day], so it is the next occurrence, never a past
        // one or one a day further on.
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(alarm.triggerAtTime);
        // Compared as minutes of the day, so 7:30 gives 450; seconds and milliseconds must both be
        // zero.
        assertEquals(hour * 60 + min, due.get(Calendar.HOUR_OF_DAY) * 60 + due.get(Calendar.MINUTE));
        assertEquals(0, due.get(Calendar.SECOND) + due.get(Calendar.MILLISECOND));
    }
}
