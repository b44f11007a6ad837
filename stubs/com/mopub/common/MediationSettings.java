// Stand-in for the MoPub SDK's MediationSettings (the SDK is not on this machine): settings handed
// to the ad networks behind a rewarded video request; the blank ads here use none.
package com.mopub.common;

public interface MediationSettings {
}
