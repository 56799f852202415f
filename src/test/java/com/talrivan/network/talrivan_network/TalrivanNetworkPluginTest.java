/*
 * Exercises the network channel end to end. Each test queues canned responses on a local
 * MockWebServer, calls a method by name with an argument map from args, then checks both the
 * Answer that comes back and the request the server recorded. The server is a JUnit rule, so a
 * fresh one runs for each test, and dart is started anew before each test. Failures are checked by
 * the string error code in the Answer: -1, -2, -3, -4 and onFailure.
 */
package com.talrivan.network.talrivan_network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavatro.cyvozo.logger.IKLog;
import com.talrivan.cupid.Dart;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class TalrivanNetworkPluginTest {
    private static final String CHANNEL = "talrivan_network";

    @Rule
    public final MockWebServer server = new MockWebServer();
    private Dart dart;

    @Before
    public void start() {
        dart = Dart.start();
    }

    /**
     * Arguments alternate key and value, so args("url", u, "page", 2) gives {url=u, page=2}; an
     * odd count throws ArrayIndexOutOfBoundsException on the last key, and a non-String key fails
     * the cast.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private String url() {
        return server.url("/api").toString();
    }

    /**
     * Writes the content with the platform default charset into the app's cache dir, replacing any
     * file of the same name.
     */
    private static File file(String name, String content) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void getSendsHeadersAndQueryAndAnswersTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        // The integer 2 in queryParams must arrive as the text page=2, as the path check shows.
        Dart.Answer answer = dart.call(CHANNEL, "get", args("url", url(), "headers", Map.of("X-Uid", "7"), "queryParams", Map.of("page", 2)));
        assertEquals("hello", answer.value);
        RecordedRequest request = server.takeRequest();
        assertEquals("/api?page=2", request.getPath());
        assertEquals("7", request.getHeader("X-Uid"));
    }

    @Test
    public void postSendsAMapAsJsonAndBytesAsAStream() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        // The server answers in queue order, so the first response goes to the JSON post and the
        // second to the byte post.
        server.enqueue(new MockResponse().setBody("ok2"));
        assertEquals("ok", dart.call(CHANNEL, "post", args("url", url(), "body", Map.of("name", "cupid"))).value);
        RecordedRequest json = server.takeRequest();
        // A Map body is expected as compact JSON with no spaces.
        assertEquals("{\"name\":\"cupid\"}", json.getBody().readUtf8());
        assertTrue(json.getHeader("Content-Type").startsWith("application/json"));

        // A byte[] body is expected unchanged, typed application/octet-stream rather than JSON.
        assertEquals("ok2", dart.call(CHANNEL, "post", args("url", url(), "body", new byte[]{1, 2, 3})).value);
        RecordedRequest stream = server.takeRequest();
        assertArrayEquals(new byte[]{1, 2, 3}, stream.getBody().readByteArray());
        assertTrue(stream.getHeader("Content-Type").startsWith("application/octet-stream"));
    }

    @Test
    public void putSendsTheMapAsJson() throws Exception {
        server.enqueue(new MockResponse().setBody("put"));
        assertEquals("put", dart.call(CHANNEL, "put", args("url", url(), "body", Map.of("age", 3), "queryParams", Map.of("id", "9"))).value);
        RecordedRequest request = server.takeRequest();
        assertEquals("PUT", request.getMethod());
        assertEquals("/api?id=9", request.getPath());
        assertEquals("{\"age\":3}", request.getBody().readUtf8());
    }

    @Test
    public void uploadPostsTheFile() throws Exception {
        server.enqueue(new MockResponse().setBody("stored"));
        File file = file("photo.jpg", "photo bytes");
        assertEquals("stored", dart.call(CHANNEL, "upload", args("url", url(), "filePath", file.getPath())).value);
        assertEquals("photo bytes", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void downloadSavesTheFileAndAnswersTheUrl() throws Exception {
        server.enqueue(new MockResponse().setBody("gift archive"));
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gifts/a.zip");
        // A successful download answers the requested url, not the file path.
        assertEquals(url(), dart.call(CHANNEL, "download", args("url", url(), "filePath", target.getPath())).value);
        assertEquals("gift archive", new String(Files.readAllBytes(target.toPath())));

        // A 404 must answer onFailure and leave the file from the first download untouched, as the
        // next line checks.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        assertEquals("onFailure", dart.call(CHANNEL, "download", args("url", url(), "filePath", target.getPath())).errorCode);
        assertEquals("gift archive", new String(Files.readAllBytes(target.toPath())));
    }

    @Test
    public void uploadWithTypeSendsToTheConfiguredServerWithProgress() throws Exception {
        // A concurrent list lets the progress handler append while waitFor reads from the test
        // thread.
        List<Object> progress = new CopyOnWriteArrayList<>();
        dart.messenger.setDartMessageHandler("upload_with_type_progress", (message, reply) -> progress.add(message));
        File file = file("voice.aac", "voice bytes");
        try (MockWebServer uploadServer = new MockWebServer()) {
            // upload.cupid-files.test points here through hosts.txt
            uploadServer.enqueue(new MockResponse().setBody("{\"url\":\"https://files.example/voice.aac\"}"));
            // Fixed port 18921, not the rule server's random port, because the upload host is
            // resolved to this port.
            uploadServer.start(18921);
            Dart.Answer answer = dart.call(CHANNEL, "uploadWithType", args("type", "audio", "filePath", file.getPath(), "opt", "chat", "task", "t1"));
            JsonObject json = JsonParser.parseString((String) answer.value).getAsJsonObject();
            assertEquals(0, json.get("dm_error").getAsInt());
            assertEquals("https://files.example/voice.aac", json.getAsJsonObject("data").get("url").getAsString());
            // Expected md5 is the lowercase hex of the file bytes' MD5; %032x restores leading
            // zeros that BigInteger drops.
            String md5 = String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest("voice bytes".getBytes())));
            assertEquals(md5, json.getAsJsonObject("data").get("md5").getAsString());
            String sent = uploadServer.takeRequest().getBody().readUtf8();
            assertTrue(sent.contains("audio") && sent.contains("chat") && sent.contains("voice bytes"));
        }
        // Waits until at least three progress values have come in and the last one is 1f.
        assertTrue(Dart.waitFor(() -> progress.size() >= 3 && progress.get(progress.size() - 1).equals(1f)));
        assertEquals(0f, progress.get(0));
        // The first 1f sits before the last index, so 1f is reported at least twice, once more as
        // the final value.
        assertTrue(progress.contains(1f) && progress.indexOf(1f) < progress.size() - 1);
    }

    @Test
    public void setLogEnableTurnsLoggingOffAndOn() {
        assertTrue(dart.call(CHANNEL, "setLogEnable", Map.of("enableLog", false)).answered);
        assertFalse(IKLog.getLoggerConfig().showLog);
        // Turns logging back on by calling the messenger directly with a fresh Answer, not through
        // dart.call.
        dart.messenger.invokeMethod(CHANNEL, "setLogEnable", Map.of("enableLog", true), new Dart.Answer());
        assertTrue(IKLog.getLoggerConfig().showLog);
    }

    @Test
    public void failuresAnswerTheirCodes() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket yields a port that was just free, so a connect
        // there is expected to be refused, giving -1.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("-1", dart.call(CHANNEL, "get", args("url", "http://localhost:" + closedPort + "/")).errorCode);

        Dart.Answer unreachable = new Dart.Answer();
        // Calls the failure handler directly with a connect-failure message instead of waiting out
        // a real connect timeout.
        FlutterHttp.handleFailedResponse(new IOException("failed to connect to /127.0.0.1 (port 1) after 10000ms"), unreachable);
        assertEquals("-2", unreachable.errorCode);

        // The server reads the request and closes the connection without answering; the channel
        // must answer -4.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        assertEquals("-4", dart.call(CHANNEL, "get", args("url", url())).errorCode);
    }

    @Test
    public void aRequestTimeoutAppliesToItsOwnRequestOnly() {
        // Two delayed responses are queued because the timed-out first request still uses up the
        // first one.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(1, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(1, TimeUnit.SECONDS));
        // 200 ms is less than the one-second header delay, so the read times out with -3; the next
        // call has no readTimeout, waits the full second and gets "late", so the 200 ms must not
        // carry over.
        assertEquals("-3", dart.call(CHANNEL, "get", args("url", url(), "readTimeout", 200)).errorCode);
        assertEquals("late", dart.call(CHANNEL, "get", args("url", url())).value);
    }

    @Test
    public void anAnswerOutside2xxGivesAnEmptyString() {
        // A status outside 2xx answers an empty string as a value, not an error code.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        Dart.Answer answer = dart.call(CHANNEL, "get", args("url", url()));
        assertEquals("", answer.value);
    }
}
