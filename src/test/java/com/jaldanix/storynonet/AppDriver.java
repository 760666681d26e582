package com.jaldanix.storynonet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Drives the app in Robolectric as the platform would: collects local broadcasts, hands each
 * started service's intent to that service, and waits while the main looper runs.
 */
final class AppDriver {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists let await iterate while the receiver adds.
     */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /** The intents handed to started services. */
    final List<Intent> started = new CopyOnWriteArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Raised before each start command, so the first start gets id 1.
     */
    private int startId;

    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // A filter matches only if it holds every category of the intent, so adding DEFAULT lets
        // broadcasts carrying it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** Stops listening and destroys the activities and services, whose receivers would outlive the test. */
    void close() {
        // Unregistered first, so broadcasts sent while tearing down are not collected.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        activities.forEach(ActivityController::destroy);
        services.values().forEach(ServiceController::destroy);
    }

    <T extends Activity> T open(Class<T> type) {
        // The controller is kept so close can destroy the activity.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Makes bindService hand over the service's binder; Robolectric lists the bind as a start, which is skipped. */
    void bind(Class<? extends Service> type) {
        // Creates the service if needed, so bound and started calls reach the same instance.
        // onBind gets a null intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service(type).onBind(null));
        bound.add(type.getName());
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type.getName()).get());
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) {
        // One controller per class, created on first use and reused by bind, service and started
        // intents.
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Runs the main looper and the started services until the condition holds, ten seconds at most. */
    void until(BooleanSupplier condition) {
        // Ten seconds is 10000 ms from now.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every queued start on each pass, idling after each so its posted work and
            // broadcasts land before the next.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                String className = started.getComponent().getClassName();
                // A start with no action to a bound class is taken as the bind's entry and
                // skipped.
                if (started.getAction() == null && bound.contains(className)) continue;
                this.started.add(started);
                controller(className).withIntent(started).startCommand(0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) return;
            // Checked after the condition, so a condition met on the last pass still passes.
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The short sleep gives worker threads time between passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the n-th broadcast, counting from 1. */
    Intent await(int n) {
        until(() -> broadcasts.size() >= n);
        // n counts from 1, so await(1) returns index 0.
        return broadcasts.get(n - 1);
    }

    /** Waits for the first broadcast of the action with the given extra. */
    Intent await(String action, String extra, String value) {
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent intent : broadcasts) {
                // value must not be null; the extra may be.
                if (action.equals(intent.getAction()) && value.equals(intent.getStringExtra(extra))) found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
