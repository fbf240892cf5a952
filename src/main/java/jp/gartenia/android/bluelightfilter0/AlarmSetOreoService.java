/*
 * Ties the shared alarm-holding service to the start alarm: StartAlarmScheduler, the start action
 * for the receiver, and a notification id of its own.
 */
package jp.gartenia.android.bluelightfilter0;

import alarm.DailyAlarmScheduler;
import alarm.StartAlarmScheduler;

/**
 * Holds the timer's start alarm from API 26 on.
 */
public class AlarmSetOreoService extends TimerAlarmService {

    @Override
    DailyAlarmScheduler scheduler() {
        return new StartAlarmScheduler(this);
    }

    @Override
    String action() {
        return "jp.gartenia.android.bluelightfilter0_MyAlarmAction";
    }

    @Override
    int notificationId() {
        return 222222;
    }
}
