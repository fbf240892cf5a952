/*
 * Lists the device's launchable apps, sorted and without this app, and shows per-app mode,
 * detection method and each app's rule from the shared prefs, rewriting those prefs on taps. Mode
 * and method changes go through isPermissionMissing. If the needed permission is absent, a waiting
 * flag is stored and the permission screen opens. onResume later clears each flag once and applies
 * the change only if the permission now holds. Each applied change ends in updateDetectService,
 * which starts or stops DetectService and redraws through showState.
 */
package jp.gartenia.android.bluelightfilter0;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;
import permission.MpPermissionUtil;

/**
 * Per-app screen. It switches per-app mode (app_betsu), chooses how the app in front is detected
 * (detect_by_accessibility: the accessibility service, or usage access with DetectService) and
 * stores each launchable app's rule under its package name: 1 filter on, 2 filter off, none
 * absent. A missing permission goes through MP_PermissionActivity, and the change waits for the
 * user's return: usage_on_mati for the mode, detect_kirikaemati1 for usage access and
 * detect_kirikaemati2 for the accessibility service.
 */
public class AppActivity extends FragmentActivity {

    private SharedPreferences prefs = null;

    ImageView modeSwitch;
    TextView methodText;
    ListView appList;
    /**
     * Filled once in onCreate. Adapter positions match indexes here because showState adds rows in
     * this same order, which onAppClick relies on.
     */
    final List<ResolveInfo> apps = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features are fixed once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_activity);
        // The same "app" file that Access and the alarm schedulers read, so rules written here
        // reach them.
        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

        modeSwitch = findViewById(R.id.onoff1);
        methodText = findViewById(R.id.text2);
        appList = findViewById(R.id.app_list);
        findViewById(R.id.ripple0).setOnClickListener(v -> finish());
        findViewById(R.id.ripple1).setOnClickListener(v -> onModeClick());
        findViewById(R.id.ripple2).setOnClickListener(v -> onMethodClick());

        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            // Leaves out this app's own launcher entry, so it can't be given a rule.
            if (!info.activityInfo.packageName.equals(getPackageName())) {
                apps.add(info);
            }
        }
        // Sorted by label ignoring case, so "camera" comes before "Clock".
        Collections.sort(apps, (a, b) -> a.loadLabel(pm).toString().compareToIgnoreCase(b.loadLabel(pm).toString()));
        // Starts empty; showState fills it from apps and the stored rules.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        appList.setAdapter(adapter);
        appList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> onAppClick(position));
        showState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the permission screen: finish the change it was opened for, if granted.
        if (prefs.getBoolean("usage_on_mati", false)) {
            // Each flag is cleared before the check, so a refusal is not retried on the next
            // resume.
            prefs.edit().putBoolean("usage_on_mati", false).apply();
            // The mode change waited on the permission of the current method, so the check reads
            // detect_by_accessibility as it is now.
            if (!isPermissionMissing(prefs.getBoolean("detect_by_accessibility", true))) {
                setMode(true);
            }
        }
        if (prefs.getBoolean("detect_kirikaemati1", false)) {
            prefs.edit().putBoolean("detect_kirikaemati1", false).apply();
            if (!isPermissionMissing(false)) {
                setMethod(false);
            }
        }
        if (prefs.getBoolean("detect_kirikaemati2", false)) {
            prefs.edit().putBoolean("detect_kirikaemati2", false).apply();
            if (!isPermissionMissing(true)) {
                setMethod(true);
            }
        }
    }

    void showState() {
        modeSwitch.setImageResource(prefs.getBoolean("app_betsu", false) ? R.mipmap.onswitch : R.mipmap.offswitch);
        methodText.setText(prefs.getBoolean("detect_by_accessibility", true) ? R.string.app_detect_access : R.string.app_detect_usage);
        PackageManager pm = getPackageManager();
        adapter.clear();
        for (ResolveInfo info : apps) {
            // A rule is stored under the bare package name. An absent key reads as 0, and any
            // value other than 1 or 2 shows as none.
            int rule = prefs.getInt(info.activityInfo.packageName, 0);
            int ruleText = rule == 1 ? R.string.app_rule_on : rule == 2 ? R.string.app_rule_off : R.string.app_rule_none;
            adapter.add(info.loadLabel(pm) + ": " + getString(ruleText));
        }
    }

    /** The permission of a detection method: the accessibility service, or usage access. */
    boolean isPermissionMissing(boolean byAccessibility) {
        // Arguments follow needsPermission's order: the usage flag is set for usage access, or the
        // access flag with this package for the accessibility service; all the others are false.
        return MpPermissionUtil.needsPermission(this, false, !byAccessibility, false, false, false, false, false,
                byAccessibility, getPackageName(), false);
    }

    void openPermissionScreen(boolean byAccessibility) {
        Intent i = new Intent(this, MP_PermissionActivity.class);
        if (byAccessibility) {
            i.putExtra("access", true);
            i.putExtra("access_desc", getString(R.string.te2000));
            i.putExtra("access_desc_dialog", getString(R.string.te2000));
            i.putExtra("access_package", getPackageName());
        } else {
            i.putExtra("usage", true);
            i.putExtra("usage_desc", getString(R.string.app_usage_desc));
        }
        startActivity(i);
    }

    void onModeClick() {
        // Turning the mode off needs neither the trial check nor a permission.
        if (prefs.getBoolean("app_betsu", false)) {
            setMode(false);
            return;
        }
        // 試用期間を過ぎた場合はMainActivityで案内する
        if (System.currentTimeMillis() - prefs.getLong("reviewtime", 0) > Integer.parseInt(getString(R.string.trial_period))) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }
        // The permission needed is that of the method already chosen; the method itself is not
        // changed here.
        boolean byAccessibility = prefs.getBoolean("detect_by_accessibility", true);
        if (isPermissionMissing(byAccessibility)) {
            prefs.edit().putBoolean("usage_on_mati", true).apply();
            openPermissionScreen(byAccessibility);
        } else {
            setMode(true);
        }
    }

    void onMethodClick() {
        // The target is the opposite of the current method. With accessibility selected, a tap
        // checks usage access and, if it is missing, sets detect_kirikaemati1.
        boolean byAccessibility = !prefs.getBoolean("detect_by_accessibility", true);
        if (isPermissionMissing(byAccessibility)) {
            prefs.edit().putBoolean(byAccessibility ? "detect_kirikaemati2" : "detect_kirikaemati1", true).apply();
            openPermissionScreen(byAccessibility);
        } else {
            setMethod(byAccessibility);
        }
    }

    /** Each tap moves an app's rule on: none, filter on, filter off, none. */
    void onAppClick(int position) {
        String packageName = apps.get(position).activityInfo.packageName;
        // Any value other than 0 or 1 falls to removal, so the cycle starts again at none.
        int rule = prefs.getInt(packageName, 0);
        if (rule == 0) {
            prefs.edit().putInt(packageName, 1).apply();
        } else if (rule == 1) {
            prefs.edit().putInt(packageName, 2).apply();
        } else {
            // Removing the key instead of storing 0 leaves no default entries behind; it still
            // reads back as 0.
            prefs.edit().remove(packageName).apply();
        }
        showState();
    }

    void setMode(boolean on) {
        prefs.edit().putBoolean("app_betsu", on).apply();
        updateDetectService();
    }

    void setMethod(boolean byAccessibility) {
        prefs.edit().putBoolean("detect_by_accessibility", byAccessibility).apply();
        updateDetectService();
    }

    /** DetectService runs only in per-app mode with usage access as the method. */
    void updateDetectService() {
        Intent intent = new Intent(getApplicationContext(), DetectService.class);
        // Per-app mode on with usage access starts the service; mode off or the accessibility
        // method stops it, since Access does its own detection.
        if (prefs.getBoolean("app_betsu", false) && !prefs.getBoolean("detect_by_accessibility", true)) {
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } else {
            stopService(intent);
        }
        // Redraws the switch, the method text and the rule list after either change.
        showState();
    }
}
