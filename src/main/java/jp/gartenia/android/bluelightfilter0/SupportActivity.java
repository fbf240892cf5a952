/*
 * Shows a support screen whose five ripple-wrapped buttons share the app, open a store page for
 * the publisher or the pro app, compose a feedback mail, or close the screen. onCreate inflates
 * the layout, opens the "app" preferences and then calls setupButtons, which looks up the views
 * and attaches one click listener to each. Every listener runs its action 200 ms later through a
 * Handler and catches any exception, so a failed intent leaves the screen open with nothing shown.
 * The feedback path gets the package version through readVersionName, which stores it in the
 * static appVersion.
 */
package jp.gartenia.android.bluelightfilter0;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.balysv.materialripple.MaterialRippleLayout;

import java.util.Locale;

public class SupportActivity  extends FragmentActivity {

    private SharedPreferences prefs = null;

    MaterialRippleLayout closeButton;
    MaterialRippleLayout shareButton;
    MaterialRippleLayout rateButton;
    MaterialRippleLayout proButton;
    MaterialRippleLayout feedbackButton;
    /**
     * Static, so it is shared by all instances. readVersionName sets it and the feedback listener
     * reads it again. When a lookup fails it keeps its last value, or stays null if no lookup has
     * succeeded.
     */
    static String appVersion;
    /**
     * Rebuilt on each feedback click just before the intent is sent; null until the first click.
     */
    String mailBody = null;

    // バージョン名を取得
    private static String readVersionName(Context context) {
        // Looks up this package's own PackageInfo with flags 0, which is enough for versionName.
        // On any exception the static field is left as it was, so the method returns the value an
        // earlier call stored, or null if none succeeded.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (Exception e) {
            e.getStackTrace();
        }
        return appVersion;
    }

    public void setupButtons(){
        // All lookups and listeners share one try, wired in the order share, rate, pro, feedback,
        // close. If one lookup returns null, the next setOnClickListener throws and every button
        // after it gets no listener.
        try{
            // The ids must be MaterialRippleLayout in support_activity. The listener goes on the
            // ripple wrapper, not on the view inside it.
            closeButton = findViewById(R.id.ripple0);
            shareButton = findViewById(R.id.ripple1);
            rateButton = findViewById(R.id.ripple2);
            proButton = findViewById(R.id.ripple3);
            feedbackButton = findViewById(R.id.ripple4);

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // new Handler() binds to the looper of the thread running onClick, which is
                    // the UI thread. The intent therefore starts on that thread 200 ms after the
                    // tap, not inside the click callback.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            try{

                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                // The shared text is the localized app name, a newline, then the
                                // store link for this package.
                                intent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.app_name) + "\n"+"https://play.google.com/store/apps/details?id=jp.gartenia.android.bluelightfilter0");
                                intent.setType("text/plain");
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // createChooser shows the picker with the te87 title every time,
                                // even when the user has set a default app for ACTION_SEND.
                                startActivity(Intent.createChooser(intent, getResources().getText(R.string.te87)));

                            }catch(Exception e){
                                e.getStackTrace();
                            }

                        }
                    }, 200);
                }
            });

            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            try{

                                try {
                                    // Opens a store search limited to the given publisher name. If
                                    // no app handles the market scheme, startActivity throws and
                                    // the inner catch drops the tap.
                                    Uri uri = Uri.parse("market://search?q=pub:" + "Example Publisher");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }

                            }catch(Exception e){
                                e.getStackTrace();
                            }

                        }
                    }, 200);
                }
            });

            proButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            try{

                                // Reads the locale from this activity's resource configuration,
                                // not from the device default.
                                Configuration appConfig =  getResources().getConfiguration();
                                Locale appLocale = appConfig.locale;

                                // Chooses the referrer by the locale's text form. Locale.JAPAN
                                // prints as ja_JP and matches; en_US matches none and takes the
                                // else branch. The last two contains checks also match any locale
                                // string holding ja or JP, such as en_JP.
                                if( appLocale.equals(Locale.JAPAN) || appLocale.equals(Locale.JAPANESE) || appLocale.toString().equals("ja") || appLocale.toString().equals("ja_JP") || appLocale.toString().equals("JP") || appLocale.toString().equals("ja-Jpan-JP")|| appLocale.toString().contains("ja") || appLocale.toString().contains("JP") ){

                                    // Both branches open the same pro listing and differ only in
                                    // the referrer value, app_jp here and app below.
                                    Uri uri = Uri.parse("market://details?id=jp.gartenia.android.bluelightfilterpro&referrer=app_jp");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);

                                } else {

                                    Uri uri = Uri.parse("market://details?id=jp.gartenia.android.bluelightfilterpro&referrer=app");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);

                                }

                            }catch(Exception e){
                                e.getStackTrace();
                            }

                        }
                    }, 200);
                }
            });

            feedbackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            try {

                                // The version is read again on every click, and the result also
                                // overwrites the static field.
                                appVersion = readVersionName(getApplicationContext());
                                // The two checks are complementary, so exactly one body is built.
                                // With version 2.0, model X and API 33, the body is the te90 text
                                // directly followed by X, then API: 33 and App Version: 2.0, each
                                // on its own line. With no version name it ends after the API
                                // line.
                                if (appVersion != null) {
                                    mailBody = getString(R.string.te90)+ Build.MODEL + "\n"+"API: " + Build.VERSION.SDK_INT + "\n"+"App Version: "+ appVersion + "\n";
                                }
                                if (appVersion == null) {
                                    mailBody = getString(R.string.te90)+ Build.MODEL + "\n"+"API: " + Build.VERSION.SDK_INT + "\n";
                                }

                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                                // Two newlines are appended after the device details.
                                intent.putExtra(Intent.EXTRA_TEXT, mailBody + "\n\n");
                                // The message/rfc822 type narrows the chooser to apps that declare
                                // they handle mail messages.
                                intent.setType("message/rfc822");
                                startActivity(Intent.createChooser(intent, getResources().getText(R.string.te91)));

                            } catch (Exception e) {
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

                                // Calls the overridden finish below, so the screen closes without
                                // an exit animation.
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
        // Passing 0 for both animations suppresses the default closing transition. The call is
        // made right after super.finish so that it applies to this exit.
        overridePendingTransition(0,0);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which is why it sits ahead of the try; the platform
        // throws if a window feature is requested after content is added.
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        try{

            setContentView(R.layout.support_activity);
            // TimerActivity and UpService open the same "app" file in the same mode.
            prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

            // Runs after setContentView because findViewById needs the inflated layout.
            setupButtons();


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
