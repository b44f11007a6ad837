/*
 * Keeps static state for the Tapjoy offerwall and passes the user's Tapjoy cash to the game's
 * script layer. setActivity must run first, because initializeTapjoy and loadTapjoyContent both
 * read the stored activity. initializeTapjoy connects to Tapjoy. Only on success does it load the
 * offerwall content and ask for the cash balance. showTapjoyOfferWall then shows that content once
 * the content reports ready.
 */
package in.mellavo.common;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdView;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import in.mellavo.Util;

import java.util.Hashtable;

/**
 * Common class to initialize different ads and show the same.
 *
 */
public class Ads {
	private static Activity activity;
	public static boolean check = false;
	public static String puzzleInfo = "";
	public static String screen = "";
	
	private static TapjoyContent offerwall;
	private static AdView adView;
	
	
	public static void setActivity(Activity activity){
		Ads.activity = activity;
	}
	
	/**
	 * Sends the balance to the script callback as a string argument, so 250 becomes "250".
	 */
	public static void updateTapjoyCash(int amount){
		Util.sendJSCallBack("adsObj.updateTapjoyCash", "" + amount);
	}
	
		
	public static void loadTapjoyContent(){
		offerwall = TapjoyContent.get(activity, "offerwall");
	}
	
	/**
	 * False until a successful connect has loaded the content, and also while loaded content is
	 * still not ready.
	 */
	public static boolean hasTapjoyOfferWall(){
		 	return (offerwall != null && offerwall.isContentReady());
	}
	
	public static void showTapjoyOfferWall(){
		Log.i("WordTrip", "Offerwall show attempt");	
		if(hasTapjoyOfferWall()){
			offerwall.showContent();
			Analytics.offerwallEventFor("view", "Tapjoy");
		}
		else{
			Log.i("WordTrip", "Offerwall not available when attempting to show");
		}
	}
	
	public static void initializeTapjoy() {
        try {	
			Hashtable<String, String> connectFlags = new Hashtable<String, String>();
	        // Asks Tapjoy not to keep persistent device ids for this connection.
	        connectFlags.put("TJC_OPTION_DISABLE_PERSISTENT_IDS", "true");
	        Tapjoy.setDebugEnabled(false);
	        Tapjoy.connect(activity.getApplicationContext(), "YOUR_TAPJOY_SDK_KEY", connectFlags, new TJConnectListener() {
				
				@Override
				public void onConnectSuccess() {
					Log.i("WordTrip", "Tapjoy connected successfully");
					Ads.loadTapjoyContent();
					TapjoyContent.checkTapjoyCash();
				}
				
				@Override
				public void onConnectFailure() {
					Log.i("WordTrip", "Tapjoy connection failure");
				}
			});
        } 
        catch (Exception e) {
        	Analytics.logException(e);
		}
	}
	
	
	/**
	 * When the tag is absent, every existing tag is cleared first, so the user ends up with this
	 * tag alone. When the tag is already present, nothing changes and any other tags stay.
	 */
	public  static void checkAndAddUserTagsForTapjoyOfferwall(String tag){
		
		/* Tag for the offerwall*/
		if(!Tapjoy.getUserTags().contains(tag)){
			Tapjoy.clearUserTags();
			Tapjoy.addUserTag(tag);
			Log.d("WordTrip","tapjoy user tags: clearing and setting tag: " + tag);
		}
	}	      
}
