// Stand-in for the crash-and-usage reporting service's SDK: its crash-reporting kit, which
// brings the usage-reporting kit (Answers) with it.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.answers.Answers;

import java.util.Collection;
import java.util.Collections;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private final Answers answers = new Answers();

    @Override
    protected void onStart(Context context) {
        Log.i(TAG, "Crash reporting started for " + context.getPackageName());
    }

    @Override
    protected Collection<? extends Kit> getKits() {
        return Collections.singletonList(answers);
    }
}
