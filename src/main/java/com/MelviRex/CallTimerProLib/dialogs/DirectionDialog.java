package com.MelviRex.CallTimerProLib.dialogs;

import android.os.Bundle;

import java.util.ArrayList;

/** The directions a rule counts (input, output, both) with the current one checked. */
public class DirectionDialog extends ListDialog {

    public static DirectionDialog newInstance(int checkedItem, ArrayList<String> options) {
        DirectionDialog dialog = new DirectionDialog();
        Bundle args = new Bundle();
        args.putStringArrayList("pList", options);
        args.putInt("position", checkedItem);
        dialog.setArguments(args);
        return dialog;
    }
}
