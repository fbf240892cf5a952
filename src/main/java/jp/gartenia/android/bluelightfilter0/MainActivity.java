/*
 * Runs the main screen of a screen color filter: a switch turns the filter on or off, and buttons
 * open color and opacity, notification, per-app and timer settings. Nearly all state lives in the
 * shared preferences file "app", which this activity, its nested dialogs and the services it
 * starts all read and write; dousatyuu is the on/off flag and notifi_pattern (1 to 3) chooses when
 * NotifiService shows a notification. onCreate has to run first, since it stores the static
 * kyoumoto context and seeds default preferences before initViews reads them. Every on/off change
 * goes through toggleFilter, which writes the flag and then sends intents to FilterService,
 * NotifiService, WidgetService and QuickSettingTileService; onResume re-checks permissions and can
 * call toggleFilter itself. Once the trial span has passed, onCreate turns the features off and
 * shows an upgrade dialog.
 */
package jp.gartenia.android.bluelightfilter0;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.balysv.materialripple.MaterialRippleLayout;
import com.gc.materialdesign.views.LayoutRipple;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;
import java.util.Locale;

import alarm.EndAlarmScheduler;
import alarm.StartAlarmScheduler;
import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;
import permission.MpPermissionUtil;

public class MainActivity extends AppCompatActivity {

    /**
     * The activity itself, stored in onCreate so the static helpers and the static nested dialogs
     * have a Context to use. Every static method that dereferences it (hasNotificationPermission,
     * requestNotificationPermission, isNotifiServiceRunning, showPermissionError) would hit a null
     * before onCreate has run.
     */
    static Context kyoumoto;
    /**
     * Static so requestNotificationPermission can pass it to isDialogShowing and skip a new
     * request while the go-to-settings dialog is on screen; each permanent denial replaces it with
     * a newly built dialog.
     */
    static AlertDialog settingsDialog;
    /**
     * Holds the builder of the most recent settings dialog; it is rebuilt on every permanent
     * denial and nothing else reads it afterwards.
     */
    static AlertDialog.Builder settingsDialogBuilder;
    /**
     * Static so the static permission flow and the nested dialogs share one switch view. initViews
     * rebinds it after each setContentView in onCreate and onConfigurationChanged, so it points at
     * the view in the layout currently shown.
     */
    static ImageView filterSwitch;
    ImageView colorSettingButton;
    ImageView notifiSettingButton;
    ImageView appSettingButton;
    ImageView timerSettingButton;
    LinearLayout recoveryLayout;
    /**
     * Tracks only the latest filter-cancel dialog. It stays null until the first time the filter
     * is turned on without notification permission, and showFilterCancelDialog dismisses the
     * previous one before replacing it.
     */
    AlertDialog filter_cancel_dialog;
    /**
     * Null until onCreate assigns it. initViews, toggleFilter, onResume and the click listeners
     * all read it, and onBackPressed opens the same file again with the same flags.
     */
    private SharedPreferences prefs = null;
    /**
     * Set true just before the permission screen is launched from the switch. The next onResume
     * reads it, clears it, and turns the filter on only if every permission is granted by then.
     */
    boolean awaitingPermissionResult = false;
    boolean kaihi_flag = false;

    @SuppressLint("NewApi")
    private Point getRealDisplaySize() {
        // Returns the full display size including system bars, through getRealSize. Only the
        // branch below API 28 of the navigation bar measurement in onCreate reads it, subtracting
        // the app-usable width from its x.
        final Display defaultDisplay = getWindowManager().getDefaultDisplay();
        final Point size = new Point(0, 0);
        defaultDisplay.getRealSize(size);
        return size;
    }

    public static boolean isDialogShowing(final AlertDialog dialog) {
        // A dialog that was never created, such as settingsDialog before the first permanent
        // denial, counts as not showing rather than throwing.
        boolean isShowing = false;

        if (dialog != null) {
            isShowing = dialog.isShowing();
        }

        return isShowing;
    }

    private boolean isFilterServiceRunning() {
        // Scans the running-service list for FilterService by fully qualified class name and
        // returns false on any exception from the system service. Only the trial-expiry branch of
        // onCreate calls it, to decide whether stopService is needed.
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo info : services) {
                // The name is matched exactly, so moving FilterService to another package makes
                // this return false even while it runs.
                if (info.service.getClassName().equals("jp.gartenia.android.bluelightfilter0.FilterService")) {
                    return true;
                }
            }
        } catch (Exception e){
            e.getStackTrace();
        }
        return false;
    }

    private static boolean isNotifiServiceRunning() {
        // Static counterpart of the check above for NotifiService, reaching the system service
        // through kyoumoto. initViews uses it so a service that is already running is not sent
        // another start intent, and the trial branch uses it before stopping.
        try {
            ActivityManager activityManager = (ActivityManager) kyoumoto.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo info : services) {
                if (info.service.getClassName().equals("jp.gartenia.android.bluelightfilter0.NotifiService")) {
                    return true;
                }
            }
        } catch (Exception e){
            e.getStackTrace();
        }
        return false;
    }

    private boolean isDetectServiceRunning() {
        // Builds the expected name from getPackageName, so it matches DetectService only when that
        // class sits in the package the app is installed under. onCreate sends a start intent only
        // when this returns false.
        try {
            ActivityManager manager = (ActivityManager) kyoumoto.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if ((getPackageName() + ".DetectService").equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return false;
    }

    static boolean hasNotificationPermission() {
        // Decides whether a notification can be shown. toggleFilter calls it before turning on,
        // and NotifiSelectDialog calls it before storing pattern 1 or 2.
        if (Build.VERSION.SDK_INT >= 33) {
            // 新しいバージョンでは POST_NOTIFICATIONS が必須
            return ContextCompat.checkSelfPermission(kyoumoto, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        } else {
            // 古いバージョンでは通知が有効かどうかをシステムから取得
            return NotificationManagerCompat.from(kyoumoto).areNotificationsEnabled();
        }
    }

    private static void showPermissionError(final DexterError error) {
        // The DexterError argument is not read; the toast text is fixed and short.
        Toast.makeText(kyoumoto, "Error occurred! ", Toast.LENGTH_SHORT).show();
    }

    /**
     * This runs however the dialog is closed, since the positive button has no listener of its
     * own. Both the switch image and dousatyuu are set to on before requestNotificationPermission is
     * called, so the stored state reads on while the request is still pending.
     */
    void onFilterCancelDialogDismissed(DialogInterface dialog) {
        try {
            filterSwitch.setImageResource(R.mipmap.onswitch2);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("dousatyuu", true);
            editor.apply();
            // The request comes after the preference write, and it returns at once without asking
            // when the settings dialog is already on screen.
            requestNotificationPermission();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    static void requestNotificationPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!isDialogShowing(settingsDialog)) {

                // A one-entry array used with the multi-permission listener, so the report below
                // covers this single permission.
                String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};

                // withContext takes kyoumoto, so this needs the activity from onCreate even when
                // called from a nested dialog's click handler.
                Dexter.withContext(kyoumoto).withPermissions(permissions).withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // ユーザーがパーミッションの説明を読んだあとに再度リクエストを続けます。
                            token.continuePermissionRequest();
                        }

                        @Override
                        public void onPermissionsChecked(final MultiplePermissionsReport report) {

                            // 全てのパーミッションに対して「許可」「不許可」どちらのレスポンスだとしても最終的に呼び出されるコールバックです
                            report.areAllPermissionsGranted();

                            // A denial that is not permanent produces no dialog here, so the
                            // caller's state stays as it was and the user can tap again.
                            if (report.isAnyPermissionPermanentlyDenied()) {

                                try{
                                    // The builder and dialog go into the static fields so the
                                    // isDialogShowing guard at the top sees this dialog on the
                                    // next call.
                                    settingsDialogBuilder = new AlertDialog.Builder(kyoumoto);
                                    // ダイアログのタイトル
                                    settingsDialogBuilder.setTitle(kyoumoto.getString(R.string.str97));
                                    // ダイアログのメッセージ
                                    settingsDialogBuilder.setMessage(kyoumoto.getString(R.string.str98));
                                    // The only button leads to openAppSettings below; the dialog
                                    // has no negative button.
                                    settingsDialogBuilder.setPositiveButton(kyoumoto.getString(R.string.str99), (dialog2, which) -> openAppSettings(dialog2, which));
                                    settingsDialog = settingsDialogBuilder.create();

                                    // ダイアログの表示
                                    settingsDialog.show();
                                }catch (Exception e){
                                    e.getStackTrace();
                                }
                            }

                        }

                        private void openAppSettings(DialogInterface dialog, int which) {
                            // The dialog is cancelled before leaving, so
                            // isDialogShowing(settingsDialog) turns false and a later tap can
                            // check again.
                            dialog.cancel();
                            // ACTION_APPLICATION_DETAILS_SETTINGS opens the system details page of
                            // the package in the Uri data.
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The package string matches this file's package declaration, so the
                            // page opened is this app's own details screen.
                            Uri uri = Uri.fromParts("package", "jp.gartenia.android.bluelightfilter0", null);
                            intent.setData(uri);
                            // Started from kyoumoto, the activity, so no new-task flag is needed
                            // for this launch.
                            kyoumoto.startActivity(intent);
                        }

                    }).withErrorListener(error -> showPermissionError(error)).onSameThread().check();
            }
        }
    }

    public void initViews() {
        // Binds the main layout's views and wires their listeners; it runs after each
        // setContentView, in onCreate and onConfigurationChanged. Besides the UI it brings
        // NotifiService in line with notifi_pattern and dousatyuu, so every call, including one
        // caused by a rotation, may start or stop that service. An exception anywhere is caught at
        // the end, which leaves the listeners after the failing step unattached.
        try{
            filterSwitch = findViewById(R.id.dousa_switch);
            colorSettingButton = findViewById(R.id.img1);
            notifiSettingButton = findViewById(R.id.img2);
            appSettingButton = findViewById(R.id.img3);
            timerSettingButton = findViewById(R.id.img4);
            recoveryLayout = findViewById(R.id.recovery_layout);
            // The two tests cover both values of dousatyuu, so exactly one image is set; the
            // default true only matters if onCreate has not yet written the key.
            if(prefs.getBoolean("dousatyuu", true)) {
                filterSwitch.setImageResource(R.mipmap.onswitch2);
            }
            if(!prefs.getBoolean("dousatyuu", true)) {
                filterSwitch.setImageResource(R.mipmap.offswitch2);
            }
            // Pattern 1 keeps a notification in both states and passes the current state as
            // filter_on. The service is started only when none is running, so a running one keeps
            // whatever state it already shows.
            if(prefs.getInt("notifi_pattern", 1) == 1){
                if(prefs.getBoolean("dousatyuu", true)){
                    try{
                        if(!isNotifiServiceRunning()){
                            // FLAG_ACTIVITY_NEW_TASK has no effect on a service intent;
                            // startService ignores activity launch flags.
                            Intent intent = new Intent(getApplicationContext(), NotifiService.class);
                            intent.putExtra("filter_on", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startService(intent);
                        }
                    }catch(Exception e){
                        e.getStackTrace();
                    }
                }else{
                    try{
                        if(!isNotifiServiceRunning()){
                            Intent intent = new Intent(getApplicationContext(), NotifiService.class);
                            intent.putExtra("filter_on", false);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startService(intent);
                        }
                    }catch(Exception e){
                        e.getStackTrace();
                    }
                }
            }
            // Pattern 2 shows a notification only while the filter is on; when it is off nothing
            // is started or stopped here.
            if(prefs.getInt("notifi_pattern", 1) == 2){
                if(prefs.getBoolean("dousatyuu", true)){
                    try{
                        if(!isNotifiServiceRunning()){
                            Intent intent = new Intent(getApplicationContext(), NotifiService.class);
                            intent.putExtra("filter_on", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startService(intent);
                        }
                    }catch(Exception e){
                        e.getStackTrace();
                    }
                }
            }
            // Pattern 3 runs no notification, so a NotifiService still running from an earlier
            // pattern is stopped.
            if(prefs.getInt("notifi_pattern", 1) == 3){
                try{
                    if(isNotifiServiceRunning()){
                        stopService(new Intent(getApplicationContext(), NotifiService.class));
                    }
                }catch(Exception e){
                    e.getStackTrace();
                }
            }
            // The recovery row opens SupportActivity; any failure to start it is caught inside the
            // listener.
            recoveryLayout.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v){
                        try{
                            Intent intent = new Intent(getApplicationContext(), SupportActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }catch(Exception e){
                            e.getStackTrace();
                        }
                    }
                });
            // The switch toggles at once only when needsPermission reports nothing missing.
            // Otherwise it opens MP_PermissionActivity and leaves the toggle to onResume after the
            // user returns. The two branches differ only in the last argument of needsPermission
            // and in the notification extras, which are sent only when notifi_pattern is not 3,
            // that is, when a notification would be shown.
            filterSwitch.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v){

                        if (prefs.getInt("notifi_pattern", 1) != 3){
                            // The last argument is true here and false in the pattern 3 branch
                            // below; the other nine arguments are the same in both calls.
                            boolean permissionMissing = MpPermissionUtil.needsPermission(kyoumoto, false, false, false, false, false, false, false, true, getPackageName(), true);
                            if(permissionMissing){

                                // Set before startActivity so the onResume that follows the return
                                // from the permission screen re-checks and, if nothing is missing
                                // then, turns the filter on.
                                awaitingPermissionResult = true;
                                Intent i = new Intent(MainActivity.kyoumoto, MP_PermissionActivity.class);
                                i.putExtra("access", true);
                                // The same string resource is used for both the access description
                                // and its dialog text.
                                i.putExtra("access_desc", getString(R.string.te2000));
                                i.putExtra("access_desc_dialog", getString(R.string.te2000));
                                i.putExtra("access_package", getPackageName());
                                i.putExtra("class_name", "jp.gartenia.android.bluelightfilterpro.MainActivity");
                                i.putExtra("notification", true);
                                i.putExtra("notification_desc", getString(R.string.mp_setsumei_notification));

                                // Needed because the launch might come through kyoumoto typed as a
                                // plain Context; it also places the permission screen in its own
                                // task.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);

                            }else{

                                // With no permission missing the switch simply flips the current
                                // state, on or off.
                                toggleFilter();
                            }
                        }else{
                            // Pattern 3 shows no notification, so this call passes false as its
                            // last argument and the intent below carries no notification extras.
                            boolean permissionMissing = MpPermissionUtil.needsPermission(kyoumoto, false, false, false, false, false, false, false, true, getPackageName(), false);
                            if(permissionMissing){

                                // Same flag as the branch above, read by onResume on return.
                                awaitingPermissionResult = true;

                                Intent i = new Intent(MainActivity.kyoumoto, MP_PermissionActivity.class);
                                i.putExtra("access", true);
                                i.putExtra("access_desc", getString(R.string.te2000));
                                i.putExtra("access_desc_dialog", getString(R.string.te2000));
                                i.putExtra("access_package", getPackageName());
                                i.putExtra("class_name", "jp.gartenia.android.bluelightfilterpro.MainActivity");
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);

                            }else{

                                toggleFilter();
                            }
                        }

                    }
                });
            // Opens the color and opacity dialog through the support fragment manager; the
            // fragment reads and writes the shared "app" file itself.
            colorSettingButton.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v){
                        try{
                            FilterColorDialog dialog = new FilterColorDialog();
                            dialog.show(getSupportFragmentManager(), "dialog");
                        }catch(Exception e){
                            e.getStackTrace();
                        }
                    }
                });
            // Opens the notification pattern dialog, which may start, stop or refresh
            // NotifiService as choices are made.
            notifiSettingButton.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v){
                        try{
                            NotifiSelectDialog dialog = new NotifiSelectDialog();
                            dialog.show(getSupportFragmentManager(), "dialog");
                        }catch(Exception e){
                            e.getStackTrace();
                        }
                    }
                });
            // Per-app settings are a separate activity started from the application context.
            appSettingButton.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v){
                        try{
                            Intent intent = new Intent(getApplicationContext(), AppActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }catch(Exception e){
                            e.getStackTrace();
                        }
                    }
                });
            // Timer settings are a separate activity, started the same way as the per-app screen.
            timerSettingButton.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v){
                        try{
                            Intent intent = new Intent(getApplicationContext(), TimerActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }catch(Exception e){
                            e.getStackTrace();
                        }
                    }
                });

        }catch(Exception e){
            e.getStackTrace();
        }
    }

    // フィルターのオン/オフを切り替える
    void toggleFilter(){
        // The stored dousatyuu, not the switch image, decides the direction: true takes the off
        // path, false the on path. Both paths raise filter_animation_tyuu, send FilterService its
        // animation extra, clear the flag 600 ms later on a Handler of the calling thread, and
        // then start WidgetService and, from API 24, QuickSettingTileService after the new state
        // is written.
        if (prefs.getBoolean("dousatyuu", true)) {
            filterSwitch.setImageResource(R.mipmap.offswitch2);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("dousatyuu", false);
            // Written in the same apply as dousatyuu, so a reader of the file sees the new state
            // and the raised flag together.
            editor.putBoolean("filter_animation_tyuu", true);
            editor.apply();
            // Off with pattern 1 keeps the notification but switches it to its off form through
            // filter_on false.
            if (prefs.getInt("notifi_pattern", 1) == 1) {
                try {
                    Intent intent = new Intent(getApplicationContext(), NotifiService.class);
                    intent.putExtra("filter_on", false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            // Patterns 2 and 3 show nothing while off, so NotifiService is stopped.
            if (prefs.getInt("notifi_pattern", 1) == 3 || prefs.getInt("notifi_pattern", 1) == 2) {
                try {
                    stopService(new Intent(getApplicationContext(), NotifiService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            try {
                Intent intent = new Intent(getApplicationContext(), FilterService.class);
                // out_animation marks the exit path for FilterService; the on path sends
                // in_animation instead.
                intent.putExtra("out_animation", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(intent);
            } catch (Exception e) {
                e.getStackTrace();
            }
            // A second toggle within 600 ms posts a second Runnable, so the earlier one clears
            // filter_animation_tyuu 600 ms after the first toggle even though the second toggle
            // raised it again.
            new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("filter_animation_tyuu", false);
                        editor.apply();
                    }}, 600);
            try {
                // Started after every state change, on and off alike, with a plain intent carrying
                // no extras.
                startService(new Intent(getApplicationContext(), WidgetService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                // Tile services exist from API 24, so older devices skip this start.
                if (Build.VERSION.SDK_INT >= 24) {
                    startService(new Intent(getApplicationContext(), QuickSettingTileService.class));
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else {
            // Turning on needs notification permission. Without it the filter stays off, the flag
            // is written false again, and the cancel dialog is shown; its dismiss handler then
            // writes on and asks for the permission.
            if (!hasNotificationPermission()) {
                filterSwitch.setImageResource(R.mipmap.offswitch2);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("dousatyuu", false);
                editor.apply();
                showFilterCancelDialog();
                return;
            }
            // From here the on path mirrors the off path above, with each value inverted.
            filterSwitch.setImageResource(R.mipmap.onswitch2);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("dousatyuu", true);
            editor.putBoolean("filter_animation_tyuu", true);
            editor.apply();
            // Patterns 1 and 2 both show the notification while on; pattern 3 sends nothing to
            // NotifiService here.
            if (prefs.getInt("notifi_pattern", 1) == 1 || prefs.getInt("notifi_pattern", 1) == 2) {
                try {
                    Intent intent = new Intent(getApplicationContext(), NotifiService.class);
                    intent.putExtra("filter_on", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            try {
                Intent intent = new Intent(getApplicationContext(), FilterService.class);
                // in_animation true is the entry path; FilterColorDialog sends the same extra as
                // false together with opacity_change for a live opacity update.
                intent.putExtra("in_animation", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(intent);
            } catch (Exception e) {
                e.getStackTrace();
            }
            // Same 600 ms clearing as on the off path, with the same overlap when toggled twice
            // quickly.
            new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("filter_animation_tyuu", false);
                        editor.apply();
                    }}, 600);
            // Both trailing starts repeat the off path's, so the widget and tile services hear
            // about every change.
            try {
                startService(new Intent(getApplicationContext(), WidgetService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                if (Build.VERSION.SDK_INT >= 24) {
                    startService(new Intent(getApplicationContext(), QuickSettingTileService.class));
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * If an earlier dialog is still showing, dismissing it runs its OnDismissListener. That sets
     * the switch on and calls requestNotificationPermission before the new dialog appears. On the first
     * call the field is null, and the exception is caught here.
     */
    void showFilterCancelDialog() {
        try {
            filter_cancel_dialog.dismiss();
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Built on kyoumoto, which is this activity, so the dialog attaches to its window.
        filter_cancel_dialog = new AlertDialog.Builder(kyoumoto)
            .setTitle(getString(R.string.app_name))
            .setMessage(getString(R.string.te900))
            .setPositiveButton(getString(R.string.te901), null)
            .setOnDismissListener(dialog -> onFilterCancelDialogDismissed(dialog))
            .create();
        // Shown right away; the dismiss listener set above runs however the dialog goes away,
        // including a back press.
        filter_cancel_dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before any setContentView, which the code below does.
        // Everything after this sits in one try, so a failure anywhere skips the rest of the
        // setup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            // Stored first because initViews and the static helpers read it later in this same
            // call.
            kyoumoto = this;

            // The orientation at creation picks between the portrait and landscape layouts;
            // onConfigurationChanged repeats the same choice later.
            Configuration configuration = getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setContentView(R.layout.activity_main_land);
            } else {
                setContentView(R.layout.activity_main);
            }

            // MODE_MULTI_PROCESS makes each open re-check the file for changes made by another
            // process; the nested dialogs open the same file with the same flags.
            prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS | MODE_PRIVATE);

            // Each key is written only if absent, so existing settings survive, and all of them go
            // out in one apply. Later reads in this class still pass their own defaults, which
            // differ from these seeds for some keys: dousatyuu is seeded false here but read with
            // a default of true.
            SharedPreferences.Editor editor = prefs.edit();

            if (!prefs.contains("navigation_area")) {
                editor.putBoolean("navigation_area", true);
            }
            if (!prefs.contains("dousatyuu")) {
                editor.putBoolean("dousatyuu", false);
            }
            if (!prefs.contains("filter_num")) {
                // filter_num 1 marks the first of the eight color rows in FilterColorDialog, and
                // filter_opacity 20 is the starting slider value in percent.
                editor.putInt("filter_num", 1);
            }
            if (!prefs.contains("filter_opacity")) {
                editor.putInt("filter_opacity", 20);
            }
            if (!prefs.contains("reviewzumi")) {
                editor.putBoolean("reviewzumi", false);
            }
            if (!prefs.contains("reviewtime")) {
                // reviewtime is set to the first launch time and never moved in this file; both
                // the trial check at the end of onCreate and the review prompt in onBackPressed
                // measure from it.
                editor.putLong("reviewtime", System.currentTimeMillis());
            }
            if (!prefs.contains("filter_animation_tyuu")) {
                editor.putBoolean("filter_animation_tyuu", false);
            }
            if (!prefs.contains("app_foreground")) {
                editor.putBoolean("app_foreground", true);
            }
            if (!prefs.contains("notifi_pattern")) {
                // Pattern 1 by default keeps a notification in both filter states.
                editor.putInt("notifi_pattern", 1);
            }
            if (!prefs.contains("app_betsu")) {
                editor.putBoolean("app_betsu", false);
            }
            if (!prefs.contains("app_betsu_jikkoumae_dousatyuu")) {
                editor.putBoolean("app_betsu_jikkoumae_dousatyuu", false);
            }
            if (!prefs.contains("app_betsu_dousa_package")) {
                editor.putString("app_betsu_dousa_package", "test");
            }
            if (!prefs.contains("app_betsu_jikkoutyuu")) {
                editor.putBoolean("app_betsu_jikkoutyuu", false);
            }
            if (!prefs.contains("timer_dousa")) {
                editor.putBoolean("timer_dousa", false);
            }
            // The timer defaults run from 18:00 to 06:00, a span that crosses midnight.
            if (!prefs.contains("timer_start_hour")) {
                editor.putInt("timer_start_hour", 18);
            }
            if (!prefs.contains("timer_start_min")) {
                editor.putInt("timer_start_min", 0);
            }
            if (!prefs.contains("timer_end_hour")) {
                editor.putInt("timer_end_hour", 6);
            }
            if (!prefs.contains("timer_end_min")) {
                editor.putInt("timer_end_min", 0);
            }
            if (!prefs.contains("home_hyoujityuu")) {
                editor.putBoolean("home_hyoujityuu", false);
            }
            if (!prefs.contains("filter_animation")) {
                editor.putBoolean("filter_animation", true);
            }
            if (!prefs.contains("notifi_priority_min")) {
                editor.putBoolean("notifi_priority_min", true);
            }
            if (!prefs.contains("usage_on_mati")) {
                editor.putBoolean("usage_on_mati", false);
            }
            // Seeded true, so by default the check further down never starts DetectService.
            if (!prefs.contains("detect_by_accessibility")) {
                editor.putBoolean("detect_by_accessibility", true);
            }
            if (!prefs.contains("detect_kirikaemati1")) {
                editor.putBoolean("detect_kirikaemati1", false);
            }
            if (!prefs.contains("detect_kirikaemati2")) {
                editor.putBoolean("detect_kirikaemati2", false);
            }
            if (!prefs.contains("notifi_dark_theme")) {
                editor.putBoolean("notifi_dark_theme", false);
            }

            editor.apply();

            try {
                // getMetrics gives the app-usable size, which can leave out system bars. In
                // landscape the width field holds the portrait height, so the fields are swapped;
                // a landscape reading of 2214 x 1080 stores 2214 as metrics_height.
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int portraitHeight;
                portraitHeight = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? dm.widthPixels : dm.heightPixels;

                SharedPreferences.Editor editor2 = prefs.edit();

                editor2.putInt("metrics_height", portraitHeight);
                editor2.apply();
            } catch (Exception e) {

                e.getStackTrace();
            }

            try {
                // The listener stays registered and fires on every global layout pass, rewriting
                // status_bar_size each time; a visible frame whose top is 0 leaves the last stored
                // value unchanged.
                getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {

                            Rect r = new Rect();

                            getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

                            if (r.top != 0) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("status_bar_size", r.top);
                                editor.apply();
                            }
                        }});
            } catch (Exception e) {
                e.getStackTrace();
            }

            try {
                // getRealMetrics includes system decorations. In landscape the height field is the
                // portrait width, so metrics_width2 and metrics_height2 are stored in portrait
                // orientation whichever way the device was held at creation.
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                int realPortraitWidth;
                realPortraitWidth = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? dm.heightPixels : dm.widthPixels;

                SharedPreferences.Editor editor2 = prefs.edit();

                editor2.putInt("metrics_width2", realPortraitWidth);
                editor2.apply();
            } catch (Exception e) {

                e.getStackTrace();
            }

            try {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                int realPortraitHeight;
                realPortraitHeight = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? dm.widthPixels : dm.heightPixels;

                SharedPreferences.Editor editor2 = prefs.edit();

                editor2.putInt("metrics_height2", realPortraitHeight);
                editor2.apply();
            } catch (Exception e) {

                e.getStackTrace();
            }

            try{
                // Writes navigation_size2 on every layout pass. From API 28 it reads the system
                // dimension navigation_bar_height, storing 0 if that resource is absent. Below 28
                // it subtracts the app-usable width from the real width: a landscape reading of
                // 2340 real and 2214 usable stores 126, while a reading where both widths match
                // stores 0.
                getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {

                            if (Build.VERSION.SDK_INT >= 28) {
                                Resources resources = getApplicationContext().getResources();
                                // getIdentifier returns 0 when the name is not found, which the
                                // next line turns into a stored 0.
                                int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                                int height2 = resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("navigation_size2", height2);
                                editor.apply();
                            }else{
                                Display defaultDisplay = getWindowManager().getDefaultDisplay();
                                Point size = new Point();

                                defaultDisplay.getSize(size);
                                Point realSize = getRealDisplaySize();

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("navigation_size2", realSize.x - size.x);
                                editor.apply();
                            }
                        }
                    });
            } catch (Exception e){
                e.getStackTrace();
            }

            try {
                // DetectService is started only when app_betsu is true, detect_by_accessibility is
                // false and no instance is running. The true defaults never apply here, because
                // both keys were seeded above.
                if (prefs.getBoolean("app_betsu", true) && !prefs.getBoolean("detect_by_accessibility", true)
                    && !isDetectServiceRunning()) {
                    startService(new Intent(getApplicationContext(), DetectService.class));
                }
            } catch (Exception e) {
                e.getStackTrace();
            }

            // The trial test after this compares milliseconds since reviewtime with
            // R.string.trial_period parsed as an int, so the span can be at most 2147483647 ms,
            // about 24.8 days. A value that does not parse throws, and the outer catch then skips
            // the rest of onCreate. initViews runs first so filterSwitch is bound when the expired
            // branch sets its image to off.
            initViews();
            // 試用期間を過ぎた場合は機能を停止してPro版を案内する
            if ((System.currentTimeMillis() - prefs.getLong("reviewtime", 0)) > (Integer.parseInt(getString(R.string.trial_period)))) {
                try {
                    // On expiry the on, timer and per-app flags are cleared in one apply, then any
                    // running filter and notification services are stopped, and the switch image
                    // is set to off to match.
                    SharedPreferences.Editor editor2 = prefs.edit();
                    editor2.putBoolean("dousatyuu", false);
                    editor2.putBoolean("timer_dousa", false);
                    editor2.putBoolean("app_betsu", false);
                    editor2.apply();
                    filterSwitch.setImageResource(R.mipmap.offswitch2);
                    if(isFilterServiceRunning()){
                        stopService(new Intent(getApplicationContext(), FilterService.class));
                    }
                    if(isNotifiServiceRunning()){
                        stopService(new Intent(getApplicationContext(), NotifiService.class));
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }

                // From API 26 the timer works through the two alarm services, which are stopped;
                // below that the start and end alarms are cancelled through their schedulers. Each
                // step has its own catch, so one failure does not skip the others.
                if (Build.VERSION.SDK_INT >= 26) {
                    try {
                        stopService(new Intent(getApplication(), AlarmSetOreoService.class));
                        stopService(new Intent(getApplication(), AlarmEndOreoService.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                } else {
                    try {
                        new StartAlarmScheduler(getApplicationContext()).cancel();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    try {
                        new EndAlarmScheduler(getApplicationContext()).cancel();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                }

                try {
                    // ProUpgradeDialog cannot be cancelled, and both of its buttons finish this
                    // activity, so after expiry the main screen stays open only until the dialog
                    // is answered.
                    ProUpgradeDialog da = new ProUpgradeDialog();
                    da.show(getSupportFragmentManager(), "dialog");
                } catch (Exception e) {
                    e.getStackTrace();
                }

            }
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs when the activity handles configuration changes itself rather than being recreated.
        // The new layout is inflated, and initViews rebinds every view and listener, which also
        // re-runs its NotifiService handling. The orientation is read from getResources rather
        // than newConfig, and super runs last.
        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setContentView(R.layout.activity_main_land);
            } else {
                setContentView(R.layout.activity_main);
            }
            initViews();
        } catch (Exception e) {
            e.getStackTrace();
        }
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onStop() {
        super.onStop();
        try{
            // app_foreground is false from onStop until the next onResume.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("app_foreground", false);
            editor.apply();
        }catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            // Paired with onStop, so app_foreground is true from onResume until the next onStop;
            // onCreate seeds it true as well.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("app_foreground", true);
            editor.apply();
        }catch (Exception e) {
            e.getStackTrace();
        }

        // 権限の状態に合わせてフィルターの状態を切り替える
        try {
            // toggleFilter() inverts the stored dousatyuu, so each branch writes the opposite of
            // the state it wants to end in. Back from the permission screen with everything
            // granted, it writes false so that toggleFilter turns the filter on. On an ordinary
            // resume with a permission missing, it writes true so that toggleFilter takes the off
            // path and stops the filter. Every other case returns before toggleFilter is reached.
            if (awaitingPermissionResult){
                awaitingPermissionResult = false;

                // Same needsPermission split as the switch listener: pattern 3 passes false as the
                // last argument.
                if (prefs.getInt("notifi_pattern", 1) != 3){

                    boolean permissionMissing = MpPermissionUtil.needsPermission(kyoumoto, false, false, false, false, false, false, false, true, getPackageName(), true);

                    if(permissionMissing){
                        return;
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dousatyuu", false);
                    editor.apply();

                }else{

                    boolean permissionMissing = MpPermissionUtil.needsPermission(kyoumoto, false, false, false, false, false, false, false, true, getPackageName(), false);

                    if(permissionMissing){
                        return;
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dousatyuu", false);
                    editor.apply();
                }
            } else {
                if (prefs.getInt("notifi_pattern", 1) != 3){

                    boolean permissionMissing = MpPermissionUtil.needsPermission(kyoumoto, false, false, false, false, false, false, false, true, getPackageName(), true);

                    if(!permissionMissing){
                        return;
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dousatyuu", true);
                    editor.apply();
                } else {

                    boolean permissionMissing = MpPermissionUtil.needsPermission(kyoumoto, false, false, false, false, false, false, false, true, getPackageName(), false);

                    if(!permissionMissing){
                        return;
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dousatyuu", true);
                    editor.apply();
                }
            }
            toggleFilter();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Dialog for choosing one of eight filter colors, the opacity and whether the on/off animation
     * plays. Each choice is written to the shared "app" file at once, and when dousatyuu is true
     * FilterService is sent a new start intent. The class is static, so it reaches the activity
     * only through requireActivity().
     */
    @SuppressLint("ValidFragment")
    public static class FilterColorDialog extends DialogFragment {

        /**
         * Opened in onCreateDialog, which runs before onResume, so onResume can read it.
         */
        private SharedPreferences prefs;

        RelativeLayout filterlayout1;
        RelativeLayout filterlayout2;
        RelativeLayout filterlayout3;
        RelativeLayout filterlayout4;
        RelativeLayout filterlayout5;
        RelativeLayout filterlayout6;
        RelativeLayout filterlayout7;
        RelativeLayout filterlayout8;
        ImageView filtercheck1;
        ImageView filtercheck2;
        ImageView filtercheck3;
        ImageView filtercheck4;
        ImageView filtercheck5;
        ImageView filtercheck6;
        ImageView filtercheck7;
        ImageView filtercheck8;
        SeekBar slider;
        TextView slider_suuti;
        MaterialRippleLayout ripple1;
        ImageView onoff1;
        LinearLayout ripple6_ue_sen;
        MaterialRippleLayout ripple6;

        @Override
        public void onResume() {
            super.onResume();
            // Syncs the slider and label each time the dialog resumes, picking up an opacity
            // written elsewhere while it was hidden. The label uses getProgress, so a stored value
            // beyond the SeekBar maximum shows as the clamped value.
            try {
                int filter_opacity = prefs.getInt("filter_opacity", 20);
                slider.setProgress(filter_opacity);
                slider_suuti.setText((String.valueOf(slider.getProgress())) + "%");
            }catch (Exception e) {
                e.getStackTrace();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Opened before the Dialog is built so the check marks and switch image below can read
            // it.
            prefs = requireActivity().getSharedPreferences("app", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);

            // requestFeature has to run before setContentView, which fixes the order of the window
            // setup; QuickPanelHelpDialog, NotifiSelectDialog and ProUpgradeDialog use the same
            // sequence.
            final Dialog dialog = new Dialog(requireActivity());
            // タイトルの消去
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // フルスクリーンの設定
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            // レイアウトファイルの設定
            dialog.setContentView(R.layout.dialog_filter_color_setting);
            // 背景の透明化
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            try{
                filterlayout1 = dialog.findViewById(R.id.filter_layout1);
                filterlayout2 = dialog.findViewById(R.id.filter_layout2);
                filterlayout3 = dialog.findViewById(R.id.filter_layout3);
                filterlayout4 = dialog.findViewById(R.id.filter_layout4);
                filterlayout5 = dialog.findViewById(R.id.filter_layout5);
                filterlayout6 = dialog.findViewById(R.id.filter_layout6);
                filterlayout7 = dialog.findViewById(R.id.filter_layout7);
                filterlayout8 = dialog.findViewById(R.id.filter_layout8);
                filtercheck1 = dialog.findViewById(R.id.filter_check1);
                filtercheck2 = dialog.findViewById(R.id.filter_check2);
                filtercheck3 = dialog.findViewById(R.id.filter_check3);
                filtercheck4 = dialog.findViewById(R.id.filter_check4);
                filtercheck5 = dialog.findViewById(R.id.filter_check5);
                filtercheck6 = dialog.findViewById(R.id.filter_check6);
                filtercheck7 = dialog.findViewById(R.id.filter_check7);
                filtercheck8 = dialog.findViewById(R.id.filter_check8);
                ripple1 = dialog.findViewById(R.id.ripple1);
                onoff1 = dialog.findViewById(R.id.onoff1);
                slider_suuti = dialog.findViewById(R.id.slider_suuti);
                slider = dialog.findViewById(R.id.slider);
                ripple6 = dialog.findViewById(R.id.ripple6);
                ripple6_ue_sen = dialog.findViewById(R.id.ripple6_ue_sen);
                // Below API 24, where tile services are unavailable, the quick panel help row and
                // its divider are hidden; from 24 on the row opens QuickPanelHelpDialog.
                if (android.os.Build.VERSION.SDK_INT < 24) {
                    ripple6.setVisibility(View.GONE);
                    ripple6_ue_sen.setVisibility(View.GONE);
                } else {
                    ripple6.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View v){
                                try {
                                    QuickPanelHelpDialog dialog = new QuickPanelHelpDialog();
                                    dialog.show(requireActivity().getSupportFragmentManager(), "dialog");
                                }catch(Exception e){
                                    e.getStackTrace();
                                }
                            }
                        });
                }
                // At most one check mark is made visible, for a filter_num of 1 to 8; any other
                // stored value leaves all eight as the layout defines them.
                if (prefs.getInt("filter_num", 1) == 1) {
                    filtercheck1.setVisibility(View.VISIBLE);
                }
                if (prefs.getInt("filter_num", 1) == 2) {
                    filtercheck2.setVisibility(View.VISIBLE);
                }
                if (prefs.getInt("filter_num", 1) == 3) {
                    filtercheck3.setVisibility(View.VISIBLE);
                }
                if (prefs.getInt("filter_num", 1) == 4) {
                    filtercheck4.setVisibility(View.VISIBLE);
                }
                if (prefs.getInt("filter_num", 1) == 5) {
                    filtercheck5.setVisibility(View.VISIBLE);
                }
                if (prefs.getInt("filter_num", 1) == 6) {
                    filtercheck6.setVisibility(View.VISIBLE);
                }
                if (prefs.getInt("filter_num", 1) == 7) {
                    filtercheck7.setVisibility(View.VISIBLE);
                }
                if (prefs.getInt("filter_num", 1) == 8) {
                    filtercheck8.setVisibility(View.VISIBLE);
                }

                // The two tests cover both values of filter_animation, so one image is always set.
                if(prefs.getBoolean("filter_animation", true)) {
                    onoff1.setImageResource(R.mipmap.onswitch);
                }

                if(!prefs.getBoolean("filter_animation", true)) {
                    onoff1.setImageResource(R.mipmap.offswitch);
                }

                // Flips filter_animation and its image together; nothing is sent to FilterService
                // here.
                ripple1.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){

                            if(prefs.getBoolean("filter_animation", true)) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("filter_animation", false);
                                editor.apply();
                                onoff1.setImageResource(R.mipmap.offswitch);
                            } else {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("filter_animation", true);
                                editor.apply();
                                onoff1.setImageResource(R.mipmap.onswitch);
                            }

                        }
                    });

                // Each of the eight rows writes its own number to filter_num, shows only its own
                // check mark and, if the filter is on, sends FilterService a start intent with no
                // extras. The eight blocks differ only in the number and in which mark stays
                // visible.
                filterlayout1.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("filter_num", 1);
                            editor.apply();
                            filtercheck1.setVisibility(View.VISIBLE);
                            filtercheck2.setVisibility(View.INVISIBLE);
                            filtercheck3.setVisibility(View.INVISIBLE);
                            filtercheck4.setVisibility(View.INVISIBLE);
                            filtercheck5.setVisibility(View.INVISIBLE);
                            filtercheck6.setVisibility(View.INVISIBLE);
                            filtercheck7.setVisibility(View.INVISIBLE);
                            filtercheck8.setVisibility(View.INVISIBLE);
                            // Reads dousatyuu with a default of false, unlike the activity's
                            // default of true; onCreate seeds the key, so the default applies only
                            // if it has gone missing.
                            if (prefs.getBoolean("dousatyuu", false)) {
                                try{
                                    requireActivity().startService(new Intent(requireActivity().getApplicationContext(), FilterService.class));
                                } catch (Exception e){
                                    e.getStackTrace();
                                }
                            }
                        }
                    });
                filterlayout2.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("filter_num", 2);
                            editor.apply();
                            filtercheck2.setVisibility(View.VISIBLE);
                            filtercheck1.setVisibility(View.INVISIBLE);
                            filtercheck3.setVisibility(View.INVISIBLE);
                            filtercheck4.setVisibility(View.INVISIBLE);
                            filtercheck5.setVisibility(View.INVISIBLE);
                            filtercheck6.setVisibility(View.INVISIBLE);
                            filtercheck7.setVisibility(View.INVISIBLE);
                            filtercheck8.setVisibility(View.INVISIBLE);
                            if (prefs.getBoolean("dousatyuu", false)) {
                                try{
                                    requireActivity().startService(new Intent(requireActivity().getApplicationContext(), FilterService.class));
                                } catch (Exception e){
                                    e.getStackTrace();
                                }
                            }
                        }
                    });
                filterlayout3.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("filter_num", 3);
                            editor.apply();
                            filtercheck3.setVisibility(View.VISIBLE);
                            filtercheck2.setVisibility(View.INVISIBLE);
                            filtercheck1.setVisibility(View.INVISIBLE);
                            filtercheck4.setVisibility(View.INVISIBLE);
                            filtercheck5.setVisibility(View.INVISIBLE);
                            filtercheck6.setVisibility(View.INVISIBLE);
                            filtercheck7.setVisibility(View.INVISIBLE);
                            filtercheck8.setVisibility(View.INVISIBLE);
                            if (prefs.getBoolean("dousatyuu", false)) {
                                try{
                                    requireActivity().startService(new Intent(requireActivity().getApplicationContext(), FilterService.class));
                                } catch (Exception e){
                                    e.getStackTrace();
                                }
                            }
                        }
                    });
                filterlayout4.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("filter_num", 4);
                            editor.apply();
                            filtercheck4.setVisibility(View.VISIBLE);
                            filtercheck2.setVisibility(View.INVISIBLE);
                            filtercheck3.setVisibility(View.INVISIBLE);
                            filtercheck1.setVisibility(View.INVISIBLE);
                            filtercheck5.setVisibility(View.INVISIBLE);
                            filtercheck6.setVisibility(View.INVISIBLE);
                            filtercheck7.setVisibility(View.INVISIBLE);
                            filtercheck8.setVisibility(View.INVISIBLE);
                            if (prefs.getBoolean("dousatyuu", false)) {
                                try{
                                    requireActivity().startService(new Intent(requireActivity().getApplicationContext(), FilterService.class));
                                } catch (Exception e){
                                    e.getStackTrace();
                                }
                            }
                        }
                    });
                filterlayout5.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("filter_num", 5);
                            editor.apply();
                            filtercheck5.setVisibility(View.VISIBLE);
                            filtercheck2.setVisibility(View.INVISIBLE);
                            filtercheck3.setVisibility(View.INVISIBLE);
                            filtercheck4.setVisibility(View.INVISIBLE);
                            filtercheck1.setVisibility(View.INVISIBLE);
                            filtercheck6.setVisibility(View.INVISIBLE);
                            filtercheck7.setVisibility(View.INVISIBLE);
                            filtercheck8.setVisibility(View.INVISIBLE);
                            if (prefs.getBoolean("dousatyuu", false)) {
                                try{
                                    requireActivity().startService(new Intent(requireActivity().getApplicationContext(), FilterService.class));
                                } catch (Exception e){
                                    e.getStackTrace();
                                }
                            }
                        }
                    });
                filterlayout6.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("filter_num", 6);
                            editor.apply();
                            filtercheck6.setVisibility(View.VISIBLE);
                            filtercheck2.setVisibility(View.INVISIBLE);
                            filtercheck3.setVisibility(View.INVISIBLE);
                            filtercheck4.setVisibility(View.INVISIBLE);
                            filtercheck5.setVisibility(View.INVISIBLE);
                            filtercheck1.setVisibility(View.INVISIBLE);
                            filtercheck7.setVisibility(View.INVISIBLE);
                            filtercheck8.setVisibility(View.INVISIBLE);
                            if (prefs.getBoolean("dousatyuu", false)) {
                                try{
                                    requireActivity().startService(new Intent(requireActivity().getApplicationContext(), FilterService.class));
                                } catch (Exception e){
                                    e.getStackTrace();
                                }
                            }
                        }
                    });
                filterlayout7.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("filter_num", 7);
                            editor.apply();
                            filtercheck7.setVisibility(View.VISIBLE);
                            filtercheck2.setVisibility(View.INVISIBLE);
                            filtercheck3.setVisibility(View.INVISIBLE);
                            filtercheck4.setVisibility(View.INVISIBLE);
                            filtercheck5.setVisibility(View.INVISIBLE);
                            filtercheck6.setVisibility(View.INVISIBLE);
                            filtercheck1.setVisibility(View.INVISIBLE);
                            filtercheck8.setVisibility(View.INVISIBLE);
                            if (prefs.getBoolean("dousatyuu", false)) {
                                try{
                                    requireActivity().startService(new Intent(requireActivity().getApplicationContext(), FilterService.class));
                                } catch (Exception e){
                                    e.getStackTrace();
                                }
                            }
                        }
                    });
                // The last row; the set of rows is fixed at eight, matching the eight branches of
                // the initial check-mark test.
                filterlayout8.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("filter_num", 8);
                            editor.apply();
                            filtercheck8.setVisibility(View.VISIBLE);
                            filtercheck2.setVisibility(View.INVISIBLE);
                            filtercheck3.setVisibility(View.INVISIBLE);
                            filtercheck4.setVisibility(View.INVISIBLE);
                            filtercheck5.setVisibility(View.INVISIBLE);
                            filtercheck6.setVisibility(View.INVISIBLE);
                            filtercheck7.setVisibility(View.INVISIBLE);
                            filtercheck1.setVisibility(View.INVISIBLE);
                            if (prefs.getBoolean("dousatyuu", false)) {
                                try{
                                    requireActivity().startService(new Intent(requireActivity().getApplicationContext(), FilterService.class));
                                } catch (Exception e){
                                    e.getStackTrace();
                                }
                            }
                        }
                    });

                int filter_opacity = prefs.getInt("filter_opacity", 20);
                // The listener is attached after this setProgress, so the first sync does not
                // write back. fromUser is not checked, though, so later programmatic changes such
                // as the one in onResume also land in onProgressChanged.
                slider.setProgress(filter_opacity);
                // The label text is built from getProgress rather than the stored value, so it
                // shows the SeekBar's clamped number.
                slider_suuti.setText((String.valueOf(slider.getProgress())) + "%");
                slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Every progress change, each step of a drag included, writes
                            // filter_opacity and, while the filter is on, sends FilterService an
                            // opacity_change intent with in_animation false. A drag from 20 to 60
                            // can therefore send up to 40 intents.
                            slider_suuti.setText((String.valueOf(slider.getProgress())) + "%");
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("filter_opacity", slider.getProgress());
                            editor.apply();
                            if (prefs.getBoolean("dousatyuu", false)) {
                                try{
                                    Intent intent = new Intent(requireActivity(), FilterService.class);
                                    intent.putExtra("in_animation", false);
                                    intent.putExtra("opacity_change", true);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    requireActivity().startService(intent);
                                } catch (Exception e){
                                    e.getStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

            } catch (Exception e) {
                e.getStackTrace();
            }
            return dialog;
        }
    }

    /**
     * A help dialog with a single close button; it reads no preferences and changes no state.
     */
    @SuppressLint("ValidFragment")
    public static class QuickPanelHelpDialog extends DialogFragment {
        TextView button2;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Dialog dialog = new Dialog(requireActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_quick_panel_setsumei);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // dialog_button2 is the only view bound; tapping it dismisses the fragment, which also
            // removes the dialog.
            button2 = dialog.findViewById(R.id.dialog_button2);
            button2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dismiss();

                    }});
            return dialog;
        }
    }

    /**
     * Chooses notifi_pattern: 1 keeps a notification in both filter states, 2 only while on, 3
     * none. Patterns 1 and 2 first need hasNotificationPermission, and without it the tap only
     * starts requestNotificationPermission and leaves the stored pattern unchanged. The dialog
     * also toggles the notification's dark theme and priority, and after each change sends the
     * current state to NotifiService when a notification should be visible.
     */
    @SuppressLint("ValidFragment")
    public static class NotifiSelectDialog extends DialogFragment {
        private SharedPreferences prefs;
        MaterialRippleLayout ripple1;
        MaterialRippleLayout ripple2;
        MaterialRippleLayout ripple3;
        MaterialRippleLayout ripple4;
        ImageView img1;
        ImageView img2;
        ImageView img3;
        TextView textview4;
        MaterialRippleLayout ripple5;
        TextView textview5;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Opened with the same name and flags as the activity, so writes here are seen by
            // toggleFilter and initViews.
            prefs = requireActivity().getSharedPreferences("app", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
            final Dialog dialog = new Dialog(requireActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_notifi_select);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            try {
                ripple1 = dialog.findViewById(R.id.ripple1);
                ripple2 = dialog.findViewById(R.id.ripple2);
                ripple3 = dialog.findViewById(R.id.ripple3);
                ripple4 = dialog.findViewById(R.id.ripple4);
                img1 = dialog.findViewById(R.id.select1_img);
                img2 = dialog.findViewById(R.id.select2_img);
                img3 = dialog.findViewById(R.id.select3_img);
                textview4 = dialog.findViewById(R.id.ripple4_text);
                ripple5 = dialog.findViewById(R.id.ripple5);
                textview5 = dialog.findViewById(R.id.ripple5_text);
                // t2 labels the dark theme as off and t3 as on; the click below flips the stored
                // value and the label together.
                if(!prefs.getBoolean("notifi_dark_theme", false)){
                    textview5.setText(getString(R.string.t2));
                } else {
                    textview5.setText(getString(R.string.t3));
                }
                ripple5.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){
                            if(!prefs.getBoolean("notifi_dark_theme", false)){
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("notifi_dark_theme", true);
                                editor.apply();
                                textview5.setText(R.string.t3);
                            } else {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("notifi_dark_theme", false);
                                editor.apply();
                                textview5.setText(R.string.t2);
                            }

                            // After a theme change the notification is refreshed only where one is
                            // visible: while on, for patterns 1 and 2; while off, only for pattern
                            // 1.
                            if(prefs.getBoolean("dousatyuu", true)){
                                if (prefs.getInt("notifi_pattern", 1) == 1 || prefs.getInt("notifi_pattern", 1) == 2){
                                    try{
                                        Intent intent = new Intent(requireActivity().getApplicationContext(), NotifiService.class);
                                        intent.putExtra("filter_on", true);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        requireActivity().startService(intent);
                                    }catch(Exception e){
                                        e.getStackTrace();
                                    }
                                }
                            } else {
                                if (prefs.getInt("notifi_pattern", 1) == 1){
                                    try{
                                        Intent intent = new Intent(requireActivity().getApplicationContext(), NotifiService.class);
                                        intent.putExtra("filter_on", false);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        requireActivity().startService(intent);
                                    }catch(Exception e){
                                        e.getStackTrace();
                                    }
                                }
                            }
                        }
                    });
                // te94 and te95 label the two priority states; the pair of tests covers both
                // values.
                if(prefs.getBoolean("notifi_priority_min", true)){
                    textview4.setText(getString(R.string.te94));
                }
                if(!prefs.getBoolean("notifi_priority_min", true)){
                    textview4.setText(getString(R.string.te95));
                }
                // The three radio images mirror notifi_pattern; a value outside 1 to 3 leaves them
                // as the layout defines them.
                if(prefs.getInt("notifi_pattern", 1) == 1){
                    img1.setImageResource(R.mipmap.radio_on);
                    img2.setImageResource(R.mipmap.radio_off);
                    img3.setImageResource(R.mipmap.radio_off);
                }
                if(prefs.getInt("notifi_pattern", 1) == 2){
                    img2.setImageResource(R.mipmap.radio_on);
                    img1.setImageResource(R.mipmap.radio_off);
                    img3.setImageResource(R.mipmap.radio_off);
                }
                if(prefs.getInt("notifi_pattern", 1) == 3){
                    img3.setImageResource(R.mipmap.radio_on);
                    img2.setImageResource(R.mipmap.radio_off);
                    img1.setImageResource(R.mipmap.radio_off);
                }
                ripple1.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){

                            // Pattern 1 is stored only when notifications are allowed;
                            // NotifiService is then sent a filter_on that matches dousatyuu, so
                            // the notification appears in either state.
                            if (hasNotificationPermission()) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("notifi_pattern", 1);
                                editor.apply();
                                img1.setImageResource(R.mipmap.radio_on);
                                img2.setImageResource(R.mipmap.radio_off);
                                img3.setImageResource(R.mipmap.radio_off);

                                if(prefs.getBoolean("dousatyuu", true)){
                                    try{
                                        Intent intent = new Intent(requireActivity().getApplicationContext(), NotifiService.class);
                                        intent.putExtra("filter_on", true);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        requireActivity().startService(intent);
                                    }catch(Exception e){
                                        e.getStackTrace();
                                    }
                                } else {
                                    try{
                                        Intent intent = new Intent(requireActivity().getApplicationContext(), NotifiService.class);
                                        intent.putExtra("filter_on", false);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        requireActivity().startService(intent);
                                    }catch(Exception e){
                                        e.getStackTrace();
                                    }
                                }

                            } else {
                                // The radio images and the stored pattern are left unchanged, so
                                // the user has to tap again once the permission is granted.
                                requestNotificationPermission();
                            }
                        }
                    });

                ripple2.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){

                            if (hasNotificationPermission()) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("notifi_pattern", 2);
                                editor.apply();
                                img2.setImageResource(R.mipmap.radio_on);
                                img1.setImageResource(R.mipmap.radio_off);
                                img3.setImageResource(R.mipmap.radio_off);

                                // Pattern 2 while off stops NotifiService rather than sending
                                // filter_on false, since this pattern shows nothing while the
                                // filter is off.
                                if(prefs.getBoolean("dousatyuu", true)){
                                    try{
                                        Intent intent = new Intent(requireActivity().getApplicationContext(), NotifiService.class);
                                        intent.putExtra("filter_on", true);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        requireActivity().startService(intent);
                                    }catch(Exception e){
                                        e.getStackTrace();
                                    }
                                } else {
                                    try{
                                        requireActivity().stopService(new Intent(requireActivity().getApplicationContext(), NotifiService.class));
                                    }catch(Exception e){
                                        e.getStackTrace();
                                    }
                                }
                            } else {
                                requestNotificationPermission();
                            }
                        }
                    });
                ripple3.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){
                            // Pattern 3 needs no permission check and stops NotifiService whether
                            // the filter is on or off.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("notifi_pattern", 3);
                            editor.apply();
                            img3.setImageResource(R.mipmap.radio_on);
                            img2.setImageResource(R.mipmap.radio_off);
                            img1.setImageResource(R.mipmap.radio_off);
                            try{
                                requireActivity().stopService(new Intent(requireActivity().getApplicationContext(), NotifiService.class));
                            }catch(Exception e){
                                e.getStackTrace();
                            }
                        }
                    });
                ripple4.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){
                            // Flips notifi_priority_min. The refresh intent carries
                            // priority_change besides filter_on and follows the same pattern and
                            // state rules as the theme toggle.
                            if(prefs.getBoolean("notifi_priority_min", true)){
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("notifi_priority_min", false);
                                editor.apply();
                                textview4.setText(getString(R.string.te95));
                            } else {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("notifi_priority_min", true);
                                editor.apply();
                                textview4.setText(getString(R.string.te94));
                            }

                            if(prefs.getBoolean("dousatyuu", true)){
                                if (prefs.getInt("notifi_pattern", 1) == 1 || prefs.getInt("notifi_pattern", 1) == 2){
                                    try{
                                        Intent intent = new Intent(requireActivity().getApplicationContext(), NotifiService.class);
                                        intent.putExtra("filter_on", true);
                                        intent.putExtra("priority_change", true);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        requireActivity().startService(intent);
                                    }catch(Exception e){
                                        e.getStackTrace();
                                    }
                                }
                            }else {
                                if(prefs.getInt("notifi_pattern", 1) == 1){
                                    try{
                                        Intent intent = new Intent(requireActivity().getApplicationContext(), NotifiService.class);
                                        intent.putExtra("filter_on", false);
                                        intent.putExtra("priority_change", true);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        requireActivity().startService(intent);
                                    }catch(Exception e){
                                        e.getStackTrace();
                                    }
                                }
                            }
                        }
                    });
            }catch (Exception e){
                e.getStackTrace();
            }
            return dialog;
        }
    }

    /**
     * Shown when the trial has expired. It cannot be dismissed by the back key or a tap outside,
     * and either button finishes MainActivity; the store button first opens the store listing of
     * the upgrade package.
     */
    @SuppressLint("ValidFragment")
    public static class ProUpgradeDialog extends DialogFragment {
        private SharedPreferences prefs;
        LayoutRipple openStoreButton;
        LayoutRipple cancelButton;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs = requireActivity().getSharedPreferences("app", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
            final Dialog dialog = new Dialog(requireActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_pro);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // setCancelable on the fragment blocks the back key, and setCanceledOnTouchOutside
            // below blocks outside taps, so only the two buttons close it.
            setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            openStoreButton = dialog.findViewById(R.id.button1);
            openStoreButton.setRippleSpeed(120);
            cancelButton = dialog.findViewById(R.id.button2);
            cancelButton.setRippleSpeed(120);
            openStoreButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            // The locale is matched loosely: the last two tests accept any locale
                            // string that contains ja or JP, which covers every earlier test, and
                            // those locales get the app_jp referrer; every other locale gets the
                            // plain one.
                            Locale systemlocal = getResources().getConfiguration().locale;
                            if (systemlocal.equals(Locale.JAPAN)
                                || systemlocal.equals(Locale.JAPANESE)
                                || systemlocal.toString().equals("ja")
                                || systemlocal.toString().equals("ja_JP")
                                || systemlocal.toString().equals("JP")
                                || systemlocal.toString().equals("ja-Jpan-JP")
                                || systemlocal.toString().contains("ja")
                                || systemlocal.toString().contains("JP")) {

                                // A market URI is resolved by whatever store app the device has;
                                // if none can handle it, startActivity throws and the catch below
                                // takes over.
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

                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        // finish runs whether or not the store launch succeeded, since it sits
                        // after the try.
                        requireActivity().finish();
                    }});
            cancelButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling also finishes the activity, so there is no way back to the
                        // main screen from this dialog.
                        requireActivity().finish();
                    }});
            return dialog;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first and normally finishes the activity; the review check
        // after it still runs and can start Review in a new task.
        super.onBackPressed();
        try{
            // Opened again with the same name and flags as in onCreate, replacing the field with
            // the same file.
            prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS | MODE_PRIVATE);
            // Uses the same parse of R.string.trial_period as onCreate, so Review is offered only
            // within the trial span and never after expiry; a value that does not parse throws
            // into the outer catch and no Review is shown.
            if ((System.currentTimeMillis() - prefs.getLong("reviewtime", 0)) <= (Integer.parseInt(getString(R.string.trial_period)))) {
                if (prefs.getBoolean("reviewzumi", false) == false) {
                    // Review opens on every back press from one day after first launch, until
                    // reviewzumi becomes true.
                    if (prefs.getLong("reviewtime", 0) < System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS){
                        try {
                            // FLAG_ACTIVITY_NEW_TASK lets the start go through even though this
                            // activity is already finishing.
                            Intent intent = new Intent(this, Review.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}
