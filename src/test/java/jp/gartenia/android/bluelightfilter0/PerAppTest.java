package jp.gartenia.android.bluelightfilter0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;

/** Job 11: the filter follows the app in front by each app's rule. */
@RunWith(RobolectricTestRunner.class)
public class PerAppTest {

    static final String A = "com.example.appa", B = "com.example.appb", HOME = "com.example.home";

    Host host;

    @Before
    public void installApps() {
        host = new Host();
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        install(B, Intent.CATEGORY_LAUNCHER);
        install(A, Intent.CATEGORY_LAUNCHER);
        install(HOME, Intent.CATEGORY_HOME);
        usageAccess(AppOpsManager.MODE_IGNORED);
    }

    @After
    public void stopPolling() {
        host.app.stopService(new Intent(host.app, DetectService.class));
        host.run();
    }

    void install(String pkg, String category) {
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(activity, filter);
    }

    void usageAccess(int mode) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** MaterialRippleLayout hands a tap to its child, which holds the listener. */
    static void tap(ActivityController<AppActivity> screen, int rippleId) {
        ((ViewGroup) screen.get().findViewById(rippleId)).getChildAt(0).performClick();
    }

    static void tapRow(ActivityController<AppActivity> screen, int position) {
        ((ListView) screen.get().findViewById(R.id.app_list)).performItemClick(null, position, position);
    }

    /** From the main screen's img3, a new user turns per-app mode on and sets A on, B off. */
    ActivityController<AppActivity> openAppScreenAndSetRules() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run();
        main.findViewById(R.id.img3).performClick();
        ActivityController<AppActivity> screen =
                Robolectric.buildActivity(AppActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        tap(screen, R.id.ripple1);
        tapRow(screen, 0);
        tapRow(screen, 1);
        tapRow(screen, 1);
        ListView list = screen.get().findViewById(R.id.app_list);
        assertTrue(list.getAdapter().getItem(0).toString().startsWith(A));
        assertEquals(1, host.prefs().getInt(A, 0));
        assertEquals(2, host.prefs().getInt(B, 0));
        assertTrue(host.prefs().getBoolean("app_betsu", false));
        return screen;
    }

    void assertFilter(boolean on) {
        host.advance(1000);
        assertEquals(on, host.prefs().getBoolean("dousatyuu", !on));
        assertEquals(on, host.isRunning(FilterService.class));
        Access access = host.service(Access.class);
        assertEquals(on, access != null && access.filterView != null);
    }

    interface AppInFront {
        void show(String pkg) throws Exception;
    }

    /** A turns it on, the launcher restores off; switched on by hand, B turns it off, the launcher restores on. */
    void walk(AppInFront front) throws Exception {
        front.show(A);
        assertFilter(true);
        front.show(HOME);
        assertFilter(false);
        host.app.startService(new Intent(host.app, OnOffService.class));
        assertFilter(true);
        front.show(B);
        assertFilter(false);
        front.show(HOME);
        assertFilter(true);
    }

    void usageEvent(String pkg) {
        UsageStatsManager usm = (UsageStatsManager) host.app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        host.advance(10);
    }

    /** DetectService polls every 700 ms on a java.util.Timer: wait for its tick to see the app. */
    void awaitDetected(String pkg) throws InterruptedException {
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (!pkg.equals(host.service(DetectService.class).lastPackage)) {
            assertTrue("DetectService saw no change", System.nanoTime() < deadline);
            Thread.sleep(20);
            host.run();
        }
    }

    void windowOf(String pkg) {
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(pkg + ".Main");
        host.service(Access.class).onAccessibilityEvent(event);
        host.run();
    }

    @Test
    public void usageAccessDetectionFollowsTheAppInFront() throws Exception {
        host.setAccessibility(true);
        ActivityController<AppActivity> screen = openAppScreenAndSetRules();
        // usage access is missing: the permission screen, then back with it granted
        tap(screen, R.id.ripple2);
        Intent permission = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(MP_PermissionActivity.class.getName(), permission.getComponent().getClassName());
        assertTrue(permission.getBooleanExtra("usage", false));
        usageAccess(AppOpsManager.MODE_ALLOWED);
        screen.pause().resume();
        host.run();
        assertFalse(host.prefs().getBoolean("detect_by_accessibility", true));
        assertTrue(host.isRunning(DetectService.class));

        walk(pkg -> {
            usageEvent(pkg);
            awaitDetected(pkg);
        });

        // screen off pauses the polling; screen on resumes it and B is seen
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.run();
        assertNull(host.service(DetectService.class).timer);
        usageEvent(B);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.run();
        assertNotNull(host.service(DetectService.class).timer);
        awaitDetected(B);
        assertFilter(false);

        // per-app mode off stops the detection
        tap(screen, R.id.ripple1);
        host.run();
        assertFalse(host.isRunning(DetectService.class));
    }

    @Test
    public void accessibilityDetectionFollowsTheAppInFront() throws Exception {
        host.setAccessibility(true);
        openAppScreenAndSetRules();
        assertFalse(host.isRunning(DetectService.class));
        // the system binds the enabled accessibility service
        host.app.startService(new Intent(host.app, Access.class));
        host.run();
        walk(this::windowOf);
    }

    @Test
    public void aMissingPermissionWaitsForTheUsersReturn() {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        host.prefs().edit().putLong("reviewtime", System.currentTimeMillis() - 15 * 24 * 3600 * 1000L).apply();
        ActivityController<AppActivity> screen = Robolectric.buildActivity(AppActivity.class).setup();
        ShadowActivity shadow = shadowOf(screen.get());
        // past the trial the mode stays off and the main screen shows the pro version
        tap(screen, R.id.ripple1);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertFalse(host.prefs().getBoolean("app_betsu", false));

        host.prefs().edit().putLong("reviewtime", System.currentTimeMillis()).apply();
        tap(screen, R.id.ripple1);
        assertTrue(shadow.getNextStartedActivity().getBooleanExtra("access", false));
        screen.pause().resume();
        assertFalse(host.prefs().getBoolean("app_betsu", false));
        assertFalse(host.prefs().getBoolean("usage_on_mati", true));
        tap(screen, R.id.ripple1);
        assertTrue(shadow.getNextStartedActivity().getBooleanExtra("access", false));
        host.setAccessibility(true);
        screen.pause().resume();
        assertTrue(host.prefs().getBoolean("app_betsu", false));

        // usage access granted already: the method changes at once
        tap(screen, R.id.ripple2);
        host.run();
        assertNull(shadow.getNextStartedActivity());
        assertTrue(host.isRunning(DetectService.class));
        // the accessibility service turned off meanwhile: choosing it waits for the user's return

        host.setAccessibility(false);
        tap(screen, R.id.ripple2);
        assertTrue(shadow.getNextStartedActivity().getBooleanExtra("access", false));
        host.setAccessibility(true);
        screen.pause().resume();
        host.run();
        assertTrue(host.prefs().getBoolean("detect_by_accessibility", false));
        assertFalse(host.isRunning(DetectService.class));
    }

    @Test
    public void accessAppliesRulesOnlyInPerAppModeByAccessibility() {
        host.setAccessibility(true);
        host.prefs().edit().putLong("reviewtime", System.currentTimeMillis()).putBoolean("dousatyuu", false)
                .putInt(A, 1).putInt(B, 2).putBoolean("app_betsu", true).putBoolean("detect_by_accessibility", false).apply();
        host.app.startService(new Intent(host.app, Access.class));
        host.run();
        // with usage access as the method, or per-app mode off, the events change nothing
        windowOf(A);
        assertFilter(false);
        host.prefs().edit().putBoolean("app_betsu", false).putBoolean("detect_by_accessibility", true).apply();
        windowOf(B);
        windowOf(A);
        assertFilter(false);

        host.prefs().edit().putBoolean("app_betsu", true).apply();
        // B's rule finds it off: no switch is recorded, so A's rule applies next
        windowOf(B);
        windowOf(A);
        assertFilter(true);
        // a keyboard's window over A is no app in front
        AccessibilityEvent keyboard = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        keyboard.setPackageName("com.example.keyboard");
        keyboard.setClassName("android.inputmethodservice.SoftInputWindow");
        host.service(Access.class).onAccessibilityEvent(keyboard);
        assertFilter(true);
        // leaving A for an app without a rule restores off
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.example.norule", "com.example.norule.Main"));
        windowOf("com.example.norule");
        assertFilter(false);
        // on by hand: A's rule finds it on and records no switch, so leaving A keeps it on
        host.app.startService(new Intent(host.app, OnOffService.class));
        host.run();
        windowOf(A);
        windowOf("com.example.norule");
        assertFilter(true);
    }
}
