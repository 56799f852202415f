/*
 * Binds a push token to a user or to a device by POSTing JSON to the register URLs in the push
 * facade's config, with the config's atom map added as query parameters. Only after an HTTP
 * success is the bind recorded in private SharedPreferences, as key "user_<type>" with value
 * "uid|token", or key "device_<type>" with value token. The unregister methods only erase these
 * local records and send nothing to the server. A register call made before the facade has a
 * config is logged and dropped.
 */
package com.quavatro.ikpush.register;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.quavatro.cyvozo.logger.IKLog;
import com.quavatro.cyvozo.network.http.OkHttpClientManager;
import com.quavatro.ikpush.PushFacade;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与推送服务器绑定推送标识（用户或设备），并在本地记下已绑定的信息
 */
public final class RegisterHelper {
    private static final String TAG = "RegisterHelper";
    private static final String PREFS = "ik_push_register";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private RegisterHelper() {
    }

    /**
     * 绑定用户与推送标识
     */
    public static void register(Context context, int uid, int type, String token) {
        PushFacade.PushConfig config = PushFacade.getInstance().getPushConfig();
        if (config == null) {
            IKLog.e(TAG, "register: push is not initialised");
            return;
        }
        // For example, uid 42, type 3 and token "t" store key "user_3" with value "42|t". There is
        // one record per push type, and a later bind for that type overwrites it.
        post(context, config.getRegisterUrl(), config, uid, type, token, "user_" + type, uid + "|" + token);
    }

    /**
     * 绑定设备与推送标识
     */
    public static void registerByDeviceId(Context context, int type, String token) {
        PushFacade.PushConfig config = PushFacade.getInstance().getPushConfig();
        if (config == null) {
            IKLog.e(TAG, "registerByDeviceId: push is not initialised");
            return;
        }
        // uid is passed as 0 so the body carries no uid field.
        post(context, config.getDeviceRegisterUrl(), config, 0, type, token, "device_" + type, token);
    }

    /**
     * 注销在本地存在的该用户的信息
     */
    public static void unRegister(Context context, int uid) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // The bar in the prefix keeps a uid from matching a longer one. uid 4 removes "4|t"
            // but not "42|t". String.valueOf copes with a value that is not a string.
            if (entry.getKey().startsWith("user_") && String.valueOf(entry.getValue()).startsWith(uid + "|")) {
                editor.remove(entry.getKey());
            }
        }
        // All removals are committed in one batch; apply writes them asynchronously.
        editor.apply();
    }

    /**
     * 注销在本地存在的设备信息
     */
    public static void unRegisterByDeviceId(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Removals go through the editor, not through the map returned by getAll, so iterating its
        // keys while editing is fine.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("device_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    private static void post(Context context, String url, PushFacade.PushConfig config, int uid, int type,
                             String token, String key, String value) {
        // parse returns null for a malformed URL or a scheme other than http or https; the bind is
        // then logged and skipped.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            IKLog.e(TAG, "bad register url: " + url);
            return;
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        Map<String, String> atoms = config.getAtomMap();
        if (atoms != null) {
            for (Map.Entry<String, String> atom : atoms.entrySet()) {
                // addQueryParameter percent-encodes each atom key and value.
                urlBuilder.addQueryParameter(atom.getKey(), atom.getValue());
            }
        }
        JSONObject body = new JSONObject();
        try {
            // Device binds pass uid 0, and any non-positive uid is left out of the body.
            if (uid > 0) {
                body.put("uid", uid);
            }
            body.put("push_type", type);
            body.put("token", token);
            body.put("smid", config.getSmid());
            body.put("app_name", config.getAppName());
        } catch (JSONException e) {
            IKLog.e(TAG, e.getMessage());
            return;
        }
        Request request = new Request.Builder().url(urlBuilder.build())
                .post(RequestBody.create(body.toString(), JSON)).build();
        // The callback keeps only the application context, so a caller's Activity is not held
        // while the request is in flight.
        final Context appContext = context.getApplicationContext();
        OkHttpClientManager.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                IKLog.e(TAG, "bind " + key + " failed: " + e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // The body is never read, so the response is closed first. The status code is
                // still available after close.
                response.close();
                // A non-2xx answer leaves the local records unchanged.
                if (!response.isSuccessful()) {
                    IKLog.e(TAG, "bind " + key + " failed: HTTP " + response.code());
                    return;
                }
                IKLog.i(TAG, "bound " + key);
                // Runs on OkHttp's callback thread. The stored records therefore list only binds
                // the server accepted.
                prefs(appContext).edit().putString(key, value).apply();
            }
        });
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
