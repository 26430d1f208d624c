package app.core;

import app.datalimit.LimitListener;
import app.datalimit.UsageLimit;

import com.tm.netperform.Logger;

/**
 * What the SDK's usage parts announce through {@link CoreMediator#getRegistry()}: the usage
 * limits that passed their warning share or their limit (UsageLimitManager), and the peak down-
 * and uplink rates of a window of background traffic (TrafficMonitor), in kbit/s. The SDK's API
 * has no listener that takes them, so they go to the SDK's log.
 */
public class UsageRegistry implements LimitListener {

    private static final String TAG = "RO.Usage";

    @Override
    public void onWarning(UsageLimit limit) {
        Logger.log(TAG, "warning: " + describe(limit));
    }

    @Override
    public void onLimitReached(UsageLimit limit) {
        Logger.log(TAG, "limit reached: " + describe(limit));
    }

    public void setDownlinkRate(long rate) {
        Logger.log(TAG, "peak downlink " + rate + " kbit/s");
    }

    public void setUplinkRate(long rate) {
        Logger.log(TAG, "peak uplink " + rate + " kbit/s");
    }

    private static String describe(UsageLimit limit) {
        return limit.getClass().getSimpleName() + " " + limit.getRandomId();
    }
}
