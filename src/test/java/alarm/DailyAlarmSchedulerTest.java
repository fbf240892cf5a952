/*
 * Checks that DailyAlarmScheduler.nextTime returns the next moment a given hour and minute occur
 * after a start time. That is the same day if the time is still ahead, otherwise the next day,
 * including the rollover into a new year.
 */
package alarm;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class DailyAlarmSchedulerTest {

    @Test
    public void nextTimeIsTheNextMatchingClockTime() {
        // later today
        assertEquals(at(2025, Calendar.JANUARY, 15, 18, 0), DailyAlarmScheduler.nextTime(at(2025, Calendar.JANUARY, 15, 10, 20), 18, 0));
        // earlier than now: tomorrow
        assertEquals(at(2025, Calendar.JANUARY, 16, 18, 0), DailyAlarmScheduler.nextTime(at(2025, Calendar.JANUARY, 15, 20, 5), 18, 0));
        // crossing midnight, here at the year's end
        assertEquals(at(2026, Calendar.JANUARY, 1, 6, 0), DailyAlarmScheduler.nextTime(at(2025, Calendar.DECEMBER, 31, 23, 30), 6, 0));
    }

    /**
     * Month takes Calendar's zero-based constants; clear() drops the current seconds and
     * milliseconds, so the expected values compare exactly.
     */
    static long at(int year, int month, int day, int hour, int min) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, min);
        return calendar.getTimeInMillis();
    }
}
