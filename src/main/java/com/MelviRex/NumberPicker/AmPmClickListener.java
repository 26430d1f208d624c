package com.MelviRex.NumberPicker;

import android.view.View;

/**
 * Switches the picker between AM and PM: the hour moves by 12 and the button shows the other label.
 */
class AmPmClickListener implements View.OnClickListener {
	private final TimePicker picker;

	AmPmClickListener(TimePicker picker) {
		this.picker = picker;
	}

	@Override
	public void onClick(View v) {
		picker.requestFocus();
		if (picker.isAm) {
			if (picker.currentHour < 12) picker.currentHour += 12;
		} else if (picker.currentHour >= 12) {
			picker.currentHour -= 12;
		}
		picker.isAm = !picker.isAm;
		picker.amPmButton.setText(picker.isAm ? picker.amLabel : picker.pmLabel);
		picker.notifyTimeChanged();
	}
}
