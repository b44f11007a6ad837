/*
 * Turns game and engine events into colon-separated tracking messages and sends them either to the
 * JavaScript layer or straight to the server. trackCounterCpp drops engine log noise and trims
 * script paths, then hands the event to trackCounter. trackCounter cleans the fields, drops
 * repeats with the same timestamp, and calls JS at once or after 20 seconds if JS is not ready.
 * trackCounterNative uses trackCounter once JS is ready and otherwise uses trackCounterImmediate,
 * which posts a sync request tagged with the user's refId. The singleton from get() keeps queued
 * entries, lastSync, origin and trackingIndex in local storage, and setContext must be called
 * before get().
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import in.mellavo.common.Analytics;
import in.mellavo.common.Controller;
import in.mellavo.common.Experiment;
import in.mellavo.common.PSConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONObject;

public class Track
{
	/**
	 * Read through attemptSync and written only through setAttemptSync.
	 */
	private static boolean attemptImmediateSync = false;
	/**
	 * Taken from storage by load and written back by save; it keeps its old value if load fails.
	 */
	private long lastSync = 0;
	/**
	 * Cache for getVersionCode; 0 means the version has not been read yet or the lookup failed, so
	 * the next call tries again.
	 */
	private int versionCode = 0;
	private static User user;
	/**
	 * Taken from storage, or drawn from Util.getRandomIntInRange(1, TRACK_ORIGIN_MAX) when storage
	 * has none, then saved by save.
	 */
	private int origin = 0;
	
	public static final String TRACKID = "trackId", DATA = "data";
	public static Track track;
	/**
	 * Shared counter behind each trackId; getNextTrackingIndex wraps it modulo TRACK_MOD_VAL, and
	 * it is saved so it carries over between runs.
	 */
	private static int trackingIndex;
	/**
	 * Each element wraps a stored data object under DATA, together with a string trackId under
	 * TRACKID.
	 */
	private static CopyOnWriteArrayList<JSONObject> trackingData;
	public static Controller trackController;
	/**
	 * Keys are a message plus its timestamp. Nothing in this class removes entries, so the map
	 * grows with each distinct message and timestamp.
	 */
	private static HashMap<String, Boolean> trackingMap = new HashMap<String, Boolean>();

	public static Context context;
	/**
	 * Becomes 1 after the first "Uniform not found: depth" line is tracked, so trackCounterCpp
	 * filters out later copies of that line.
	 */
	public static int uniformError = 0;
	
	/**
	 * If User.get throws, for example because User's context is unset, the error is only logged
	 * and the static user stays as it was.
	 */
	private Track()
	{
		try
        {
	        user = User.get();
        }
        catch (Exception e)
        {
        	Log.i("WordTrip", "No tracking data yet");
        }
	}
	
	/**
	 * Creates the singleton and loads storage on the first call only. It throws while context is
	 * null, so setContext must run first.
	 */
	public static Track get() throws Exception
	{
		if(context == null)
		{
			throw new Exception("Tracking context needs to be set before getting tracking object.");
		}
		
		if(track == null)
		{
			track = new Track();
			track.load();
		}
		
		return track;
	}

	public static void setContext(Context context)
    {
    	Track.context = context;
    }

	public static boolean attemptSync()
	{
		return attemptImmediateSync;
	}
	
	private static void setAttemptSync(boolean attempt)
	{
		attemptImmediateSync = attempt;
	}
	
	public long getLastSync()
	{
		return lastSync;
	}
	
	public CopyOnWriteArrayList<JSONObject> getTrackingData()
	{
		return trackingData;
	}
	
	public int getNumEntries()
	{
		return trackingData.size();
	}
	
	/**
	 * Each stored data item gets a new trackId from getNextTrackingIndex. Any parse error or
	 * missing required key jumps to the catch, which empties trackingData and picks a new origin.
	 */
	private void load()
	{
		try
		{
			String storedJson = Cocos2dxLocalStorage.getItem("wotr_native_track.json");
			JSONObject stored = new JSONObject(storedJson);
			JSONArray dataArr = stored.getJSONArray(DATA);
			trackingData = new CopyOnWriteArrayList<JSONObject>();
			
			for(int i = 0; i < dataArr.length(); i++)
			{
				JSONObject addObj = new JSONObject().put(TRACKID, ""+getNextTrackingIndex()).put(DATA, dataArr.getJSONObject(i));
				trackingData.add(addObj); 
			}

			// getLong throws when "lastSync" is missing, so the catch replaces the entries just
			// read with an empty list.
			lastSync = stored.getLong("lastSync");
			
			if(stored.has("origin"))
			{
				origin = stored.getInt("origin");
			}
			else
			{
				origin = Util.getRandomIntInRange(1, PSConstants.TRACK_ORIGIN_MAX);
				Log.i("WordTrip", "Creating new origin:" + origin);
			}
			
			// Restored after the loop, so the counter advanced by the loop above is reset to the
			// saved value.
			if(stored.has("trackingIndex"))
			{
				trackingIndex = stored.getInt("trackingIndex");
			}
			
			// Fills the version-code cache while context is available.
			getVersionCode();
		}
		catch(Exception e)
		{
			Log.i("WordTrip", "No tracking data yet.");
			trackingData = new CopyOnWriteArrayList<JSONObject>();
			origin = Util.getRandomIntInRange(1, PSConstants.TRACK_ORIGIN_MAX);
			Log.i("WordTrip", "Creating new origin:" + origin);
		}
	}
	
	/**
	 * Asks the package manager for the version the first time it is needed. On failure it returns
	 * 0 and tries again on the next call.
	 */
	public int getVersionCode()
	{
		if(versionCode == 0)
		{
			try
	        {
		        versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	        }
	        catch (Exception e)
	        {
	        	versionCode = 0;
	        }
		}
		
		return versionCode;
	}
	
	/**
	 * Only the DATA part of each entry is written; trackIds are left out because load assigns them
	 * again. Returns false after logging the exception if writing fails.
	 */
	public boolean save()
	{
		try
		{	
			JSONObject saved = new JSONObject();
			Iterator<JSONObject>it = trackingData.iterator();
			JSONArray arr = new JSONArray();
			
			while(it.hasNext())
			{
				arr.put(it.next().getJSONObject(DATA));
			}
			
			saved.put(DATA, arr);
			saved.put("lastSync", lastSync);
			saved.put("origin", origin);
			saved.put("trackingIndex", trackingIndex);
			
			Cocos2dxLocalStorage.setItem("wotr_native_track.json", saved.toString());
			return true;
		}
		catch(Exception e)
		{
			Analytics.logException(e);
			return false;
		}
	}

	/**
	 * Called with engine or script log text in slot. Lines that start with any of the listed
	 * prefixes are ignored; the depth-uniform prefix is ignored only once uniformError is 1.
	 */
	public static void trackCounterCpp(String gid, String cat, String slot, String t, String cn,
	        String cv, String tc, String tr, String or)
    {
				if(slot.startsWith("cocos2d: fullPathForFilename:")
						|| slot.startsWith("DEBUG::")
						|| slot.startsWith("TRACE::")
						|| slot.startsWith("INFO::")
						|| slot.startsWith("WARNING::")
						|| slot.startsWith("ERROR::")
	                    || slot.startsWith("\n")
	                    || slot.startsWith("Inner ")
	                    || slot.startsWith("Evaluating ")
	                    || slot.startsWith("offest ")
	                    || slot.startsWith("ScriptingCore:: evaluateScript fail:")
	                    || slot.startsWith("In the constructor of")
	                    || slot.startsWith("Number of")
	                    || slot.startsWith("cocos2d: SpriteBatchNode:")
	                    || slot.startsWith("jsbindings: finalizing JS")
	                    || slot.startsWith("debug info:")
	                    || slot.startsWith("basic_object_finalize")
	                    || slot.startsWith("[WebSocket::init]")
	                    || slot.startsWith("In the")
	                    || slot.startsWith("create rendererRecreatedListener for GLProgramState")
	                    || (slot.startsWith("cocos2d: warning: Uniform not found: depth") && uniformError == 1)
	                    || slot.startsWith("cocos2d: ERROR: Failed to link program")
	                    || slot.startsWith("cocos2d: QuadCommand: resizing index")
	                    || slot.startsWith("Cocos2d-JS v3.")
	                    || slot.startsWith("JS: <no filename=\"filename\">")
	                    || slot.startsWith("reload all texture")
	                    || slot.startsWith("Dirty Uniform and Attributes of GLProgramState")
	                    || slot.startsWith("Response failed, error buffer")
	                    || slot.startsWith("if the index doesn")
	                    || slot.startsWith("touchesBegan")
	                    || slot.startsWith("touchesEnded")
	                    || slot.startsWith("OpenGL")
	                    || slot.startsWith("debug server")
	                    || slot.startsWith("cocos_audioengine_focus_change")
	                    || slot.startsWith("cocos2d: SpriteFrameCache:")
	                    || slot.startsWith("touchesMoved")
	                    || slot.startsWith("cocos2d: unsupported image format!")
	                    || slot.startsWith("FrameBuffer Status Error")
	                    || slot.startsWith("Assert failed: Node still marked as running on node")
	            )            
				{                                  
					// A failed-response line also tells JS to stop syncing before the line is
					// dropped.
					if(slot.startsWith("Response failed, error buffer"))
					{
						Util.sendJSCallBack("utilObj.stopSyncs", "");
					}
					
					return;                          
				}   
				                                       
				// The first depth warning passes the filter above and is tracked below; setting
				// the flag makes later copies match that filter.
				if(slot.startsWith("cocos2d: warning: Uniform not found: depth"))
				{
					uniformError = 1;                                                  
				}                                 
				
				// remove the path up to "assets/" from the js error string
				int assetsIndex = slot.indexOf("assets/");
				// For example, "/x/assets/src/game.js:10" becomes "src/game.js:10"; 7 is the
				// length of "assets/".
				if(assetsIndex != -1)
				{
					slot = slot.substring(assetsIndex + 7);
				}                   

	        	trackCounter(gid, cat, slot, t, cn, cv, tc, tr, or);
	        	int verCode = Util.getVersionCode();
	        	
	        	// An even version code reports under "jsError" and an odd one under
	        	// "jsErrorStaging".
	        	if(verCode%2 == 0)
	        	{
		  	        Analytics.syncFabricEvent("jsError", Util.getBuildVersion() + " " + slot);        		
	        	}
	        	else
	        	{
		  	        Analytics.syncFabricEvent("jsErrorStaging", Util.getBuildVersion() + " " + slot);        		
	        	}
	        	
	        	try
	        	{
	        		// The alert is shown only when the variant parses to 1. A missing or
	        		// non-numeric variant ends in the empty catch, and nothing is shown.
	        		int debugAlertVar = Integer.parseInt(Experiment.getChosenVariant("showJSPopup"));
	        		Log.d("WordTrip", "JS Error alert: " + debugAlertVar);
	        		if(debugAlertVar == 1)
	        		{
        				Util.showAlert("JS Error", slot);                    			
	        		}
	        	}
	        	catch(Exception e)
	        	{
	        		
	        	}
    }	
	
	/**
	 * Colons become hyphens because the colon separates fields in the message; newlines are
	 * removed.
	 */
	private static String sanitizeTrackingFields(String field)
	{
		return field.replace(":", "-").replace("\n", "");
	}
	
	/**
	 * A null or empty gid drops the event. Other null fields become "", except tr, which becomes
	 * "0".
	 */
	public static void trackCounter(String gid, String cat, String slot, String t, String cn, String cv, String tc, String tr, String or)
	{
		try
		{
			if(gid == null || gid.isEmpty())
			{
				return;
			}
				
			cat = (cat == null) ? "" : cat;
			slot = (slot == null) ? "" : slot;
			t = (t == null) ? "" : t;
			cn = (cn == null) ? "" : cn;
			cv = (cv == null) ? "" : cv;
			tc = (tc == null) ? "" : tc;
			tr = (tr == null) ? "0" : tr;
			or = (or == null) ? "" : or;
			
			cat = sanitizeTrackingFields(cat);
			slot = sanitizeTrackingFields(slot);
			t = sanitizeTrackingFields(t);
			cn = sanitizeTrackingFields(cn);
			cv = sanitizeTrackingFields(cv);
			tc = sanitizeTrackingFields(tc);
			tr = sanitizeTrackingFields(tr);
			or = sanitizeTrackingFields(or);
			
			// For example, gid "g" with cat "a:b" and all other fields null gives
			// "g:a-b:::::::0:".
			final String msg = gid + ":" + cat + ":" + slot + ":" + t + ":" + cn + ":" + cv + ":" + tc + ":" + tr + ":" + or;			
			final String msgWithTimeStamp = msg + ":" + Util.getCurrentTimestamp();
			
			// An identical message with the same Util.getCurrentTimestamp value is sent only once.
			if(trackingMap.get(msgWithTimeStamp) == null)
			{
				trackingMap.put(msgWithTimeStamp, true);
			}
			else
			{
				Log.i("WordTrip", "Not Sending back:" + msg);
				return;
			}
			
			Log.i("WordTrip", "Sending back:" + msg);

			if(Util.initJSComplete)
			{
				Util.sendJSCallBack("trackObj.processNativeTracking", msg);
			}	
			else
			{
				// Waits 20000 ms, then sends without checking initJSComplete again. The timer
				// cancels itself so its thread ends after the single run.
				final Timer trackTimer = new Timer();
				trackTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						Util.sendJSCallBack("trackObj.processNativeTracking", msg);
						trackTimer.cancel();
					}
				}, 20000);
			}
		}
		catch(Exception e)
		{
			Analytics.logException(e);
		}		
	}

	/**
	 * Sends through JS when JS is ready; otherwise it posts to the server right away.
	 */
	public static void trackCounterNative(String gid, String cat, String slot, String t, String cn, String cv, String tc, String tr, String or)
    {
		if(Util.initJSComplete)
		{
			trackCounter(gid, cat, slot, t, cn, cv, tc, tr, or);
			return;
		}
		
		trackCounterImmediate(gid, cat, slot, t, cn, cv, tc, tr, or);
	}
	
	/**
	 * Adds one and then wraps, so when the index is TRACK_MOD_VAL - 1 the next value returned is
	 * 0.
	 */
	private static int getNextTrackingIndex()
	{
		trackingIndex++;
		trackingIndex = trackingIndex % PSConstants.TRACK_MOD_VAL;
		return trackingIndex;		
	}

	public void syncTracking()
	{
		syncPendingTracking(false, false);
	}
	
	public void syncPendingTracking(boolean syncTracking, boolean flush)
	{
	}
	
	/**
	 * Fields are joined as given, without null defaults or colon cleaning. The request body is
	 * {"c":"track","a":"sync","d":sendData}, stored as a string under "data".
	 */
	public static void trackCounterImmediate(String gid, String cat, String slot, String t, String cn, String cv, String tc, String tr, String or)
	{
		try
		{
			final String msg = gid + ":" + cat + ":" + slot + ":" + t + ":" + cn + ":" + cv + ":" + tc + ":" + tr + ":" + or;
			final long tsSecs = Util.getCurrentTimestamp();
			final String msgWithTimeStamp = msg + ":" + tsSecs;
			
			if(trackingMap.get(msgWithTimeStamp) == null)
			{
				trackingMap.put(msgWithTimeStamp, true);
			}
			else
			{
				Log.i("WordTrip", "Not Sending back:" + msg);
				return;
			}
						
			HashMap<String, String> contentMap = new HashMap<String, String>();
	    	JSONObject contentObj = new JSONObject();
	    	contentObj.put("c", "track");
	    	contentObj.put("a", "sync");
	    	String refId = "";
	    	
	    	JSONObject sendData = new JSONObject();

	    	try
	    	{
	    		user = User.get();
		    	refId = user.getRefId() + "";
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}    	
	    	
	    	// A first_launch event with no refId still goes out with a placeholder refId; any
	    	// other event with no refId is dropped.
	    	if(gid.equals("first_launch") && refId.isEmpty())
			{
				refId = "dummy_refid";
			}
			else if(refId.isEmpty())
			{
				return;
			}
	    	
	    	sendData.put("tid", "1");
	    	sendData.put("gid", "9");
	    	sendData.put("cli", "0");
	    	sendData.put("or", "1");
	    	sendData.put("rid", refId);
	    	// The field order differs from msg: refId comes first, the version code and timestamp
	    	// are placed after tc, and or comes before tr, ending with ":^".
	    	sendData.put("tr", refId + ":" + gid + ":" + cat + ":" + slot + ":" + t + ":" + cn + ":" + cv + ":" + tc + ":" + Util.getVersionCode() + ":" + tsSecs + ":" + or + ":" + tr + ":^");
	    	
	    	contentObj.put("d", sendData);
	    	contentMap.put("data", contentObj.toString());
			
			// Each call builds a new Controller, and the context is set on Controller before the
			// request is sent.
			trackController = new Controller(Controller.getServerUrl());
    		Controller.setContext(context);
	    	trackController.sendHttpRequest("track", "sync", contentMap);
		}
		catch(Exception e)
		{
			Analytics.logException(e);	        
		}
	}

	/**
	 * Runs only on first launch. It sends the launch timestamp in the cn field and the OS version
	 * in the cv field.
	 */
	public static void gameLoadTracking()
    {
	    if(Game.isFirstlaunch)
	    {
        	trackCounterImmediate("first_launch", "screen_loaded", "", "", Util.getCurrentTimestamp() + "", Util.getOsVersion(), "", "", "");
	    }
    }

	/**
	 * Responses to "sync" are ignored; any other action is only logged.
	 */
	public static void respHandler(String action, JSONObject data, boolean success)
	{
		if(!action.equals("sync"))
		{
			Log.i("WordTrip", "Unknown action received from server.Action:" + action + ";Data:" + data);
		}
	}
}
