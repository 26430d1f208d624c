package com.MelviRex.NumberPicker;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Carries the picker's hour (0–23) and minute through view state save and restore.
 */
class TimePicker$SavedState extends View.BaseSavedState {
	TimePicker$SavedState(Parcel in) {
		super(in);
		this.hour = in.readInt();
		this.minute = in.readInt();
	}
	
	final int minute;

	final int hour;

	TimePicker$SavedState(Parcelable superState, int hour, int minute) {
		super(superState);
		this.hour = hour;
		this.minute = minute;
	}
	
	 /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The write order, hour then minute, must match the read order in the Parcel constructor.
        dest.writeInt(hour);
        dest.writeInt(minute);
    }
    
    public static final Parcelable.Creator<TimePicker$SavedState> CREATOR = new SavedStateCreator();
}
