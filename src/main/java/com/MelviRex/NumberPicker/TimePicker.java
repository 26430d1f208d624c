/*
 * A time picker view built from two NumberPickers for hour and minute and an AM/PM button, which
 * it inflates from a layout into itself. currentHour is read as a 24-hour value. updateDisplay
 * maps it onto the hour spinner, which runs 1–12 in AM/PM mode, and sets the button label, while
 * setCurrentMinute moves its spinner directly. Both setters end by notifying the listener, which
 * starts as a shared default, so it must be set before either setter runs. Only hour and minute
 * pass through SavedState.
 */
package com.MelviRex.NumberPicker;

import com.gary.NoTePases.R;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class TimePicker extends FrameLayout {

	/**
	 * Default listener set in the constructor.
	 */
	private static final OnTimeChangedListener defaultTimeListener = new DefaultTimeChangedListener();

	final Button amPmButton;
	private final NumberPicker hourPicker;
	private final NumberPicker minutePicker;

	/**
	 * Taken from DateFormatSymbols for the default locale at construction.
	 */
	final String amLabel;
	final String pmLabel;

	/**
	 * updateDisplay treats values below 12 as AM; the setters do not check the range.
	 */
	int currentHour = 0;
	int currentMinute = 0;

	Boolean is24HourView = false;

	/**
	 * True if this is AM.
	 */
	boolean isAm;

	private OnTimeChangedListener timeChangedListener;

	public TimePicker(Context context) {
		this(context, null);
	}

	public TimePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.time_picker, this, // we are the parent
				true);

		// hour
		hourPicker = (NumberPicker) findViewById(R.id.hour);
		hourPicker.setOnChangeListener(new HourChangeListener(this));

		// minute
		minutePicker = (NumberPicker) findViewById(R.id.minute);
		minutePicker.setRange(0, 59, null);
		minutePicker.setSpeed(100);
		minutePicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		minutePicker.setOnChangeListener(new MinuteChangeListener(this));

		// AM/PM button
		amPmButton = (Button) findViewById(R.id.amPm);

		// The hour spinner gets the 1–12 AM/PM range before the first setCurrentHour, so an hour
		// of 0 can be shown as 12.
		updateHourRange();

		// initialize to current time
		Calendar cal = Calendar.getInstance();
		// notifyTimeChanged calls the listener without a null check, so it has to be set before
		// the setters below.
		setOnTimeChangedListener(defaultTimeListener);
		setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		setCurrentMinute(cal.get(Calendar.MINUTE));

		isAm = currentHour < 12;

		// initialize the AM/PM string to the current AM/PM
		DateFormatSymbols dfs = new DateFormatSymbols();
		String[] amPmStrings = dfs.getAmPmStrings();
		amLabel = amPmStrings[0];
		pmLabel = amPmStrings[1];

		// updateDisplay already ran from setCurrentHour before amLabel and pmLabel were assigned,
		// so it set a null label; the real text is applied here.
		amPmButton.setText(isAm ? amLabel : pmLabel);
		amPmButton.setOnClickListener(new AmPmClickListener(this));

		// A view created disabled passes that state on to both spinners and the button.
		if (!isEnabled()) {
			setEnabled(false);
		}
	}

	/**
	 * Set whether in 24 hour or AM/PM mode.
	 * 
	 * @param is24HourView
	 *            True = 24 hour mode. False = AM/PM.
	 */
	public void setIs24HourView(Boolean is24HourView) {
		// The range and the display are redone only when the mode differs from the current one.
		if (this.is24HourView != is24HourView) {
			this.is24HourView = is24HourView;
			updateHourRange();
			// re-apply the hour display
			updateDisplay();
		}
	}

	/*
	 * Sets the hour spinner's range and format for the current 24 hour or
	 * AM/PM mode.
	 */
	private void updateHourRange() {
		if (is24HourView) {
			hourPicker.setRange(0, 23, null);
			hourPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
			// The AM/PM button is hidden in 24-hour mode, since the spinner covers 0–23.
			amPmButton.setVisibility(View.GONE);
		} else {
			hourPicker.setRange(1, 12, null);
			hourPicker.setFormatter(null);
			amPmButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set the time change listener.
	 * 
	 * @param callback
	 *            the callback.
	 */
	public void setOnTimeChangedListener(OnTimeChangedListener callback) {
		timeChangedListener = callback;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		minutePicker.setEnabled(enabled);
		hourPicker.setEnabled(enabled);
		amPmButton.setEnabled(enabled);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// Only hour and minute are saved; the 24-hour mode and the listener are not.
		return new SavedState(superState, this.currentHour, this.currentMinute);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast expects the SavedState made by onSaveInstanceState above.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// Each setter notifies the listener, so a restore fires two callbacks.
		this.setCurrentHour(ss.hour);
		this.setCurrentMinute(ss.minute);
	}

	public Integer getCurrentHour() {
		return currentHour;
	}

	public void setCurrentHour(Integer currentHour) {
		this.currentHour = currentHour;
		updateDisplay();
	}

	public Integer getCurrentMinute() {
		return currentMinute;
	}

	public void setCurrentMinute(Integer currentMinute) {
		this.currentMinute = currentMinute;

		// Unlike the hour, the minute bypasses updateDisplay and goes straight to its spinner.
		minutePicker.setCurrent(this.currentMinute);
		this.notifyTimeChanged();
	}

	@Override
	public int getBaseline() {
		return hourPicker.getBaseline();
	}

	final void notifyTimeChanged() {
		timeChangedListener.onTimeChanged(this, this.getCurrentHour().intValue(),
				this.getCurrentMinute().intValue());
	}

	/*
	 * Shows the current hour on the hour spinner and the matching text on the
	 * AM/PM button.
	 */
	private void updateDisplay() {
		int ringTime = currentHour;

		// convert to 12 hour format if not in 24 hour mode
		if (!is24HourView) {
			// For example, 13 shows as 1 with PM, 0 shows as 12 with AM, and 12 stays 12 with PM,
			// because isAm below tests currentHour < 12.
			if (ringTime > 12) {
				ringTime -= 12;
			} else if (ringTime == 0) {
				ringTime = 12;
			}
		}

		// update spinner
		hourPicker.setCurrent(ringTime);

		isAm = currentHour < 12;

		// update AM/PM button
		amPmButton.setText(isAm ? amLabel : pmLabel);

		notifyTimeChanged();
	}

	static class SavedState extends View.BaseSavedState {
		/**
		 * The fields are read in the order writeToParcel writes them, hour then minute; both
		 * methods must change together.
		 */
		SavedState(Parcel in) {
			super(in);
			this.hour = in.readInt();
			this.minute = in.readInt();
		}
	
		final int minute;

		final int hour;

		SavedState(Parcelable superState, int hour, int minute) {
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
	        dest.writeInt(hour);
	        dest.writeInt(minute);
	    }
    
	    /**
	     * Parcelable requires a public static CREATOR to rebuild this state from a Parcel.
	     */
	    public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();
	}
}
