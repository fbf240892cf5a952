package alarm;

import android.content.Context;

import jp.gartenia.android.bluelightfilter0.MyAlarmService;

/**
 * Sets the timer's daily start alarm at timer_start_hour:timer_start_min. When it fires,
 * MyAlarmService is started, which sends the start action to MyAlarmNotificationReceiver.
 */
public class StartAlarmScheduler extends DailyAlarmScheduler {

    public StartAlarmScheduler(Context context) {
        super(context, "timer_start_hour", "timer_start_min", MyAlarmService.class);
    }
}
