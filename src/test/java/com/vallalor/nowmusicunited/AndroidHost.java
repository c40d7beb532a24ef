/*
 * Static helpers shared by the Robolectric tests. Each test records broadcasts first, then starts
 * work and polls with waitFor or waitForBroadcast. These helpers drain the main looper on every
 * poll, because the recorded broadcasts and the work that background threads post only run there.
 * runNext takes service starts one at a time, in the order the code issued them. A test must call
 * it once for each start it wants to see run.
 */
package com.vallalor.nowmusicunited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// Plays Android's part where Robolectric doesn't: runs the service that the code started last,
// lets the main looper deliver what background threads post, and records local broadcasts.
final class AndroidHost {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // The local broadcasts of these actions, in the order they arrive
    static List<Intent> record(String... actions) {
        // The receiver adds to this list on the main thread, so the list only grows while the main
        // looper is drained, as waitFor does.
        List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        // The caller keeps the returned list and reads or clears it later, because the receiver
        // stays registered.
        return intents;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is ten seconds. With the 10 ms sleep below, that allows roughly a thousand
        // polls.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs everything posted to the main looper, such as local broadcasts and main-thread
            // callbacks from download or loader threads, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Fails the test with "timed out" once the deadline has passed and the condition still
            // does not hold.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static Intent waitForBroadcast(List<Intent> intents, String action) throws InterruptedException {
        waitFor(() -> intents.stream().anyMatch(intent -> action.equals(intent.getAction())));
        // Returns the earliest recorded intent with that action. One is always present, since
        // waitFor only returns once a match exists.
        return intents.stream().filter(intent -> action.equals(intent.getAction())).findFirst().get();
    }

    // Creates and starts the service that was started next, as Android would
    static <T extends Service> T runNext(Class<T> type) {
        // Runs posted tasks first, so that services started from main-thread work are already
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the oldest pending start request off Robolectric's queue. Each call therefore
        // moves one step through the starts.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds the service from that intent, runs onCreate and then onStartCommand with flags 0
        // and start id 1, and returns the instance.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }
}
