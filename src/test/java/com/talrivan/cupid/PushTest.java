/*
 * Exercises the push layer end to end: Dart calls on the push and account channels drive
 * PushFacade, faked SDK callbacks (broadcasts, service starts, static calls) deliver tokens and
 * messages, and binds and device registrations arrive at the MockWebServer, where bindOf finds
 * them by token. device() sets the manufacturer and the resolved home launcher, which decide which
 * loaders init picks. PushFacade and several loaders keep state in statics, so setUp replaces the
 * facade and clears cached tokens before each test. Pass-through messages are checked through the
 * plugin's log lines, which carry a numeric type prefix and the raw payload.
 */
package com.talrivan.cupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;

import com.heytap.msp.push.HeytapPushManager;
import com.inke.conn.adapter.ConnAdapter;
import com.quavatro.ikpush.PushFacade;
import com.quavatro.ikpush.handler.notification.NotificationHandler;
import com.quavatro.ikpush.platform.PushLoader;
import com.quavatro.ikpush.platform.huawei.HuaWeiMessageService;
import com.quavatro.ikpush.platform.huawei.HuaWeiPushLoader;
import com.quavatro.ikpush.platform.inke.InKePushLoader;
import com.quavatro.ikpush.platform.mi.MiPushLoader;
import com.quavatro.ikpush.platform.oppo.OppoPushLoader;
import com.quavatro.ikpush.platform.vivo.VIVOPushLoader;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import io.rong.push.PushManager;
import io.rong.push.PushType;
import io.rong.push.pushconfig.PushConfig;
import io.rong.push.pushconfig.PushFactory;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Push (J32-J40): the push server is played by a MockWebServer at the push domains (hosts.txt). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String PUSH = "com.talrivan.cupid/talrivan_push";
    private static final String ACCOUNT = "com.talrivan.cupid/account";
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        fresh();
        // The token, register id and uid these loaders hold in statics would otherwise carry over
        // from an earlier test and be bound here.
        ReflectionHelpers.setStaticField(HuaWeiMessageService.class, "sTOKEN", null);
        ReflectionHelpers.setStaticField(HeytapPushManager.class, "sRegisterId", null);
        ReflectionHelpers.setStaticField(HuaWeiPushLoader.class, "sUId", 0);
        // The certificate and key come from a test resource; decoding them as a HeldCertificate
        // lets the server answer over HTTPS.
        String pem = new String(getClass().getResourceAsStream("/push-server.pem").readAllBytes(), StandardCharsets.UTF_8);
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(HeldCertificate.decode(pem)).build()
                .sslSocketFactory(), false);
        // Only HTTP/1.1 is offered, so every connection speaks it whatever the client supports.
        server.setProtocols(List.of(Protocol.HTTP_1_1));
        // Answers each request with an empty 200 response, so any number of binds succeed without
        // enqueuing responses in advance.
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) { return new MockResponse(); }
        });
        // Port 443 is the HTTPS default, so push URLs with no explicit port reach this server.
        server.start(443);
    }

    @After
    public void tearDown() throws Exception {
        // Frees port 443 for the next test's setUp.
        server.shutdown();
    }

    @Test
    public void initEnablesTheLaunchersLoadersAndCreatesTheChannels() {
        // This manufacturer and launcher pair makes init choose MiPushLoader followed by
        // InKePushLoader and create the two channels asserted below.
        device("Xiaomi", "com.miui.home");
        Dart dart = Dart.start();
        assertEquals("Android " + Build.VERSION.RELEASE, dart.call(PUSH, "getPlatformVersion", null).value);
        assertTrue(dart.call(PUSH, "init", null).answered);
        assertEquals(List.of(MiPushLoader.class, InKePushLoader.class), loaders());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("107805"));
        assertNotNull(nm.getNotificationChannel("107804"));

        // A new facade lets the second init build its loader list from scratch on the same Dart.
        fresh();
        // device() only adds launchers, so the first home activity is removed; otherwise two home
        // activities would match the home intent.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("com.miui.home", "com.miui.home.Home"));
        device("HUAWEI", "com.hihonor.android.launcher");
        dart.call(PUSH, "init", null);
        // The other pair swaps in HuaWeiPushLoader and a different pair of channels, while
        // InKePushLoader stays last in both lists.
        assertEquals(List.of(HuaWeiPushLoader.class, InKePushLoader.class), loaders());
        assertNotNull(nm.getNotificationChannel("LXVideoCall"));
        assertNotNull(nm.getNotificationChannel("LXMsgArrive"));
    }

    @Test
    public void xiaomiNotificationClickOpensTheLinkAndPassThroughIsLogged() {
        device("Xiaomi", "com.miui.home");
        Dart dart = Dart.start();
        dart.call(PUSH, "init", null);
        dart.call(PUSH, "registerPushListener", null);
        List<Object> links = dart.listen("com.talrivan.cupid/push_link");
        // Makes Robolectric throw on a startActivity whose intent resolves to no activity, so the
        // click's intent must really match one.
        shadowOf(app).checkActivities(true);

        // A click whose payload has a link starts a view intent wrapping the link under the app's
        // push_message path, handled by MainActivity, and also sends the bare link on the
        // push_link event channel.
        fromXiaomi(PushMessageReceiver.KIND_CLICKED, new MiPushMessage("{\"link\":\"cupid://room/1\"}"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals("rong://com.talrivan.cupid/push_message/cupid://room/1", view.getDataString());
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        assertEquals(List.of("cupid://room/1"), links);

        // A payload with appId and rc fields starts nothing; it is handed to the io.rong
        // PushManager, which reports it as the last clicked message.
        fromXiaomi(PushMessageReceiver.KIND_CLICKED, new MiPushMessage("{\"appId\":\"rc1\",\"rc\":{\"id\":\"m1\"}}"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("{\"appId\":\"rc1\",\"rc\":{\"id\":\"m1\"}}", PushManager.getInstance().getLastClickedMessage());

        // Pass-through messages from this receiver are logged with type prefix 3.
        fromXiaomi(PushMessageReceiver.KIND_PASS_THROUGH, new MiPushMessage("{\"say\":\"hi\"}"));
        assertTrue(logged("3:msg={\"say\":\"hi\"}"));
    }

    @Test
    public void onlyTypes3And8To10OpenTheLink() {
        device("Xiaomi", "com.miui.home");
        Dart dart = Dart.start();
        dart.call(PUSH, "registerPushListener", null);
        // Types 0 through 11 are tried, each with its own link; only 3 and 8 through 10 start an
        // activity, e.g. type 7 leaves getNextStartedActivity null.
        for (int type = 0; type <= 11; type++) {
            NotificationHandler.handle(app, type, "{\"link\":\"l" + type + "\"}");
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals("type " + type, type == 3 || type >= 8 && type <= 10, view != null);
        }
    }

    @Test
    public void xiaomiBindsTheUserAndALogoutOfAnotherKeepsIt() throws Exception {
        device("Xiaomi", "com.miui.home");
        Dart dart = Dart.start();
        // With the test environment on, the bind goes to the test host; switching it off below
        // moves the next bind to the production host.
        dart.call(ACCOUNT, "isTestEnv", Map.of("isTestEnv", true));
        dart.call(PUSH, "init", null);
        // bindUserId answers 0 before any register id exists; the bind itself is sent when the
        // register command below delivers reg-34.
        assertEquals(0, dart.call(PUSH, "bindUserId", Map.of("userId", 34)).value);
        fromXiaomi(PushMessageReceiver.KIND_COMMAND, new MiPushCommandMessage("register", 0, List.of("reg-34")));
        RecordedRequest bind = bindOf("reg-34");
        assertEquals("/api/push/register", bind.getRequestUrl().encodedPath());
        assertEquals("devapi.app.example", bind.getHeader("Host"));
        JSONObject body = new JSONObject(bind.getBody().readUtf8());
        assertEquals(34, body.getInt("uid"));
        assertEquals(MiPushLoader.PUSH_TYPE_MI_PUSH, body.getInt("push_type"));

        dart.call(ACCOUNT, "isTestEnv", Map.of("isTestEnv", false));
        // Unbinding user 35, who was never bound, leaves user 34 bound, so the next register id is
        // still bound to uid 34.
        dart.call(PUSH, "unBindUserId", Map.of("userId", 35));
        fromXiaomi(PushMessageReceiver.KIND_COMMAND, new MiPushCommandMessage("register", 0, List.of("reg-34b")));
        bind = bindOf("reg-34b");
        assertEquals("api.app.example", bind.getHeader("Host"));
        assertEquals(34, new JSONObject(bind.getBody().readUtf8()).getInt("uid"));

        // Unbinding the bound user stops binds: a new register id yields no request at all within
        // 500 ms.
        dart.call(PUSH, "unBindUserId", Map.of("userId", 34));
        fromXiaomi(PushMessageReceiver.KIND_COMMAND, new MiPushCommandMessage("register", 0, List.of("reg-34c")));
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void longConnectionMessagesReachThePassThroughHandler() {
        device("Google", "com.android.launcher3");
        Dart dart = Dart.start();
        dart.call(PUSH, "init", null);
        dart.call(PUSH, "registerPushListener", null);
        // The call must be answered even with an empty connectionConfigUrl.
        assertTrue(dart.call(PUSH, "connectLongConnection", Map.of("appSessionId", 5, "connectionConfigUrl", "", "userId", 35)).answered);
        // While connected, onServerMessage returns true and the JSON reaches the pass-through log
        // with type prefix 1.
        assertTrue(ConnAdapter.onServerMessage(new JSONObject(Map.of("gift", 1))));
        assertTrue(logged("1:msg={\"gift\":1}"));

        dart.call(PUSH, "closeLongConnection", null);
        // After closeLongConnection the message is refused and onServerMessage returns false.
        assertFalse(ConnAdapter.onServerMessage(new JSONObject(Map.of("gift", 2))));
    }

    @Test
    public void deviceRegistrationWaitsForTheSmid() throws Exception {
        device("HUAWEI", "com.huawei.android.launcher");
        // The smid starts empty, and the config returns whatever the test sets later.
        AtomicReference<String> smid = new AtomicReference<>("");
        // Inits the facade directly, without Dart, so its URLs, smid and atom map are under the
        // test's control.
        PushFacade.getInstance().init(app, new PushFacade.PushConfig() {
            public String getRegisterUrl() { return "https://api.app.example/api/push/register"; }
            public String getSmid() { return smid.get(); }
            public String getAppName() { return "apollo"; }
            public String getDeviceRegisterUrl() { return "https://api.app.example/api/push/device/register"; }
            public Map<String, String> getAtomMap() { return Map.of("cv", "1.0"); }
            public void createNotificationChannel(NotificationManager manager) { }
        });
        fromHuawei("token", "hms-36");
        // With an empty smid no device registration is sent within 500 ms.
        PushFacade.getInstance().registerByDeviceId();
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
        // Setting the smid without calling anything again still yields a registration, so the
        // pending registration keeps checking the smid.
        smid.set("smid-36");
        RecordedRequest bind = bindOf("hms-36");
        assertEquals("/api/push/device/register", bind.getRequestUrl().encodedPath());
        // The atom map entry cv goes into the query string.
        assertEquals("1.0", bind.getRequestUrl().queryParameter("cv"));
        JSONObject body = new JSONObject(bind.getBody().readUtf8());
        assertEquals("smid-36", body.getString("smid"));
        assertEquals(HuaWeiPushLoader.PUSH_TYPE_HMS, body.getInt("push_type"));
        // Once sent, the registration is not repeated within the next 2.5 s.
        assertNull(server.takeRequest(2500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void huaweiTokenBindsTheUserAndMessagesGoPassThrough() throws Exception {
        device("HUAWEI", "com.huawei.android.launcher");
        Dart dart = Dart.start();
        dart.call(PUSH, "init", null);
        dart.call(PUSH, "registerPushListener", null);
        // The user is bound before any token exists; the token arriving later triggers the bind
        // with uid 37.
        dart.call(PUSH, "bindUserId", Map.of("userId", 37));
        fromHuawei("token", "hms-37");
        assertEquals(37, bodyOf("hms-37").getInt("uid"));
        // A data message through the same service is logged with type prefix 8.
        fromHuawei("message", "{\"n\":37}");
        assertTrue(logged("8:msg={\"n\":37}"));
    }

    @Test
    public void oppoBindsRongsCachedTokenThenItsRegisterId() throws Exception {
        device("OPPO", "com.oppo.launcher");
        Dart dart = Dart.start();
        dart.call(PUSH, "init", null);
        // An OPPO token that the io.rong PushManager already received is cached, and bindUserId
        // binds it at once.
        PushManager.getInstance().onReceiveToken(app, PushType.OPPO, "oppo-cached");
        dart.call(PUSH, "bindUserId", Map.of("userId", 39));
        assertEquals(39, bodyOf("oppo-cached").getInt("uid"));

        // Registering through io.rong's OPPO processor and then reporting a register id through
        // HeytapPushManager binds that id too, with PUSH_TYPE_OPPO.
        PushFactory.getPushProcessor(PushType.OPPO).register(app, new PushConfig("key", "secret"), 0);
        HeytapPushManager.onRegisterResult(0, "oppo-39");
        assertEquals(OppoPushLoader.PUSH_TYPE_OPPO, bodyOf("oppo-39").getInt("push_type"));
        // After the unbind, a new register id yields no request within 500 ms.
        dart.call(PUSH, "unBindUserId", Map.of("userId", 39));
        HeytapPushManager.onRegisterResult(0, "oppo-39b");
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
        // The flow also leaves the rc_notification_id channel created.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("rc_notification_id"));
    }

    @Test
    public void oppoDeviceTakesOnlyRongsOppoTokenElseRegisters() throws Exception {
        device("OPPO", "com.oppo.launcher");
        Dart.start().call(PUSH, "init", null);
        PushManager.getInstance().onReceiveToken(app, PushType.OPPO, "oppo-rong");
        // Device registration uses the OPPO token cached by io.rong and posts it to the device
        // register path.
        new OppoPushLoader().registerByDeviceId(app);
        assertEquals("/api/push/device/register", bindOf("oppo-rong").getRequestUrl().encodedPath());

        // After io.rong receives a HUAWEI token, registerByDeviceId sends nothing and waits until
        // HeytapPushManager reports its own register id.
        PushManager.getInstance().onReceiveToken(app, PushType.HUAWEI, "hw-x");
        new OppoPushLoader().registerByDeviceId(app);
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
        HeytapPushManager.onRegisterResult(0, "oppo-dev");
        assertNotNull(bindOf("oppo-dev"));
    }

    @Test
    public void vivoTurnsPushOnAndBindsTheRegId() throws Exception {
        device("vivo", "com.bbk.launcher2");
        Dart dart = Dart.start();
        dart.call(PUSH, "init", null);
        // The reg id arrives before the user is bound; bindUserId then binds it with
        // PUSH_TYPE_VIVO.
        PushClient.getInstance(app).onRegId("vivo-40");
        dart.call(PUSH, "bindUserId", Map.of("userId", 40));
        JSONObject body = bodyOf("vivo-40");
        assertEquals(40, body.getInt("uid"));
        assertEquals(VIVOPushLoader.PUSH_TYPE_VIVO, body.getInt("push_type"));
        // Device registration reuses the same reg id at the device register path.
        new VIVOPushLoader().registerByDeviceId(app);
        assertEquals("/api/push/device/register", bindOf("vivo-40").getRequestUrl().encodedPath());
    }

    /** The push library keeps its state in statics, which outlive a test in Robolectric's sandbox. */
    private static void fresh() {
        // Puts a newly constructed PushFacade into the INSTANCE static, so later getInstance calls
        // see it rather than the object an earlier test set up.
        ReflectionHelpers.setStaticField(PushFacade.class, "INSTANCE", ReflectionHelpers.callConstructor(PushFacade.class));
    }

    /**
     * Parses the matched bind's body as JSON; it is still readable because bindOf matched on a
     * clone.
     */
    private JSONObject bodyOf(String token) throws Exception {
        return new JSONObject(bindOf(token).getBody().readUtf8());
    }

    /**
     * Reads the facade's private mPushLoaders list and maps it to classes, keeping the list's
     * order, which the assertions compare exactly.
     */
    private static List<Object> loaders() {
        return ReflectionHelpers.<List<PushLoader>>getField(PushFacade.getInstance(), "mPushLoaders").stream()
                .map(Object::getClass).collect(Collectors.toList());
    }

    /**
     * Sets Build.MANUFACTURER and registers launcher.Home as a MAIN, HOME and DEFAULT activity, so
     * a home intent resolves to that launcher package; it never removes a launcher added before.
     */
    private void device(String maker, String launcher) {
        ShadowBuild.setManufacturer(maker);
        ComponentName home = new ComponentName(launcher, launcher + ".Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
    }

    private void fromXiaomi(String kind, Serializable message) {
        // Targets the app's own package with the receiver's action, so the broadcast reaches the
        // SDK receiver inside the app.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_KIND, kind).putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
        // Broadcasts are delivered on the main looper, so idling it makes the receiver finish
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fromHuawei(String extra, String value) {
        Intent intent = new Intent("com.huawei.push.action.MESSAGING_EVENT").putExtra(extra, value);
        // Creates the service and hands it the intent through onStartCommand with flags 0 and
        // start id 1, as a message event would arrive.
        Robolectric.buildService(HuaWeiMessageService.class, intent).create().startCommand(0, 1);
    }

    /** The next bind request at the push server that carries this token. */
    private RecordedRequest bindOf(String token) throws InterruptedException {
        // Takes requests one at a time, waiting up to 5 s for each; requests for other tokens are
        // consumed and dropped, e.g. bindOf("reg-34b") skips an earlier reg-34 bind. The loop ends
        // when 5 s pass with no request.
        for (RecordedRequest request; (request = server.takeRequest(5, TimeUnit.SECONDS)) != null; ) {
            // Matching on a clone leaves the body unread for callers such as bodyOf.
            if (request.getBody().clone().readUtf8().contains("\"token\":\"" + token + "\"")) {
                return request;
            }
        }
        throw new AssertionError("no bind of " + token);
    }

    private static boolean logged(String message) {
        // Polls through Dart.waitFor for a log line under the plugin's tag equal to message, e.g.
        // 8:msg={"n":37} for a message of type 8.
        return Dart.waitFor(() -> ShadowLog.getLogsForTag("GalviMexPlugin").stream().anyMatch(l -> l.msg.equals(message)));
    }
}
