package com.MelviRex.CallTimerProLib.dialogs;

/**
 * The answer of a yes/no dialog, given with the dialog's action id.
 */
public final class ActionDialog {

    private ActionDialog() {
    }

    public interface ActionListener {
        void onAction(int action);

        void onCancel(int action);
    }
}
