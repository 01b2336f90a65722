/*
 * Pumps the main looper and runs, on the test thread, the intent services the app started.
 * runStartedServices drains Robolectric's record of started services in order and runs each one to
 * completion. waitFor polls a condition while letting results from other threads reach the main
 * thread.
 */
package com.sp.anashedsami;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that Robolectric leaves to a test: it records the services that the app starts,
 * and these run them as Android would.
 */
final class Host {
    private Host() {
    }

    static void idle() {
        // Runs every task queued on the main looper, including LocalBroadcastManager deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service that the app started, or null. */
    static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Runs one started intent service on its intent, then delivers what it broadcast. */
    @SuppressWarnings("unchecked")
    static void run(Intent intent) throws ClassNotFoundException {
        Class<? extends IntentService> cls =
                (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        // Creates, handles and destroys the service on the calling thread, as one pass of its
        // worker would.
        Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
        idle();
    }

    /** Runs every intent service that the app started, and those that they start in turn. */
    static void runStartedServices() throws ClassNotFoundException {
        idle();
        Intent intent;
        // Services started while one is running are recorded too, so the loop continues until none
        // is left.
        while ((intent = nextStartedService()) != null) {
            run(intent);
        }
    }

    /** Waits for work on other threads to post back to the main thread, until done says so. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Gives up without failing after 500 tries of 10 ms, about five seconds; callers assert
        // afterwards, so a timeout shows up as their assertion failing.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }
}
