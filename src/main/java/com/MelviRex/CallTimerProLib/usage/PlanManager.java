package com.MelviRex.CallTimerProLib.usage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.telephony.PhoneNumberUtils;

import androidx.collection.LongSparseArray;

import com.MelviRex.CallTimerProLib.PlanConfig.PlanSettings;
import com.MelviRex.CallTimerProLib.PlanUsage.FreeNumberGroup;
import com.MelviRex.CallTimerProLib.PlanUsage.PlanGroup;
import com.MelviRex.CallTimerProLib.PlanUsage.RuleUsage;
import com.MelviRex.CallTimerProLib.Utils.TimeUtils;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.util.AppHelper;

import obvovio.calltimer.hangup.PlanUsageTracker;
import obvovio.calltimer.models.CallUsage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A plan's limits and what is left of them, through the app's {@link PlanUsageTracker}: the call
 * limit and the outgoing call time of the current cycle.
 */
public class PlanManager {

    private final UsageType type;
    private final Context context;

    private PlanManager(UsageType type, Context context) {
        this.type = type;
        this.context = context;
    }

    public static PlanManager create(UsageType type, Context context, SharedPreferences preferences) {
        return new PlanManager(type, context);
    }

    public PlanLimits getLimits(PlanSettings settings) {
        return new PlanLimits(new PlanUsageTracker(context).getCallUsage());
    }

    public UsageTracker openTracker(PlanLimits limits, Object listener) throws DatabaseException {
        return new UsageTracker(limits);
    }

    /** The plan's call limit and this cycle's use, in ms. */
    public static class PlanLimits {
        final CallUsage calls;

        PlanLimits(CallUsage calls) {
            this.calls = calls;
        }
    }

    public static class UsageTracker {
        private final PlanLimits limits;

        UsageTracker(PlanLimits limits) {
            this.limits = limits;
        }

        /** Seconds left of the call limit; Long.MAX_VALUE without a limit. */
        public long getRemaining(String phoneNumber, int direction, NetworkInfo network) {
            CallUsage calls = limits.calls;
            if (!calls.isLimitSet()) {
                return Long.MAX_VALUE;
            }
            return Math.max(0, calls.getCallLimit() - calls.getCurrentUsage()) / 1000;
        }

        public void close() {
        }
    }

    /** The logged usage per number (calls, SMS) or per app (data, a {@link DataUsageProvider}). */
    public static UsageProvider getProvider(UsageType type, Context context, SharedPreferences preferences) {
        return type == UsageType.DATA ? new DataUsageProvider(context) : new UsageProvider(context, type);
    }

    /** {start, end} of the current period of this kind of usage. */
    public long[] getRange(PlanSettings settings) {
        int resetDay = settings.getResetDay(type);
        return TimeUtils.getCurrentPeriod(Calendar.getInstance(), resetDay > 0 ? resetDay : TimeUtils.getDefaultResetDay());
    }

    /**
     * The usage of each rule of this kind in the range, by rule_id. A call or SMS counts against
     * the first rule by priority whose direction and roaming take it and whose groups hold its
     * number (a rule without groups takes every number): calls in started minutes, SMS in
     * messages; numbers excluded from the plan count nowhere. A data rule counts the mobile data of
     * the log less that of the apps its groups name (the free apps).
     */
    public LongSparseArray<Long> getUsageByRule(long[] range, Object listener) {
        LongSparseArray<Long> usage = new LongSparseArray<>();
        List<RuleUsage> rules = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        String[] between = {String.valueOf(range[0]), String.valueOf(range[1])};
        CallLogDatabase db = null;
        try {
            db = CallLogDatabase.open(context);
            Cursor c = db.queryRules("rule_categoria=?", new String[]{String.valueOf(type.ordinal())});
            try {
                while (c.moveToNext()) {
                    ids.add(c.getLong(c.getColumnIndexOrThrow("rule_id")));
                    rules.add(new RuleUsage(context, c));
                    usage.put(ids.get(ids.size() - 1), 0L);
                }
            } finally {
                c.close();
            }
            if (type == UsageType.DATA) {
                long mobile = 0;
                c = db.query("data", new String[]{"sum(bytes)"}, "network=1 and date>=? and date<?", between, null, null, null);
                try {
                    if (c.moveToFirst()) {
                        mobile = c.getLong(0);
                    }
                } finally {
                    c.close();
                }
                Map<String, Long> apps = null;
                for (int i = 0; i < rules.size(); i++) {
                    long free = 0;
                    if (!rules.get(i).groups.isEmpty()) {
                        if (apps == null) {
                            apps = new DataUsageProvider(context).getUsageByPackage(1, range[0], range[1]);
                        }
                        for (Map.Entry<String, Long> app : apps.entrySet()) {
                            if (inGroups(rules.get(i), app.getKey())) {
                                free += app.getValue();
                            }
                        }
                    }
                    usage.put(ids.get(i), Math.max(0, mobile - free));
                }
            } else {
                boolean sms = type == UsageType.SMS;
                Set<String> excluded = FreeNumberGroup.loadExcludedNumbers(context, type.ordinal());
                c = db.query(sms ? "sms_v3" : "calls_v2", new String[]{"number", sms ? "type" : "direction",
                                sms ? "amount" : "(duration_answer + 59999) / 60000", "is_roaming"},
                        "date>=? and date<?", between, null, null, null);
                try {
                    rows:
                    while (c.moveToNext()) {
                        for (String number : excluded) {
                            if (PhoneNumberUtils.compare(c.getString(0), number)) {
                                continue rows;
                            }
                        }
                        for (int i = 0; i < rules.size(); i++) {
                            RuleUsage rule = rules.get(i);
                            if ((rule.direction == 1 || rule.direction == 2) && rule.direction != c.getInt(1)
                                    || rule.roaming == 2 && c.getInt(3) == 1
                                    || !rule.groups.isEmpty() && !inGroups(rule, c.getString(0))) {
                                continue;
                            }
                            usage.put(ids.get(i), usage.get(ids.get(i)) + c.getLong(2));
                            break;
                        }
                    }
                } finally {
                    c.close();
                }
            }
        } catch (DatabaseException e) {
            AppHelper.logException(e);
        } finally {
            for (RuleUsage rule : rules) {
                rule.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return usage;
    }

    private static boolean inGroups(RuleUsage rule, String item) {
        for (PlanGroup group : rule.groups) {
            if (group.matches(item)) {
                return true;
            }
        }
        return false;
    }
}
