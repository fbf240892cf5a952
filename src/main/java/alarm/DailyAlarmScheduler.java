/*
 * Works out the next wall-clock time for a stored hour and minute, and sets a wake-up alarm that
 * repeats daily and starts a given service, or cancels that alarm. Subclasses supply the pref keys
 * and the service class. schedule and cancel build the same PendingIntent, so cancel finds the
 * alarm that schedule set.
 */
package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * A daily alarm at the hour and minute stored under two keys of the "app" prefs, which starts a
 * service when it fires.
 */
public abstract class DailyAlarmScheduler {

    private final Context context;
    private final String hourKey;
    private final String minKey;
    private final Class<?> serviceClass;

    DailyAlarmScheduler(Context context, String hourKey, String minKey, Class<?> serviceClass) {
        this.context = context.getApplicationContext();
        this.hourKey = hourKey;
        this.minKey = minKey;
        this.serviceClass = serviceClass;
    }

    /**
     * The next moment the clock shows hour:min, today if that is still ahead of now, otherwise
     * tomorrow.
     */
    static long nextTime(long now, int hour, int min) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Only a strictly later time stays today. With now at 07:00:00.000 and hour 7, min 0, the
        // candidate equals now and moves to 07:00 tomorrow. With now at 22:30 it also moves to
        // tomorrow.
        if (calendar.getTimeInMillis() <= now) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }

    private PendingIntent pendingIntent() {
        Intent intent = new Intent(context, serviceClass);
        // Request code 0 with an intent that differs only by service class keeps the start and end
        // alarms apart, while repeated calls for one class match each other.
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void schedule() {
        SharedPreferences prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        // Missing keys read as 0, which gives midnight.
        long first = nextTime(System.currentTimeMillis(), prefs.getInt(hourKey, 0), prefs.getInt(minKey, 0));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, first, AlarmManager.INTERVAL_DAY, pendingIntent());
    }

    public void cancel() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent());
    }
}
