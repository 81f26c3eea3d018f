/*
 * Tests the recording library end to end against the local ApiStubServer. Before each test,
 * freshRecorder swaps a new LocalRecordManager into the singleton and initialises it with one
 * storage folder and a callback. That callback fills the events, errors and progressed collections
 * that the tests assert on. A test picks an ended 30-minute programme from the server's state and
 * signs in over HTTP to get a video session. It then starts a recording of the catch-up playlist
 * and polls with until, which idles the main looper between checks so the callbacks can arrive.
 */
package pl.prilatro.obvolor.portal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import apistub.ApiStubServer;
import apistub.State;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.obvolor.recorder.LocalRecordManager;
import pl.obvolor.recorder.LocalRecordManager.RecState;
import pl.obvolor.recorder.LrmError;
import pl.obvolor.recorder.LrmItemOptions;
import pl.obvolor.recorder.LrmOptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The local recording library (pl.obvolor.recorder) through its public calls, on a catch-up stream of the stand-in. */
public class RecorderTest extends AppTestBase {
    /**
     * State names in arrival order, plus "removed" from onItemRemoved. It is shared by every item
     * of the test, so the tests compare whole sequences and wait on "removed" for whichever item
     * goes first.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Every error from every item, in order; itemStateChanges reads the last entry as the fatal
     * one.
     */
    private final List<LrmError> errors = new ArrayList<>();
    /**
     * Ids of items that reported progress at least once; a set, because only "has it started"
     * matters.
     */
    private final Set<String> progressed = new HashSet<>();
    private File storage;
    private LocalRecordManager lrm;

    @Before
    public void freshRecorder() throws Exception {
        // The private constructor and the static "instance" field are set by reflection, so each
        // test gets a manager with no items or state left from an earlier test. This must happen
        // before getInstance is called.
        Constructor<LocalRecordManager> c = LocalRecordManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        Field instance = LocalRecordManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, c.newInstance());
        storage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "recordings");
        lrm = LocalRecordManager.getInstance();
        // The single storage folder is the one that chunks(), the file comparisons and the
        // existence checks read from.
        lrm.init(LrmOptions.builder(RuntimeEnvironment.getApplication()).storage(new File[]{storage}).build(), new LocalRecordManager.DefaultLrmCallback() {
            @Override
            public void onItemStateChanged(String itemId, RecState itemState) {
                events.add(itemState.name());
            }

            @Override
            public void onItemProgressChanged(String itemId) {
                progressed.add(itemId);
            }

            @Override
            public void onItemRemoved(String itemId) {
                events.add("removed");
            }

            @Override
            public void onItemError(String itemId, LrmError err) {
                errors.add(err);
            }
        });
        // Starting items is only done once the manager reports Operational.
        until("recorder ready", () -> lrm.getState() == LocalRecordManager.LrmState.Operational);
    }

    @Test
    public void recordsCatchupProgramme() throws Exception {
        int programme = shortPastProgramme();
        String session = videoSession(programme);
        String id = lrm.start(LrmItemOptions.builder()
                .playlistUrl(RestClient_.getInstance_(RuntimeEnvironment.getApplication()).getCatchupPlaylistUrl(programme, session))
                .videoSessionId(session).bitrate(LrmItemOptions.BITRATE_TYPICAL_TAB).build());
        // Waits only on the state; the callback list is checked afterwards, so it must already
        // hold every transition.
        until("recording complete", () -> lrm.getItemState(id) == RecState.Complete);

        assertEquals(1, lrm.countLocalVideos());
        assertEquals(id, lrm.getItemContentId(0));
        // Delta 0: a complete item reports exactly 1.
        assertEquals(1f, lrm.getItemProgress(id), 0f);
        // Exactly these two, so any other transition, such as a pause into Partial, fails the
        // test.
        assertEquals(Arrays.asList("Recording", "Complete"), events);
        String stream = "stream/CATCHUP/" + programme + "/";
        // The stored manifest must be byte-for-byte the server's manifest for the same session.
        assertEquals(get(stream + "manifest.mpd?videoSessionId=" + session), FileUtils.readFileToString(new File(storage, id + "/m/manifest"), "UTF-8"));
        // the chunks are the stream's segments (SD video, as without L1 DRM, and the audio), each once
        Set<String> segments = new HashSet<>(), chunks = new HashSet<>();
        // Each representation has init.mp4 plus segments 1..900, which is 901 files, so 2 × 901 =
        // 1802 expected chunks, the figure checked in itemStateChanges. The bytes are
        // Base64-encoded because byte[] compares by identity, which would make every set entry
        // distinct.
        for (String rep : new String[]{"v1", "a1"}) {
            for (int n = 0; n <= 900; n++) segments.add(Base64.getEncoder().encodeToString(getBytes(stream + rep + "/" + (n == 0 ? "init.mp4" : n + ".m4s"))));
        }
        // isFile skips the "m" subfolder, so the stored manifest is not counted as a chunk.
        for (File f : new File(storage, id).listFiles()) if (f.isFile()) chunks.add(Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(f)));
        assertEquals(segments, chunks);

        lrm.removeItem(id);
        until("removed", () -> events.contains("removed"));
        assertEquals(Arrays.asList("Recording", "Complete", "Removing", "removed"), events);
        assertEquals(RecState.NotFound, lrm.getItemState(id));
        assertFalse(new File(storage, id).exists());
    }

    @Test
    public void itemStateChanges() throws Exception {
        int programme = shortPastProgramme();
        String session = videoSession(programme);
        String id = lrm.start(LrmItemOptions.builder()
                .playlistUrl(RestClient_.getInstance_(RuntimeEnvironment.getApplication()).getCatchupPlaylistUrl(programme, session)).build());
        // -1 means no progress yet, straight after start.
        assertEquals(-1f, lrm.getItemProgress(id), 0f);
        until("some progress", () -> progressed.contains(id));
        assertTrue(lrm.getItemProgress(id) >= 0);
        // 1_800_000 ms is the 30 minutes that shortPastProgramme requires.
        assertEquals(1_800_000, lrm.getItemDuration(id));
        // While an item is Recording, removeItem throws a RuntimeException.
        try {
            lrm.removeItem(id);
            fail("a recording item must be paused before removal");
        } catch (RuntimeException expected) {
        }
        // pause: the worker stops, the chunks so far stay
        lrm.pauseItem(id);
        until("paused", () -> lrm.getItemState(id) == RecState.Partial);
        int kept = chunks(id);
        // At least one chunk but fewer than all 1802, so the pause really came mid-recording.
        assertTrue(kept > 0 && kept < 1802 && lrm.getItemProgress(id) < 1);
        // a network failure is recoverable: the item stays, and resumes from the stored manifest once the server is back
        lrm.resumeItem(id);
        // resumeItem switches the state at once, before any download.
        assertEquals(RecState.Recording, lrm.getItemState(id));
        // The port is kept so the restarted server has the same base URL and the stored playlist
        // URL still resolves.
        int port = server.port();
        server.stop();
        until("network error", () -> !errors.isEmpty() && lrm.getItemState(id) == RecState.Partial);
        // Every error collected so far, not just the last, must be a recoverable network error.
        for (LrmError e : errors) assertTrue(e.getType() == LrmError.NETWORK_ERROR && e.isRecoverable());
        server = ApiStubServer.start(port);
        // The manager-wide resume, not resumeItem, is what restarts the Partial item here.
        lrm.resume();
        until("complete", () -> lrm.getItemState(id) == RecState.Complete);
        assertEquals(1802, chunks(id));
        // a playlist the server refuses (no video session) is fatal: the item is dropped
        String bad = lrm.start(LrmItemOptions.builder()
                .playlistUrl(RestClient_.getInstance_(RuntimeEnvironment.getApplication()).getCatchupPlaylistUrl(programme, null)).build());
        // id is still present, so the first "removed" event can only come from the item started
        // with bad.
        until("fatal error", () -> events.contains("removed"));
        LrmError fatal = errors.get(errors.size() - 1);
        assertTrue(fatal.getType() == LrmError.PLAYLIST_ERROR && !fatal.isRecoverable());
        assertEquals(RecState.NotFound, lrm.getItemState(bad));
        // remove
        lrm.removeItem(id);
        // Removal is asynchronous: the state is Removing at once, and progress reads -1 from then
        // on.
        assertEquals(RecState.Removing, lrm.getItemState(id));
        assertEquals(-1f, lrm.getItemProgress(id), 0f);
        until("removed", () -> lrm.getItemState(id) == RecState.NotFound);
    }

    /**
     * Counts only the top-level files of the item's folder, matching the set built in
     * recordsCatchupProgramme.
     */
    private int chunks(String id) {
        return new File(storage, id).listFiles(File::isFile).length;
    }

    /** Runs the main looper (where the recorder's callbacks arrive) until the condition holds. */
    private void until(String what, Callable<Boolean> condition) throws Exception {
        // 60 s in all; the timeout message lists the events seen, to show where the sequence
        // stopped.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; events " + events);
            idle();
            // The 1 ms sleep gives the recorder's own threads time to run between looper turns.
            Thread.sleep(1);
        }
    }

    /** The latest 30-minute programme of channel 1 that has ended: a static (catch-up) stream. */
    private int shortPastProgramme() {
        // The server's state object is read while holding its monitor.
        synchronized (server.state()) {
            long now = System.currentTimeMillis();
            State.Prog found = null;
            // The window is 6 × 86_400_000 ms = six days back to now.
            for (State.Prog p : server.state().airings(server.state().channels.get(1), now - 6 * 86_400_000L, now)) {
                if (p.till < now && p.till - p.since == 30 * 60_000L) found = p;
            }
            return found.id();
        }
    }

    /** Signs in and asks for the programme's player configuration, as the app does before playing. */
    private String videoSession(int programme) throws Exception {
        // The token from the login reply is sent as API-Authentication on the configuration
        // request.
        String token = call("POST", "subscriber/login?platform=ANDROID", null,
                "{\"login\":\"jan\",\"password\":\"haslo123\",\"uid\":\"recorder-test\"}").get("token").getAsString();
        return call("GET", "product/" + programme + "/player/configuration?type=CATCHUP&platform=ANDROID", token, null)
                .getAsJsonObject("videoSession").get("videoSessionId").getAsString();
    }

    /**
     * A body switches on output and is written before the response is read. getInputStream throws
     * IOException on an HTTP error status, so a refused call fails the test instead of returning
     * JSON.
     */
    private JsonObject call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("API-Authentication", token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new JsonParser().parse(IOUtils.toString(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private byte[] getBytes(String path) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    /**
     * Decodes as UTF-8; used to compare the manifest with the stored file.
     */
    private String get(String path) throws Exception {
        return new String(getBytes(path), StandardCharsets.UTF_8);
    }
}
