package com.MelviRex.CallTimerProLib.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for two texts (a name and a value: a rule's name and widget name, a contact's name and
 * number, a pattern's name and pattern). Accept hands both, with the dialog's action id, to the
 * activity; an empty name is refused. The dialog stays open until the listener closes it.
 */
public class ComplexEditTextDialog extends DialogFragment {

    public interface ComplexEditTextDialogListener {
        void onComplexEditTextDialogResult(int id, String text1, String text2, ComplexEditTextDialog dialog);
    }

    /** An input type of 0 is plain text; flags without a class are text flags. */
    public static ComplexEditTextDialog newInstance(int title, int hint1, int hint2, int maxLength1, int maxLength2,
                                                    int inputType1, int inputType2, int actionId) {
        ComplexEditTextDialog dialog = new ComplexEditTextDialog();
        Bundle args = new Bundle();
        args.putIntArray("values", new int[]{title, hint1, hint2, maxLength1, maxLength2, inputType1, inputType2, actionId});
        dialog.setArguments(args);
        return dialog;
    }

    public void dismiss(boolean allowStateLoss) {
        if (allowStateLoss) dismissAllowingStateLoss();
        else dismiss();
    }

    private EditText field(int hint, int maxLength, int inputType) {
        EditText field = new EditText(getActivity());
        field.setHint(hint);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        if ((inputType & InputType.TYPE_MASK_CLASS) == 0) inputType |= InputType.TYPE_CLASS_TEXT;
        field.setInputType(inputType);
        return field;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int[] values = getArguments().getIntArray("values");
        final EditText name = field(values[1], values[3], values[5]);
        final EditText value = field(values[2], values[4], values[6]);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(name);
        layout.addView(value);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(values[0])
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text1 = name.getText().toString().trim();
                        if (text1.length() == 0) {
                            name.setError(getString(values[1]));
                        } else if (getActivity() instanceof ComplexEditTextDialogListener) {
                            ((ComplexEditTextDialogListener) getActivity()).onComplexEditTextDialogResult(values[7],
                                    text1, value.getText().toString().trim(), ComplexEditTextDialog.this);
                        }
                    }
                });
            }
        });
        return dialog;
    }
}
