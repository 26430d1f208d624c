package com.MelviRex.NumberPicker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a {@link TimePicker.SavedState} from its parcel.
 */
class SavedStateCreator implements Parcelable.Creator<TimePicker.SavedState> {
	@Override
	public TimePicker.SavedState createFromParcel(Parcel in) {
		return new TimePicker.SavedState(in);
	}

	@Override
	public TimePicker.SavedState[] newArray(int size) {
		return new TimePicker.SavedState[size];
	}
}
