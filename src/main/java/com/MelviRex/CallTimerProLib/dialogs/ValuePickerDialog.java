package com.MelviRex.CallTimerProLib.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.gary.NoTePases.R;

/**
 * Picks a number of seconds and hands it to the activity's {@link OnValuePickedListener} with the
 * action it was picked for: the hang-up delay of a call direction, the auto-answer delay or the
 * redial delay.
 */
public abstract class ValuePickerDialog extends DialogFragment {

    public interface OnValuePickedListener {
        void onValuePicked(int actionRes, int direction, float value);
    }

    abstract int getAction();

    abstract int getTitle();

    abstract int getMinimum();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(getMinimum());
        picker.setMaxValue(60);
        picker.setValue((int) args.getFloat("value"));
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitle())
                .setView(picker)
                .setPositiveButton(R.string.Accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnValuePickedListener) getActivity()).onValuePicked(getAction(), args.getInt("direction"), picker.getValue());
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }

    static Bundle arguments(float value, int direction) {
        Bundle args = new Bundle();
        args.putFloat("value", value);
        args.putInt("direction", direction);
        return args;
    }

    /** Seconds from the call's limit to its hang-up (0: at once), for direction 2 (out) or 1 (in). */
    public static class HangupDelay extends ValuePickerDialog {
        public static HangupDelay newInstance(int seconds, int direction) {
            HangupDelay dialog = new HangupDelay();
            dialog.setArguments(arguments(seconds, direction));
            return dialog;
        }

        @Override
        int getAction() {
            return R.id.action_set_hangup_delay;
        }

        @Override
        int getTitle() {
            return R.string.AutoHangup;
        }

        @Override
        int getMinimum() {
            return 0;
        }
    }

    /** Seconds of ringing before an incoming call is answered. */
    public static class AutoAnswer extends ValuePickerDialog {
        public static AutoAnswer newInstance(float seconds) {
            AutoAnswer dialog = new AutoAnswer();
            dialog.setArguments(arguments(seconds, 1));
            return dialog;
        }

        @Override
        int getAction() {
            return R.id.action_enable_autoanswer;
        }

        @Override
        int getTitle() {
            return R.string.AutoAnswer;
        }

        @Override
        int getMinimum() {
            return 1;
        }
    }

    /** Seconds before a hung-up number is redialled (0: at once). */
    public static class RedialDelay extends ValuePickerDialog {
        public static RedialDelay newInstance(int seconds) {
            RedialDelay dialog = new RedialDelay();
            dialog.setArguments(arguments(seconds, 0));
            return dialog;
        }

        @Override
        int getAction() {
            return R.id.action_set_redial_delay;
        }

        @Override
        int getTitle() {
            return R.string.RedialDelay;
        }

        @Override
        int getMinimum() {
            return 0;
        }
    }
}
