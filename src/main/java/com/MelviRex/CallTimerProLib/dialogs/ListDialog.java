package com.MelviRex.CallTimerProLib.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * A list to pick one entry from (the hours of a period, the kinds of pattern, a rule's direction).
 * The picked position goes, with the dialog's action id, to the activity. With a "position"
 * argument the list shows that entry checked.
 */
public class ListDialog extends DialogFragment {

    public interface ListDialogListener {
        void onListDialogItemClick(int id, int position);
    }

    public static ListDialog newInstance(int title, int actionId, ArrayList<String> items) {
        ListDialog dialog = new ListDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("a_id", actionId);
        args.putStringArrayList("pList", items);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String[] items = args.getStringArrayList("pList").toArray(new String[0]);
        DialogInterface.OnClickListener picked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (getActivity() instanceof ListDialogListener) {
                    ((ListDialogListener) getActivity()).onListDialogItemClick(getArguments().getInt("a_id"), which);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args.getInt("title") != 0) builder.setTitle(args.getInt("title"));
        if (args.containsKey("position")) builder.setSingleChoiceItems(items, args.getInt("position"), picked);
        else builder.setItems(items, picked);
        return builder.create();
    }
}
