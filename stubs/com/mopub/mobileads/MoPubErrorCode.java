// Stand-in for the MoPub SDK (discontinued ad service): the error an ad request reports.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
