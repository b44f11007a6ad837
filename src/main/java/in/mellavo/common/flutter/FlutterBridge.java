package in.mellavo.common.flutter;

import android.util.Log;

import in.mellavo.common.Analytics;

/**
 * Hands the ad classes' JSON messages to the Flutter ads module.
 */
public class FlutterBridge {

    /**
     * data is a JSON object whose "method" names the call (see PSMopubAds.getBaseParamsForDartCall).
     * flag is passed on to the module as it is; every current caller sends false.
     */
    public static void sendDataToFlutterModule(String data, boolean flag) {
        try {
            Log.d("WordTrip", "flutter: sending to ads module: " + data);
            FlutterModuleHost.receive(data, flag);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }
}
