// Stand-in for the Google Mobile Ads SDK's AdView (the SDK is not on this machine): the callers only
// hold a field of this type and call nothing on it, so it has no members.
package com.google.android.gms.ads;

public class AdView {
}
