// Stand-in for the crash-and-usage reporting service's SDK: its usage-reporting kit. Each event
// is logged and kept in a list a run can read, in place of being sent to the service.
package com.crashlytics.android.answers;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    private static final String TAG = "Answers";

    private final List<CustomEvent> loggedEvents = new CopyOnWriteArrayList<>();

    /**
     * @throws IllegalStateException when Fabric was not started with this kit
     */
    public static Answers getInstance() {
        Answers answers = Fabric.getKit(Answers.class);
        if (answers == null) {
            throw new IllegalStateException("Answers was not started");
        }
        return answers;
    }

    @Override
    protected void onStart(Context context) {
        Log.i(TAG, "Usage reporting started for " + context.getPackageName());
    }

    public void logCustom(CustomEvent event) {
        loggedEvents.add(event);
        Log.i(TAG, "logCustom: " + event);
    }

    /**
     * The events reported so far, oldest first.
     */
    public List<CustomEvent> getLoggedEvents() {
        return new ArrayList<>(loggedEvents);
    }
}
