/*
 * Lets the user switch a daily start/end timer on or off and pick its start and end times, keeping
 * all of it in the shared "app" preferences. setupViews reads the saved state to draw the switch
 * image and two HH:MM labels, and builds one TimePickerDialog for each time, seeded with the saved
 * values. Picking a time saves it and, when timer_dousa is true, stops and restarts the matching
 * alarm. On API 26 and later this goes through AlarmSetOreoService or AlarmEndOreoService as
 * foreground services, and below that through StartAlarmScheduler or EndAlarmScheduler. The toggle
 * flips timer_dousa and starts or stops both alarms together.
 */
package jp.gartenia.android.bluelightfilter0;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import com.balysv.materialripple.MaterialRippleLayout;

import alarm.EndAlarmScheduler;
import alarm.StartAlarmScheduler;

public class TimerActivity extends FragmentActivity {

    private SharedPreferences prefs = null;

    MaterialRippleLayout closeButton;
    MaterialRippleLayout toggleButton;
    /**
     * Static, so it holds the image view of whichever instance ran setupViews most recently.
     */
    static ImageView switchImage;
    MaterialRippleLayout startTimeButton;
    MaterialRippleLayout endTimeButton;
    TextView startTimeText;
    TextView endTimeText;

    /**
     * Each dialog is built once in setupViews with the times saved at that moment, and is null
     * until then. The start and end buttons show these same objects on every tap.
     */
    TimePickerDialog startTimePicker = null;
    TimePickerDialog endTimePicker = null;

    /**
     * Seeded from preferences in setupViews. The picker callbacks save new values to preferences
     * but do not update these fields.
     */
    int startHour = 0;
    int startMinute = 0;

    int endHour = 0;
    int endMinute = 0;

    public void setupViews(){
        try{
            closeButton = findViewById(R.id.ripple0);
            toggleButton = findViewById(R.id.ripple1);
            startTimeButton = findViewById(R.id.ripple2);
            endTimeButton = findViewById(R.id.ripple3);

            switchImage = findViewById(R.id.onoff1);

            startTimeText = findViewById(R.id.text2);
            endTimeText = findViewById(R.id.text3);

            // A missing key counts as off. The two checks are complementary, so exactly one image
            // is set.
            if(prefs.getBoolean("timer_dousa",false)) {
                switchImage.setImageResource(R.mipmap.onswitch);
            }
            if(!prefs.getBoolean("timer_dousa",false)) {
                switchImage.setImageResource(R.mipmap.offswitch);
            }


            // Values come from the 24-hour picker, so the hour is 0 to 23 and the minute 0 to 59.
            // The default 0 shows 00:00 before any time has been chosen.
            startHour = prefs.getInt("timer_start_hour",0);
            startMinute = prefs.getInt("timer_start_min",0);

            String hourstring;
            String minstring;
            // Pads single digits with a leading zero: hour 7 and minute 5 give 07:05, while hour
            // 13 and minute 30 give 13:30.
            if(startHour < 10) {
                hourstring = "0"+startHour;
            } else {
                hourstring = String.valueOf(startHour);
            }
            if(startMinute < 10) {
                minstring = "0"+startMinute;
            } else {
                minstring = String.valueOf(startMinute);
            }
            startTimeText.setText(hourstring + ":" + minstring);

            // The final true argument makes the dialog use 24-hour format, which matches the HH:MM
            // labels.
            startTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    try{
                        Editor editor = prefs.edit();
                        editor.putInt("timer_start_hour", hourOfDay);
                        editor.putInt("timer_start_min", minute);
                        // apply writes to disk asynchronously, but the in-memory values change at
                        // once, so later reads through this preferences object see the new hour
                        // and minute.
                        editor.apply();

                        String hourstring;
                        String minstring;
                        // Same zero padding as the label setup, applied to the newly picked time.
                        if(hourOfDay < 10) {
                            hourstring = "0"+hourOfDay;
                        } else {
                            hourstring = String.valueOf(hourOfDay);
                        }
                        if(minute < 10) {
                            minstring = "0"+minute;
                        } else {
                            minstring = String.valueOf(minute);
                        }

                        startTimeText.setText(hourstring + ":" + minstring);

                    }catch(Exception e){
                        e.getStackTrace();
                    }

                    // Only a running timer is rescheduled; while the timer is off, the new time is
                    // just saved.
                    if(prefs.getBoolean("timer_dousa",false)) {

                        // The old start alarm is stopped or cancelled first, then set up again
                        // through the same calls the toggle uses when switching on.
                        if (Build.VERSION.SDK_INT >= 26) {
                            final Intent service = new Intent(getApplication(), AlarmSetOreoService.class);
                            stopService(service);
                        } else{
                            try {
                                StartAlarmScheduler al = new StartAlarmScheduler(getApplicationContext());
                                al.cancel();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }

                        // startForegroundService exists only from API 26, which is why every start
                        // branches on SDK_INT.
                        if (Build.VERSION.SDK_INT >= 26) {
                            final Intent service = new Intent(getApplication(), AlarmSetOreoService.class);
                            // The extras REQUEST_CODE 1 and initial_set true are the same values
                            // the toggle sends when switching on.
                            service.putExtra("REQUEST_CODE", 1);
                            service.putExtra("initial_set", true);
                            startForegroundService(service);
                        } else{
                            try {
                                StartAlarmScheduler al = new StartAlarmScheduler(getApplicationContext());
                                al.schedule();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }


                    }
                }
            }, startHour, startMinute, true);




            // The end time uses its own keys and also defaults to 00:00.
            endHour = prefs.getInt("timer_end_hour",0);
            endMinute = prefs.getInt("timer_end_min",0);

            String hourstring_end;
            String minstring_end;
            if(endHour < 10) {
                hourstring_end = "0"+endHour;
            } else {
                hourstring_end = String.valueOf(endHour);
            }
            if(endMinute < 10) {
                minstring_end = "0"+endMinute;
            } else {
                minstring_end = String.valueOf(endMinute);
            }

            endTimeText.setText(hourstring_end + ":" + minstring_end);

            // Mirrors the start picker, using the timer_end keys and the end alarm classes.
            endTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    try{
                        Editor editor = prefs.edit();
                        editor.putInt("timer_end_hour", hourOfDay);
                        editor.putInt("timer_end_min", minute);
                        editor.apply();

                        String hourstring;
                        String minstring;
                        if(hourOfDay < 10) {
                            hourstring = "0"+hourOfDay;
                        } else {
                            hourstring = String.valueOf(hourOfDay);
                        }
                        if(minute < 10) {
                            minstring = "0"+minute;
                        } else {
                            minstring = String.valueOf(minute);
                        }

                        endTimeText.setText(hourstring + ":" + minstring);

                    }catch(Exception e){
                        e.getStackTrace();
                    }

                    // As with the start time, a new end time reschedules only while timer_dousa is
                    // true.
                    if(prefs.getBoolean("timer_dousa",false)) {

                        if (Build.VERSION.SDK_INT >= 26) {
                            final Intent service = new Intent(getApplication(), AlarmEndOreoService.class);
                            stopService(service);
                        } else{
                            try {
                                EndAlarmScheduler al = new EndAlarmScheduler(getApplicationContext());
                                al.cancel();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }

                        if (Build.VERSION.SDK_INT >= 26) {
                            final Intent service = new Intent(getApplication(), AlarmEndOreoService.class);
                            service.putExtra("REQUEST_CODE", 1);
                            service.putExtra("initial_set", true);
                            startForegroundService(service);
                        } else{
                            try {
                                EndAlarmScheduler al = new EndAlarmScheduler(getApplicationContext());
                                al.schedule();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }


                    }
                }
            }, endHour, endMinute, true);

            // This listener has no 200 ms delay, unlike the other buttons, so the switch image
            // changes on the tap itself.
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    try{

                        // Turning off cancels both alarms; turning on sets up both, start first
                        // and then end. The preference is saved and the image swapped before any
                        // alarm call, so if one of those throws, the new state is still recorded.
                        if(prefs.getBoolean("timer_dousa",false)) {
                            Editor editor = prefs.edit();
                            editor.putBoolean("timer_dousa", false);
                            editor.apply();
                            switchImage.setImageResource(R.mipmap.offswitch);

                            if (Build.VERSION.SDK_INT >= 26) {
                                final Intent service = new Intent(getApplication(), AlarmSetOreoService.class);
                                stopService(service);
                            } else{
                                try {
                                    StartAlarmScheduler al = new StartAlarmScheduler(getApplicationContext());
                                    al.cancel();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }

                            // The end alarm is stopped as well, so switching off clears both
                            // times.
                            if (Build.VERSION.SDK_INT >= 26) {
                                final Intent service = new Intent(getApplication(), AlarmEndOreoService.class);
                                stopService(service);
                            } else{
                                try {
                                    EndAlarmScheduler al = new EndAlarmScheduler(getApplicationContext());
                                    al.cancel();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }

                        } else {
                            Editor editor = prefs.edit();
                            editor.putBoolean("timer_dousa", true);
                            editor.apply();
                            switchImage.setImageResource(R.mipmap.onswitch);

                            if (Build.VERSION.SDK_INT >= 26) {
                                final Intent service = new Intent(getApplication(), AlarmSetOreoService.class);
                                service.putExtra("REQUEST_CODE", 1);
                                service.putExtra("initial_set", true);
                                startForegroundService(service);
                            } else{
                                try {
                                    StartAlarmScheduler al = new StartAlarmScheduler(getApplicationContext());
                                    al.schedule();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }

                            if (Build.VERSION.SDK_INT >= 26) {
                                final Intent service = new Intent(getApplication(), AlarmEndOreoService.class);
                                service.putExtra("REQUEST_CODE", 1);
                                service.putExtra("initial_set", true);
                                startForegroundService(service);
                            } else{
                                try {
                                    EndAlarmScheduler al = new EndAlarmScheduler(getApplicationContext());
                                    al.schedule();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }

                        }

                    } catch(Exception e){
                        e.getStackTrace();
                    }


                }
            });

            // The dialog is shown 200 ms after the tap through a Handler on the UI thread. If
            // setupViews failed before creating the dialog, show throws and the catch drops the
            // tap.
            startTimeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            try{

                                startTimePicker.show();

                            }catch(Exception e){
                                e.getStackTrace();
                            }

                        }
                    }, 200);
                }
            });

            endTimeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            try{

                                endTimePicker.show();

                            }catch(Exception e){
                                e.getStackTrace();
                            }

                        }
                    }, 200);
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            try{

                                // Goes through the overridden finish below, which closes the
                                // screen with no animation.
                                finish();

                            }catch(Exception e){
                                e.getStackTrace();
                            }

                        }
                    }, 200);
                }
            });

        }catch (Exception e){
            e.getStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Zero for both resources turns off the exit transition.
        overridePendingTransition(0,0);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, because the platform rejects window feature requests
        // once content is set.
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        try{

            setContentView(R.layout.timer_activity);
            // Must be assigned before setupViews, which reads it immediately; SupportActivity and
            // UpService open the same "app" file.
            prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

            setupViews();


        }catch (Exception e){
            e.getStackTrace();
        }


    }

    public void onDestroy() {
        super.onDestroy();

    }

    public void onResume() {
        super.onResume();

    }

    public void onStop() {
        super.onStop();

    }

}
