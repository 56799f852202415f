/*
 * Forwards messages from the long-connection PushMsgCenter to PassThroughHandler with type 1. It
 * needs no token, so the registration hooks do nothing beyond logging.
 */
package com.quavatro.ikpush.platform.inke;

import android.content.Context;

import com.inke.conn.push.PushMsgCenter;
import com.inke.conn.push.PushMsgObserver;
import com.quavatro.ikpush.handler.passthrough.PassThroughHandler;
import com.quavatro.ikpush.platform.PushLoader;
import com.quavatro.cyvozo.logger.IKLog;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * 长链接自定义推送
 */

public class InKePushLoader extends PushLoader {

    public static final int PUSH_TYPE_INKE = 1;

    @Override
    public void init(final Context context) {
        // The observer captures the context given to init, which PushFacade supplies as its
        // Application.
        PushMsgCenter.getInstance().registerMsgObserver(new PushMsgObserver() {
            @Override
            public void onNewMsg(JSONObject msgObj) {
                if (msgObj == null) return;

                PassThroughHandler.handle(context, PUSH_TYPE_INKE, msgObj.toString());
            }
        });
    }

    @Override
    public void register(Context context, int uid) {

    }

    @Override
    public void unRegister(Context context, int uid) {

    }

    @Override
    public void registerByDeviceId(Context context) {
        IKLog.d("PushUtils", "InKePushLoader registerByDeviceId");
    }

    @Override
    public void unRegisterByDeviceId(Context context) {

    }

    /**
     * 只在CupidLauncher启用
     */
    @Override
    public List<String> getSupportLaunchers() {
        // PushFacade treats a list containing "CupidLauncher" as matching any home launcher, so
        // this loader is enabled on every device where a home activity resolves.
        return Collections.singletonList("CupidLauncher");
    }
}
