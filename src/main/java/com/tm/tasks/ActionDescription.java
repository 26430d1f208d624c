package com.tm.tasks;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The action a server notification carries, as the task describes it. It travels inside a
 * NetPerformEvent, also through the delayed-event alarm, so it is Parcelable.
 */
public class ActionDescription implements Parcelable {

    public static final Parcelable.Creator<ActionDescription> CREATOR = new Parcelable.Creator<ActionDescription>() {
        @Override
        public ActionDescription createFromParcel(Parcel source) {
            return new ActionDescription(source.readString());
        }

        @Override
        public ActionDescription[] newArray(int size) {
            return new ActionDescription[size];
        }
    };

    final String description;

    ActionDescription(String description) {
        this.description = description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
    }
}
