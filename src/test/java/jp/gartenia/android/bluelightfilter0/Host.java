package jp.gartenia.android.bluelightfilter0;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.service.quicksettings.TileService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The part of Android that Robolectric leaves to the test: it creates each started service and
 * calls onStartCommand, destroys stopped ones, and keeps ActivityManager's running-service list,
 * which the app reads as the filter's on/off state.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();

    SharedPreferences prefs() {
        return app.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    /** Turns this app's accessibility service on or off, as the user does in the settings. */
    void setAccessibility(boolean on) {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, on ? 1 : 0);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                on ? "jp.gartenia.android.bluelightfilter0/jp.gartenia.android.bluelightfilter0.Access" : "");
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    boolean isRunning(Class<? extends Service> cls) {
        return running.containsKey(cls.getName());
    }

    /** Lets the main looper run for the given time, then serves what it started. */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /** Serves every start and stop until none is left. */
    void run() {
        ShadowApplication shadowApp = shadowOf(app);
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean work = false;
            Intent intent;
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                destroy(intent.getComponent().getClassName());
                work = true;
            }
            while ((intent = shadowApp.getNextStartedService()) != null) {
                start(intent);
                work = true;
            }
            for (String name : new ArrayList<>(running.keySet())) {
                Service service = running.get(name).get();
                if (!(service instanceof TileService) && shadowOf(service).isStoppedBySelf()) {
                    destroy(name);
                    work = true;
                }
            }
            publish();
            if (!work) {
                return;
            }
        }
        throw new AssertionError("services keep starting each other");
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        try {
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, controller);
                publish();
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        try {
            controller.withIntent(intent).startCommand(0, 1);
        } catch (ClassCastException e) {
            // Robolectric's TileService shadow fails in stopSelf, the last call of the tile's
            // onStartCommand; the stop is served here instead.
            if (!(controller.get() instanceof TileService)) {
                throw e;
            }
            destroy(name);
        }
    }

    private void destroy(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        // Robolectric's TileService shadow can't be destroyed; the tile has no onDestroy.
        if (controller != null && !(controller.get() instanceof TileService)) {
            controller.destroy();
        }
    }

    private void publish() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }
}
