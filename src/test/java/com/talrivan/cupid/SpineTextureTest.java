/*
 * Drives the spine.texture channel as Dart would: create returns a texture id, and play loads a
 * bundle from a URL to a zip, a file path or a Flutter asset. Each finished animation calls
 * animationDidComplete back on the same channel. The handler installed in start records those
 * completions in done, and played(n) advances the main looper's clock until enough have arrived.
 * Zip archives are built in memory and served by a MockWebServer.
 */
package com.talrivan.cupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpineTextureTest {
    private static final String CHANNEL = "spine.texture";
    private final MockWebServer server = new MockWebServer();
    /**
     * Arguments of each animationDidComplete call, in arrival order.
     */
    private final List<Map<String, Object>> done = new ArrayList<>();
    private Dart dart;

    @Before
    @SuppressWarnings("unchecked")
    public void start() {
        dart = Dart.start();
        // Stands in for the Dart side of the channel: every call is answered with a null success,
        // and only completions are recorded.
        dart.messenger.setDartMethodCallHandler(CHANNEL, (call, result) -> {
            if (call.method.equals("animationDidComplete")) done.add((Map<String, Object>) call.arguments);
            result.success(null);
        });
    }

    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    @Test
    public void playsTheBundlesOfAUrl() throws IOException {
        int id = create();
        // play answers with an empty string, and the completion's path is the extracted
        // fire.bundle folder.
        assertEquals("", play(id, "url", url(zip("fire.bundle/fire.json"))).value);
        assertTrue(played(1));
        assertTrue(done.get(0).get("path").toString().endsWith("/fire.bundle"));
        // The id comes back as a Long, so the int is widened for the equality check.
        assertEquals((long) id, done.get(0).get("id"));
    }

    @Test
    public void playsABundleAtAPath() {
        File bundle = new File(RuntimeEnvironment.getApplication().getCacheDir(), "heart.bundle");
        bundle.mkdirs();
        play(create(), "path", bundle.getPath());
        assertTrue(played(1));
        assertEquals(bundle.getPath(), done.get(0).get("path"));
    }

    @Test
    public void playsAFlutterAssetCopiedToFiles() {
        // An asset name is copied under files/flutter_assets before playing, and the copy keeps a
        // non-empty star.json.
        play(create(), "asset", "gifts/star.bundle");
        assertTrue(played(1));
        File bundle = new File(RuntimeEnvironment.getApplication().getFilesDir(), "flutter_assets/gifts/star.bundle");
        assertEquals(bundle.getPath(), done.get(0).get("path"));
        assertTrue(new File(bundle, "star.json").length() > 0);
    }

    @Test
    public void aZipWithoutABundleOrAFailedDownloadStillEnds() throws IOException {
        int id = create();
        // With no .bundle entry the animation still ends, with an empty path.
        play(id, "url", url(zip("readme.txt")));
        assertTrue(played(1));
        assertEquals("", done.get(0).get("path"));
        // A 404 download also produces a completion.
        server.enqueue(new MockResponse().setResponseCode(404));
        play(id, "url", server.url("/gifts/missing.zip").toString());
        assertTrue(played(2));
    }

    @Test
    public void aCachedUrlIsNotDownloadedAgain() throws IOException {
        int id = create();
        String url = url(zip("fire.bundle/fire.json"));
        play(id, "url", url);
        assertTrue(played(1));
        play(id, "url", url);
        assertTrue(played(2));
        // The second play of the same URL makes no request, and its completion matches the first
        // exactly.
        assertEquals(1, server.getRequestCount());
        assertEquals(done.get(0), done.get(1));
    }

    @Test
    public void queuedBundlesPlayOneAfterAnotherUntilStopped() throws IOException {
        int id = create();
        // Three bundles in one zip queue up and complete in turn, one per played() step.
        play(id, "url", url(zip("a.bundle/a.json", "b.bundle/b.json", "c.bundle/c.json")));
        assertTrue(played(1));
        assertEquals(1, done.size());
        assertTrue(played(2));
        assertEquals(2, done.size());
        assertNotEquals(done.get(0), done.get(1));
        // After stopping at two, the third does not complete even after 5 more seconds.
        assertEquals("", dart.call(CHANNEL, "stop", Map.of("id", id)).value);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, done.size());
    }

    @Test
    public void releasedAndUnknownIdsAreNotFound() {
        int id = create();
        // After release the id is gone, and an id never created is rejected with the same not
        // found error.
        assertEquals("", dart.call(CHANNEL, "release", Map.of("id", id)).value);
        assertEquals("not found", play(id, "path", "/gift.bundle").errorMessage);
        assertEquals("not found", dart.call(CHANNEL, "stop", Map.of("id", 99)).errorMessage);
    }

    @Test
    public void createReleasesTheEarlierTexture() {
        // A second create releases the first texture, so the play queued on it does not complete
        // within 5 s.
        int first = create();
        play(first, "path", RuntimeEnvironment.getApplication().getCacheDir().getPath());
        int second = create();
        assertNotEquals(first, second);
        assertEquals("not found", play(first, "path", "/gift.bundle").errorMessage);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(done.isEmpty());
    }

    private int create() {
        // create answers a map whose id is a Number; intValue accepts either boxed integer type.
        return ((Number) ((Map<?, ?>) dart.call(CHANNEL, "create", null).value).get("id")).intValue();
    }

    /**
     * The source key is url, path or asset and carries the value, while id picks the texture.
     */
    private Dart.Answer play(int id, String source, String value) {
        Map<String, Object> args = new HashMap<>();
        args.put("id", id);
        args.put(source, value);
        return dart.call(CHANNEL, "play", args);
    }

    /** Lets the main looper's clock run until n animations have ended. */
    private boolean played(int n) {
        return Dart.waitFor(() -> {
            // Each poll advances looper time by 100 ms, so posted animation steps and delays run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.size() >= n;
        });
    }

    private String url(byte[] zip) {
        // Every call serves its zip at the same path, so URLs repeat and responses are used in
        // enqueue order.
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
        return server.url("/gifts/gift.zip").toString();
    }

    private static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                // Each entry holds the bytes of {} so it is not empty, and a name like
                // fire.bundle/fire.json makes fire.bundle a folder in the archive.
                zip.putNextEntry(new ZipEntry(name));
                zip.write("{}".getBytes());
            }
        }
        return bytes.toByteArray();
    }
}
