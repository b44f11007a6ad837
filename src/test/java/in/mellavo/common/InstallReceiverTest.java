/*
 * Checks that one INSTALL_REFERRER broadcast sent to this package reaches the Adjust, Google
 * Analytics campaign and Tapjoy referrer receivers, and that each records the referrer extra.
 * setUp clears their static lists, so each list holds only this broadcast's value.
 */
package in.mellavo.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.tapjoy.InstallReferrerReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
    @Before
    public void setUp() {
        AdjustReferrerReceiver.referrers.clear();
        CampaignTrackingReceiver.referrers.clear();
        InstallReferrerReceiver.referrers.clear();
    }

    @Test
    public void installBroadcastReachesTheThreeReceivers() {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context.getPackageName()).putExtra("referrer", "utm_source=a"));
        // Broadcasts are delivered on the main looper, so the looper is run before the lists are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[utm_source=a]", AdjustReferrerReceiver.referrers.toString());
        assertEquals("[utm_source=a]", CampaignTrackingReceiver.referrers.toString());
        assertEquals("[utm_source=a]", InstallReferrerReceiver.referrers.toString());
    }
}
