package com.MelviRex.CallTimerProLib;

import android.content.Context;

import java.util.Set;

/** A group of a rule (its t_a id) with its values (grupo_valor). */
final class RuleGroup {
    final Context context;
    final String id;
    final Set<String> values;

    RuleGroup(Context context, String id, Set<String> values) {
        this.context = context;
        this.id = id;
        this.values = values;
    }
}
