/*
 * Opens the system notification settings for FilterService's channel and closes itself at once; it
 * is the target of that notification's tap.
 */
package jp.gartenia.android.bluelightfilter0;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

public class NotifiSettingActivity100 extends Activity {
    /**
     * A null channelId opens the app-wide notification page instead of one channel's page. Below
     * Android O the intent gets no action, and whatever startActivity then throws is caught in
     * onCreate.
     */
    public void openNotificationSettings(String channelId, Context context) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (channelId == null) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            } else {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            }
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channelId == null) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            } else {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            }
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            openNotificationSettings("my_channel_id_0111111", this);
        } catch (Exception e) {
            e.getStackTrace();
        }
        // finish runs whether or not the settings screen opened, so this activity leaves the back
        // stack either way.
        finish();
    }
}
