/*
 * Reads the install referrer once per install and reports it: startConnection skips everything
 * when a preference flag is set, otherwise it connects a client with this object as listener. When
 * setup succeeds, handleReferrer parses the utm parameters, reports the install at once, may
 * schedule a ref code check after 10 or 30 seconds, and schedules the tracked counter after 30
 * seconds; that later task is what sets the flag. After a successful setup the connection is ended
 * whether handling worked or not.
 */
package in.mellavo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import in.mellavo.Flags;
import in.mellavo.Game;
import in.mellavo.Track;
import in.mellavo.User;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InstallReferrer implements InstallReferrerStateListener {
    /**
     * Static fields are shared by all instances and read by the timer tasks when they run, not
     * when scheduled.
     */
    private static Context context;
    private static User user;
    private static Game game;
    InstallReferrerClient referrerClient;

    public void startConnection(Context c) {
        InstallReferrer.context = c;
        SharedPreferences prefs = context.getSharedPreferences(PSConstants.PREFS_MISC, Context.MODE_PRIVATE);
        // The flag is written only by the 30-second tracking task, so if the process ends before
        // that task runs, the referrer is fetched and reported again on the next start.
        if (prefs.getBoolean(PSConstants.PREFS_MISC_INSTALL_REFERRER_KEY, false) == true) {
            Log.d("WordTrip", "install referrer data: details already fetched");
            return;
        }

        try {
            // A RuntimeException from building or connecting is reported to Analytics and leaves
            // the flag unset.
            referrerClient = InstallReferrerClient.newBuilder(c).build();
            referrerClient.startConnection(this);
        }
        catch (RuntimeException e) {
            Analytics.logException(e);
        }
    }


    /**
     * Called by the referrer client; only OK leads to handleReferrer, the other codes only log and
     * never set the flag, so a later startConnection tries again.
     */
    public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                // Connection established.
                try {
                    Log.v("WordTrip", "InstallReferrer connected");
                    ReferrerDetails response = referrerClient.getInstallReferrer();
                    handleReferrer(response);
                } catch (RemoteException e) {
                    // Referrer details could not be read; nothing is tracked
                } finally {
                    // The connection is closed once the referrer has been handled or has failed.
                    referrerClient.endConnection();
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // API not available on the current Play Store app.
                Log.w("WordTrip", "InstallReferrer not supported");
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                // Connection couldn't be established.
                Log.w("WordTrip", "Unable to connect to the service");
                break;
            default:
                Log.w("WordTrip", "responseCode not found.");
        }
    }

    public void handleReferrer(ReferrerDetails response) {
        String referrerUrl = response.getInstallReferrer();
        // Example: a click at 100 s and install start at 160 s give ts 100_160, passed unchanged
        // to the delayed tracking.
        String ts = response.getReferrerClickTimestampSeconds() + "_" + response.getInstallBeginTimestampSeconds();
        String iCounter = PSConstants.TRACK_INSTALL;
        try {
            Controller.setContext(context);
            User.setContext(context);
            Track.setContext(context);
            Flags.setContext(context);
            user = User.get();
            Track.get();
            // A user who already has a ref id is counted as react rather than install; if loading
            // the user fails, iCounter stays install.
            if (!user.getRefId().equals("")) {
                iCounter = PSConstants.TRACK_REACT;
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // source defaults to unknown and the rest to empty; they keep these values when the
        // referrer is null or lacks a key.
        String source = "unknown";
        String medium = "";
        String keyword = "";
        String content = "";
        String campaign = "";
        try {
        if (referrerUrl != null) {
            String decoded = URLDecoder.decode(referrerUrl, "UTF-8");
            Log.d("WordTrip", "install referrer data: referrer decoded: " + decoded);
            // Split the data to extract params
            String[] params = decoded.split("&");
            HashMap<String,String> map = new HashMap<String,String>();
            for (int i=0; i<params.length; i++) {
                String str = params[i];
                // Example: utm_source=a stores a; flag or utm_term= splits to one part, so pair[1]
                // throws and that pair is skipped; k=b=c stores only b. A repeated key keeps its
                // last value.
                String[] pair = str.split("=");
                try {
                    map.put(pair[0],pair[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Fetch the different values that may have been passed within
            // the url
            if (map.containsKey("utm_source")) source = map.get("utm_source");
            if (map.containsKey("utm_medium")) medium = map.get("utm_medium");
            if (map.containsKey("utm_term")) keyword = map.get("utm_term");
            if (map.containsKey("utm_content")) content = map.get("utm_content");
            if (map.containsKey("utm_campaign")) campaign = map.get("utm_campaign");
            if (keyword != null && keyword.equals("ref")) {
                if (content != null && !content.equals("")) {
                    // Waits 10 s, or 30 s when the user has no ref id yet; tryRefCode reads the
                    // ref id again when the timer fires, so an id set during the wait counts.
                    int delay = 10000;
                    // No ref id was configured
                    if (user.getRefId().equals("")) delay = 30000;
                    final String refCode = content;
                    new Timer().schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    tryRefCode(user.getRefId(), refCode);
                                }
                            },
                            delay);
                }
            }
        }

        // Reported at once, while the tracked counter below waits 30 s; both use the same counter
        // and utm values.
        Analytics.install(iCounter, source, medium, keyword, content, campaign);
        Log.i("WordTrip", "Install info:" + iCounter + ";" + source + ";" + medium + ";" + keyword + ";" + content + ";" + campaign);

        // context1 fixes the context for Track, while verifyInstallerId and the preferences read
        // the static field when the task runs.
        final Context context1 = context;
        final String iCounter_final = iCounter;
        final String utm_source_final = source;
        final String utm_medium_final = medium;
        final String utm_content_final = content;
        final String utm_campaign_final = campaign;

        new Timer().schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            user = User.get();
                            Track.setContext(context1);
                            Track.get();
                            String dlIntent = PSConstants.TRACK_UNKNOWN_DL;
                            if (verifyInstallerId(context)) {
                                dlIntent = PSConstants.TRACK_PLAY_STORE_DL;
                            }

                            //Perform the first tracking in background
                            if (user.getRefId().equals("")) {
                                // With no ref id yet the counter goes through trackCounter,
                                // otherwise through trackCounterImmediate, with the same
                                // arguments.
                                Track.trackCounter(iCounter_final, utm_source_final, utm_medium_final, dlIntent, utm_content_final, utm_campaign_final, ts, "0", "");
                            } else {
                                Track.trackCounterImmediate(iCounter_final, utm_source_final, utm_medium_final, dlIntent, utm_content_final, utm_campaign_final, ts, "0", "");
                            }

                            Log.i("WordTrip", "Install - Attempting pending tracking sync:" + user.getRefId());
                            SharedPreferences prefs = context.getSharedPreferences(PSConstants.PREFS_MISC, Context.MODE_PRIVATE);
                            // Reached only when the counter call returns without an exception; any
                            // exception skips it, so the next start repeats the whole flow.
                            prefs.edit().putBoolean(PSConstants.PREFS_MISC_INSTALL_REFERRER_KEY, true).apply();

                        } catch (Exception e) {
                            Analytics.logException(e);
                        }

                    }
                },
                30000);

        } catch (UnsupportedEncodingException e) {
            // Covers the whole parse, report and scheduling block: if decoding throws, nothing is
            // reported or scheduled.
            Analytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * True only when the recorded installer package is one of the two listed names; null, any
     * other package or an exception gives false.
     */
    public static boolean verifyInstallerId(Context context) {
        // A list with valid installers package name
        try {
            List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));

            // The package name of the app that has installed your app
            final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

            // true if your app has been downloaded from Play Store
            return installer != null && validInstallers.contains(installer);
        } catch (Exception e) {
            Analytics.logException(e);
            return false;
        }
    }

    /**
     * Does nothing, so a dropped connection is not retried here.
     */
    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    /**
     * origRefId is the user's ref id when the timer fires; empty records the code as missing and
     * stops, otherwise the code is recorded as validating.
     */
    private void tryRefCode(String origRefId, String refCode) {
        if (origRefId.equals("")) {
            Track.trackCounter(PSConstants.TRACK_INSTALL, "code", "missing", "refid", refCode, "", "", "0", "");
            return;
        }
        Track.trackCounter(PSConstants.TRACK_INSTALL, "code", "validating", "server", refCode, "auto", "", "0", "");
        Log.i("WordTrip", "Trying refcode:" + refCode);
    }

}
