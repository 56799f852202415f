/*
 * Hosts a WebView page described by a serialized InKeH5ActivityParams: layout mode, an optional
 * native title and whether a uid is added to the URL. While open, it is registered on the default
 * EventBus. A FinishEvent closes it, an EvaluateJavascriptEvent runs script in the page, and page
 * script posts a JSCallEvent through NativeBridge. Activity results and permission answers for the
 * file chooser go to WebViewFlutterPlugin and the chrome client.
 */
package com.talrivan.cupid.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.talrivan.cupid.R;
import com.talrivan.cupid.webview.model.EvaluateJavascriptEvent;
import com.talrivan.cupid.webview.model.FinishEvent;
import com.talrivan.cupid.webview.model.InKeH5ActivityParams;
import com.talrivan.cupid.webview.model.JSCallEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import io.flutter.plugins.UserInfoPlugin;
import io.flutter.plugins.webviewflutter.FlutterWebWebChromeClient;
import io.flutter.plugins.webviewflutter.WebViewFlutterPlugin;

/**
 * The H5 page: a WebView showing the URL that Dart launched, closed and scripted by Dart through
 * EventBus; the page's script posts messages back through the JavaScript interface.
 */
public class InKeH5Activity extends Activity {
    private static final String EXTRA_PARAMS = "params";
    /** The page's script calls NativeBridge.postMessage(message). */
    public static final String JS_INTERFACE_NAME = "NativeBridge";

    private WebView mWebView;
    private FlutterWebWebChromeClient mChromeClient;

    public static void openLink(Context context, InKeH5ActivityParams params) {
        Intent intent = new Intent(context, InKeH5Activity.class).putExtra(EXTRA_PARAMS, params);
        // Starting an activity from a non-activity context requires NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // openLink always sets this extra; a launch without it leaves params null.
        InKeH5ActivityParams params = (InKeH5ActivityParams) getIntent().getSerializableExtra(EXTRA_PARAMS);
        setContentView(R.layout.activity_inke_h5);
        findViewById(R.id.h5_root).setFitsSystemWindows(params.fitSystemUI);
        // Without fitting system windows, the content is laid out behind a transparent status bar,
        // so the page fills the screen.
        if (!params.fitSystemUI) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        TextView title = findViewById(R.id.h5_title);
        title.setText(params.title);
        title.setVisibility(params.needShowNativeTitleBar ? View.VISIBLE : View.GONE);

        mWebView = findViewById(R.id.h5_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());
        mChromeClient = new FlutterWebWebChromeClient(this, mWebView);
        mWebView.setWebChromeClient(mChromeClient);
        // Added before loadUrl because an interface only becomes visible to pages loaded after it
        // is added.
        mWebView.addJavascriptInterface(new JsBridge(), JS_INTERFACE_NAME);
        mWebView.loadUrl(params.needAtom ? withAtom(params.url) : params.url);
        // Events posted before this registration are not delivered to this activity.
        EventBus.getDefault().register(this);
    }

    /** Adds the client's common parameters that the app holds: the uid that Dart stored. */
    private String withAtom(String url) {
        String uid = UserInfoPlugin.getUid(this);
        // Without a stored uid the URL is used unchanged. For example, page?a=1 with uid 42
        // becomes page?a=1&uid=42.
        if (TextUtils.isEmpty(uid)) {
            return url;
        }
        return Uri.parse(url).buildUpon().appendQueryParameter("uid", uid).build().toString();
    }

    /**
     * The MAIN thread mode runs finish on the UI thread, and every registered instance receives
     * the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFinishEvent(FinishEvent event) {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvaluateJavascriptEvent(EvaluateJavascriptEvent event) {
        // The result callback is null, so any value the script returns is discarded.
        mWebView.evaluateJavascript(event.jscode, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on to the plugin, whatever the request code.
        WebViewFlutterPlugin.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Once camera and storage are granted, the page's waiting file input gets the chooser;
     * refused, it is answered with nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != FlutterWebWebChromeClient.REQUEST_CODE_REQUEST_PERMISSION) {
            return;
        }
        // An empty result array, as when the request is cancelled, counts as refused; otherwise
        // every entry must be granted.
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            granted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }
        // The chooser is reopened only while the plugin still holds a pending upload callback.
        if (granted && WebViewFlutterPlugin.sUploadCallBackAboveL != null) {
            mChromeClient.onShowFileChooser(mWebView, WebViewFlutterPlugin.sUploadCallBackAboveL, null);
        } else {
            WebViewFlutterPlugin.answer(null);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops events from reaching the WebView once it is destroyed.
        EventBus.getDefault().unregister(this);
        // The chrome client is disposed before the WebView it was built with is destroyed.
        mChromeClient.dispose();
        mWebView.destroy();
        super.onDestroy();
    }

    /** What the page's script reaches under JS_INTERFACE_NAME; its messages go to Dart. */
    public static class JsBridge {
        @JavascriptInterface
        public void postMessage(String message) {
            // JavascriptInterface methods run on a WebView background thread, not the UI thread;
            // EventBus delivers to each subscriber on that subscriber's own thread mode.
            EventBus.getDefault().post(new JSCallEvent(message));
        }
    }
}
