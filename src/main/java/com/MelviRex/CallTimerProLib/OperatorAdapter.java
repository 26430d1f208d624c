package com.MelviRex.CallTimerProLib;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.gary.NoTePases.R;

import java.util.List;

/** The operators whose numbers the plan leaves free (the values of the rule's operator group). */
final class OperatorAdapter extends ArrayAdapter<String> {

    OperatorAdapter(Context context, ActExcludeFromPlan screen, int layout, List<String> operators) {
        super(context, layout, R.id.tvText1, operators);
    }
}
