/*
 * Connects Dart to an in-app web page screen. launch opens InKeH5Activity with a URL and display
 * options, while closeWebView and evaluateJavascript are posted as EventBus events, and
 * JSCallEvent events coming back are sent to Dart as javascriptChannelMessage. Each instance
 * registers with the default EventBus in its constructor and unregisters in release when the
 * engine detaches. The channel is a static field, so messages from the page go through whichever
 * channel was created last.
 */
package io.flutter.plugins;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.talrivan.cupid.webview.InKeH5Activity;
import com.talrivan.cupid.webview.model.EvaluateJavascriptEvent;
import com.talrivan.cupid.webview.model.FinishEvent;
import com.talrivan.cupid.webview.model.InKeH5ActivityParams;
import com.talrivan.cupid.webview.model.JSCallEvent;

import io.flutter.app.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebviewPlugin implements FlutterPlugin, MethodCallHandler {
    private static final String NAME = "plugins.yitaorelian.com/webview";
    /**
     * Static and replaced by each registration; onEventMainThread always uses the current one.
     */
    static MethodChannel methodChannel;
    private Context mContext;

    /**
     * Because it registers here, EventBus delivers JSCallEvent to this instance from creation
     * until release is called.
     */
    public WebviewPlugin() {
        EventBus.getDefault().register(this);
    }

    public static void registerWith(FlutterActivity activity) {
        // Each call creates a new channel and registers one more EventBus subscriber; on this path
        // mContext is the activity.
        methodChannel = new MethodChannel(activity.getFlutterView(), NAME);
        WebviewPlugin webviewPlugin = new WebviewPlugin();
        webviewPlugin.mContext = activity;
        methodChannel.setMethodCallHandler(webviewPlugin);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), NAME);
        methodChannel.setMethodCallHandler(this);
        mContext = flutterPluginBinding.getApplicationContext();
    }


    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        methodChannel.setMethodCallHandler(null);
        // Pairs with the EventBus registration made in the constructor.
        release();
    }

    @Override
    public void onMethodCall(MethodCall methodCall, @NonNull MethodChannel.Result result) {
        switch (methodCall.method) {
            case "canLaunch":
                canLaunch(methodCall, result);
                break;
            case "launch":
                launch(methodCall, result);
                break;
            case "closeWebView":
                closeWebView(methodCall, result);
                break;
            case "evaluateJavascript":
                evaluateJavascript(methodCall, result);
                break;
            default:
                result.notImplemented();
        }
    }

    private void evaluateJavascript(MethodCall methodCall, Result result) {
        if (methodCall == null)
            return;
        // The arguments must be a map. An empty or missing jscode posts nothing, but the call
        // still replies with success.
        Map<String, Object> args = (Map<String, Object>) methodCall.arguments;
        String jscode = (String) args.get("jscode");
        if (!TextUtils.isEmpty(jscode)) {
            EventBus.getDefault().post(new EvaluateJavascriptEvent(jscode));
        }
        result.success(null);
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, where Flutter channel calls must be
     * made; any failure is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(JSCallEvent event) {
        if (event != null) {
            try {
                HashMap<String, Object> data = new HashMap<>();
                data.put("message", event.data);
                methodChannel.invokeMethod("javascriptChannelMessage", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void release() {
        EventBus.getDefault().unregister(this);
    }

    private void closeWebView(MethodCall methodCall, Result result) {
        EventBus.getDefault().post(new FinishEvent());
        // Replies with "" rather than null, without waiting for the screen to close.
        result.success("");
    }

    private void launch(MethodCall methodCall, Result result) {
        if (mContext == null)
            return;
        InKeH5ActivityParams params = new InKeH5ActivityParams();
        // Each option is read exactly as sent, so a key that Dart omits is null in the params.
        params.url = methodCall.argument("url");
        params.title = methodCall.argument("title");
        params.needAtom = methodCall.argument("needAtom");
        params.needShowNativeTitleBar = methodCall.argument("needShowNativeTitleBar");
        params.fitSystemUI = methodCall.argument("fitSystemUI");

        InKeH5Activity.openLink(mContext, params);
        result.success(true);
    }

    private void canLaunch(MethodCall methodCall, Result result) {
        String url = methodCall.argument("url");
        // Any string beginning with "http" passes, so both the http and https schemes do, as does
        // "httpx:"; null or "" gives false, and nothing is actually opened.
        result.success(!TextUtils.isEmpty(url) && url.startsWith("http"));
    }
}
