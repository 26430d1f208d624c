package com.tm.netperform;

import app.core.CoreMediator;
import app.core.UsageListener;
import app.encoding.TransmissionListener;
import app.net.info.Clock;
import app.prefs.AppPrefs;

/**
 * OptIn in out manager.
 */
public class OptInManager implements UsageListener {

    private enum OptState {OPT_IN, OPT_OUT, UNKNOWN}

    /**
     * If optedIn is reported as null, there has been no opt in reported yet.
     * @return whether the user has opted in
     */
    public static boolean isOptedIn(){
        Boolean optedIn = AppPrefs.getOptInOut();
        return optedIn != null && optedIn;
    }

    private static OptState getOptState(){
        Boolean optedIn = AppPrefs.getOptInOut();
        if(optedIn == null){
            return OptState.UNKNOWN;
        }

        if(optedIn) {
            return OptState.OPT_IN;
        }

        return OptState.OPT_OUT;
    }

    /**
     * Opts in if no choice has been stored yet and the app settings allow it.
     */
    public void initOptIn() {
        OptState currentState = getOptState();
        if(currentState == OptState.UNKNOWN) {
            boolean opt = CoreMediator.getAppSettings().isOptInAuto();
            if (opt) {
                optIn();
            }
        }
    }

    /**
     * Manually optInOut
     */
    public void optIn() {
        if(!isOptedIn()) {
            AppPrefs.setOptInOut(1);
        }
    }

    /**
     * Manually optOut
     */
    public void optOut() {
        if(getOptState() != OptState.OPT_OUT) {
            AppPrefs.setOptInOut(0);
        }
    }

    /**
     * Sends an opt in report if no opt in timestamp is stored yet.
     */
    public void reportOptInOnce() {
        if(AppPrefs.getOptInTs() < 0) {
            long ts = Clock.now();
            String optInOutBlock = buildOptInOutMessage(1, ts, 0L);
            CoreMediator.getInstance().sendReport(optInOutBlock);
            AppPrefs.setOptInTs(ts);
        }
    }

    public void sendDefaultOptInOut(){
        sendOptInOut(null);
    }

    public void sendOptInOut(TransmissionListener listener) {
            String optInOutBlock = buildOptInOutMessage(0, 0L, Clock.now());
            CoreMediator.getInstance().sendReportWithListener(optInOutBlock, listener);
            AppPrefs.setOptInTs(-1L);
    }

    private static String buildOptInOutMessage(int optedIn, long startTs, long endTs) {
        return "OptInOut{" + optedIn + "|" + DateFormatter.formatDate(startTs) + "|" + DateFormatter.formatDate(endTs) + "}";
    }

    @Override
    public void onUsageUpdate(int notifyEvent) {

    }

    @Override
    public void onUsageUpdate(int notifyEvent, int subEvent) {
        if (notifyEvent < 724) {
            AppPrefs.setOptInTs(Clock.now());
        }

    }
}
