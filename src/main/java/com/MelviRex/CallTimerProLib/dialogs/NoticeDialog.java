package com.MelviRex.CallTimerProLib.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * A notice with a title, a message (HTML when asked) and one or two buttons. The answer goes, with
 * the dialog's action id, to the target fragment, else to the activity: accept to onAction, cancel
 * (the button or going back) to onCancel.
 */
public class NoticeDialog extends DialogFragment {
    /** The action id of a notice that only informs. */
    public static final int DEFAULT_TYPE = 0;

    public interface DialogListener extends ActionDialog.ActionListener {
    }

    public static NoticeDialog newInstance(String title, String message, String accept, String cancel, int actionId, boolean html) {
        NoticeDialog dialog = new NoticeDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("accept", accept);
        args.putString("cancel", cancel);
        args.putInt("action", actionId);
        args.putBoolean("html", html);
        dialog.setArguments(args);
        return dialog;
    }

    /** The notice is answered with its buttons only. */
    public void setup() {
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String message = args.getString("message");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(args.getString("title"));
        if (message != null) {
            builder.setMessage(args.getBoolean("html") ? Html.fromHtml(message) : message);
        }
        builder.setPositiveButton(args.getString("accept"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogListener listener = listener();
                if (listener != null) {
                    listener.onAction(getArguments().getInt("action"));
                }
            }
        });
        if (args.getString("cancel") != null) {
            builder.setNegativeButton(args.getString("cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onCancel(dialog);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        DialogListener listener = listener();
        if (listener != null) {
            listener.onCancel(getArguments().getInt("action"));
        }
    }

    private DialogListener listener() {
        Fragment target = getTargetFragment();
        if (target instanceof DialogListener) {
            return (DialogListener) target;
        }
        return getActivity() instanceof DialogListener ? (DialogListener) getActivity() : null;
    }
}
