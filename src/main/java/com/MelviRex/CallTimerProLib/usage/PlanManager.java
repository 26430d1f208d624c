package com.MelviRex.CallTimerProLib.usage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;

import com.MelviRex.CallTimerProLib.PlanConfig.PlanSettings;
import com.MelviRex.CallTimerProLib.database.DatabaseException;

import obvovio.calltimer.hangup.PlanUsageTracker;
import obvovio.calltimer.models.CallUsage;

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
}
