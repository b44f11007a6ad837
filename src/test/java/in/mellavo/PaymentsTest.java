/*
 * Tests the in-app purchase flow under Robolectric, with an IabHelper whose next purchase and
 * owned inventory the tests set, and whose consumed purchases they read back, through static
 * hooks. Each test starts the engine activity, drives Payments or the resume path, and idles the
 * main looper. It then checks which scripts reached the bridge: grants, failures, subscription
 * calls and tracking lines. It also checks what was consumed and what was saved to local storage.
 * Setup starts a GameServer, marks the app live and the script ready, resets IabHelper and the
 * bridge record, and makes a fresh token and puzzle id for each test.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import gameserver.GameServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.cocos2dx.plugin.util.IabHelper;
import org.cocos2dx.plugin.util.Purchase;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    private static final String COINS = "in.mellavo.wordtrip.coins_500";
    private static final String SUB = "in.mellavo.wordtrip.subscription.puz_weekly_5";

    private GameServer server;
    private String token;
    private String puzzle;

    @Before
    public void setUp() throws Exception {
        server = new GameServer().start();
        System.setProperty("wordtrip.server", server.url());
        AlarmReceiver.setAppLive(true);
        IabHelper.reset();
        Util.setInitJSComplete(true);
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
        // Payments keeps granted tokens and Track drops repeats within a second across tests
        token = "tok" + System.nanoTime();
        puzzle = "p" + System.nanoTime();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ActivityController<AppActivity> start() {
        // setup() takes the activity through create and resume; the idle then lets work posted
        // during start-up finish before the test acts.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Purchase purchase(String itemType, String sku, String token) throws Exception {
        // Builds the purchase JSON: the product id, an order id derived from the token, the token,
        // and purchaseState 0. The signature is fixed text.
        return new Purchase(itemType, new JSONObject().put("productId", sku).put("orderId", "GPA." + token)
                .put("purchaseToken", token).put("purchaseState", 0).toString(), "sig");
    }

    private static String script(String function, String data) {
        // Matches the form of the evaluated calls: the function name, then its single argument as
        // a JSON-quoted string. For example, script("f", "") gives f("").
        return function + "(" + JSONObject.quote(data) + ")";
    }

    private String grant() throws Exception {
        // The exact grant call for this test's token, so counts ignore grants for any other token.
        return script("paymentsObj.grantItem", new JSONObject().put("name", COINS).put("token", token).toString());
    }

    private static long count(String script) {
        return Cocos2dxJavascriptJavaBridge.evaluated.stream().filter(script::equals).count();
    }

    private long consumed() {
        // Counts only consumptions of this test's token.
        return IabHelper.getConsumed().stream().filter(p -> p.getToken().equals(token)).count();
    }

    @Test
    public void paidPurchaseIsGrantedOnceSavedAndConsumed() throws Exception {
        start();
        IabHelper.setNextPurchase(purchase("inapp", COINS, token));
        // The arguments are the sku, a category that appears in tracking lines as store:coins, and
        // the puzzle id, which also appears in those lines.
        Payments.startPurchase(COINS, "coins", puzzle);
        idle();

        assertEquals(1, count(grant()));
        assertEquals(1, consumed());
        JSONObject saved = new JSONObject(Cocos2dxLocalStorage.getItem("wotr_native_payments.json"));
        // The granted token must be saved as true under userPurchases in
        // wotr_native_payments.json.
        assertTrue(saved.getJSONObject("userPurchases").getBoolean(token));
    }

    @Test
    public void unpaidPurchaseReachesScriptAsFailedAndItsResultGoesToBilling() throws Exception {
        Activity activity = start().get();
        // No purchase is queued after reset, so the outcome depends only on the cancelled result
        // delivered below.
        Payments.startPurchase(COINS, "coins", puzzle);
        // sign-in shares the request code and would throw on a null intent
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
        idle();

        // A cancel must surface as purchaseFailed with an empty argument and a fail tracking line
        // carrying -1005 and the puzzle id. It must never surface as a grant.
        assertEquals(1, count(script("paymentsObj.purchaseFailed", "")));
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains(script("trackObj.processNativeTracking",
                "store:coins:purchase:fail:-1005:1:" + puzzle + ":1:")));
        assertFalse(Cocos2dxJavascriptJavaBridge.evaluated.stream().anyMatch(s -> s.startsWith("paymentsObj.grantItem")));
    }

    @Test
    public void localeInfoListsEveryPackageByItsShortName() {
        start();
        Set<String> names = new HashSet<>();
        String info = Payments.getLocaleInfo();
        for (String pkg : info.split(";")) {
            // Each ';'-separated entry needs exactly six ':' fields. String.split drops trailing
            // empty strings, so an entry with an empty last field would fail this count.
            assertEquals(pkg, 6, pkg.split(":").length);
            names.add(pkg.split(":")[0]);
        }

        // coins_500 must carry 1 and 500 as its second and third fields.
        assertTrue(info, info.contains("coins_500:1:500:"));
        // Set equality rejects a missing or extra package, but repeated names collapse into one.
        assertEquals(new HashSet<>(Arrays.asList("coins_200", "coins_500", "coins_800", "coins_1600", "coins_4100",
                "coins_10000", "coins_bubblepop", "spins_60", "no_ads", "no_ads_1", "no_ads_2", "piggy_regular",
                "piggy_bronze", "piggy_silver", "piggy_gold", "piggy_crystal", "piggy_emerald", "bundle_1",
                "bundle_2", "bundle_3", "bundle_4", "subscription.bursthint5", "subscription.bursthint3",
                "subscription.bursthint_monthly_12", "subscription.puz_monthly_12", "subscription.puz_yearly_52",
                "subscription.puz_weekly_5", "subscription.puz_weekly_6flc", "subscription.puz_weekly_8flc",
                "subscription.puz_monthly_6flc", "subscription.puz_monthly_8flc", "subscription.puz_yearly_6flc",
                "subscription.puz_yearly_8flc")), names);
    }

    @Test
    public void onResumeConsumesPendingPurchaseTenSecondsLaterOnceScriptIsReady() throws Exception {
        Util.setInitJSComplete(false);
        ActivityController<AppActivity> controller = start();
        IabHelper.setOwned(purchase("inapp", COINS, token));
        // The script is not ready at start, so the owned purchase must stay unconsumed even after
        // ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, consumed());

        Util.setInitJSComplete(true);
        // Pause and resume run onResume again now that the script is ready. Nothing is consumed at
        // nine seconds; one consumption and one grant are expected once the tenth second passes.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(0, consumed());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, consumed());
        assertEquals(1, count(grant()));
    }

    @Test
    public void subscriptionInInventoryReachesScriptAndNoneReportsInactive() throws Exception {
        start();
        // Cleared after start-up, so only scripts caused by the owned subscription are counted.
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
        IabHelper.setOwned(purchase("subs", SUB, token));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The subscription reaches the script as productId, orderId and purchaseToken, in that
        // order, without purchaseState.
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains(script("subscriptionsObj.checkAndGrantItems",
                new JSONObject().put("productId", SUB).put("orderId", "GPA." + token).put("purchaseToken", token).toString())));
        assertEquals(0, count(script("subscriptionsObj.clientSubscriptionInactive", "")));

        // Empty inventory. GameSpecific.onResume is called directly, and after ten seconds exactly
        // one inactive report is expected.
        IabHelper.setOwned();
        GameSpecific.onResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, count(script("subscriptionsObj.clientSubscriptionInactive", "")));
    }

    @Test
    public void purchaseWithGrantedTokenIsNotGrantedAgain() throws Exception {
        start();
        // The same token is bought twice: both purchases are consumed, but the saved token blocks
        // the second grant.
        for (int i = 0; i < 2; i++) {
            IabHelper.setNextPurchase(purchase("inapp", COINS, token));
            Payments.startPurchase(COINS, "coins", puzzle);
            idle();
        }

        assertEquals(2, consumed());
        assertEquals(1, count(grant()));
    }

    @Test
    public void itemAlreadyOwnedIsForceConsumedAndReportedFailed() throws Exception {
        start();
        IabHelper.setNextPurchase(purchase("inapp", COINS, token));
        Payments.startPurchase(COINS, "coins", puzzle);
        // only the purchase answer: the item is recorded and still owned when it is bought again
        shadowOf(Looper.getMainLooper()).runOneTask();
        // A new token keeps the saved-token check out of the way, so only the still-owned first
        // item drives the outcome: it is force consumed, tracked as force_consume, and the
        // purchase is reported as a fail with 7:7.
        IabHelper.setNextPurchase(purchase("inapp", COINS, token + "b"));
        Payments.startPurchase(COINS, "coins", puzzle);
        idle();

        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains(script("trackObj.processNativeTracking",
                "debug:store_check:force_consume:" + COINS + ":click::" + puzzle + ":1:")));
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains(script("trackObj.processNativeTracking",
                "store:coins:purchase:fail:7:7:" + puzzle + ":1:")));
        assertEquals(1, count(grant()));
    }
}
