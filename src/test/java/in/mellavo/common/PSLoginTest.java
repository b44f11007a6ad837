/*
 * Checks PSLogin's Google sign-in. signInWithGoogle starts the sign-in screen for result, the
 * result is handed back to the activity as Android would, and PSLogin logs what it read under the
 * WordTrip tag. The account preset with GoogleSignIn.setNextAccount decides success; with no
 * account, or with a canceled result and no intent, the log shows a failure followed by a status
 * code. setUp clears the preset account and the log, so each test reads only its own lines.
 */
package in.mellavo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import in.mellavo.AlarmReceiver;
import in.mellavo.GameSpecific;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PSLoginTest {
    private AppActivity activity;

    @Before
    public void setUp() {
        AlarmReceiver.setAppLive(true);
        GoogleSignIn.setNextAccount(null);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowLog.clear();
    }

    /** Starts the sign-in and hands its screen's result back to the activity, as Android does. */
    private ShadowActivity.IntentForResult signIn() {
        PSLogin.signInWithGoogle();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(screen.intent, Activity.RESULT_OK, new Intent());
        return screen;
    }

    private boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WordTrip")) {
            if (item.msg.startsWith(start)) return true;
        }
        return false;
    }

    @Test
    public void signInResultReachesPSLoginWhichReadsTheAccount() {
        GoogleSignIn.setNextAccount(new GoogleSignInAccount("ann@example.com", "Ann", Uri.parse("https://example.com/ann.png")));
        ShadowActivity.IntentForResult screen = signIn();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", screen.intent.getAction());
        // The sign-in request carries the client id that GameSpecific gives and asks for the
        // email.
        assertEquals(GameSpecific.getGoogleSignInClient(), screen.intent.getStringExtra("server_client_id"));
        assertTrue(screen.intent.getBooleanExtra("request_email", false));
        assertTrue(logged("Google login results: - ann@example.com - Ann - https://example.com/ann.png"));
    }

    @Test
    public void cancelledSignInIsReadAsAFailure() {
        signIn();
        // No account was preset, so the sign-in reads as failed, with the code following the
        // message directly and no space between them.
        assertTrue(logged("Google sign in failed12501"));
    }

    @Test
    public void backingOutWithNoResultIntentIsReadAsAFailure() {
        PSLogin.signInWithGoogle();
        ShadowActivity shadow = shadowOf(activity);
        // The result comes back canceled with a null intent, which is read as a failure with a
        // different code from the cancelled sign-in above.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(logged("Google sign in failed8"));
    }
}
