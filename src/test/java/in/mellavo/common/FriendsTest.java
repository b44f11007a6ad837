/*
 * Checks the Friends flow. With a Facebook token, attemptUpdate fetches playing and invitable
 * friends through GraphRequest, stores them in local storage and tells the script through
 * fbWrapperObj.jsbCallBack. The invitable friends' pictures are then downloaded into the files
 * directory and drawn at random for invites. setUp presets Graph responses whose picture URLs
 * point at a LocalFileServer serving two small JPEGs, and resets Friends and the evaluated
 * scripts. Other tests check that a random index stays inside the list, that invites need a
 * fetched list, and that a second update adds no callbacks.
 */
package in.mellavo.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;

import in.mellavo.AlarmReceiver;
import in.mellavo.Game;
import in.mellavo.GameSpecific;
import in.mellavo.LocalFileServer;
import in.mellavo.Track;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    /**
     * Two JPEGs that differ only in one pixel's colour, so each downloaded file can be matched to
     * its friend byte for byte.
     */
    private static final byte[] BOB_JPG = jpeg(0xFF0000);
    private static final byte[] CY_JPG = jpeg(0x0000FF);
    private AppActivity activity;
    private LocalFileServer server;

    @Before
    public void setUp() throws Exception {
        AlarmReceiver.setAppLive(true);
        FacebookWrapper.fbWrapperObj = null;
        GraphRequest.clearResponses();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Friends.get();
        Friends.reset();
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
        server = new LocalFileServer();
        GraphRequest.setResponse("/me/friends", new JSONObject()
                .put("data", new org.json.JSONArray().put(friend("Ann", server.url("/pics/ann.jpg")))));
        GraphRequest.setResponse("/me/invitable_friends", new JSONObject()
                .put("data", new org.json.JSONArray()
                        .put(friend("Bob", server.put("/pics/bob.jpg", BOB_JPG)))
                        .put(friend("Cy", server.put("/pics/cy.jpg", CY_JPG)))));
    }

    @After
    public void tearDown() {
        server.stop();
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Encodes an 8x8 RGB image, with its top-left pixel set to rgb, as JPEG bytes. Checked
     * exceptions are rethrown as RuntimeException so the static field initialisers can call it.
     */
    private static byte[] jpeg(int rgb) {
        try {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject friend(String name, String pictureUrl) throws Exception {
        // Builds the Graph friend shape of id, name and picture.data.url, using the lower-cased
        // name as the id.
        return new JSONObject().put("id", name.toLowerCase()).put("name", name)
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", pictureUrl)));
    }

    private int countScripts(String prefix) {
        int n = 0;
        for (String script : Cocos2dxJavascriptJavaBridge.evaluated) {
            if (script.startsWith(prefix)) n++;
        }
        return n;
    }

    @Test
    public void signedInUpdateStoresFriendsAndTheirPicturesFeedTheInvites() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "me", null));
        // Taken in seconds, as lastUpdate is, and before the update, so the stored time can be
        // checked as not earlier.
        long before = System.currentTimeMillis() / 1000;
        Friends.attemptUpdate();

        JSONObject stored = new JSONObject(GameSpecific.loadFromLocalStorage("wotr_friends.json"));
        assertEquals("Ann", stored.getJSONArray("playingFriends").getJSONObject(0).getString("name"));
        assertEquals(2, stored.getJSONArray("invitableFriends").length());
        assertTrue(stored.getLong("lastUpdate") >= before);
        assertTrue(new JSONObject(GameSpecific.loadFromLocalStorage("wotr_native_flags.json")).getBoolean("friendsFetched"));
        // The game's and tracking's storage stay reachable after the fetch.
        Game.get();
        Track.get();
        assertEquals("Bob", new JSONObject(GameSpecific.loadFromLocalStorage("friendsData2.json"))
                .getJSONArray("data").getJSONObject(0).getString("name"));
        // The callbacks are posted to the main looper, so it runs before they are looked for;
        // friendsData2.json, with apiId 2, is the file holding the invitable list with Bob first.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains(
                "fbWrapperObj.jsbCallBack(\"{\\\"type\\\":\\\"api\\\",\\\"data\\\":\\\"friendsData2.json\\\",\\\"apiId\\\":2}\")"));
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains(
                "fbWrapperObj.jsbCallBack(\"{\\\"type\\\":\\\"api\\\",\\\"data\\\":\\\"friendsData1.json\\\",\\\"apiId\\\":1}\")"));

        Friends.downloadTopKInvitableFriends(2);
        // Downloads finish asynchronously and report through utilObj.fileDownloaded. This polls up
        // to 200 times at 50 ms each, about 10 seconds, until both pictures are reported.
        for (int i = 0; i < 200 && countScripts("utilObj.fileDownloaded(") < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        File files = activity.getFilesDir();
        // Each picture is saved under the friend's name plus .jpg and must match the served bytes
        // exactly.
        assertArrayEquals(BOB_JPG, Files.readAllBytes(new File(files, "Bob.jpg").toPath()));
        assertArrayEquals(CY_JPG, Files.readAllBytes(new File(files, "Cy.jpg").toPath()));

        Bitmap[] pictures = new Bitmap[1];
        String[] names = new String[1];
        // Asks for one friend; a non-negative result means index 0 of both arrays was filled.
        assertTrue(Friends.getRandomInvitable(pictures, names, 1) >= 0);
        assertTrue(names[0].equals("Bob") || names[0].equals("Cy"));
        assertNotNull(pictures[0]);
    }

    @Test
    public void aRandomInvitableIndexIsAlwaysInsideTheList() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "me", null));
        Friends.attemptUpdate();
        // Draws run from 0 to 10; with two friends, a draw of 2 must fall back to the first one.
        for (int i = 0; i < 300; i++) {
            int index = Friends.getRandomInvitableIndex();
            assertTrue("index " + index, index == 0 || index == 1);
        }
    }

    @Test
    public void invitesNeedAFetchedListAndTheListIsFetchedOnceADay() throws Exception {
        // Before any fetch there is no invitable list, so the draw returns NO_INVITABLE_FRIENDS.
        assertEquals(PSConstants.NO_INVITABLE_FRIENDS, Friends.getRandomInvitable(new Bitmap[1], new String[1], 1));

        AccessToken.setCurrentAccessToken(new AccessToken("tok", "me", null));
        Friends.attemptUpdate();
        Friends.attemptUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        // Both callbacks come from the first update (friendsData1 and friendsData2); the second
        // update adds none.
        assertEquals(2, countScripts("fbWrapperObj.jsbCallBack("));
    }
}
