// Stand-in for the MoPub SDK (discontinued ad service): the error a native ad request reports.
package com.mopub.nativeads;

public enum NativeErrorCode {
    NETWORK_NO_FILL
}
