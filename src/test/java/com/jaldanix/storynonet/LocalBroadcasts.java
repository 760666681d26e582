package com.jaldanix.storynonet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Collects the local broadcasts of some actions; waits for them while the main looper runs. */
final class LocalBroadcasts extends BroadcastReceiver {
    final List<Intent> received = new CopyOnWriteArrayList<>();
    private final LocalBroadcastManager manager;

    LocalBroadcasts(Context context, String... actions) {
        manager = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        manager.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Waits for the n-th broadcast (counting from 1) and returns it. */
    Intent await(int n) {
        idleUntil(() -> received.size() >= n);
        return received.get(n - 1);
    }

    void close() {
        manager.unregisterReceiver(this);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
