package com.ixvoza.netperform;

/**
 * Told the outcome of start, stop and the personalization calls of {@link NetPerformContext}.
 */
public interface NetPerformStateListener {

    enum Error {
        MISSING_PERMISSIONS, DEACTIVATED_REMOTELY
    }

    void onStarted();

    void onStopped();

    void onPersonalizedStarted();

    void onPersonalizedStopped();

    void onPersonalizationUpdated();

    void onError(Error error);
}
