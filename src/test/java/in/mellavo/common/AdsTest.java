/*
 * Checks, under Robolectric with a local GameServer, that the Tapjoy offer wall becomes available
 * once the activity starts and that the currency balance reaches the script as
 * adsObj.updateTapjoyCash. setUp resets the static state these classes share between tests: the
 * app-live and script-ready flags, the evaluated scripts, Tapjoy and TapjoyContent.contentMap. The
 * test shows the wall, dismisses it, and checks that a wall is loaded again with the new balance.
 */
package in.mellavo.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;

import gameserver.GameServer;
import in.mellavo.AlarmReceiver;
import in.mellavo.Util;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = new GameServer().start();
        // The property is set before the activity is built, so code that reads wordtrip.server
        // reaches this test's server.
        System.setProperty("wordtrip.server", server.url());
        AlarmReceiver.setAppLive(true);
        Util.setInitJSComplete(true);
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
        Tapjoy.reset();
        TapjoyContent.contentMap = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tapjoyOfferwallShowsAndBalanceReachesScript() {
        Tapjoy.addCurrency(25);
        Robolectric.buildActivity(AppActivity.class).setup();
        // Runs the main-looper tasks queued by setup, so the placement load and the balance
        // callback have finished before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Ads.hasTapjoyOfferWall());
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains("adsObj.updateTapjoyCash(\"25\")"));

        Ads.showTapjoyOfferWall();
        // Showing uses up the loaded placement, so the wall stays unavailable until a dismissal
        // loads another.
        assertFalse(Ads.hasTapjoyOfferWall());
        // Currency added while the wall is open is seen at dismissal: 25 + 10 gives the 35
        // asserted below.
        Tapjoy.addCurrency(10);
        assertTrue(TJPlacement.dismissShown());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Ads.hasTapjoyOfferWall());
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains("adsObj.updateTapjoyCash(\"35\")"));
    }
}
