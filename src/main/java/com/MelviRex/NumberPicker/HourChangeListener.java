package com.MelviRex.NumberPicker;

/**
 * Takes the hour spinner's value into the picker's 0–23 hour. In 12-hour mode the spinner shows
 * 1–12: 12 is the start of the half-day, and PM adds 12.
 */
class HourChangeListener implements NumberPicker.OnChangedListener {
	private final TimePicker picker;

	HourChangeListener(TimePicker picker) {
		this.picker = picker;
	}

	@Override
	public void onChanged(NumberPicker spinner, int oldVal, int newVal) {
		int hour = newVal;
		if (!picker.is24HourView) {
			if (hour == 12) hour = 0;
			if (!picker.isAm) hour += 12;
		}
		picker.currentHour = hour;
		picker.notifyTimeChanged();
	}
}
