package jp.gartenia.android.bluelightfilter0;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * The app's accessibility service. FilterService starts it to draw the filter: one overlay view
 * over the whole screen in the colour of filter_num at filter_opacity percent, which neither takes
 * touches nor focus. With detect_by_accessibility it also follows the app in front and applies the
 * per-app rules.
 */
public class Access extends AccessibilityService {

    /** The filter colours, filter_num 1 to 8. */
    static final int[] FILTER_COLORS = {R.color.filter_color1, R.color.filter_color2, R.color.filter_color3,
            R.color.filter_color4, R.color.filter_color5, R.color.filter_color6, R.color.filter_color7,
            R.color.filter_color8};
    /** The fade, short enough to end before callers clear filter_animation_tyuu after 600 ms. */
    static final long FADE_MILLIS = 450;

    SharedPreferences prefs;
    WindowManager windowManager;
    View filterView;
    String lastPackage = "";

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("filter", false)) {
            if (intent.getBooleanExtra("out_animation", false)) {
                hideFilter();
            } else {
                showFilter(intent.getBooleanExtra("in_animation", false) && filterView == null);
            }
        }
        return START_NOT_STICKY;
    }

    int filterColor() {
        int num = prefs.getInt("filter_num", 1);
        int color = getResources().getColor(FILTER_COLORS[num >= 1 && num <= 8 ? num - 1 : 0]);
        int alpha = Math.round(prefs.getInt("filter_opacity", 20) * 255 / 100f);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The stored portrait sizes, turned with the screen. Without navigation_area the long side
     * stops short of the navigation bar.
     */
    WindowManager.LayoutParams filterParams() {
        int width = prefs.getInt("metrics_width2", 0);
        int height = prefs.getInt("metrics_height2", 0);
        if (!prefs.getBoolean("navigation_area", true)) {
            height = Math.min(height - prefs.getInt("navigation_size2", 0),
                    prefs.getInt("metrics_height", 0) + prefs.getInt("status_bar_size", 0));
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int portraitWidth = width;
            width = height;
            height = portraitWidth;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    /**
     * Adds the overlay if it isn't there and applies colour and opacity; a new overlay fades in
     * when asked and filter_animation is on.
     */
    void showFilter(boolean fadeIn) {
        if (filterView == null) {
            filterView = new View(this);
            windowManager.addView(filterView, filterParams());
        }
        filterView.animate().cancel();
        filterView.setBackgroundColor(filterColor());
        if (fadeIn && prefs.getBoolean("filter_animation", true)) {
            filterView.setAlpha(0f);
            filterView.animate().alpha(1f).setDuration(FADE_MILLIS);
        } else {
            filterView.setAlpha(1f);
        }
    }

    /**
     * Fades the overlay out (or drops it at once), removes it and stops FilterService, whose
     * running state the switches read as on or off.
     */
    void hideFilter() {
        final View view = filterView;
        filterView = null;
        if (view == null) {
            stopService(new Intent(getApplicationContext(), FilterService.class));
            return;
        }
        Runnable remove = new Runnable() {
            @Override
            public void run() {
                windowManager.removeView(view);
                stopService(new Intent(getApplicationContext(), FilterService.class));
            }
        };
        view.animate().cancel();
        if (prefs.getBoolean("filter_animation", true)) {
            view.animate().alpha(0f).setDuration(FADE_MILLIS).withEndAction(remove);
        } else {
            remove.run();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (filterView != null) {
            windowManager.updateViewLayout(filterView, filterParams());
        }
    }

    String homePackage() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo == null ? null : resolveInfo.activityInfo.packageName;
    }

    /** Only an activity brings an app to the front; a keyboard or the notification shade doesn't. */
    boolean isActivity(AccessibilityEvent event) {
        try {
            getPackageManager().getActivityInfo(new ComponentName(event.getPackageName().toString(),
                    event.getClassName().toString()), 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * DetectService's per-app rule, for the accessibility method: entering an app whose rule is 1
     * turns the filter on, 2 off; leaving the switched app restores the state saved before it; the
     * launcher saves the state. OnOffService makes each switch.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null
                || !prefs.getBoolean("app_betsu", false) || !prefs.getBoolean("detect_by_accessibility", true)) {
            return;
        }
        String targetPackage = event.getPackageName().toString();
        if (targetPackage.equals(lastPackage) || !isActivity(event)) {
            return;
        }
        lastPackage = targetPackage;
        boolean home = targetPackage.equals(homePackage());
        boolean filterOn = prefs.getBoolean("dousatyuu", false);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("home_hyoujityuu", home);
        boolean toggle = false;
        if (!prefs.getBoolean("app_betsu_jikkoutyuu", false)) {
            int rule = prefs.getInt(targetPackage, 0);
            if ((rule == 1 && !filterOn) || (rule == 2 && filterOn)) {
                editor.putBoolean("app_betsu_jikkoutyuu", true);
                editor.putString("app_betsu_dousa_package", targetPackage);
                toggle = true;
            }
        } else if (!targetPackage.equals(prefs.getString("app_betsu_dousa_package", "test"))) {
            editor.putBoolean("app_betsu_jikkoutyuu", false);
            toggle = prefs.getBoolean("app_betsu_jikkoumae_dousatyuu", false) != filterOn;
        }
        if (home) {
            // OnOffService saves the state again after its switch, since the launcher is shown.
            editor.putBoolean("app_betsu_jikkoutyuu", false);
            editor.putBoolean("app_betsu_jikkoumae_dousatyuu", filterOn);
        }
        editor.apply();
        if (toggle) {
            startService(new Intent(getApplicationContext(), OnOffService.class));
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (filterView != null) {
            windowManager.removeView(filterView);
            filterView = null;
        }
    }
}
