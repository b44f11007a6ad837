package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gameserver.GameServer;
import in.mellavo.Util;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program as Android would, with the host's part done here: the game server's
 * stand-in, the activity run to resumed, and the script layer's start-up; then prints what the
 * engine bridge received.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartExample {
    @Test
    public void start() throws Exception {
        GameServer server = new GameServer().start();
        System.setProperty("wordtrip.server", server.url());
        Robolectric.buildActivity(AppActivity.class).setup();
        // Marked ready after the activity is set up, so work that waits on the script layer is let
        // through.
        Util.setInitJSComplete(true);
        // Twenty rounds of idling and 100 ms sleeps, about two seconds, let work from other
        // threads post back and run on the main looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("Scripts the engine bridge received:");
        for (String script : Cocos2dxJavascriptJavaBridge.evaluated) {
            System.out.println("  " + script);
        }
        System.out.println("Tracking lines the game server received: " + server.trackLines);
        // Stopped last, after every tracking line has been printed.
        server.stop();
    }
}
