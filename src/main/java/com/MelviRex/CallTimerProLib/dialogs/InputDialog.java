package com.MelviRex.CallTimerProLib.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Asks for a number (a period, a delay, an area code). Accept hands the text, with the dialog's
 * action id, to the target fragment, else to the activity; the dialog stays open until the
 * listener closes it, so a value it refuses can be typed again.
 */
public class InputDialog extends DialogFragment {

    public interface NumberInputListener {
        void onAreaCodeEntered(int id, String text, InputDialog dialog);
    }

    /** A value or hint of 0 leaves the field empty. */
    public static InputDialog newInstance(int title, int maxLength, int hint, int value, int ems, int actionId) {
        InputDialog dialog = new InputDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("max_length", maxLength);
        args.putInt("hint", hint);
        args.putInt("value", value);
        args.putInt("ems", ems);
        args.putInt("a_id", actionId);
        dialog.setArguments(args);
        return dialog;
    }

    public void close(boolean allowStateLoss) {
        if (allowStateLoss) dismissAllowingStateLoss();
        else dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(args.getInt("max_length", 10))});
        input.setEms(args.getInt("ems", 4));
        if (args.getInt("hint") != 0) input.setHint(args.getInt("hint"));
        if (args.getInt("value") != 0 && savedInstanceState == null) input.setText(String.valueOf(args.getInt("value")));
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title"))
                .setView(input)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NumberInputListener listener = listener();
                        if (listener != null) {
                            listener.onAreaCodeEntered(getArguments().getInt("a_id"), input.getText().toString(), InputDialog.this);
                        }
                    }
                });
            }
        });
        return dialog;
    }

    private NumberInputListener listener() {
        Fragment target = getTargetFragment();
        if (target instanceof NumberInputListener) return (NumberInputListener) target;
        return getActivity() instanceof NumberInputListener ? (NumberInputListener) getActivity() : null;
    }
}
