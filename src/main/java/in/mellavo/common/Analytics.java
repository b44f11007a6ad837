/*
 * Sends the game's analytics through static methods to Firebase Analytics, Crashlytics, Adjust,
 * Tapjoy and the Facebook app events logger. All of these methods share one stored activity and
 * two Firebase handles. init must run before any method that uses those handles. Only the Activity
 * overload of init stores the activity that installEvent, triggerAdjustCustomEvent and purchase
 * read. Most methods pack their arguments into a Bundle under fixed keys and log one named event.
 * The Adjust helpers add the same game, client and build partner parameters. Two of the Adjust
 * helpers record a flag in shared preferences, so their event is sent once per refId.
 */
package in.mellavo.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tapjoy.Tapjoy;

import in.mellavo.PSPNGameSpecific;
import in.mellavo.Track;
import in.mellavo.Util;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

public class Analytics {
	/**
	 * Set only by init(Activity). installEvent, triggerAdjustCustomEvent and purchase all depend
	 * on it.
	 */
	private static Activity activity;
	private static FirebaseAnalytics mFirebaseAnalytics;
    private static FirebaseCrashlytics crashlytics;
	
	/**
	 * Failures from getInstance are swallowed, which leaves any handle not yet assigned as it was.
	 * The activity is stored either way.
	 */
	public static void init(Activity activity){
		try{
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
	        crashlytics = FirebaseCrashlytics.getInstance();
	    }
	    catch(Exception e){
	    	
	    }
		Analytics.activity = activity;
	}

	/**
	 * Sets the same two handles as the Activity overload but leaves the stored activity untouched.
	 */
	public static void init(Context context){
		try{
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
			crashlytics = FirebaseCrashlytics.getInstance();
		}
		catch(Exception e){
			
		}
	}
	
	/**
	 * Fetches the Crashlytics instance itself instead of using the field, so it does not depend on
	 * init. Any failure while recording is swallowed.
	 */
	public static void logException(Exception e){
		try{
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		catch(Exception ex){
			
		}
	}
	
	/** When the app gets opened by user explicitly. Important to call this after initializing Analytics. */ 
	public static void setAppOpen(){
		Bundle bundle = new Bundle();
		mFirebaseAnalytics.logEvent("app_open", bundle);
	}
	
	
	/**
	 * The id is stored both as the Crashlytics user id and as a custom key named rid.
	 */
	public static void setUserId(String id){
	    crashlytics.setUserId(id);
	    crashlytics.setCustomKey("rid", id);
	}

	/**
	 * Width, height and online are prefixed with an empty string, so a null argument becomes the
	 * text "null" instead of a null value.
	 */
	public static void setDeviceInfo(String cpu_arch, String device_w, String device_h, String device_model, String os_ver, String country, String online){
		crashlytics.setCustomKey("cpu_arch", cpu_arch);
		crashlytics.setCustomKey("device_width", "" + device_w);
		crashlytics.setCustomKey("device_height", "" + device_h);
		crashlytics.setCustomKey("device_model", device_model);
		crashlytics.setCustomKey("country", country);
		crashlytics.setCustomKey("online", "" + online);
	}

	public static void updateVirtualCurrency(String virtualCurrencyName, int currency,String flow_type, String item_id){
	}
	
	public static void syncFabricEvent(String id,String params){
	}
	
	/**
	 * Records the screen in two places. A Crashlytics key means crash reports show the last
	 * screen. A Firebase view_item event carries the name under item_name.
	 */
	public static void screenView(String screenName){
		 crashlytics.setCustomKey("screen", screenName);
		 Bundle bundle = new Bundle();
		 bundle.putString("item_name", screenName);
		 mFirebaseAnalytics.logEvent("view_item", bundle);
	}
	
	/**
	 * Nothing is sent unless isSuccess is true. The currency argument is used as the currency code,
	 * so Currency.getInstance throws on a non-ISO value after the other three trackers have already
	 * fired.
	 */
	public static void purchase(boolean isSuccess, float amount, String currency, String tag, String status, String pid, String source, String tcash, String acash){
		if(isSuccess){	//only track if relevant
			// The float amount is widened to a double for every tracker. For example, 0.99f
			// becomes about 0.9900000095, not exactly 0.99.
			double amt = amount;			
			Tapjoy.trackPurchase(pid, currency, amt, null);	
			
			final AdjustEvent adjustEvent = new AdjustEvent("e0h1pg");
	        adjustEvent.setRevenue(amt, currency);
	        Adjust.trackEvent(adjustEvent);
	        
	        Bundle bundle = new Bundle();
	        bundle.putDouble("value", amt);
	        bundle.putString("currency", currency);
	        // The source argument is the value sent as transaction_id.
	        bundle.putString("transaction_id", source);
	        mFirebaseAnalytics.logEvent("ecommerce_purchase", bundle);
	        
	        AppEventsLogger.newLogger(activity).logPurchase(BigDecimal.valueOf(amt), 
	                Currency.getInstance(currency));
	        
		}
	}
	
	public static void purchaseBegin(float amount, String currency, String tag, String status, String pid){
		Bundle bundle = new Bundle();
		bundle.putDouble("value", amount);
        bundle.putString("currency", currency);
        mFirebaseAnalytics.logEvent("begin_checkout", bundle);
	}
	
	public static void share(String method, String item_name, String content_type, String item_id){
		 Bundle bundle = new Bundle();
		 bundle.putString("method", method);
		 bundle.putString("item_name", item_name);
		 bundle.putString("content_type", content_type);
		 bundle.putString("item_id", item_id);
		 mFirebaseAnalytics.logEvent("share", bundle);
	}
	
	/**
	 * The rating goes under rate and the content type under item_name.
	 */
	public static void rating(int rating, String content_type){
		 Bundle bundle = new Bundle();
		 bundle.putInt("rate", rating);
		 bundle.putString("item_name", content_type);
		 mFirebaseAnalytics.logEvent("rating", bundle);
	}
	
	public static void signUp(String method, String id, boolean success){
		 Bundle bundle = new Bundle();
		 bundle.putString("method", method);
		 bundle.putString("rid", id);
		 bundle.putBoolean("success", success);
		 mFirebaseAnalytics.logEvent("sign_up", bundle);
	}
	
	public static void login(String method, String id, boolean success){
		 Bundle bundle = new Bundle();
		 bundle.putString("method", method);
		 bundle.putString("rid", id);
		 bundle.putBoolean("success", success);
		 mFirebaseAnalytics.logEvent("login", bundle);
	}
	
	/**
	 * content_type is sent under the key screen.
	 */
	public static void invite(String method, String content_type, int count){
		 Bundle bundle = new Bundle();
		 bundle.putString("method", method);
		 bundle.putString("screen", content_type);
		 bundle.putInt("count", count);
		 mFirebaseAnalytics.logEvent("invite", bundle);
	}
	
	public static void levelStart(String type, String category, String action){
		
		// Overwritten on each start, so a crash report shows the type of the level begun most
		// recently.
		crashlytics.setCustomKey("level_start", type);
		
		Bundle bundle = new Bundle();
		bundle.putString("level", type);
		mFirebaseAnalytics.logEvent("level_start", bundle);
	}
	
	public static void levelEnd(String type, String category, String action, int diff, boolean success){

		crashlytics.setCustomKey("level_end", type);
		
		Bundle bundle = new Bundle();
		bundle.putString("level", type);
		// The diff argument is sent as score.
		bundle.putInt("score", diff);
		bundle.putBoolean("success", success);
		mFirebaseAnalytics.logEvent("level_end", bundle);
	}
	
	public static void customEvent(String category, String action, String label, String facebook, String adjust, String flurry, String ga, String typ, int value, String error){
		// Joins all ten fields with semicolons and writes the line only to the Crashlytics log,
		// not as an event. A null argument appears as the text null. For example, a, b, null, ...
		// with value 3 gives a;b;null;...;3;...
		String report = category +";"+ action +";"+ label +";"+ facebook +";"+ adjust +";"+ flurry +";"+ ga  +";"+ typ + ";" + value + ";" + error;
		sendReport(report);
	}
	
	/**
	 * Crashlytics attaches these log lines to the next crash or non-fatal report.
	 */
	public static void sendReport(String arg){
		crashlytics.log(arg);
	}
	
	/**
	 * Used to track installs
	 */
	public static void install(String event, String source, String medium, String term, String content, String campaign){
		// A null source skips the event entirely, while the other null fields become empty
		// strings. For example, source ads with a null campaign logs campaign as an empty string.
		if(source==null)
			return;
		if(medium==null)
			medium = "";
		if(term==null)
			term = "";
		if(content==null)
			content = "";
		if(campaign==null)
			campaign = "";
		try{
			// Unlike most methods here, this one checks for a missing Firebase handle and returns
			// instead of using it.
			if(mFirebaseAnalytics == null){
				Log.i("WordTrip", "Null objects while tracking installs");
				return;
			}
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.SOURCE, source);
			params.putString(FirebaseAnalytics.Param.MEDIUM, medium);
			params.putString(FirebaseAnalytics.Param.TERM, term);
			params.putString(FirebaseAnalytics.Param.CONTENT, content);
			params.putString(FirebaseAnalytics.Param.CAMPAIGN, campaign);
			// The event name comes from the caller, so this one method serves any install-style
			// event.
			mFirebaseAnalytics.logEvent(event, params);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void userSyncStart(boolean hasRefId){
		Bundle bundle = new Bundle();
		bundle.putBoolean("hasRefId", hasRefId);
		mFirebaseAnalytics.logEvent("SyncStartUser", bundle);
	}
	
	public static void userSyncEnd(boolean hasRefId, String action, boolean result){
		Bundle bundle = new Bundle();
		bundle.putBoolean("hasRefId", hasRefId);
		bundle.putString("action", action);
		bundle.putBoolean("success", result);
		mFirebaseAnalytics.logEvent("SyncEndUser", bundle);
	}
	
	public static void refIdMissing(int version){
		// Network state is read at the time of the call, and the version is sent under the key
		// level.
		boolean net = Util.isOnline();
		Bundle bundle = new Bundle();
		bundle.putInt("level", version);
		bundle.putBoolean("online", net);
		mFirebaseAnalytics.logEvent("RefIdMissing", bundle);
	}

	/**
	 * Call when the user installs a new version of a game to handle new versions
	 * Internally maintains capping
	 */
	public static void installEvent(String refId){
		 // Needs the activity stored by init(Activity). The GamePrefs file is shared with
		 // triggerAdjustCustomEvent.
		 SharedPreferences preferences = activity.getSharedPreferences("GamePrefs",Context.MODE_PRIVATE);
         // One flag per refId. For example, refId 42 gives the key install_42, so a second call
         // for 42 sends nothing.
         String keyInstalled = "install_" + refId;
         String installState = "install";
         
         /* Check if logout event has already been fired */
         Map<String, ?> keys = preferences.getAll(); 
         // installState becomes logout when any stored preference key contains the same token
         // string this method uses for its Adjust event. Otherwise it stays install, and it is
         // sent as evty.
         for(Map.Entry<String, ?> entry : keys.entrySet()){
        	 if(entry.getKey().contains("kycrqb")){
        		 installState = "logout";
        		 break;
        	 }
		}
         
         if(preferences != null && !preferences.getBoolean(keyInstalled, false)){
         	final AdjustEvent adjustEvent = new AdjustEvent("kycrqb");
 			adjustEvent.addPartnerParameter("refid", refId);
 			adjustEvent.addPartnerParameter("gid", "9");
 	        adjustEvent.addPartnerParameter("cli", "0");
 	        adjustEvent.addPartnerParameter("b", ""+Util.getVersionCode());
 	        adjustEvent.addPartnerParameter("evty", "" + installState);
 
 	        Adjust.trackEvent(adjustEvent);
 	        Log.i("WordTrip", "firing custom install event with refid::" + refId);
	        
	        // The flag is written only after trackEvent, and this flag is what caps the event at
	        // one per refId.
	        SharedPreferences.Editor editor = preferences.edit();
	        editor.putBoolean(keyInstalled, true);
	        editor.apply();
         }
	}
	
	/**
	 * Fires this token at most once per refId, through the preference cap in
	 * triggerAdjustCustomEvent.
	 */
	public static void incentLevelComplete(String refId, String ts){
		String eventToken = "wdft80";
		triggerAdjustCustomEvent(refId, eventToken, ts);
	}
	
	/**
	 * Only fires the Adjust event if it hasn't been fired ever before for this refId
	 */
	public static void triggerAdjustCustomEvent(String refId, String eventToken, String ts){
		SharedPreferences preferences = activity.getSharedPreferences("GamePrefs",Context.MODE_PRIVATE);
        // The key is the token plus the refId. For example, token T with refId 42 gives T_42, so
        // each token is capped separately for each refId.
        String keyInstalled = eventToken + "_" + refId;
        
         if(preferences != null && !preferences.getBoolean(keyInstalled, false)){
        	 triggerAdjustEvent(refId, eventToken, ts);
	        
	        SharedPreferences.Editor editor = preferences.edit();
	        editor.putBoolean(keyInstalled, true);
	        editor.apply();
         }
	}
	
	/**
	 * Only triggers an Adjust Event
	 */
	public static void triggerAdjustEvent(String refId, String eventToken, String ts){
		final AdjustEvent adjustEvent = new AdjustEvent(eventToken);
		adjustEvent.addPartnerParameter("refid", refId);
		adjustEvent.addPartnerParameter("gid", "9");
        adjustEvent.addPartnerParameter("cli", "0");
        adjustEvent.addPartnerParameter("b", ""+Util.getVersionCode());
        
        // ts goes out both as a callback parameter and as a partner parameter. These events carry
        // no evty value, unlike the one from installEvent.
        adjustEvent.addCallbackParameter("ts", ts);
        adjustEvent.addPartnerParameter("ts", ts);

        Adjust.trackEvent(adjustEvent);
        Log.i("WordTrip", "firing adjust event with refid::" + refId);
	}
	// send crash event with error details and downloaded version
	public static void crashEvent(String error, String version, String type) {
		// Counts the crash through Track rather than Firebase, with the error, version and type as
		// its leading arguments.
		Track.trackCounter("crash", error, version, type, "", "", "", "1", "");
	}

	
	    public static void alarmErrorEvent(String error) {
	    	Bundle bundle = new Bundle();
			bundle.putString("type", error);
			mFirebaseAnalytics.logEvent("alarm_error", bundle);
	    }

	    public static void alarmEvent(String type) {
	    	Bundle bundle = new Bundle();
			bundle.putString("type", type);
			mFirebaseAnalytics.logEvent("alarm", bundle);
	    }

	    public static void alarmEventFor(String day, String type) {
	    	Bundle bundle = new Bundle();
			bundle.putString("day", day);
			bundle.putString("type", type);
			mFirebaseAnalytics.logEvent("alarm", bundle);
	    }

	    /**
	     * Sent and not-sent notifications use two separate event names, and both carry the day and
	     * type fields.
	     */
	    public static void notifSentEventFor(String day, String type, String name, String graphic) {
	    	Bundle bundle = new Bundle();
			bundle.putString("day", day);
			bundle.putString("type", type);
			bundle.putString("name", name);
			bundle.putString("graphic", graphic);
			mFirebaseAnalytics.logEvent("alarm_sent_", bundle);
	    }

	    public static void notifNotSentEventFor(String day, String type, String reason) {
	    	Bundle bundle = new Bundle();
			bundle.putString("day", day);
			bundle.putString("type", type);
			bundle.putString("reason", reason);
			mFirebaseAnalytics.logEvent("alarm_not_sent_", bundle);
	    }

		public static void bannerEventFor(String status) {
			Bundle bundle = new Bundle();
			bundle.putString("status", status);
			mFirebaseAnalytics.logEvent("BannerAds", bundle);
		}

		public static void interstitialEventFor(String status) {
			Bundle bundle = new Bundle();
			bundle.putString("status", status);
			mFirebaseAnalytics.logEvent("interstitialAds", bundle);
		}

		public static void videoEventFor(String status) {
			Bundle bundle = new Bundle();
			bundle.putString("status", status);
			mFirebaseAnalytics.logEvent("videoAds", bundle);
		}

	    public static void offerwallEventFor(String status, String offerwallType) {
	    	Bundle bundle = new Bundle();
	    	bundle.putString("status", status);
	    	bundle.putString("offerwallType", offerwallType);
	        mFirebaseAnalytics.logEvent("offerwallAds", bundle);
	    }
	    
    public static void sendFirebaseErrorEvents(String eventName, String spriteName) {
		Bundle bundle = new Bundle();
		bundle.putString("SpriteName", spriteName);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

	public static void sendFirebasePositionEvents(String eventName, String screenName) {
		Bundle bundle = new Bundle();
		bundle.putString("ScreenName", screenName);
		mFirebaseAnalytics.logEvent(eventName, bundle);
	}

	public static void sendFirebaseScreenErrorEvent(String s) {
		Bundle bundle = new Bundle();
		bundle.putString("Updating", s);
		mFirebaseAnalytics.logEvent("ScreenUpdateError", bundle);
	}

	public static void sendFirebaseCustomEvent(String eventName, String refId) {
		Bundle bundle = new Bundle();
		bundle.putString("refid", refId);
		// The Adjust events send gid as the literal text 9. This one instead sends the game id
		// constant as an int, and also sends cli and the build as ints.
		bundle.putInt("gid", PSPNGameSpecific.GAME_ID);
		bundle.putInt("cli", 0);
		bundle.putInt("b", Util.getVersionCode());
		mFirebaseAnalytics.logEvent(eventName, bundle);
	}

	/**
	 * Used for ads events
	 */
	public static void triggerAdsAdjustEvents(String eventToken){
		// Carries the same gid, cli and build partner parameters as triggerAdjustEvent, without
		// refid or ts.
		final AdjustEvent adjustEvent = new AdjustEvent(eventToken);
		adjustEvent.addPartnerParameter("gid", "9");
		adjustEvent.addPartnerParameter("cli", "0");
		adjustEvent.addPartnerParameter("b", ""+Util.getVersionCode());

		Adjust.trackEvent(adjustEvent);
	}

}
