/*
 * Keeps a process-wide map from experiment name to the variant chosen for the player, filled from
 * a JSON file in local storage. Callers run setContext, then get(), which reloads that file into
 * the shared map; getChosenVariant then reads the map and falls back to "0" for names never
 * loaded.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecific;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * This class is used for accessing the experiment variant/control for the player
 */
public class Experiment {

    private static Experiment experiment;
    // This maps experiment name to the chosen variant
    private static HashMap<String, String> map = new HashMap<>();
    private static Context context;

    private String chosenVariant = null;
    private String chosenExp = null;


    private Experiment() {


    }

    /**
     * Throws unless setContext ran first. Every call rereads the storage file into the shared map,
     * so a variant saved since the last call becomes visible.
     */
    public static Experiment get() throws Exception {
        if (context == null) {
            throw new Exception("Experiment context must be initialized before asking for Experiment object.");
        }

        if (experiment == null) {
            experiment = new Experiment();
        }

        experiment.load();
        return experiment;
    }

    public static void setContext(Context context) {
        Experiment.context = context;
    }


    /**
     * Expects {"arr":[{"expName":..,"chosenVariant":..}]}. Entries are added, never removed, and a
     * repeated name keeps its last value. Any failure, such as no saved file yet, logs and returns
     * false; entries read before it stay.
     */
    private boolean load() {

        try {
            String file = "wotr_experiments.json";
            String saveddata = GameSpecific.loadFromLocalStorage(file);
            JSONObject obj = new JSONObject(saveddata);
            JSONArray arr = obj.getJSONArray("arr");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject entry = arr.getJSONObject(i);
                map.put(entry.getString("expName"), entry.getString("chosenVariant"));
            }
        } catch (Exception e) {
            Log.i("WordTrip", "No data for Experiment yet.");
            return false;
        }

        return true;
    }

    /**
     * Static and callable without get(), but it sees only what an earlier load put in the map.
     */
    public static String getChosenVariant(String expName) {
        if (map.containsKey(expName)) {
            return map.get(expName);
        } else
            return "0"; //default variant is "0"
    }

    public static HashMap getExpMap() {  // returns the hash map for experiments
        return map;
    }
}
