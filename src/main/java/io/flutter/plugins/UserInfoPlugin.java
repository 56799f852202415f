/*
 * Holds the signed-in uid and a test-environment flag for native code, and answers three calls
 * from Dart. The uid is cached in a static field and also committed to the
 * "FlutterSharedPreferences" file, so getUid can still find it after a process restart, before
 * Dart sets it again. The preferences are a static handle, created lazily from the application
 * context by whichever entry point runs first.
 */
package io.flutter.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import galvimex.talrivan_push.GalviMexPlugin;
import io.flutter.app.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

public class UserInfoPlugin implements FlutterPlugin, MethodCallHandler {
    private static final String NAME = "com.talrivan.cupid/account";
    private static final String SHARED_PREFERENCES_NAME = "FlutterSharedPreferences";

    /**
     * In-memory copy of the uid; "" means unknown and makes getUid read the stored value.
     */
    private static String sUid = "";
    private static SharedPreferences preferences;
    private MethodChannel channel;

    /**
     * Plugin registration.
     */
    public static void registerWith(FlutterActivity activity) {
        if (activity.hasPlugin(NAME)) {
            return;
        }
        UserInfoPlugin plugin = new UserInfoPlugin();
        final MethodChannel channel = new MethodChannel(activity.getFlutterView(), NAME);
        channel.setMethodCallHandler(plugin);
        createPrefsIfNeeded(activity);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), NAME);
        channel.setMethodCallHandler(this);
        createPrefsIfNeeded(flutterPluginBinding.getApplicationContext());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall methodCall, @NonNull Result result) {
        // Every branch except checkIsChineseCharacter replies null, including method names not
        // handled here.
        if (methodCall.method.equals("setUid")) {
            String uid = methodCall.argument("uid");
            if (uid != null) {
                UserInfoPlugin.setUid(uid);
                // commit writes synchronously, so the value is on disk before the reply is sent.
                preferences.edit().putString("network_uid", uid).commit();
            }
        } else if (methodCall.method.equals("isTestEnv")) {
            try {
                // A missing or null flag fails when it is unboxed to boolean; the exception is
                // logged and the reply is still null.
                UserInfoPlugin.setIsTestEnv(methodCall.<Boolean>argument("isTestEnv"));
            } catch (Exception e) {
                Log.e("cupid:CupidConfig", e.getMessage());
            }
        } else if (methodCall.method.equals("checkIsChineseCharacter")) {
            String content = methodCall.argument("content");
            result.success(isAllChineseCharacter(content));
            return;
        }
        result.success(null);

    }


    /**
     * Null or "" gives false; otherwise every char must pass isChinese. For example, "你好" gives
     * true, and "你a" gives false at 'a'.
     */
    public static boolean isAllChineseCharacter(String content) {
        if (TextUtils.isEmpty(content))
            return false;
        for (char aChar : content.toCharArray()) {
            if (!isChinese(aChar)) {
                return false;
            }
        }
        return true;
    }

    //判断是否是中文汉字
    public static boolean isChinese(char c) {
        // Checks an inclusive range of single UTF-16 chars, so a character stored as a surrogate
        // pair always fails.
        return c >= 0x4E00 && c <= 0x9FBB;
    }

    /**
     * Prefers the in-memory copy; when that is empty it falls back to the stored value, and it
     * returns "" when neither exists.
     */
    public static String getUid(Context context) {
        String uidCopy = sUid;
        if (TextUtils.isEmpty(uidCopy)) {
            createPrefsIfNeeded(context);
            uidCopy = preferences.getString("network_uid", "");
        }
        return uidCopy;
    }

    public static void setUid(String uid) {
        sUid = uid;
    }

    private static void createPrefsIfNeeded(Context context) {
        if (preferences == null) {
            preferences = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
    }

    public static boolean getIsTestEnv(Context context) {
        createPrefsIfNeeded(context);
        // Defaults to true when the flag was never stored.
        return preferences.getBoolean("key_is_test_env", true);
    }

    /**
     * Needs preferences to exist already, which both registration paths ensure; the flag is also
     * passed on to GalviMexPlugin.
     */
    public static void setIsTestEnv(boolean isTestEnv) {
        preferences.edit().putBoolean("key_is_test_env", isTestEnv).commit();
        GalviMexPlugin.setIsTestEnv(isTestEnv);
    }

    public static boolean isNetworkDebugEnable(Context context) {
        createPrefsIfNeeded(context);
        // Unlike the other keys, this one carries the "flutter." prefix in the shared file.
        return preferences.getBoolean("flutter.key_enable_network_debug", false);
    }
}
