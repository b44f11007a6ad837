/*
 * Checks InstallReferrer. It binds to the Play Store's referrer service, reads the referrer, logs
 * it to Firebase and reports it to tracking, then sets a done flag in shared preferences so that a
 * later start does not ask again. With a stored ref id, the tracking line goes to the GameServer;
 * without one, it goes to the script through trackObj.processNativeTracking once the script is
 * ready. Without the Play Store, nothing is logged and the done flag stays unset. setUp starts the
 * server, initialises storage and Analytics, and resets Track.track, the script-ready flag and the
 * recorded events.
 */
package in.mellavo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.analytics.FirebaseAnalytics;

import gameserver.GameServer;
import in.mellavo.AlarmReceiver;
import in.mellavo.GameSpecific;
import in.mellavo.TestGame;
import in.mellavo.Track;
import in.mellavo.Util;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    /**
     * Source, medium, term and content come back split in that order in the logged events; no
     * utm_campaign is given, so campaign is logged empty.
     */
    private static final String REFERRER = "utm_source=a&utm_medium=b&utm_term=ref&utm_content=CODE";
    private Application context;
    private GameServer server;
    private final List<String> playStoreAsked = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        AlarmReceiver.setAppLive(true);
        server = new GameServer().start();
        System.setProperty("wordtrip.server", server.url());
        context = RuntimeEnvironment.getApplication();
        GameSpecific.initLocalStorage(context);
        Analytics.init(context);
        Track.track = null;
        Util.initJSComplete = false;
        FirebaseAnalytics.loggedEvents.clear();
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the Bundle that the referrer service returns; its click time of 1500 and
     * install-begin time of 1520 reappear in the tracking line as 1500_1520.
     */
    private static Bundle referrerBundle() {
        Bundle details = new Bundle();
        details.putString("install_referrer", REFERRER);
        details.putLong("referrer_click_timestamp_seconds", 1500);
        details.putLong("install_begin_timestamp_seconds", 1520);
        return details;
    }

    /** The Play Store's install referrer service, as a device with the Play Store has it. */
    private void installPlayStore() {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.versionCode = 80837300;
        shadowOf(context.getPackageManager()).installPackage(playStore);
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = service.getPackageName();
        resolved.serviceInfo.name = service.getClassName();
        // Registers a resolvable service for the bind intent, so the referrer client can find the
        // Play Store component.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service), resolved);
        // Bind requests for that component get this stub; c records the package name the app asks
        // about and answers with referrerBundle().
        shadowOf(context).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                playStoreAsked.add(request.getString("package_name"));
                return referrerBundle();
            }
        });
        // With the installer set to the Play Store, the tracking line carries playstore_dl; the
        // script-path test, which sets no installer, gets unknown_dl.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
    }

    /**
     * Renders each Firebase event as "name:source,medium,term,content,campaign;" so the event name
     * and the split referrer can be compared as one string.
     */
    private static String installEvents() {
        StringBuilder events = new StringBuilder();
        for (Pair<String, Bundle> event : FirebaseAnalytics.loggedEvents) {
            Bundle p = event.second;
            events.append(event.first).append(':').append(p.getString("source")).append(',').append(p.getString("medium"))
                    .append(',').append(p.getString("term")).append(',').append(p.getString("content"))
                    .append(',').append(p.getString("campaign")).append(';');
        }
        return events.toString();
    }

    /**
     * Reads the flag that marks the referrer as handled; it decides whether a later
     * startConnection asks the Play Store again.
     */
    private static boolean installReferrerDone(Context context) {
        return context.getSharedPreferences(PSConstants.PREFS_MISC, Context.MODE_PRIVATE)
                .getBoolean(PSConstants.PREFS_MISC_INSTALL_REFERRER_KEY, false);
    }

    /** Bounded wait for the code's 30 second tracking delay; Volley answers on the main looper. */
    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Waits at most 400 rounds of 100 ms, about 40 seconds, running the main looper each round
        // and stopping as soon as done is true.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void referrerIsReadOnceThroughThePlayStoreAndTrackedAsReactivation() throws Exception {
        TestGame.storeUser("r42");
        installPlayStore();
        new InstallReferrer().startConnection(context);
        shadowOf(Looper.getMainLooper()).idle();

        // The service was asked exactly once, with this app's package name.
        assertEquals("[in.mellavo.wordtrip]", playStoreAsked.toString());
        assertEquals("react:a,b,ref,CODE,;", installEvents());
        waitFor(() -> installReferrerDone(context));
        waitFor(() -> !server.trackLines.isEmpty());
        assertTrue(server.trackLines.toString(),
                server.trackLines.get(0).matches("r42:react:a:b:playstore_dl:CODE::1500_1520:1:\\d+::0:\\^"));
        assertTrue(installReferrerDone(context));

        // A second start after the done flag is set must not query the service again, so the count
        // stays at 1.
        new InstallReferrer().startConnection(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, playStoreAsked.size());
    }

    @Test
    public void withoutPlayStoreNothingIsRecordedAndTheReferrerIsAskedAgainNextStart() {
        // No Play Store is installed here, so the connection cannot read a referrer.
        new InstallReferrer().startConnection(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", installEvents());
        assertFalse(installReferrerDone(context));
    }

    @Test
    public void withoutRefIdTheInstallIsTrackedThroughTheScript() throws Exception {
        TestGame.storeUser("");
        Robolectric.buildActivity(AppActivity.class).setup();
        Util.setInitJSComplete(true);
        FirebaseAnalytics.loggedEvents.clear();
        Cocos2dxJavascriptJavaBridge.evaluated.clear();

        // handleReferrer is given the details directly, skipping the service connection.
        new InstallReferrer().handleReferrer(new ReferrerDetails(referrerBundle()));
        assertEquals("install:a,b,ref,CODE,;", installEvents());
        // With an empty stored user, the script hears a code:missing:refid line carrying CODE as
        // well as the install line, which has unknown_dl and 0 where the server line had 1.
        String codeMissing = "trackObj.processNativeTracking(\"install:code:missing:refid:CODE:::0:\")";
        String install = "trackObj.processNativeTracking(\"install:a:b:unknown_dl:CODE::1500_1520:0:\")";
        waitFor(() -> Cocos2dxJavascriptJavaBridge.evaluated.containsAll(java.util.Arrays.asList(codeMissing, install)));
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.toString(), Cocos2dxJavascriptJavaBridge.evaluated.contains(codeMissing));
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains(install));
        assertTrue(installReferrerDone(context));
    }
}
