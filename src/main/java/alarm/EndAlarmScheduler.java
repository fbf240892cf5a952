package alarm;

import android.content.Context;

import jp.gartenia.android.bluelightfilter0.MyAlarmService_end;

/**
 * Sets the timer's daily end alarm at timer_end_hour:timer_end_min. When it fires,
 * MyAlarmService_end is started, which sends the end action to MyAlarmNotificationReceiver.
 */
public class EndAlarmScheduler extends DailyAlarmScheduler {

    public EndAlarmScheduler(Context context) {
        super(context, "timer_end_hour", "timer_end_min", MyAlarmService_end.class);
    }
}
