/*
 * Connects a Flutter method channel to a push SDK singleton (`PushFacade`) and a long-connection
 * adapter (`ConnAdapter`). `onAttachedToEngine` creates the channel, keeps the application context
 * and copies the test-environment flag into the static `isTest`. `onMethodCall` then sends each
 * call by name to static helpers that call the facade or `ConnAdapter`, and replies. `isTest` is
 * read each time a URL is built, so it picks the dev or release host for push registration and
 * connection config. The static helpers share no state with the plugin instance except that flag
 * and the facade singleton.
 */
package galvimex.talrivan_push;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.inke.conn.adapter.ConnAdapter;
import com.talrivan.cupid.push.PushLinkExtractor;
import com.quavatro.ikpush.PushFacade;
import com.quavatro.ikpush.PushListener;
import com.quavatro.ikpush.platform.huawei.HuaWeiPushLoader;
import com.quavatro.ikpush.platform.mi.MiPushLoader;
import com.quavatro.ikpush.platform.oppo.OppoPushLoader;
import com.quavatro.ikpush.platform.vivo.VIVOPushLoader;
import com.quavatro.ikpush.utils.BuildProps;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugins.UserInfoPlugin;

import java.util.Map;

import org.json.JSONObject;

/**
 * GalviMexPlugin
 */
public class GalviMexPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public final static String TAG = "GalviMexPlugin";
    /// The method channel used to interact with the Flutter side
    public static final String PLUGIN_NAME = "com.talrivan.cupid/talrivan_push";
    /**
     * Both registration paths are appended to whichever domain `isTest` selects when the facade
     * asks for the URL.
     */
    public static final String REGISTER_PATH = "/api/push/register";
    public static final String REGISTER_DEVICE_PATH = "/api/push/device/register";

    /**
     * Appended in `initIKConnection` after the connection-config domain and before the session and
     * uid query parameters.
     */
    public static String CONNECTION_REFRESH_CONFIG_PATH = "/time/getconfig";
    public static int CONNECTION_SESSION_ID = 160000;
    public static final String RELEASE_DOMAIN = "https://api.app.example";
    public static final String DEV_DOMAIN = "https://devapi.app.example";
    public static final String DEV_DOMAIN_CONNECTION_CONFIG = "https://ztapi.app.example";
    public static final String RELEASE_DOMAIN_CONNECTION_CONFIG = "https://api.app.example";
    /**
     * Static, so every plugin instance shares one value; the last `setIsTestEnv` call wins for all
     * later URL lookups.
     */
    private static boolean isTest = false;

    private MethodChannel mMethodChannel;
    private Application mContext;
    /**
     * The name of the SharedPreferences file that Flutter shared preferences are stored in.
     */
    private static final String SHARED_PREFERENCES_NAME = "FlutterSharedPreferences";

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The handler is set on the same channel that `onDetachedFromEngine` later clears, so
        // `mMethodChannel` must hold it.
        mMethodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), PLUGIN_NAME);
        mMethodChannel.setMethodCallHandler(this);
        // The cast throws `ClassCastException` if the binding's application context is not an
        // `Application`; `initPush` and `connectLongConnection` both need an `Application`.
        mContext = (Application) flutterPluginBinding.getApplicationContext();
        // The flag is copied before any Flutter call can arrive, so the first `init` already
        // builds URLs for the right environment.
        setIsTestEnv(UserInfoPlugin.getIsTestEnv(mContext));
    }

    // Registration through the legacy plugin API; mirrors onAttachedToEngine.
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // Legacy path: the channel is held only locally, and the test-environment flag is not
        // copied here.
        final GalviMexPlugin plugin = new GalviMexPlugin();
        plugin.mContext = (Application) registrar.context();
        MethodChannel channel = new MethodChannel(registrar.messenger(), PLUGIN_NAME);
        channel.setMethodCallHandler(plugin);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Calls are matched by exact method name; any other name gets `notImplemented`.
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("init")) {
            // Init always passes an empty smid from the Flutter side.
            initPush(mContext, "");
            result.success(null);
        } else if (call.method.equals("registerPushListener")) {
            registerPushListener();
            result.success(null);
        } else if (call.method.equals("bindUserId")) {
            // `call.argument` yields an `Integer` that is unboxed here, so a missing `userId`
            // throws `NullPointerException`.
            int userId = call.argument("userId");
            registerWhenLogin(userId);
            // Replies 0 straight after handing the uid to the facade, whatever the facade does
            // with it.
            result.success(0);
        } else if (call.method.equals("unBindUserId")) {
            int userId = call.argument("userId");
            unRegisterWhenLogout(userId);
            result.success(0);
        } else if (call.method.equals("connectLongConnection")) {
            // The int session id is widened to long when passed to `connectLongConnection`.
            int appSession = call.argument("appSessionId");
            String connectionConfigUrl = call.argument("connectionConfigUrl");
            int userId = call.argument("userId");
            connectLongConnection(mContext, userId, appSession, connectionConfigUrl);
            result.success(null);
        } else if (call.method.equals("closeLongConnection")) {
            closeLongConnection();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        mMethodChannel.setMethodCallHandler(null);
    }

    /**
     * init：初始化
     */
    public static void initPush(@NonNull Application application, @NonNull String smid) {
        // The config getters are anonymous overrides evaluated when the facade calls them, so a
        // later environment switch still changes the returned URLs.
        PushFacade.getInstance().init(application, new PushFacade.PushConfig() {

            @Override
            public String getSmid() {
                return smid;
            }

            @Override
            public String getRegisterUrl() {
                // With `isTest` true this returns `DEV_DOMAIN` followed by `REGISTER_PATH`;
                // otherwise `RELEASE_DOMAIN` followed by it.
                return (getIsTestEnv() ? DEV_DOMAIN : RELEASE_DOMAIN) + REGISTER_PATH;
            }

            @Override
            public String getDeviceRegisterUrl() {
                return (getIsTestEnv() ? DEV_DOMAIN : RELEASE_DOMAIN) + REGISTER_DEVICE_PATH;
            }

            @Override
            public void createNotificationChannel(NotificationManager nm) {
                // NotificationPlugin posts calls and messages to these channels.
                nm.createNotificationChannel(new NotificationChannel(BuildProps.isXiaomi() ? "107805" : "LXVideoCall",
                        "Video calls", NotificationManager.IMPORTANCE_HIGH));
                // Messages get default importance, below the call channel.
                nm.createNotificationChannel(new NotificationChannel(BuildProps.isXiaomi() ? "107804" : "LXMsgArrive",
                        "Messages", NotificationManager.IMPORTANCE_DEFAULT));
            }

            @Override
            public String getAppName() {
                return "apollo";
            }

            //客户端属性
            @Override
            public Map<String, String> getAtomMap() {
                // Returning null supplies no extra client attributes.
                return null;
            }
        });
    }

    public static void registerPushListener() {
        PushFacade.getInstance().registerPushListener(new PushListener() {
            @Override
            public void onReceive(Context context, int type, JSONObject msg) {
                // Data messages are only logged; nothing else is done with them.
                Log.i(TAG, type + ":msg=" + msg.toString());
            }

            @Override
            public void onNotification(Context context, int type, String link) {
                Log.i(TAG, type + ":link=" + link);
                // Only these four vendor push types open a screen; any other type is just logged.
                switch (type) {
                    case MiPushLoader.PUSH_TYPE_MI_PUSH:
                    case HuaWeiPushLoader.PUSH_TYPE_HMS:
                    case OppoPushLoader.PUSH_TYPE_OPPO:
                    case VIVOPushLoader.PUSH_TYPE_VIVO:
                    {
                        // The link is handed to `PushLinkExtractor` before the activity is
                        // started, and in all four vendor cases.
                        PushLinkExtractor.getInstance().sendPushLinkIfNotNull(link);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("isInkePush", true);
                        intent.putExtra("link", link);
                        intent.setData(Uri.parse(String.format("rong://%s/push_message/%s", context.getPackageName(), link)));
                        // `NEW_TASK` is needed because the callback's context is not guaranteed to
                        // be an `Activity`.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 登录时注册
     *
     * @param uid 登录用户 uid
     */
    public static void registerWhenLogin(int uid) {
        PushFacade.getInstance().registerWhenLogin(uid);
    }

    public static void unRegisterWhenLogout(int uid) {
        PushFacade.getInstance().unRegisterWhenLogout(uid);
    }

    public static void initIKConnection(Application application, long appSessionId, String uid) {
        // For session 5 and uid "42" this gives the chosen config domain +
        // `CONNECTION_REFRESH_CONFIG_PATH` + "?session=5&uid=42".
        String url = (getIsTestEnv() ? DEV_DOMAIN_CONNECTION_CONFIG : RELEASE_DOMAIN_CONNECTION_CONFIG) + CONNECTION_REFRESH_CONFIG_PATH + "?session=" + appSessionId + "&uid=" + uid;
        ConnAdapter.init(application, appSessionId, url);
    }

    private void connectLongConnection(Application application, int userId, long appSessionId, String connectionConfigUrl) {
        // The adapter is initialised with the config URL before `start`, and the same user id goes
        // to both, first as a string and then as an int.
        initIKConnection(application, appSessionId, String.valueOf(userId));
        ConnAdapter.start(userId);
    }

    private void closeLongConnection() {
        ConnAdapter.stop();
    }

    public static boolean getIsTestEnv() {
        return isTest;
    }

    public static void setIsTestEnv(boolean test) {
        isTest = test;
    }
}
