/*
 * Shows a two-button review screen. Either button sets "reviewzumi" and closes the screen; button2
 * also opens the app's store listing. Back presses are ignored, so these buttons are the only way
 * to leave.
 */
package jp.gartenia.android.bluelightfilter0;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.gc.materialdesign.views.LayoutRipple;

public class Review extends FragmentActivity {

    /**
     * Shared by both click handlers; each handler takes a fresh editor before writing.
     */
    SharedPreferences.Editor editor;
    LinearLayout topLayout = null, bottomLayout = null;
    LayoutRipple laterButton = null, reviewButton = null;
    private SharedPreferences prefs = null;

    @Override
    public void onBackPressed() {
        // The back key is ignored on this screen
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Must run before setContentView, or requestWindowFeature throws and the catch below
            // skips all of the setup.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(R.layout.review);
            prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            laterButton = findViewById(R.id.button1);
            reviewButton = findViewById(R.id.button2);
            topLayout = findViewById(R.id.layout1);
            bottomLayout = findViewById(R.id.layout2);

            laterButton.setRippleSpeed(120);
            reviewButton.setRippleSpeed(120);

            laterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // button1 writes the same flag as button2 but opens nothing.
                    editor = prefs.edit();
                    editor.putBoolean("reviewzumi", true);
                    editor.apply();
                    finish();

                }
            });
            reviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor = prefs.edit();
                    editor.putBoolean("reviewzumi", true);
                    editor.apply();

                    try {
                        // The market scheme opens the store app's page for this package. If no app
                        // handles it, startActivity throws, the catch swallows it, and the screen
                        // still finishes.
                        Uri uri = Uri.parse("market://details?id=jp.gartenia.android.bluelightfilter0");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    finish();

                }
            });


        } catch (Exception e) {
            e.getStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
