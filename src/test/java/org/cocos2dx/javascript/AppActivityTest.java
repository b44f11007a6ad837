/*
 * Checks that the activity starts and that GameSpecific.sendCallBack reaches the engine bridge,
 * with the JSON argument quoted and its inner quotes escaped. Also checks that a value saved
 * through GameSpecific's local storage can still be read after Cocos2dxLocalStorage is opened
 * again.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import in.mellavo.AlarmReceiver;
import in.mellavo.GameSpecific;
import in.mellavo.Util;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Before
    public void setUp() {
        // The bridge's recording is static, so it is cleared to keep scripts from earlier tests
        // out of the contains check.
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
    }

    @Test
    public void startsAndReachesTheScript() {
        Robolectric.buildActivity(AppActivity.class).setup().get();
        AlarmReceiver.setAppLive(true);
        assertTrue(GameSpecific.sendCallBack("gameObj.test", "{\"a\":1}"));
        shadowOf(Looper.getMainLooper()).idle();
        // Example: the argument {"a":1} arrives as gameObj.test("{\"a\":1}"), wrapped in double
        // quotes with each inner quote escaped.
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains("gameObj.test(\"{\\\"a\\\":1}\")"));
    }

    @Test
    public void localStorageKeepsValuesAcrossInstances() {
        GameSpecific.initLocalStorage(RuntimeEnvironment.getApplication());
        GameSpecific.saveToLocalStorage("wotr_test.json", "{\"v\":2}");
        // Opening the same database and table again must not lose what was saved. A key that was
        // never saved reads as null.
        Cocos2dxLocalStorage.init("jsb.sqlite", "data");
        assertEquals("{\"v\":2}", GameSpecific.loadFromLocalStorage("wotr_test.json"));
        assertEquals(null, GameSpecific.loadFromLocalStorage("wotr_missing.json"));
    }
}
