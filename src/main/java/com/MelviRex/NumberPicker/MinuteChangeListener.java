package com.MelviRex.NumberPicker;

/**
 * Takes the minute spinner's value into the picker.
 */
class MinuteChangeListener implements NumberPicker.OnChangedListener {
	private final TimePicker picker;

	MinuteChangeListener(TimePicker picker) {
		this.picker = picker;
	}

	@Override
	public void onChanged(NumberPicker spinner, int oldVal, int newVal) {
		picker.currentMinute = newVal;
		picker.notifyTimeChanged();
	}
}
