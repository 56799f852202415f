package io.rong.push.common;

import android.content.Context;

/**
 * Stand-in for RongCloud push's PushCacheHelper: keeps the last vendor token as "type|token".
 */
public class PushCacheHelper {
    private static final PushCacheHelper INSTANCE = new PushCacheHelper();
    private static final String PREFS = "RongPushAppConfig";

    public static PushCacheHelper getInstance() {
        return INSTANCE;
    }

    public String getCachedTokenInfo(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token_info", "");
    }

    public void saveTokenInfo(Context context, String tokenInfo) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token_info", tokenInfo).apply();
    }
}
