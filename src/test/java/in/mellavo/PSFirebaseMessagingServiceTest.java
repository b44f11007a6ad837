/*
 * Drives the push message service under Robolectric. Each test builds an Intent carrying the data
 * extras of a push, starts the service with it and waits for notification id 1. It then checks the
 * notification's channel, text and RemoteViews, and the shared preferences the service wrote.
 * Setup starts a GameServer and publishes its URL under the wordtrip.server system property. It
 * also runs a second loopback HttpServer for the image URLs, so each image download either gets a
 * small known PNG or a 404. Both servers are stopped after every test.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;
import in.mellavo.wordtrip.R;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PSFirebaseMessagingServiceTest {
    /** A 4x2 and a 2x1 PNG. */
    private static final byte[] BIG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAACCAYAAAB/qH1jAAAAEklEQVR4nGP4z8DwHxkzoAsAAA8hD/EEN8afAAAAAElFTkSuQmCC");
    private static final byte[] SMALL = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAYAAAD0In+KAAAADklEQVR4nGP4z8DwH4QBEfcD/ePF9e8AAAAASUVORK5CYII=");
    private Application app;
    private GameServer server;
    private HttpServer images;

    @Before
    public void setUp() throws Exception {
        AlarmReceiver.setAppLive(true);
        Util.setInitJSComplete(false);
        app = RuntimeEnvironment.getApplication();
        server = new GameServer().start();
        // Set before any service is built in the tests, so the URL is in place when a message is
        // delivered.
        System.setProperty("wordtrip.server", server.url());
        // Serves the two pictures and answers 404 for anything else.
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only these two exact paths are served; /missing.png and any other path get a 404.
            byte[] png = path.equals("/big.png") ? BIG : path.equals("/small.png") ? SMALL : null;
            exchange.sendResponseHeaders(png != null ? 200 : 404, png != null ? png.length : -1);
            if (png != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(png);
                }
            }
            exchange.close();
        });
        images.start();
    }

    @After
    public void tearDown() {
        images.stop(0);
        server.stop();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + images.getAddress().getPort() + path;
    }

    /** Hands the data message to the service as Android does and waits (bounded) for notification 1. */
    static Notification deliver(Application app, Intent message) throws InterruptedException {
        // Creates a fresh service for a first message; the three-argument form reuses a running
        // one.
        return deliver(app, Robolectric.buildService(PSFirebaseMessagingService.class, message).create(), message);
    }

    /** The same, to a service already running, as Android hands it a later message. */
    static Notification deliver(Application app, ServiceController<?> service, Intent message) throws InterruptedException {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Cancelling id 1 first means the poll below only sees a notification posted for this
        // message, not one left by an earlier delivery.
        nm.cancel(1);
        // Start flags 0 and start id 1 deliver the intent the way a started service receives it.
        service.withIntent(message).startCommand(0, 1);
        // Up to 50 rounds of 100 ms, idling the main looper each time. If nothing was posted it
        // returns null, so the caller's assertions fail rather than the test hanging.
        for (int i = 0; i < 50 && shadowOf(nm).getNotification(1) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return shadowOf(nm).getNotification(1);
    }

    @Test
    public void questPushDownloadsItsImagesAndPostsThem() throws Exception {
        // A notif_type 1 quest push with both image URLs served, so both views should carry a
        // picture.
        Intent message = new Intent(app, PSFirebaseMessagingService.class)
                .putExtra("title", "Daily quest").putExtra("body", "Play today's quest").putExtra("notif_type", "1")
                .putExtra("quest_id", "q7").putExtra("quest_name", "Quest").putExtra("deep_link", "quests")
                .putExtra("schedule_name", "s1").putExtra("redirect", "r").putExtra("timestamp", "12:30")
                .putExtra("image_big", url("/big.png")).putExtra("image_small", url("/small.png"));

        Notification n = deliver(app, message);

        assertNotNull(n);
        assertEquals("push_notif", n.getChannelId());
        assertEquals("Daily quest", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.layout.push_notif_small, n.contentView.getLayoutId());
        assertEquals(R.layout.push_notif_format, n.bigContentView.getLayoutId());
        // RemoteViews.apply inflates each layout into a real view tree so the ImageViews can be
        // read; the FrameLayout only serves as the inflation parent.
        FrameLayout parent = new FrameLayout(app);
        ImageView big = n.bigContentView.apply(app, parent).findViewById(R.id.push_img);
        ImageView small = n.contentView.apply(app, parent).findViewById(R.id.push_img_small);
        // The widths 4 and 2 tell the two pictures apart, which shows each went into the view it
        // belongs in.
        assertEquals(4, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
        assertEquals(2, ((BitmapDrawable) small.getDrawable()).getBitmap().getWidth());
        // The push type and quest id must be stored in pushNotifPref, and pushNotifPrefFlag must
        // hold 186 under screen_val.
        SharedPreferences pref = app.getSharedPreferences("pushNotifPref", 0);
        assertEquals(true, pref.getBoolean("isPushNotif", false));
        assertEquals("1", pref.getString("notif_action_type", ""));
        assertEquals("q7", pref.getString("quest_id", ""));
        assertEquals(186, app.getSharedPreferences("pushNotifPrefFlag", 0).getInt("screen_val", -1));
    }

    @Test
    public void coinPushWithoutItsImagePostsText() throws Exception {
        // Here the big image URL answers 404 while the small one is served.
        Intent message = new Intent(app, PSFirebaseMessagingService.class)
                .putExtra("title", "Free coins").putExtra("body", "50 coins for you").putExtra("notif_type", "2")
                .putExtra("coin_value", "50").putExtra("deep_link", "shop").putExtra("schedule_name", "s2")
                .putExtra("image_big", url("/missing.png")).putExtra("image_small", url("/small.png"));

        Notification n = deliver(app, message);

        assertNotNull(n);
        // A missing big image must give a plain text notification: no expanded view, with the
        // title and body set as the standard extras.
        assertNull(n.bigContentView);
        assertEquals("Free coins", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50 coins for you", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        SharedPreferences pref = app.getSharedPreferences("pushNotifPref", 0);
        assertEquals("2", pref.getString("notif_action_type", ""));
        assertEquals("50", pref.getString("coin_value", ""));
    }

    @Test
    public void pushWithoutImagesPostsTextAndTheNextPushItsImages() throws Exception {
        Intent plain = new Intent(app, PSFirebaseMessagingService.class)
                .putExtra("title", "Daily quest").putExtra("body", "Play today's quest").putExtra("notif_type", "1");
        // A single service instance receives both messages. This checks that handling an
        // image-less push first does not keep the next push from showing its images.
        ServiceController<PSFirebaseMessagingService> service = Robolectric.buildService(PSFirebaseMessagingService.class, plain).create();

        Notification text = deliver(app, service, plain);
        assertNotNull(text);
        assertNull(text.bigContentView);
        assertEquals("Play today's quest", text.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The copy constructor keeps the plain push's extras; only the two image URLs are added.
        Notification image = deliver(app, service, new Intent(plain)
                .putExtra("image_big", url("/big.png")).putExtra("image_small", url("/small.png")));
        assertEquals(R.layout.push_notif_format, image.bigContentView.getLayoutId());
    }

    @Test
    public void commonServicesPushWithoutImagesPostsText() throws Exception {
        // Same message shape, sent to the service class in in.mellavo.common, which has the same
        // simple name.
        Intent plain = new Intent(app, in.mellavo.common.PSFirebaseMessagingService.class)
                .putExtra("title", "Free coins").putExtra("body", "50 coins for you").putExtra("notif_type", "2");

        Notification n = deliver(app, Robolectric.buildService(in.mellavo.common.PSFirebaseMessagingService.class, plain).create(), plain);

        assertNotNull(n);
        assertNull(n.bigContentView);
        assertEquals("Free coins", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void refreshedTokenReachesTheScript() {
        Robolectric.buildActivity(AppActivity.class).setup();
        // Cleared after the activity is built, so only scripts caused by onNewToken are in the
        // record.
        Cocos2dxJavascriptJavaBridge.evaluated.clear();

        Robolectric.buildService(PSFirebaseMessagingService.class).create().get().onNewToken("tok2");
        shadowOf(Looper.getMainLooper()).idle();

        // The token is wrapped in a JSON object, and that JSON is passed as a quoted string
        // literal, hence the double escaping: gameObj.setParseId("{\"token\":\"tok2\"}").
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains("gameObj.setParseId(\"{\\\"token\\\":\\\"tok2\\\"}\")"));
    }
}
