package com.MelviRex.NumberPicker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.widget.Button;

import com.gary.NoTePases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The time picker: its hour and minute outlive a rotation (the view state, parcelled, restored
 * into a new picker), and a change from its spinners or its AM/PM button reaches the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class TimePickerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private TimePicker picker() {
        TimePicker picker = new TimePicker(activity);
        picker.setId(R.id.hour + 1000);
        return picker;
    }

    @Test
    public void keepsHourAndMinuteAcrossRotation() {
        TimePicker before = picker();
        before.setCurrentHour(17);
        before.setCurrentMinute(45);
        SparseArray<Parcelable> state = new SparseArray<>();
        before.saveHierarchyState(state);

        Parcel parcel = Parcel.obtain();
        parcel.writeSparseArray((SparseArray) state);
        parcel.setDataPosition(0);
        SparseArray<Parcelable> restored = parcel.readSparseArray(getClass().getClassLoader());
        parcel.recycle();

        TimePicker after = picker();
        after.restoreHierarchyState(restored);
        assertEquals(17, (int) after.getCurrentHour());
        assertEquals(45, (int) after.getCurrentMinute());
    }

    @Test
    public void reportsChangesToItsListener() {
        TimePicker picker = picker();
        picker.setCurrentHour(11);
        picker.setCurrentMinute(30);
        final int[] reported = {-1, -1};
        picker.setOnTimeChangedListener(new OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                reported[0] = hourOfDay;
                reported[1] = minute;
            }
        });

        picker.findViewById(R.id.minute).findViewById(R.id.increment).performClick();
        assertEquals(31, reported[1]);
        picker.findViewById(R.id.hour).findViewById(R.id.decrement).performClick();
        assertEquals(10, reported[0]);
        ((Button) picker.findViewById(R.id.amPm)).performClick();
        assertEquals(22, reported[0]);
        assertEquals(22, (int) picker.getCurrentHour());
    }
}
