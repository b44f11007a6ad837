// Stand-in for the MoPub SDK's MoPubErrorCode (the SDK is not on this machine): why an ad did not
// load or play, for the cases the stand-ins report.
package com.mopub.mobileads;

/**
 * Only two of MoPub's many codes.
 */
public enum MoPubErrorCode {
    MISSING_AD_UNIT_ID,
    VIDEO_NOT_AVAILABLE
}
