package com.jallato.iemaker2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * The host's part in the tests: lets the main looper run while real threads (HTTP calls, downloads,
 * timers, AsyncTasks) finish their work and post back to it.
 */
public final class Host {
    private Host() {
    }

    /** Runs the main looper, with real time passing, until the condition holds; fails after timeoutMs. */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for about ms of real time, advancing its clock alongside. */
    public static void idleFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
