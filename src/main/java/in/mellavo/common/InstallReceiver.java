/*
 * Handles one broadcast by passing its context and intent unchanged to three library receivers in
 * turn, each built new for that call.
 */
package in.mellavo.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.tapjoy.InstallReferrerReceiver;

import in.mellavo.User;

/**
 * Forwards the install referrer broadcast to the
 * Adjust, Google and Tapjoy receivers
 */
public class InstallReceiver extends BroadcastReceiver {
	private User user = null;
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			// Each call has its own try block, so a failure is logged and sent to Analytics and
			// the receivers after it still run.
			new AdjustReferrerReceiver().onReceive(context, intent);
		} catch (Exception e) {
			Log.i("WordTrip", "Failed to send install tracking to Adjust");
			Analytics.logException(e);
		}

		// Tracking Google clicks
		try {
			new CampaignTrackingReceiver().onReceive(context, intent);
		} catch (Exception e) {
			Log.i("WordTrip", "Failed to send install tracking to Google");
			Analytics.logException(e);
		}

		// Tracking Tapjoy clicks
		try {
			new InstallReferrerReceiver().onReceive(context, intent);
		} catch (Exception e) {
			Log.i("WordTrip", "Failed to send install tracking to Tapjoy");
			Analytics.logException(e);
		}
	}
}
