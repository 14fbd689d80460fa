// Stand-in for the printer maker's SDK: its sleep helper. Uses the platform's uninterruptible
// sleep, so under Robolectric it advances the simulated clock instead of waiting.
package com.zebra.sdk.util.internal;

import android.os.SystemClock;

public class Sleeper {

    private Sleeper() {
    }

    public static void sleep(long ms) {
        SystemClock.sleep(ms);
    }
}
