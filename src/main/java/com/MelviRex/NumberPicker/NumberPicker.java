package com.MelviRex.NumberPicker;

import com.gary.NoTePases.R;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Spinner for one number: a "+" button, the value and a "-" button. The value wraps around its
 * range; holding a button repeats the step every {@link #setSpeed(long)} milliseconds.
 */
public class NumberPicker extends LinearLayout {

	/** Told of every change of the current value. */
	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	/** Turns a value into the text shown. */
	public interface Formatter {
		String toString(int value);
	}

	/** Shows values with two digits, 5 as "05". */
	public static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
		@Override
		public String toString(int value) {
			return String.format(Locale.US, "%02d", value);
		}
	};

	private final Handler handler = new Handler();
	private final Button incrementButton;
	private final Button decrementButton;
	private final TextView text;

	private OnChangedListener listener;
	private Formatter formatter;
	private String[] displayedValues;
	private int start;
	private int end;
	private int current;
	private long speed = 300;
	private int repeatStep;

	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			changeCurrent(current + repeatStep);
			handler.postDelayed(this, speed);
		}
	};

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		incrementButton = (Button) findViewById(R.id.increment);
		decrementButton = (Button) findViewById(R.id.decrement);
		text = (TextView) findViewById(R.id.timepicker_input);
		incrementButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeCurrent(current + 1);
			}
		});
		decrementButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeCurrent(current - 1);
			}
		});
		incrementButton.setOnLongClickListener(new RepeatStarter(1));
		decrementButton.setOnLongClickListener(new RepeatStarter(-1));
		updateView();
	}

	public void setOnChangeListener(OnChangedListener listener) {
		this.listener = listener;
	}

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
		updateView();
	}

	/** Values shown run from start to end; displayedValues, when given, are shown instead. */
	public void setRange(int start, int end, String[] displayedValues) {
		this.displayedValues = displayedValues;
		this.start = start;
		this.end = end;
		current = Math.max(start, Math.min(end, current));
		updateView();
	}

	/** Milliseconds between steps while a button is held. */
	public void setSpeed(long speed) {
		this.speed = speed;
	}

	/** Shows the value without telling the listener. */
	public void setCurrent(int current) {
		this.current = current;
		updateView();
	}

	public int getCurrent() {
		return current;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		incrementButton.setEnabled(enabled);
		decrementButton.setEnabled(enabled);
		text.setEnabled(enabled);
	}

	private void changeCurrent(int value) {
		if (value > end) value = start;
		else if (value < start) value = end;
		int previous = current;
		current = value;
		updateView();
		if (listener != null) listener.onChanged(this, previous, current);
	}

	private void updateView() {
		if (displayedValues != null) text.setText(displayedValues[current - start]);
		else if (formatter != null) text.setText(formatter.toString(current));
		else text.setText(String.valueOf(current));
	}

	/** Starts the repeat on a long press and stops it when the button is let go. */
	private final class RepeatStarter implements OnLongClickListener, OnTouchListener {
		private final int step;

		RepeatStarter(int step) {
			this.step = step;
		}

		@Override
		public boolean onLongClick(View v) {
			v.setOnTouchListener(this);
			repeatStep = step;
			handler.post(repeater);
			return true;
		}

		@Override
		public boolean onTouch(View v, android.view.MotionEvent event) {
			int action = event.getActionMasked();
			if (action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL) {
				handler.removeCallbacks(repeater);
			}
			return false;
		}
	}
}
