package com.MelviRex.NumberPicker;

/**
 * The listener a {@link TimePicker} starts with: it ignores the changes.
 */
class DefaultTimeChangedListener implements OnTimeChangedListener {
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
	}
}
