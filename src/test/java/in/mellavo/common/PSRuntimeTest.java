/*
 * Checks that PSRuntime.init loads the JSON the game saved under wotr_runtime.json in local
 * storage, and that its raw getters return the stored values. A key that is absent gives null from
 * the string getter and 0 from the int getter.
 */
package in.mellavo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import in.mellavo.GameSpecific;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PSRuntimeTest {
    @Test
    public void gettersGiveWhatTheGameStored() {
        Context context = RuntimeEnvironment.getApplication();
        // Local storage has to be set up before the save. The save has to come before
        // PSRuntime.init so that init finds the runtime JSON.
        GameSpecific.initLocalStorage(context);
        GameSpecific.saveToLocalStorage("wotr_runtime.json", "{\"adsHost\":\"h1\",\"maxHints\":4}");
        PSRuntime.init(context);
        assertEquals("h1", PSRuntime.getRawRuntimeString("adsHost"));
        assertEquals(4, PSRuntime.getRawRuntimeInt("maxHints"));
        assertNull(PSRuntime.getRawRuntimeString("missing"));
        assertEquals(0, PSRuntime.getRawRuntimeInt("missing"));
    }
}
