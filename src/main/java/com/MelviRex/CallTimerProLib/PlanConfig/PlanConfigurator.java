package com.MelviRex.CallTimerProLib.PlanConfig;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.MelviRex.concurrent.BackgroundExecutor;

/**
 * Sets up a plan with limits: when there are no rules yet, one catch-all rule (priority 1000, after
 * the user's rules) per kind of usage (calls in both directions, SMS, data), shown and unlimited
 * until a limit is given. Works off the main
 * thread and then tells the activity, a {@link Listener}, on the main thread.
 */
public final class PlanConfigurator {

    public interface Listener {
        void onPlanConfigDone();
    }

    private PlanConfigurator() {
    }

    public static void configure(final Activity activity) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    CallLogDatabase db = CallLogDatabase.getInstance(activity);
                    Cursor rules = db.query("rule", new String[]{"rule_id"}, null, null, null, null, "1");
                    boolean empty = rules.getCount() == 0;
                    rules.close();
                    if (empty) {
                        for (UsageType type : UsageType.values()) {
                            ContentValues rule = new ContentValues();
                            rule.put("rule_nombre", type.getLabel(activity));
                            rule.put("rule_categoria", type.ordinal());
                            rule.put("rule_prioridad", 1000);
                            rule.put("rule_direccion", 0);
                            rule.put("rule_limite", 0);
                            rule.put("rule_ilimitado", 1);
                            rule.put("rule_mostrar_consumo", 1);
                            rule.put("rule_roaming", 0);
                            db.insert("rule", rule);
                        }
                    }
                    db.close();
                } catch (DatabaseException e) {
                    // the limits step then lists no rules
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity instanceof Listener && !activity.isFinishing()) {
                            ((Listener) activity).onPlanConfigDone();
                        }
                    }
                });
            }
        });
    }
}
