// Stand-in for the MoPub SDK's start callback (discontinued ad service).
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
