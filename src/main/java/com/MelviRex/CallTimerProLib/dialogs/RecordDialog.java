package com.MelviRex.CallTimerProLib.dialogs;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * A dialog of the logs. Its answers go to the fragment it was shown for (the target fragment),
 * else to the activity.
 */
public abstract class RecordDialog extends DialogFragment {

    /** A record entered for the log: action_insert_call or action_insert_sms. */
    public interface RecordListener {
        void onInsertRecord(int action, long date, int direction, int isroaming, String number, int duration);
    }

    final Object listener() {
        Fragment target = getTargetFragment();
        return target != null ? target : getActivity();
    }
}
