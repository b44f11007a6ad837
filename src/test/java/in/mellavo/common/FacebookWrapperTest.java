/*
 * Drives the FacebookWrapper calls that the script makes (login, logout, app requests, and link,
 * photo and video shares) and reads back the JSON each reports through fbWrapperObj.jsbCallBack.
 * Each call starts a Facebook screen for result; answerScreen hands that result back to the
 * activity as Android would, then parses the latest callback. The outcome of a screen is preset
 * with setNextResult or setNextError on the library classes. setUp clears the preset results, the
 * access token and the wrapper's static object before building a fresh activity.
 */
package in.mellavo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import in.mellavo.AlarmReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookWrapperTest {
    /**
     * This is the prefix of each script the wrapper sends back; lastCallback matches it followed
     * by '('.
     */
    private static final String CALLBACK = "fbWrapperObj.jsbCallBack";
    private AppActivity activity;

    @Before
    public void setUp() {
        AlarmReceiver.setAppLive(true);
        FacebookWrapper.fbWrapperObj = null;
        AccessToken.setCurrentAccessToken(null);
        LoginManager.setNextResult(null);
        GameRequestDialog.setNextResult(null);
        ShareDialog.setNextResult(null);
        // The evaluated scripts are cleared after setup, so callbacks from startup are not
        // mistaken for a test's result.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
    }

    /** Answers the Facebook screen the last call opened, as Android hands the result back to the activity. */
    private JSONObject answerScreen() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Takes the screen the wrapper's call just started. The answer is always RESULT_OK with an
        // empty intent, so the outcome comes from the result preset on the library class.
        ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(screen.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        return lastCallback();
    }

    private JSONObject lastCallback() throws Exception {
        String last = null;
        for (String script : Cocos2dxJavascriptJavaBridge.evaluated) {
            if (script.startsWith(CALLBACK + "(")) last = script;
        }
        if (last == null) return null;
        // Strips the prefix, the '(' and the final ')', leaving a quoted string literal. The
        // argument is a JSON string whose text is itself JSON, so JSONTokener unquotes it first
        // and the inner text is then parsed as an object.
        String quoted = last.substring(CALLBACK.length() + 1, last.length() - 1);
        return new JSONObject((String) new JSONTokener(quoted).nextValue());
    }

    @Test
    public void loginSendsTokenAndPermissionsThenLogoutSignsOut() throws Exception {
        LoginManager.setNextResult(new LoginResult(new AccessToken("tok1", "u1", null),
                new LinkedHashSet<>(Arrays.asList("public_profile", "email"))));
        FacebookWrapper.login("public_profile,email");
        JSONObject login = answerScreen();
        assertEquals("login", login.getString("type"));
        assertEquals(0, login.getInt("success"));
        assertEquals("tok1", login.getString("accessToken"));
        // Granted permissions come back comma-joined, in the insertion order of the LinkedHashSet.
        assertEquals("public_profile,email", login.getString("permissions"));
        assertEquals("tok1", FacebookWrapper.getAccessToken());

        FacebookWrapper.logout();
        // After logout the token reads as an empty string, not null.
        assertEquals("", FacebookWrapper.getAccessToken());
    }

    @Test
    public void cancelledLoginSendsFailure() throws Exception {
        // No LoginResult is preset here, so the answered screen counts as a cancelled login.
        FacebookWrapper.login("public_profile");
        JSONObject login = answerScreen();
        assertEquals("login", login.getString("type"));
        assertEquals(-1, login.getInt("success"));
        assertFalse(login.has("accessToken"));
    }

    @Test
    public void appRequestSendsRequestIdAndRecipients() throws Exception {
        GameRequestDialog.setNextResult(new GameRequestDialog.Result("req7", Arrays.asList("11", "22")));
        FacebookWrapper.appRequests("{\"message\":\"Play with me\",\"to\":\"11,22\"}");
        JSONObject request = answerScreen();
        assertEquals("appRequest", request.getString("type"));
        assertEquals("req7", request.getString("request"));
        assertEquals(0, request.getInt("success"));
        assertEquals("11,22", request.getString("to"));

        // Sent to nobody: the player is asked to pick a friend and the script hears nothing.
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
        GameRequestDialog.setNextResult(new GameRequestDialog.Result("req8", new ArrayList<String>()));
        FacebookWrapper.appRequests("{\"message\":\"Play with me\"}");
        assertEquals(null, answerScreen());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have not selected any friends"));
    }

    @Test
    public void sharesReportToTheScript() throws Exception {
        ShareDialog.setNextResult(new Sharer.Result("post5"));
        FacebookWrapper.shareLink("https://example.com/game");
        JSONObject link = answerScreen();
        assertEquals("linkShare", link.getString("type"));
        assertEquals("post5", link.getString("postId"));
        assertEquals(0, link.getInt("success"));

        // The photo share is given a 4x4 PNG, saved as share_photo.png in the activity's files
        // directory.
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "share_photo.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FacebookWrapper.sharePhotoOnFb();
        JSONObject photo = answerScreen();
        assertEquals("linkShare", photo.getString("type"));
        // The photo share reports under the same linkShare type as the link share, but with
        // success 1.
        assertEquals(1, photo.getInt("success"));

        ShareDialog.setNextError(new FacebookException("offline"));
        FacebookWrapper.shareVideo();
        JSONObject video = answerScreen();
        assertEquals("linkShare", video.getString("type"));
        // A preset error gives success 2, with the exception's message under error.
        assertEquals(2, video.getInt("success"));
        assertEquals("offline", video.getString("error"));
    }
}
