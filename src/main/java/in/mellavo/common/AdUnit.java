/*
 * Holds one ad slot's settings (order, name, two ad-type codes, unit id and three track names) and
 * converts them to and from JSON. getJSONObject writes seven keys, while createFromJSONStr reads
 * eight, trackC included. createFromJSONStr returns an AdUnit with every field at its default when
 * the input is null, or when any key is missing or has the wrong type. Only the unit id and trackC
 * can change after construction.
 */
package in.mellavo.common;

import android.util.Log;

import org.json.JSONObject;

public class AdUnit{         
        private int sequence;        
        private String name;                                                      
        private int mopubAdType;            //mopub internal ad type constant
        private int psAdType;            //internal ads type constant
        private String adUnitId;         //mopub adunit id
        private String trackP;           //track name for p 
        private String trackG;           //track name for g
        private String trackC;           //internal use                          
       
        
        /**
         * Leaves ints at 0 and strings at null. It is private, so only createFromJSONStr uses it,
         * as the result for null or unparsable input.
         */
        private AdUnit(){}
        
        
        /**
         * Sets every field except trackC, which stays null until setTrackC or createFromJSONStr
         * assigns it. The argument order puts psAdType last, after the track names.
         */
        public AdUnit(int inp_sequence, String inp_name, int inp_mopubAdType, 
        				String inp_adUnitId,String inp_trackP,String inp_trackG,
        				int inp_psAdType)
        {
        	sequence=inp_sequence;
        	name=inp_name;
        	mopubAdType=inp_mopubAdType;
        	adUnitId=inp_adUnitId;
        	trackP=inp_trackP;
        	trackG=inp_trackG;
        	psAdType=inp_psAdType;
        }
        
        
        public int getSequence(){
        	return sequence;
        }
        
       public String getName(){
        	return name;
        }
        
       public int getMopubAdType(){
    	    return mopubAdType;
        }
       
       public int getPsAdType(){
    	    return psAdType;
        }
                
       public String getAdUnitId(){
    	    return adUnitId;
        }
       
       public String getTrackG(){
   	    return trackG;
        }
       
       public String getTrackP(){
    	   	    return trackP;
        }
       
       public String getTrackC(){
    	   	    return trackC;
        }

        
       public void setAdUnitId(String newAdUnitId)
       {
    	   adUnitId = newAdUnitId;
       }
              
       public void setTrackC(String newTrackC){
    	   trackC  = newTrackC;
       }
       
       
        /**
         * JSONObject.put drops the key when the value is null, so a null name or track field is
         * absent from the result, and createFromJSONStr would then fail on that key.
         */
        public JSONObject getJSONObject() {
    		JSONObject json = new JSONObject();
            try {
              
            	json.put("sequence", sequence);
            	json.put("name", name);
            	json.put("mopubAdType", mopubAdType);
            	json.put("adUnitId", adUnitId);
            	json.put("trackP", trackP);
            	json.put("trackG", trackG);
            	json.put("psAdType", psAdType);
            
        	 } catch (Exception e) { //silently ignore any issue
        	 }	
    		
            return json;
    		
    	}
        
        public static AdUnit createFromJSONStr(String inp_strJSON) { 
        	     	    
        	
            // create an AdUnit instance using JSON.
            JSONObject json;
            // Null input yields an all-default AdUnit rather than null, so this method never
            // returns null.
            if (inp_strJSON == null){
            	return new AdUnit(); 
            }
             
            try {
                json = new JSONObject(inp_strJSON);
                // getInt and getString throw when a key is absent, so all eight keys must be
                // present for the values to be used.
                int sequence = json.getInt("sequence");
                String name = json.getString("name");
                int mopubAdType = json.getInt("mopubAdType");
                int psAdType = json.getInt("psAdType");
                String adUnitId = json.getString("adUnitId");
                String trackP = json.getString("trackP");
                String trackG = json.getString("trackG");
                String trackC = json.getString("trackC");
                
                AdUnit inst = new AdUnit(sequence,name,mopubAdType,adUnitId,trackP,trackG,psAdType);
                // trackC has no constructor parameter, so it is assigned directly on the new
                // instance.
                inst.trackC=trackC;
                return inst;
                
            } catch (Exception e) { 
            	// A parse failure is logged and replaced by an all-default AdUnit, with a null
            	// name and a null unit id.
            	Log.e("WordTrip","mopub log: " + "Exception when parsing json string:" + e);
            	return new AdUnit(); 
            }
            
                } 
};
