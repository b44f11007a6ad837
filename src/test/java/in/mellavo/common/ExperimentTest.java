/*
 * Checks that starting the activity loads experiment variants saved in local storage as
 * wotr_experiments.json, that an experiment never stored reads as variant "0", and that with
 * showJSPopup on variant "1" a tracked script error opens an alert dialog.
 */
package in.mellavo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import in.mellavo.GameSpecific;
import in.mellavo.Track;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExperimentTest {
    @Test
    public void startLoadsTheStoredVariantsThatTheScriptErrorPopupFollows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GameSpecific.initLocalStorage(context);
        GameSpecific.saveToLocalStorage("wotr_experiments.json",
                "{\"arr\":[{\"expName\":\"showJSPopup\",\"chosenVariant\":\"1\"}]}");
        // Clears the variant map, so the values asserted can only come from the stored file read
        // during activity startup.
        Experiment.getExpMap().clear();

        Robolectric.buildActivity(AppActivity.class).setup();

        assertEquals("1", Experiment.getChosenVariant("showJSPopup"));
        assertEquals("0", Experiment.getChosenVariant("neverStored"));
        Track.trackCounterCpp("err", "js", "src/game.js:12:TypeError", "", "", "", "", "1", "");
        // The popup is posted to the main looper, so the looper is run before looking for the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
