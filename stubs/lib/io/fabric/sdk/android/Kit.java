// Stand-in for the crash-and-usage reporting service's SDK: a part of the service that Fabric starts.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;

public abstract class Kit {

    protected abstract void onStart(Context context);

    /**
     * The kits this kit brings with it, started along with it.
     */
    protected Collection<? extends Kit> getKits() {
        return Collections.emptyList();
    }
}
