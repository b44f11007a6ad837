// Stand-in for the MoPub SDK's MoPubRewardedVideoManager (the SDK is not on this machine): holds the
// request parameters (keywords) of a rewarded video load.
package com.mopub.mobileads;

public final class MoPubRewardedVideoManager {
    private MoPubRewardedVideoManager() {
    }

    /**
     * Keywords only; MoPub's carry more.
     */
    public static final class RequestParameters {
        public final String keywords;

        public RequestParameters(String keywords) {
            this.keywords = keywords;
        }
    }
}
