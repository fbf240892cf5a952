/*
 * Works with the accessibility service component named by the fixed "package/class" string. One
 * method opens a system settings screen pointed at that component. The other reports whether the
 * system lists that component as enabled. Both methods catch every exception, so callers get no
 * error signal, and the checker then answers false.
 */
package jp.gartenia.android.bluelightfilter0;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

public class AccessibilityHelper {

    /**
     * ユーザー補助設定画面を開く
     */
    public static void openAccessibilitySettings(Context context) {
        try {
            // A vendor-specific action is tried first. resolveActivity returns null when no
            // installed activity handles it, and the standard accessibility settings action is
            // used instead.
            Intent intent = new Intent("com.samsung.accessibility.installed_service");
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            }
            // The component string is sent twice: as a top-level extra and inside a bundle under
            // the show-fragment-args key. The settings screen can read either form to find the
            // entry.
            final Bundle bundle = new Bundle();
            String key = ":settings:fragment_args_key";
            String value = "jp.gartenia.android.bluelightfilter0/jp.gartenia.android.bluelightfilter0.Access";
            bundle.putString(key, value);

            intent.putExtra(key, value);
            intent.putExtra(":settings:show_fragment_args", bundle);
            // NEW_TASK is needed because the given context need not be an activity. setFlags
            // replaces any flags already set on the intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                    Intent.FLAG_ACTIVITY_CLEAR_TASK|
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * このアプリのユーザー補助サービスが有効か判定
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        try {
            ContentResolver cResolver = context.getContentResolver();
            // The global switch is read first. When it is unset it defaults to 0, and any value
            // other than 1 skips the service list and gives false.
            boolean accessibilityEnabled = Settings.Secure.getInt(cResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1;

            if (accessibilityEnabled) {
                String name = "jp.gartenia.android.bluelightfilter0/jp.gartenia.android.bluelightfilter0.Access";
                String enabledServices = Settings.Secure.getString(cResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
                // The enabled list is a colon-separated set of component names, and a null value
                // is treated as empty. Example:
                // "x/y:jp.gartenia.android.bluelightfilter0/jp.gartenia.android.bluelightfilter0.Access"
                // splits into two entries. The second equals name exactly, so the method returns
                // true.
                colonSplitter.setString(enabledServices == null ? "" : enabledServices);
                for (String componentNameString : colonSplitter) {
                    if (componentNameString.equals(name)) {
                        return true;
                    }
                }
            }
            return false;

        } catch (Exception e) {
            e.getStackTrace();
        }
        return false;
    }
}
