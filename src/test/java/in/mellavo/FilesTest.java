/*
 * Exercises file downloads and file storage under Robolectric, using an in-memory HTTP server on
 * the loopback address. Each test starts a download through GameSpecific or Util. It then polls
 * the main looper until the script bridge has evaluated a utilObj.fileDownloaded call with the
 * matching id, and checks both the JSON that call carried and the bytes now in the activity's
 * files directory. Setup marks the app live, builds the activity so its files directory exists,
 * and clears the bridge's record of evaluated scripts so callbacks from earlier tests cannot
 * match.
 */
package in.mellavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private static final String CALLBACK = "utilObj.fileDownloaded";
    private AppActivity activity;
    private LocalFileServer server;

    @Before
    public void setUp() throws Exception {
        AlarmReceiver.setAppLive(true);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
        server = new LocalFileServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the script to be told about the download with this id. */
    private JSONObject downloaded(String id) throws Exception {
        // Polls at most 200 times with a 50 ms sleep, so roughly ten seconds, before failing.
        // Idling the main looper each round lets work posted to the main thread run before the
        // record is scanned.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : Cocos2dxJavascriptJavaBridge.evaluated) {
                if (!script.startsWith(CALLBACK + "(")) continue;
                // The argument is a JSON string literal, e.g.
                // utilObj.fileDownloaded("{\"id\":\"d1\",...}"). The substring drops the prefix
                // and the final ')', JSONTokener.nextValue unquotes the literal to a String, and
                // that String is then parsed as the object.
                String quoted = script.substring(CALLBACK.length() + 1, script.length() - 1);
                JSONObject told = new JSONObject((String) new JSONTokener(quoted).nextValue());
                // Callbacks for other ids are skipped, so one test can run several downloads one
                // after another.
                if (told.getString("id").equals(id)) return told;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no download callback for " + id);
    }

    private byte[] read(String name) throws Exception {
        // Names may include subdirectories, such as photos/ann.png, resolved under the activity's
        // files directory.
        return Files.readAllBytes(new File(activity.getFilesDir(), name).toPath());
    }

    @Test
    public void downloadLandsInTheFilesAndTellsTheScript() throws Exception {
        byte[] words = "cat,dog,emu".getBytes(StandardCharsets.UTF_8);
        // The last three arguments are the id echoed back and two flags. With "0" as the first
        // flag the file is kept as downloaded; the zip test passes "1" and expects unpacking.
        GameSpecific.downloadFile(server.put("/packs/words.txt", words), "words.txt", "d1", "0", "0");
        JSONObject told = downloaded("d1");
        assertEquals("words.txt", told.getString("file"));
        assertTrue(told.getBoolean("success"));
        assertArrayEquals(words, read("words.txt"));

        // saveFileAs must create the photos directory, which getFileList then lists beside
        // words.txt.
        PSPNGameSpecific.saveFileAs("photos/ann.png", new byte[]{4, 2});
        assertArrayEquals(new byte[]{4, 2}, read("photos/ann.png"));
        // Matching the quoted names checks for whole entries rather than substrings of longer
        // names.
        String list = new JSONArray(Util.getFileList()).toString();
        assertTrue(list.contains("\"words.txt\"") && list.contains("\"photos\""));

        // The push service names the file first and the URL second.
        byte[] bot = {1, 2, 3};
        // Unlike GameSpecific.downloadFile, this entry point also takes the activity and is given
        // empty strings for both flags.
        Util.downloadFileV1("friendly_6.jpg", server.put("/bots/friendly_6.jpg", bot), "d2", "", "", activity);
        assertTrue(downloaded("d2").getBoolean("success"));
        assertArrayEquals(bot, read("friendly_6.jpg"));
    }

    @Test
    public void zipIsUnpackedWhenAsked() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("level1.json"));
            zip.write("{\"l\":1}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("img/tile.png"));
            zip.write(new byte[]{9, 9});
        }
        // The "1" flag unpacks the archive's entries relative to the files directory, including
        // the img subdirectory; the archive itself must be gone afterwards.
        GameSpecific.downloadFile(server.put("/pack.zip", zipped.toByteArray()), "pack.zip", "z1", "1", "0");
        assertTrue(downloaded("z1").getBoolean("success"));
        assertEquals("{\"l\":1}", new String(read("level1.json"), StandardCharsets.UTF_8));
        assertArrayEquals(new byte[]{9, 9}, read("img/tile.png"));
        assertFalse(new File(activity.getFilesDir(), "pack.zip").exists());

        // not a zip: nothing is unpacked, and the script hears so
        GameSpecific.downloadFile(server.put("/notzip.zip", "plain words".getBytes(StandardCharsets.UTF_8)), "notzip.zip", "z2", "1", "0");
        assertFalse(downloaded("z2").getBoolean("success"));
    }

    @Test
    public void failedDownloadTellsTheScriptAndWritesNothing() throws Exception {
        // url registers no body, so the server answers 404. The callback must still arrive, with
        // success false, and no file may be left behind.
        GameSpecific.downloadFile(server.url("/missing.txt"), "missing.txt", "m1", "0", "0");
        assertFalse(downloaded("m1").getBoolean("success"));
        assertFalse(new File(activity.getFilesDir(), "missing.txt").exists());
    }
}
