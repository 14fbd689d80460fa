package com.zebra.bluetoothconnector.fabric;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class ReportAnswersEvent {

    /**
     * Report simple event
     *
     * @param eventID the event name
     */
    public static void reportEvent(String eventID) {
        // An IllegalStateException, as when Fabric.with was skipped, is swallowed, so reporting
        // silently does nothing.
        try {
            Answers.getInstance().logCustom(new CustomEvent(eventID));
        } catch (IllegalStateException ignored) { }
    }

    /**
     * Report event with an associated attribute-value pair
     *
     * @param eventID the event name
     * @param attr    the attribute name
     * @param attrVal the attribute value
     */
    public static void reportEvent(String eventID, String attr, String attrVal) {
        try {
            // Same swallowing as above; attr and attrVal pass through unchecked.
            Answers.getInstance().logCustom(new CustomEvent(eventID).putCustomAttribute(attr, attrVal));
        } catch (IllegalStateException ignored) { }
    }
}
