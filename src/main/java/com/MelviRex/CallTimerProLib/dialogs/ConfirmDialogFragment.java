package com.MelviRex.CallTimerProLib.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Asks to confirm an action: accept answers onAction, cancel (the button or going back) onCancel,
 * with the action id, to the given listener (after a re-creation, to the activity).
 */
public class ConfirmDialogFragment extends DialogFragment {
    /** The app's dialog style. */
    public static final int DEFAULT_STYLE = 0;

    private ActionDialog.ActionListener listener;

    public static void showDialog(FragmentManager fm, ActionDialog.ActionListener listener, int message, int style,
                                  int accept, int cancel, int actionId) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt("message", message);
        args.putInt("style", style);
        args.putInt("accept", accept);
        args.putInt("cancel", cancel);
        args.putInt("a_id", actionId);
        dialog.setArguments(args);
        dialog.listener = listener;
        dialog.show(fm, "ConfirmDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity(), args.getInt("style"))
                .setMessage(args.getInt("message"))
                .setPositiveButton(args.getInt("accept"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActionDialog.ActionListener l = listener();
                        if (l != null) l.onAction(args.getInt("a_id"));
                    }
                })
                .setNegativeButton(args.getInt("cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel(dialog);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ActionDialog.ActionListener l = listener();
        if (l != null) l.onCancel(getArguments().getInt("a_id"));
    }

    private ActionDialog.ActionListener listener() {
        if (listener != null) return listener;
        return getActivity() instanceof ActionDialog.ActionListener ? (ActionDialog.ActionListener) getActivity() : null;
    }
}
