/*
 * Ties the shared alarm-holding service to the end alarm: EndAlarmScheduler, the end action for
 * the receiver, and a notification id of its own.
 */
package jp.gartenia.android.bluelightfilter0;

import alarm.DailyAlarmScheduler;
import alarm.EndAlarmScheduler;

/**
 * Holds the timer's end alarm from API 26 on.
 */
public class AlarmEndOreoService extends TimerAlarmService {

    @Override
    DailyAlarmScheduler scheduler() {
        return new EndAlarmScheduler(this);
    }

    @Override
    String action() {
        return "jp.gartenia.android.bluelightfilter0_MyAlarmAction_end";
    }

    @Override
    int notificationId() {
        return 333333;
    }
}
