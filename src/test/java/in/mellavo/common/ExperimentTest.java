package in.mellavo.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import in.mellavo.GameSpecific;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExperimentTest {
    @Test
    public void chosenVariantIsWhatTheGameStoredElseZero() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GameSpecific.initLocalStorage(context);
        GameSpecific.saveToLocalStorage("wotr_experiments.json",
                "{\"arr\":[{\"expName\":\"showJSPopup\",\"chosenVariant\":\"2\"}]}");
        Experiment.setContext(context);
        Experiment.get();
        assertEquals("2", Experiment.getChosenVariant("showJSPopup"));
        assertEquals("0", Experiment.getChosenVariant("neverStored"));
    }
}
