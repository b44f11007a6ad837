/*
 * Holds the player's profile fields as a singleton read from the local-storage JSON
 * "wotr_user.json". get() requires setContext, creates the instance once, and reloads storage on
 * every call, so stored changes are picked up. getBaseMap gathers the profile and the Facebook
 * access token into a string map. updateNameEmail keeps the chosen name and email in memory and
 * passes them to the JS layer.
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import in.mellavo.common.FacebookWrapper;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class User
{
	private static User user;
	
	private String refId;
	private String name;
	private String email;
	private String gender;
	private String fbid;
	private String curDevice;
	private String deviceHash;
	private String infoHash;
	private String created;
	
	private static Context context;
	
	private String chosenName = "";
	private String chosenEmail = "";
	private String isPayer = "";
	
	/**
	 * Every field starts as "", so getters return empty strings instead of null until a load
	 * succeeds.
	 */
	private User()
	{
		refId = "";
		name = "";
		email = "";
		gender = "";
		fbid = "";
		curDevice = "";
		deviceHash = "";
		infoHash = "";
		created = "";
		chosenName = "";
		chosenEmail = "";
		isPayer = "";
	}
	
	public static User get() throws Exception
	{
		if(context == null)
		{
			throw new Exception("User context must be initialized before asking for user object.");
		}
		
		if(user == null)
		{
			user = new User();
		}
		
		// Reloads on every call; if the load fails, the values from the last successful read are
		// kept.
		user.load();
		
		return user;
	}
	
	public static void setContext(Context context)
    {
    	User.context = context;
    }

	/**
	 * The nine required keys are read in order with getString, and a missing key throws. Fields
	 * read before that key keep their new values and the rest keep their old ones; the method then
	 * returns false. Optional keys leave their fields unchanged when absent.
	 */
	private boolean load()
	{
		try
		{
			String storedJson = Cocos2dxLocalStorage.getItem("wotr_user.json");
			JSONObject stored = new JSONObject(storedJson);
			refId = stored.getString("refId");
			name = stored.getString("name");
			email = stored.getString("email");
			gender = stored.getString("gender");
			fbid = stored.getString("fbid");
			curDevice = stored.getString("curDevice");
			deviceHash = stored.getString("deviceHash");
			infoHash = stored.getString("infoHash");
			created = stored.getString("created");
			
			if(stored.has("isPayer"))
			{
				isPayer = stored.getString("isPayer");				
			}
			
			if(stored.has("chosenName"))
			{
				chosenName = stored.getString("chosenName");
			}

			if(stored.has("chosenEmail"))
			{
				chosenEmail = stored.getString("chosenEmail");
			}
			
			return true;
		}
		catch(Exception e)
		{
			Log.i("WordTrip", "No data for user yet.");
			return false;
		}
	}
	
	public String getRefId()
	{
		// An empty refId triggers another read from storage before it is returned.
		if(refId == null || refId.isEmpty())
		{
			load();
		}
		
		return refId;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	public String getGender()
	{
		return gender;
	}
	
	public String getFbid()
	{
		return fbid;
	}
	
	public String getCurDevice()
	{
		return curDevice;
	}
	
	public String getDeviceHash()
	{
		return deviceHash;
	}

	public String getInfoHash()
	{
		return infoHash;
	}
	
	public String getCreated()
	{
		return created;
	}
	
	/**
	 * Falls back to "unknown" when no user has been fetched yet; the timestamp keeps repeated
	 * purchases of the same quantity distinct.
	 */
	public static String getPurchaseToken(int qty)
	{
		String refId = (user != null) ? user.getRefId() : "unknown";
		return refId + "_" + qty + "_" + Util.getCurrentTimestamp();
	}
	
	/**
	 * Reads the static user without creating it, so get() must have run first.
	 */
	public static HashMap<String, String> getBaseMap()
	{
		HashMap<String, String> hashMap = new HashMap<String, String>();
		
		String fbAccessToken = FacebookWrapper.getAccessToken();

    	hashMap.put("refId", user.getRefId());
		hashMap.put("name", user.getName());
		hashMap.put("email", user.getEmail());
		hashMap.put("gender", user.getGender());
		hashMap.put("fbid", user.getFbid());
		hashMap.put("fbAccessToken", fbAccessToken);
		hashMap.put("curDevice", user.getCurDevice());
		hashMap.put("infoHash", user.getInfoHash());
		hashMap.put("deviceHash", user.getDeviceHash());
		hashMap.put("createdAt", user.getCreated());
		
		return hashMap;		
	}
	
	public void updateAgeRange(String start, String end)
	{
		
	}
	
	public void updateChosenCountry(String country)
	{
		
	}
	
	/**
	 * Changes memory only; a later get() can replace these values if storage holds chosenName or
	 * chosenEmail.
	 */
	public void updateNameEmail(String chosenName, String chosenEmail)
	{
		this.chosenName = chosenName;
		this.chosenEmail = chosenEmail;
		
		JSONObject obj = new JSONObject();
		
		// JSON errors are swallowed, so JS may receive an object with fields missing.
		try
		{
			obj.put("cn", this.chosenName);
			obj.put("ce", this.chosenEmail);
		}
		catch(Exception e)
		{
			
		}
		
		Util.sendJSCallBack("userObj.updateNameEmail", obj.toString());
	}
	
	public String getChosenName()
	{
		return chosenName;
	}
	
	public String getChosenEmail()
	{
		return chosenEmail;
	}

	public String getIsPayer()
	{
		return isPayer;
	}
	
	public void acceptPrivacyPolicy()
	{
		
	}

	
}
