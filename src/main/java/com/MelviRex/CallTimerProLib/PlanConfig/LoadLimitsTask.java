package com.MelviRex.CallTimerProLib.PlanConfig;

import android.database.Cursor;

/**
 * Reads, off the main thread, the rules of the screen's category whose usage is shown (rule_id as
 * _id, name, category, limit, unlimited; higher priority first) and hands them to its list.
 */
final class LoadLimitsTask implements Runnable {
    private final ActPlanLimits screen;

    LoadLimitsTask(ActPlanLimits screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        final Cursor rules = screen.database.query("rule",
                new String[]{"rule_id as _id", "rule_nombre", "rule_categoria", "rule_limite", "rule_ilimitado"},
                "rule_categoria=? and rule_mostrar_consumo=?", new String[]{String.valueOf(screen.category.ordinal()), "1"},
                null, "rule_prioridad desc", null);
        screen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (screen.isFinishing()) {
                    rules.close();
                } else {
                    screen.limitsAdapter.changeCursor(rules);
                }
            }
        });
    }
}
