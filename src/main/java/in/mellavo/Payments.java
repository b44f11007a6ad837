/*
 * Runs in-app billing for the game. It builds a product catalog of coins, spins, ad removal,
 * bundles and subscriptions from colon-separated tables, starts the IabHelper, fetches store
 * prices, launches purchase flows, and grants and consumes purchased items. One Payments instance,
 * created by get(), owns the helper and its listeners. Most state is static, including the
 * pending-grant queue, the granted-token map and the stored purchase and signature lists, and
 * save() and load() persist it as one JSON blob in local storage. setActivity must be called
 * before get(), because the constructor and every UI-thread hop use that activity.
 */
package in.mellavo;

import android.app.Activity;
import android.util.Log;

import in.mellavo.common.Analytics;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.cocos2dx.plugin.util.IabHelper;
import org.cocos2dx.plugin.util.IabResult;
import org.cocos2dx.plugin.util.Inventory;
import org.cocos2dx.plugin.util.Purchase;
import org.json.JSONArray;
import org.json.JSONObject;

public class Payments {
	// package JSON keys
	final static String NAME = "name";
	final static String PRICE = "price";
	final static String PRICE_NUMERIC = "priceNumeric";
	final static String REGIONAL_PRICE_NUMERIC = "regionalPriceNumeric";
	final static String TYPE = "type";
	final static String QTY = "qty";
	/**
	 * Key that carries the purchase token in the JSON sent to CALLBACK_FUNCTION. It is used
	 * alongside NAME.
	 */
	private final static String TOKEN = "token";
	/**
	 * Becomes true only after IabHelper setup succeeds. Until then consumeItem only logs, and
	 * tryToConsume does nothing.
	 */
	public static boolean billingSetupOk = false;

	// JS callback constants
	private static final String CALLBACK_FUNCTION = "paymentsObj.grantItem";
	/**
	 * Sent with "piggy" when a piggy purchase fails, and with an empty string otherwise.
	 * consumeFinish also sends it when a token was already granted and the new purchase flow is
	 * on.
	 */
	public static final String PURCHASE_FAIL_CALLBACK_FUNCTION = "paymentsObj.purchaseFailed";
	/**
	 * Receives one JSON object per active subscription found in the inventory, holding productId,
	 * orderId and purchaseToken.
	 */
	private static final String SUBSCRIPTIONS_CALLBACK_FUNCTION = "subscriptionsObj.checkAndGrantItems";
	/**
	 * Sent with an empty argument when an inventory pass reports no active subscription.
	 */
	private static final String SUBSCRIPTIONS_MISSING_CALLBACK= "subscriptionsObj.clientSubscriptionInactive";

	/**
	 * Prepended to each pkgInfo name to form the store SKU. getLocaleInfo strips it again. The
	 * subscription SKUs already start with it, so stripping also works for them:
	 * "in.mellavo.wordtrip.subscription.bursthint5" becomes "subscription.bursthint5".
	 */
	private static final String PACKAGE_PREFIX = "in.mellavo.wordtrip.";
	/**
	 * Request code handed to launchPurchaseFlow for every purchase.
	 */
	private static final int BUY_REQ_CODE = 10001;

	/**
	 * purchaseComplete and purchaseGranted together gate attemptConsumeItem. A retry is scheduled
	 * only while a purchase result has arrived (complete) and consumeFinish has not yet marked it
	 * granted. purchaseGranted starts true, so no retry can be scheduled before the first
	 * purchase.
	 */
	private static boolean purchaseComplete = false;
	private static boolean purchaseGranted = true;
	/**
	 * Maps each granted purchase token to true. consumeFinish and the new-flow path check it so
	 * that a token is granted at most once.
	 */
	private static JSONObject userPurchases = new JSONObject();
	/**
	 * Queue of purchase JSON strings, each read with Purchase.getObjFromJson. consumeItem always
	 * works on index 0, and savePurchaseInfo removes it.
	 */
	private static JSONArray purchasesToGrant = new JSONArray();
	/**
	 * purchaseList and signatureList are parallel arrays: index i of each describes the same
	 * purchase. Every loop over them stops at the shorter length, and updatePurchaseList filters
	 * both together to keep them aligned.
	 */
	private static JSONArray purchaseList = new JSONArray();
	private static JSONArray signatureList = new JSONArray();
	/**
	 * curPkgSku, pkgTypeStr and curPuzzle are set by startPurchase. They are attached to the
	 * tracking events of whatever purchase is in progress.
	 */
	private static String curPkgSku = "";
	private static float purchasePrice = 0;
	private static String pkgTypeStr = "";
	private static String curPuzzle = "";
	/**
	 * Currency code reported to Analytics with the catalog's numeric (USD table) prices. It is
	 * separate from localCurrency.
	 */
	public static String currency = "USD";
	/**
	 * Type value given to every subscriptionsInfo entry. pkgInfo entries take their type from
	 * their third field instead.
	 */
	private static final int PKG_TYPE_SUB = 10;
	/**
	 * Set per purchase by startPurchase. The subscription flag turns on the early-return branch in
	 * the purchase listener, and the piggy flag picks the argument of the failure callback.
	 */
	private static boolean subscriptionPurchaseFlowStarted = false;
	private static boolean piggyPurchaseFlowStarted = false;
	/**
	 * Obtained in the constructor. Its isNewPurchaseFlowEnabled value decides whether a purchase
	 * is granted before or after consumption.
	 */
	private static Game game;


	/**
	 * Both maps are keyed by full SKU. PACKAGES keeps the built-in catalog. PACKAGES_LOCALE holds
	 * reparsed copies that the price query overwrites, so store prices never change PACKAGES.
	 */
	public static final HashMap<String, JSONObject> PACKAGES = new HashMap<String, JSONObject>();
	public static final HashMap<String, JSONObject> PACKAGES_LOCALE = new HashMap<String, JSONObject>();

	// name:productId:type:qty:price:currency
	static final String[] pkgInfo = {
			"coins_200:0:1:200:0.99:$", 
			"coins_500:0:1:500:1.99:$",
			"coins_800:0:1:800:2.99:$",
			"coins_1600:0:1:1600:4.99:$", 
			"coins_4100:0:1:4100:9.99:$", 
			"coins_10000:0:1:10000:19.99:$",
			"coins_bubblepop:0:1:250:0.99:$",
			"spins_60:0:2:60:1.99:$",
			"no_ads:0:3:1:1.99:$",
			"no_ads_1:0:3:1:1.49:$",
			"no_ads_2:0:3:1:0.99:$",
			"piggy_regular:0:1:800:1.99:$",
			"piggy_bronze:0:1:1600:3.99:$",
			"piggy_silver:0:1:4100:6.99:$",
			"piggy_gold:0:1:10000:14.99:$",
			"piggy_crystal:0:1:25000:29.99:$",
			"piggy_emerald:0:1:40000:49.99:$", 
			"bundle_1:0:11:1:5.99:$",
			"bundle_2:0:11:1:11.99:$",
			"bundle_3:0:11:1:24.99:$",
			"bundle_4:0:11:1:39.99:$"
			};
	
	/**
	 * Currency code taken from the SKU details during the price query. covertToRegionalCurrency
	 * passes it to Currency.getInstance, which throws for a code it does not know.
	 */
	public static String localCurrency = "USD";
	/**
	 * Each entry has three fields: full SKU, USD price and currency symbol. The constructor gives
	 * every one of them type 10 and quantity 1.
	 */
	static final String[] subscriptionsInfo = {
			// "name:price:currency"
				"in.mellavo.wordtrip.subscription.bursthint5:4.99:$",
				"in.mellavo.wordtrip.subscription.bursthint3:2.99:$",
				"in.mellavo.wordtrip.subscription.bursthint_monthly_12:11.99:$",
				"in.mellavo.wordtrip.subscription.puz_monthly_12:11.99:$",
				"in.mellavo.wordtrip.subscription.puz_yearly_52:49.99:$",
				"in.mellavo.wordtrip.subscription.puz_weekly_5:4.99:$",
				"in.mellavo.wordtrip.subscription.puz_weekly_6flc:4.99:$",
				"in.mellavo.wordtrip.subscription.puz_weekly_8flc:4.99:$",
				"in.mellavo.wordtrip.subscription.puz_monthly_6flc:11.99:$",
				"in.mellavo.wordtrip.subscription.puz_monthly_8flc:11.99:$",
				"in.mellavo.wordtrip.subscription.puz_yearly_6flc:49.99:$",
				"in.mellavo.wordtrip.subscription.puz_yearly_8flc:49.99:$"
		};

	/**
	 * Set true by the purchase listener when a known SKU is bought successfully.
	 */
	public boolean purchaseSuccess = false;
	/**
	 * -1 means no queued grant is in progress. consumeItem sets it to 0 before granting the head
	 * of purchasesToGrant, and savePurchaseInfo removes that entry and resets it to -1.
	 */
	private int curPurchaseIndex = -1;

	/**
	 * Set only after a successful price query. Until then getLocaleInfo returns an empty string.
	 */
	public static boolean didQueryInventoryFinish = false;
	
    // In-app billing helper
    public IabHelper mHelper;

    /**
     * Singleton instance. The listeners reach it for save() and mHelper.
     */
    private static Payments payments;
    /**
     * Handles the result of launchPurchaseFlow. It either records a failure, force-consumes an
     * already-owned item, or grants and consumes a new purchase, depending on the response and the
     * flow flags.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.i("WordTrip", "Purchase result:" + result + ";"
					+ result.isFailure());
			String sku = "";

			if (purchase != null) {
				sku = purchase.getSku();
				purchase.getOrderId();
				purchase.getOriginalJson();
				purchase.getSignature();

				Log.i("WordTrip", "Purchase result pkg info: " + sku);
			}

			// In the subscription flow, response -1008 only records success or failure, based on
			// response code 0. It then returns with no grant and no failure callback.
			if (subscriptionPurchaseFlowStarted
					&& result.getResponse() == -1008) {
				if (result.getResponseCode() == 0) {
					Track.trackCounter("store", pkgTypeStr,
							"purchase", "success", ""
									+ result.getResponse(), ""
									+ result.getResponseCode(), curPuzzle, "1",
							"");
				} else {
					Track.trackCounter("store", pkgTypeStr,
							"purchase", "fail", ""
									+ result.getResponse(), ""
									+ result.getResponseCode(), curPuzzle, "1",
							"");
				}
				return;
			}

			if (result.isFailure()) {
				// handle error
				if (result.getResponse() == 7) { // Item already owned
					
					purchaseComplete = true;
					purchaseGranted = false;
					try {
						for (int i = 0; i < purchaseList.length() && i < signatureList.length(); i++) {

							JSONObject purchaseJson = new JSONObject("" + purchaseList.get(i));
							String skuId = purchaseJson.getString("productId");

							if (skuId.equals(curPkgSku)) {
								// The purchase is rebuilt with item type "inapp" from the stored
								// JSON and signature at the same index.
								Purchase ownedPurchase = new Purchase("inapp", "" + purchaseList.get(i), ""
										+ signatureList.get(i));
								mHelper.consumeAsync(ownedPurchase,
										mConsumeFinishedListener);
								Track.trackCounter("debug",
										"store_check",
										"force_consume", "" + curPkgSku,
										"click", "", curPuzzle, "1", "");
								Util.showMessage("Something went wrong. Please try again.");
								break;
							}
						}
					} catch (Exception e) {
						consumeItem();
						Analytics.logException(e);
					}
				}
				Log.i("WordTrip", "Purchase failed" + purchase
						+ " Response Code:" + result.getResponseCode());
				Track.trackCounter("store", pkgTypeStr,
						"purchase", "fail", ""
								+ result.getResponse(), ""
								+ result.getResponseCode(), curPuzzle, "1", "");
				Util.sendJSCallBack(PURCHASE_FAIL_CALLBACK_FUNCTION,piggyPurchaseFlowStarted ? "piggy":"");
			} else {
				// Marks the purchase complete but not granted. If consumption then fails,
				// attemptConsumeItem can schedule a retry.
				purchaseComplete = true;
				purchaseGranted = false;

				// getQty returns 0 for a SKU missing from PACKAGES, so an unknown product is only
				// recorded as a failure and nothing is granted.
				int qty = getQty(sku);
				if (qty != 0) {
					
					Track.trackCounter("store", pkgTypeStr,
							"purchase", "success", ""
									+ result.getResponse(), ""
									+ result.getResponseCode(), curPuzzle, "1", "");

					purchaseSuccess = true;

					Log.i("WordTrip", "Purchase success callback rcvd.");
					Analytics.syncFabricEvent("wotr_purchase", "success");
					
					String token = "";
					if(purchase != null){
						try {
							token = purchase.getToken();
						} catch (Exception e) {
							Analytics.logException(e);
						}
					}

					try {
						// With the new flow, the grant callback is sent here unless userPurchases
						// already holds the token. purchaseGranted is set true first, so
						// savePurchaseInfo records the token; consumeItem then continues. Without
						// the new flow only consumeItem runs, and consumeFinish grants after
						// consumption. Any exception still reaches consumeItem.
						if(game.isNewPurchaseFlowEnabled() == 1){
							purchaseGranted = true;
							purchaseComplete = false;
							if(!userPurchases.has(token)){
								try {
									JSONObject pkg = new JSONObject();
									pkg.put(NAME, sku);
									pkg.put(TOKEN,token);
									Util.sendJSCallBack(CALLBACK_FUNCTION, pkg.toString());
								} catch (Exception e) {
									Analytics.logException(e);
								}
							}
							savePurchaseInfo(token);
							consumeItem();
						}else{
							consumeItem();
						}
					} catch (Exception e) {
						consumeItem();
						Analytics.logException(e);
					}

					try {
						if(purchase!=null){
							// Older stored entries for this SKU are dropped before the new
							// signature and JSON are appended. The two appends keep the arrays
							// aligned at the same index.
							updatePurchaseList(purchase.getSku());
							signatureList.put(purchase.getSignature());
							purchaseList.put(purchase.getOriginalJson());
						}
						payments.save();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Log.i("WordTrip", "Purchase failed");
					Track.trackCounter("store", pkgTypeStr,
							"purchase", "fail", ""
									+ result.getResponse(), ""
									+ result.getResponseCode(), curPuzzle, "1", "");
				}
			}

		}
	};
	
	// receivedSKUListener  
	IabHelper.QueryInventoryFinishedListener mReceivedSKUListener = new IabHelper.QueryInventoryFinishedListener() {

		// Copies the store's display price and numeric local price into each PACKAGES_LOCALE
		// entry. An exception for one SKU skips only that SKU.
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			Log.i("WordTrip", "On query (sku) inventory finished:" + result
					+ ";" + result.isFailure() + ";" + inventory);
			if (inventory != null) {
				Log.i("WordTrip", "(sku) Inventory purchase is not null");
			}

			// Is it a failure?
			if (result.isFailure()) {
				Track.trackCounter("debug", "inventory",
						"fail", "query", "", "", curPuzzle, "1", "");
				Log.i("WordTrip", "Failure in querying (sku) inventory");

			} else {
				Log.i("WordTrip", "Inventory: (sku)" + inventory.toString());
				for (String pkg : PACKAGES_LOCALE.keySet()) {
					try {

						JSONObject pkgObj = PACKAGES_LOCALE.get(pkg);
						// Price micros are divided by one million. For example, 1990000 becomes
						// 1.99.
						BigDecimal localCurrencyPrice = new BigDecimal(inventory.getSkuDetails(pkg).getPriceAmountMicros() / 1000000.0f);
						String price = inventory.getSkuDetails(pkg).getPrice();
						// Replaces an "Rs." prefix with the rupee sign and turns non-breaking
						// spaces into plain spaces before the price is stored.
						price = price.replace("Rs.", "\u20b9");
						price = price.replace("\u00a0"," ");
						pkgObj.put(PRICE, price);
						pkgObj.put(REGIONAL_PRICE_NUMERIC, localCurrencyPrice.floatValue());

						// Overwritten for every SKU, so the value read from the last SKU processed
						// is the one that remains.
						localCurrency = inventory.getSkuDetails(pkg).getPriceCurrencyCode();
						// update shared variable
						PACKAGES_LOCALE.put(pkg, pkgObj);
						Log.i("WordTrip", "Inventory: " + pkg + ";" + price);
						
					} catch (Exception e) {
						Analytics.logException(e);
					}
				}

				didQueryInventoryFinish = true;	
			}

		}
	};

	// receivedInventoryListener - get list of product (that the user has previously purchased)
	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		// Walks PACKAGES looking for owned purchases. It skips SKUs that are not owned or whose
		// purchase state is not 0, reports active subscriptions, and starts consumption of at most
		// one other item per pass.
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			Log.i("WordTrip", "On query inventory finished:" + result + ";"
					+ result.isFailure() + ";" + inventory);
			if (inventory != null) {
				Log.i("WordTrip", "Inventory purchase is not null");
			}

			// Is it a failure?
			if (result.isFailure()) {
				Track.trackCounter("debug", "inventory",
						"fail", "query", "", "", curPuzzle, "1", "");
				Log.i("WordTrip", "Failure in querying inventory");
				// On query failure, a retry is scheduled only if a purchase is complete but not
				// yet granted.
				attemptConsumeItem();
			} else {
				boolean consumedInvItem = false;
				boolean isSubsActive = false;

				for (String pkg : PACKAGES.keySet()) {
					// check information about the pkg
					int qty = getQty(pkg);

					Purchase purchase = inventory.getPurchase(pkg);
					if (purchase == null) {
						continue;
					}
					
					Log.i("WordTrip", "Purchase state:" + purchase.getPurchaseState() + ";" + purchase.getItemType() + ";"  + purchase.getOriginalJson() + ";");

					if (purchase.getPurchaseState() != 0) {

						Track.trackCounter("debug",
								"store_check", "rec_inv", pkg,
								"fail", "", curPuzzle, "1", "");
						continue;
					}

					// Active subscriptions are reported through the subscriptions callback and are
					// never consumed.
					if (purchase.getItemType() == "subs" && pkg.contains("subscription")) {
						isSubsActive = true;
						try {
							JSONObject subscriptionData = new JSONObject();
							subscriptionData.put("productId", pkg);
							subscriptionData.put("orderId", purchase.getOrderId());
							subscriptionData.put("purchaseToken", purchase.getToken());

							Track.trackCounter("debug", "subscription_active", pkg, purchase.getOrderId(), "", "", curPuzzle, "1", "");								
							Util.sendJSCallBack(SUBSCRIPTIONS_CALLBACK_FUNCTION, subscriptionData.toString());

						} catch (Exception e) {
							e.printStackTrace();
						}

						continue;
					}

					Track.trackCounter("debug",
							"store_check", "rec_inv", pkg,
							"success", "", curPuzzle, "1", "");

					Track.trackCounter("debug", "inventory",
							"consume", "" + qty, "", "", curPuzzle,
							"1", "");

					Log.i("WordTrip", "Attempting to consume asynchronously:" + purchase.getSku());

					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					
					consumedInvItem = true;
			
					// Only one item is consumed per pass. A successful consume goes through
					// verifyFromServer and consumeFinish, which calls consumeItem again, and that
					// runs a fresh query to pick up the next item.
					break;
				}

				if (!isSubsActive){
					Util.sendJSCallBack(SUBSCRIPTIONS_MISSING_CALLBACK,"");
				}
				
				if (consumedInvItem) {
					return;
				}
			}
		}
	};
	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// A response of 0 drops the stored entries for the SKU, saves, and grants through
		// verifyFromServer. Any other response records the failure and may schedule a retry.
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			int responseCode = result.getResponse();
			Log.i("WordTrip", "Purchase consume res:" + responseCode);
			if (responseCode == 0) {
				updatePurchaseList(purchase.getSku());
				payments.save();
				Track.trackCounter("debug",
						"store_check", "con_finish", purchase.getSku(),
						"success", "", curPuzzle, "1", "");
				verifyFromServer(purchase);

				if (purchase != null) {
					purchase.getSku();
					purchase.getOrderId();
					purchase.getOriginalJson();
					purchase.getSignature();
				}
			} else {
				Track.trackCounter("debug",
						"store_check", "con_finish", purchase.getSku(),
						"fail", "", curPuzzle, "1", "");
				attemptConsumeItem();
				Track.trackCounter("debug", "inventory",
						"fail", "consume", "", "", curPuzzle, "1", "");
				Log.i("WordTrip",
						"Failure in consuming product:" + result.getResponse()
								+ "; " + result.getMessage());
			}

		}
	};

	private static Activity activity;

	/**
	 * Must run before get(), because the constructor hands this activity to IabHelper and Game.
	 */
	public static void setActivity(Activity act) {
		activity = act;
	}

	/**
	 * Builds both catalogs, binds the game, then starts billing setup. Once setup succeeds, it
	 * queries prices for every SKU and runs consumeItem to deliver any grant left over from an
	 * earlier session.
	 */
	private Payments() {

		// Load the JSON packages
		try {

			for (int ii = 0; ii < pkgInfo.length; ii++) {
				// Example: "coins_200:0:1:200:0.99:$" gives SKU in.mellavo.wordtrip.coins_200 with
				// type 1, qty 200, numeric price 0.99 and display price "$ 0.99".
				String[] pInfo = pkgInfo[ii].split(":");
				JSONObject pkg = new JSONObject();
				String productId = pInfo[1];
				String typeStr = pInfo[2];
				String qtyStr = pInfo[3];
				String priceStr =  pInfo[4];
				String currencySymbol = pInfo[5];
				String productName = PACKAGE_PREFIX + pInfo[0];
				
				pkg.put(NAME, productName);
				pkg.put(TYPE, Integer.parseInt(typeStr)); 
				pkg.put(QTY, Integer.parseInt(qtyStr));
				pkg.put(PRICE_NUMERIC, Float.parseFloat(priceStr));
				pkg.put(PRICE, currencySymbol + " " + priceStr);
				pkg.put(REGIONAL_PRICE_NUMERIC, Float.parseFloat(priceStr));
				
				PACKAGES.put(productName, pkg);
				// Serializing and reparsing gives PACKAGES_LOCALE its own copy, independent of the
				// PACKAGES object.
				PACKAGES_LOCALE.put(productName, new JSONObject(pkg.toString()));
			}
			
			//Add pkg for subscriptions
			for (int ii = 0; ii < subscriptionsInfo.length; ii++) {
				String[] pInfo = subscriptionsInfo[ii].split(":");
				JSONObject pkg = new JSONObject();
				String productName = pInfo[0];
				String priceStr =  pInfo[1];
				String currencySymbol = pInfo[2];
				
				pkg.put(NAME, productName);
				pkg.put(TYPE, PKG_TYPE_SUB); 
				pkg.put(QTY, 1);
				pkg.put(PRICE_NUMERIC, Float.parseFloat(priceStr));
				pkg.put(PRICE, currencySymbol + " " + priceStr);
				pkg.put(REGIONAL_PRICE_NUMERIC, Float.parseFloat(priceStr));
				
				PACKAGES.put(productName, pkg);
				PACKAGES_LOCALE.put(productName, new JSONObject(pkg.toString()));
			}
			if (!Game.isContextSet()) {
				Game.setContext(activity);
			}
			game = Game.get();
			
		} catch (Exception e) {
			Log.i("WordTrip", "Exception with pkg declaration");
			Analytics.logException(e);
		}
		
		// Initialise the in-app helper
		try {
			String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
			mHelper = new IabHelper(activity, base64EncodedPublicKey);

			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						Log.d("WordTrip", "In-app Billing setup failed: "
								+ result);
					} else {
						Log.d("WordTrip", "In-app Billing is set up OK");
						ArrayList<String> skuList = new ArrayList<String>();
						for (String pkg : PACKAGES.keySet()) {
							skuList.add(pkg);
							Log.i("WordTrip", "Sku list:" + pkg);
						}
						billingSetupOk = true;
						// Passes true together with the SKU list so that details for every catalog
						// SKU reach mReceivedSKUListener.
						mHelper.queryInventoryAsync(true, skuList,
								mReceivedSKUListener);
						
						
						//do the pending transaction grant to user
						consumeItem();
						
					}
				}
			});
		} catch (Exception e) {
			Analytics.logException(e);
		}

	}

	/**
	 * Returns one "name:type:qty:price:priceNumeric:regionalPriceNumeric;" record per locale
	 * entry, with the prefix removed. For example, coins_200 before any store update gives
	 * "coins_200:1:200:$ 0.99:0.99:0.99;". If an exception occurs, the records built so far are
	 * returned.
	 */
	public static String getLocaleInfo() {

		Log.i("WordTrip","Getting pricing locale info");
		String localePackageInfo = "";
		if(didQueryInventoryFinish){
			try {
				for (String pkg : PACKAGES_LOCALE.keySet()) {
					JSONObject pkgObj = PACKAGES_LOCALE.get(pkg);
					String pkgName = pkg.substring(PACKAGE_PREFIX.length());
	
					String pkgType = "" + pkgObj.getInt(TYPE);
					String pkgQty = "" + pkgObj.getInt(QTY);
					String pkgPriceNumeric = "" +	(float) pkgObj.getDouble(PRICE_NUMERIC);
					String pkgRegPriceNumeric = "" + (float) pkgObj.getDouble(REGIONAL_PRICE_NUMERIC);
					String pkgPrice = pkgObj.getString(PRICE);
					localePackageInfo = localePackageInfo + pkgName + ":" + pkgType + ":" + pkgQty + ":" + pkgPrice + ":" + pkgPriceNumeric + ":" + pkgRegPriceNumeric + ";";
				}
				
			} catch (Exception e) {
				Analytics.logException(e);
				Log.i("WordTrip","Exception while getting locale info");
			}
		}
		return localePackageInfo;

	}

	/**
	 * Returns 0 for a SKU missing from PACKAGES or an entry without a type.
	 */
	public static int getPkgType(String pkg) {
		int type = 0;
		JSONObject pkgObj = PACKAGES.get(pkg);
		if (pkgObj != null) {
			try {
				type = pkgObj.getInt(TYPE);
			} catch (Exception e) {
				Analytics.logException(e);
			}
		}
		return type;
	}

	private static float getNumericPrice(String pkg) {
		float pkgPrice = 0;
		JSONObject pkgObj = PACKAGES.get(pkg);
		if (pkgObj != null) {
			try {
				pkgPrice = (float) pkgObj.getDouble(PRICE_NUMERIC);
			} catch (Exception e) {
				Analytics.logException(e);
			}
		}
		return pkgPrice;
	}

	/**
	 * Returns 0 for an unknown SKU. The purchase listener treats that 0 as a failed purchase.
	 */
	private static int getQty(String pkg) {
		int qty = 0;
		JSONObject pkgObj = PACKAGES.get(pkg);
		if (pkgObj != null) {
			try {
				qty = pkgObj.getInt(QTY);
			} catch (Exception e) {
				Analytics.logException(e);
			}
		}
		return qty;
	}

	/**
	 * The instance is created on first call. load() then replaces the empty static defaults with
	 * stored data.
	 */
	public static Payments get() {
		if (payments == null) {
			payments = new Payments();
			payments.load();
		}
		return payments;
	}

	/**
	 * Assigns the four stored collections in order. A missing key stops it part-way, so
	 * collections assigned earlier keep their loaded values and later ones keep their defaults.
	 */
	private boolean load() {
		boolean isLoaded = false;

		try {
			String str = Cocos2dxLocalStorage.getItem("wotr_native_payments.json");
			JSONObject pay = new JSONObject(str);
			userPurchases = pay.getJSONObject("userPurchases");
			purchasesToGrant = pay.getJSONArray("purchasesToGrant");
			purchaseList = pay.getJSONArray("purchaseList");
			signatureList = pay.getJSONArray("signatureList");

			isLoaded = true;
		} catch (Exception e) {
			Log.i("WordTrip","No data for payments yet.");
		}
		return isLoaded;
	}

	/**
	 * Writes all four collections under the same key that load() reads. It returns false if
	 * serialization or storage throws.
	 */
	public boolean save() {
		boolean saveDone = false;

		try {
			JSONObject pay = new JSONObject();
			pay.put("userPurchases", userPurchases);
			pay.put("purchasesToGrant", purchasesToGrant);
			pay.put("purchaseList",purchaseList);
			pay.put("signatureList",signatureList);
			Cocos2dxLocalStorage.setItem("wotr_native_payments.json",pay.toString());
			saveDone = true;
		} catch (Exception e) {
			Analytics.logException(e);
		}

		return saveDone;
	}

	/**
	 * Records the purchase context, then opens the store flow on the UI thread. A SKU missing from
	 * PACKAGES throws at the quantity lookup, so no flow is launched and only the exception is
	 * logged.
	 */
	public static void startPurchase(final String pkg, final String pkgTypeS, final String puzzleId) {
		Log.i("WordTrip","Attempting to purchase:" + pkg);
		
		pkgTypeStr = pkgTypeS;
		curPuzzle = puzzleId;

		curPkgSku = pkg;

		// get bundle and then launch
		try {
			JSONObject pkgObj = PACKAGES.get(pkg);
			int qty = pkgObj.getInt(QTY);
			int pkgType = pkgObj.getInt(TYPE);

			Log.i("WordTrip","Attempting to purchase:" + qty + "; " + pkg);

			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {

						
						// The subscription check comes first, so a subscription SKU never sets the
						// piggy flag.
						if (pkgTypeS.equals("subscription")) {
							subscriptionPurchaseFlowStarted = true;
							piggyPurchaseFlowStarted = false;
						} else if (curPkgSku.contains("piggy")) {
							piggyPurchaseFlowStarted = true;
							subscriptionPurchaseFlowStarted = false;
						} else {
							subscriptionPurchaseFlowStarted = false;
							piggyPurchaseFlowStarted = false;
						}

						// Passes User.getPurchaseToken(qty) as the final argument of
						// launchPurchaseFlow.
						payments.mHelper.launchPurchaseFlow(activity, pkg,
								BUY_REQ_CODE, payments.mPurchaseFinishedListener, User.getPurchaseToken(qty));
					} catch (Exception e) {
						Analytics.logException(e);
					}
				}
			});
			// Runs right after the flow is posted, before the user has finished buying.
			Analytics.purchaseBegin(getNumericPrice(pkg),currency,pkg,""+pkgType,pkg);		
		} catch (Exception e) {
			Analytics.logException(e);
			Log.d("WordTrip", "Failure in purchase attempt");

		}

	}
	
	/**
	 * Rebuilds both parallel arrays without the entries for productId. If parsing throws, the old
	 * arrays stay unchanged.
	 */
	private void updatePurchaseList(String productId){
		try {
			JSONArray updatedPurchases = new JSONArray();
			JSONArray updatedSignature = new JSONArray();
			
			for (int i = 0; i < purchaseList.length() && i < signatureList.length(); i++) {
				// Check if purchase is for the same item
				JSONObject purchaseJson = new JSONObject(purchaseList.get(i) + "");
				String skuId = purchaseJson.getString("productId");

				if (!productId.equals(skuId)) {
					updatedPurchases.put(purchaseList.get(i));
					updatedSignature.put(signatureList.get(i));
				} 
			}
			
			purchaseList = updatedPurchases;
			signatureList = updatedSignature;
		} catch (Exception e) {
			Analytics.logException(e);
		}
	}
	
	

	/**
	 * With no index in progress, the whole queue is cleared. Otherwise the entry at
	 * curPurchaseIndex is removed: [A,B,C] at index 0 becomes [B,C], and a single-entry queue
	 * becomes empty because the copy loop needs more than one entry. The token is recorded and
	 * saved only while purchaseGranted is true.
	 */
	private void savePurchaseInfo(String token) {
		try {

			if (curPurchaseIndex == -1) {
				purchasesToGrant = new JSONArray();
			} else {
				JSONArray updatedPurchases = new JSONArray();
				int pendingCount = purchasesToGrant.length();
				if (pendingCount > 1) {
					for (int i = 0; i < pendingCount; i++) {
						if (i != curPurchaseIndex) {
							updatedPurchases.put(purchasesToGrant.get(i));
						}
					}
				}
				purchasesToGrant = updatedPurchases;

				curPurchaseIndex = -1;
			}
			if(purchaseGranted){
				userPurchases.put(token, true);
				payments.save();
			}
		} catch (Exception e) {
			Analytics.logException(e);
		}
	}

	/**
	 * Grants the first pending purchase, or else queries the inventory for unconsumed purchases.
	 */

	public synchronized void consumeItem() {
		
		// Without billing setup nothing is attempted, and the pending queue stays as stored.
		if (!billingSetupOk) {
			Log.i("WordTrip","Billing setup not ok when attempting to consume item.");
		} else {

			Log.i("WordTrip", "Attempting to consume item:" + Util.getCurrentTimestampMs());

			if (purchasesToGrant.length() > 0) {
				Log.i("WordTrip", "Attempting pending verification from server");
				// The head of the queue is granted first. The early return keeps the inventory
				// from being queried while grants are pending. If parsing fails, control falls
				// through to the inventory query and the entry stays queued.
				curPurchaseIndex = 0;

				try {
					Purchase purchase = Purchase.getObjFromJson(purchasesToGrant.getString(curPurchaseIndex));

					Log.i("WordTrip", "Purchase data after parsing:" + purchase);
					Track.trackCounter("debug",
							"store_check",
							"pending_txn", purchase.getSku(),
							"" + purchasesToGrant.length(), "", curPuzzle, "1",
							"");
					verifyFromServer(purchase);

					return;
				} catch (Exception e) {
					Analytics.logException(e);
				}

			}

			try {
				Track.trackCounter("debug","store_check", "no_pending_txn", "", "", "", curPuzzle, "1","");

				mHelper.queryInventoryAsync(mReceivedInventoryListener);
			} catch (Exception e) {
				Analytics.logException(e);
				Log.d("WordTrip", "Failed to consume item:" + e.getMessage());
			}

			Log.i("WordTrip","Consume item method done:" + Util.getCurrentTimestampMs());
		}
	}

	// tryToConsume - try to consume items from last shutdown.
	public static void tryToConsume() {
		// Runs only after the instance exists, billing is set up and Util.initJSComplete is true,
		// so grants are not sent before the script side is ready.
		if (payments != null && billingSetupOk && Util.initJSComplete) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					payments.consumeItem();
				}
			});
		}
	}

	/**
	 * Schedules consumeItem on the UI thread after 2000 ms, but only between a purchase result and
	 * its grant. Each call creates its own Timer.
	 */
	private void attemptConsumeItem() {

		if (purchaseComplete && !purchaseGranted) {
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					try {
						Log.i("WordTrip", "attempt consume item");
						activity.runOnUiThread(new Runnable() {
							public void run() {

								consumeItem();
							}
						});
					} catch (Exception e) {
						Analytics.logException(e);
					}

				}

			}, 2000);

		} else {

			Log.d("WordTrip", "Unable to schedule " + purchaseComplete + ","
					+ purchaseGranted);
		}

	}

	/**
	 * Passes the purchase straight to consumeFinish along with its SKU.
	 */
	private void verifyFromServer(Purchase purchase) {
		consumeFinish(purchase.getSku(), purchase);
	}

	/**
	 * Sends the grant callback for a token not yet in userPurchases. If the token is already
	 * granted and isNewPurchaseFlowEnabled is nonzero, it sends the failure callback instead.
	 * Otherwise it only records the duplicate. It saves a new token and then calls consumeItem to
	 * continue draining.
	 */
	private synchronized void consumeFinish(String product, Purchase purchase) {

		Log.i("WordTrip", "Purchased and consumed sku:" + product);

		try {
			purchaseGranted = true;
			purchaseComplete = false;
			String token = purchase.getToken();
			Log.i("WordTrip","Token for purchase:" + token);
			boolean granted = userPurchases.has(token);
			if(!granted || game.isNewPurchaseFlowEnabled() != 0){
				try {
					if(!granted){
						JSONObject pkg = new JSONObject();
						pkg.put(NAME, product);
						pkg.put(TOKEN, token);
						Util.sendJSCallBack(CALLBACK_FUNCTION, pkg.toString());
					}else{
						Util.sendJSCallBack(PURCHASE_FAIL_CALLBACK_FUNCTION,"");				
					}


					Track.trackCounter("debug", "store_check", "coin_grant", product,
							"native_side", "", curPuzzle, "1", "");

					Analytics.syncFabricEvent("wotr_purchase", "granted");
					Log.d("WordTrip", "native callback for cash grant:" + product + ";" + token);

				} catch (Exception e) {
					Analytics.logException(e);
					// If the callback throws, purchaseGranted becomes false, so savePurchaseInfo
					// still removes the queue entry but does not record the token.
					purchaseGranted = false;
					Track.trackCounter("store", pkgTypeStr,
							"grant", "" + purchase.getOrderId(),
							"error", "", curPuzzle, "1", "");
					Log.i("WordTrip","Something went wrong with the purchase index");
				}
				consumeFinishTracking(product, purchase, true);
			}else{
				Log.i("WordTrip","Grant already made for purchase token");
				Track.trackCounter("store", pkgTypeStr, "grant","" + purchase.getOrderId(), "error", "granted", curPuzzle, "1", "");
				Track.trackCounter("debug","store_check", "grant_error", product,"already_granted", "", curPuzzle, "1", "");
			}
						
			if(!granted){
				savePurchaseInfo(token);
			}
			// The chain of consumeItem, verifyFromServer and consumeFinish ends once the queue is
			// empty and the inventory has nothing left to consume.
			consumeItem();

		} catch (Exception e) {

			Track.trackCounter("store", pkgTypeStr, "grant",
					"" + purchase.getOrderId(), "error_save", "" + e,
					curPuzzle, "1", "");

			Log.i("WordTrip", "Failure in purchase grant:" + e);
		}

	}

	/**
	 * Sends the purchase to Analytics and to tracking with catalog price, type and order data.
	 * consumeFinish always passes true.
	 */
	private void consumeFinishTracking(String product, Purchase p, boolean isSuccess) {

		if (isSuccess) {
			Analytics.purchase(isSuccess,
					getNumericPrice(product),
					currency,
					product,
					"" + getPkgType(product),
					product,
					p.getOrderId(),
					p.getOriginalJson(),
					p.getSignature()
					);
			Track.trackCounter("store", pkgTypeStr, "grant",
					"" + p.getOrderId(), product, "", curPuzzle, "1", "");
		} else {

			Track.trackCounter("debug", "inventory",
					"fail", "consume", "", "", curPuzzle, "1", "");

		}
	}
	
	/**
	 * Formats the amount with the default locale's number format but in localCurrency's currency.
	 */
	public static String covertToRegionalCurrency(float floatValue){
		Currency currency = Currency.getInstance(localCurrency);
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		nf.setCurrency(currency);
		return nf.format(floatValue);
	}
	
	/**
	 * Always formats in US style, so 1.99f becomes "$1.99".
	 */
	public static String covertToUSCurrency(float floatValue){
		NumberFormat nfUS = NumberFormat.getCurrencyInstance(Locale.US);
		return nfUS.format(floatValue);
	}

}
