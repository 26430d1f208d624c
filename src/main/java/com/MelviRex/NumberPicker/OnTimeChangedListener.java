package com.MelviRex.NumberPicker;

/**
 * Told when the hour or the minute of a {@link TimePicker} changes; hourOfDay is 0–23.
 */
public interface OnTimeChangedListener {
	void onTimeChanged(TimePicker view, int hourOfDay, int minute);
}
