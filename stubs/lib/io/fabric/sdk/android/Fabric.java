// Stand-in for the crash-and-usage reporting service's SDK: starts the kits once per process.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric {

    private static Fabric singleton;

    private final Map<Class<? extends Kit>, Kit> kits = new HashMap<>();

    private Fabric() {
    }

    /**
     * Starts the given kits and those they bring; later calls return the running instance and
     * start nothing more.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            Fabric fabric = new Fabric();
            for (Kit kit : kits) {
                fabric.add(kit);
            }
            for (Kit kit : fabric.kits.values()) {
                kit.onStart(context);
            }
            singleton = fabric;
        }
        return singleton;
    }

    /**
     * @throws IllegalStateException when Fabric was not started
     */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        if (singleton == null) {
            throw new IllegalStateException("Fabric was not started");
        }
        return type.cast(singleton.kits.get(type));
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }

    /**
     * Forgets the started kits, for tests that start the app anew in the same process.
     */
    public static synchronized void reset() {
        singleton = null;
    }

    private void add(Kit kit) {
        kits.put(kit.getClass(), kit);
        for (Kit included : kit.getKits()) {
            add(included);
        }
    }
}
