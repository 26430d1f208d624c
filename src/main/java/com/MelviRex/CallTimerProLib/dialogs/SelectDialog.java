package com.MelviRex.CallTimerProLib.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Picks one item of a list.
 */
public class SelectDialog extends RecordDialog {

    public interface SelectListener {
        void onSelected(int action, int position);
    }

    public static SelectDialog newInstance(int action, int titleRes, String[] items) {
        SelectDialog dialog = new SelectDialog();
        Bundle args = new Bundle();
        args.putInt("action", action);
        args.putInt("title", titleRes);
        args.putStringArray("items", items);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title"))
                .setItems(args.getStringArray("items"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((SelectListener) listener()).onSelected(args.getInt("action"), which);
                    }
                })
                .create();
    }
}
