package com.zebra.connectionmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zebra.bluetoothconnector.json.WeblinkAlertState;
import com.zebra.bluetoothconnector.json.WeblinkAlertType;

/**
 * An alert a printer raised: the name of its condition (e.g. "HEAD OPEN"), whether it is an error
 * or a warning, and whether the condition was set or cleared. Read by Jackson through its getters
 * (not Parcelable's own getStability).
 */
@JsonIgnoreProperties({"stability"})
public class Alert implements Parcelable {
    private final String condition;
    private final WeblinkAlertType type;
    private final WeblinkAlertState state;

    public Alert(String condition, WeblinkAlertType type, WeblinkAlertState state) {
        this.condition = condition;
        this.type = type;
        this.state = state;
    }

    public String getCondition() {
        return condition;
    }

    public WeblinkAlertType getType() {
        return type;
    }

    public WeblinkAlertState getState() {
        return state;
    }

    @Override
    public String toString() {
        return condition + " " + type + " " + state;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(condition);
        dest.writeString(type == null ? null : type.name());
        dest.writeString(state == null ? null : state.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Alert> CREATOR = new Creator<Alert>() {
        @Override
        public Alert createFromParcel(Parcel source) {
            String condition = source.readString();
            String type = source.readString();
            String state = source.readString();
            return new Alert(condition, type == null ? null : WeblinkAlertType.valueOf(type),
                    state == null ? null : WeblinkAlertState.valueOf(state));
        }

        @Override
        public Alert[] newArray(int size) {
            return new Alert[size];
        }
    };
}
