/*
 * Tests the webview channel together with InKeH5Activity, the page it launches. launch builds the
 * activity from the intent the channel starts, and the tests then drive its WebView through
 * Robolectric shadows and call its FlutterWebWebChromeClient directly. They cover URL checks, uid
 * appending, closing, script evaluation, messages from page script back to Dart, the file chooser
 * with its permission step, fullscreen video and console logging.
 */
package com.talrivan.cupid;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static io.flutter.plugins.webviewflutter.FlutterWebWebChromeClient.REQUEST_CODE_FILE_CHOOSER;
import static io.flutter.plugins.webviewflutter.FlutterWebWebChromeClient.REQUEST_CODE_REQUEST_PERMISSION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.talrivan.cupid.webview.InKeH5Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import io.flutter.plugins.webviewflutter.FlutterWebWebChromeClient;

@RunWith(RobolectricTestRunner.class)
public class WebviewTest {
    private static final String CHANNEL = "plugins.yitaorelian.com/webview";
    private final Dart dart = Dart.start();
    /**
     * Collects each Uri array the file input callback receives, nulls included, in order.
     */
    private final List<Uri[]> page = new ArrayList<>();
    private final ValueCallback<Uri[]> fileInput = page::add;

    /**
     * Sends launch with a title and a native title bar, then builds the activity from the intent
     * it started and runs it through create, start and resume.
     */
    private InKeH5Activity launch() {
        Map<String, Object> args = new HashMap<>();
        args.put("url", "https://h5.test/page?a=1");
        args.put("title", "Help");
        args.put("needAtom", true);
        args.put("needShowNativeTitleBar", true);
        args.put("fitSystemUI", false);
        assertEquals(true, dart.call(CHANNEL, "launch", args).value);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Clearing means later started-activity checks see only what the page itself starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return Robolectric.buildActivity(InKeH5Activity.class, started).setup().get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.h5_web_view);
    }

    private static FlutterWebWebChromeClient chrome(Activity activity) {
        // The page installs this client on its WebView; the cast fails if it is of another type.
        return (FlutterWebWebChromeClient) shadowOf(webView(activity)).getWebChromeClient();
    }

    /**
     * Asserts that the next for-result start is a chooser under the file chooser code and returns
     * its intent.
     */
    private static Intent nextChooser(ShadowActivity activity) {
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        assertEquals(REQUEST_CODE_FILE_CHOOSER, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        return started.intent;
    }

    @Test
    public void canLaunchOnlyWebUrls() {
        assertEquals(true, dart.call(CHANNEL, "canLaunch", Collections.singletonMap("url", "https://h5.test")).value);
        assertEquals(true, dart.call(CHANNEL, "canLaunch", Collections.singletonMap("url", "http://h5.test")).value);
        assertEquals(false, dart.call(CHANNEL, "canLaunch", Collections.singletonMap("url", "tel:10086")).value);
        // Only http and https pass; a tel: URL and an empty string are refused.
        assertEquals(false, dart.call(CHANNEL, "canLaunch", Collections.singletonMap("url", "")).value);
    }

    @Test
    public void launchShowsTheUrlWithTheUidUnderTheTitle() {
        // The uid set on the account channel is appended as a query parameter after the existing
        // a=1.
        dart.call("com.talrivan.cupid/account", "setUid", Collections.singletonMap("uid", "42"));
        InKeH5Activity activity = launch();
        assertEquals("https://h5.test/page?a=1&uid=42", shadowOf(webView(activity)).getLastLoadedUrl());
        TextView title = activity.findViewById(R.id.h5_title);
        assertEquals("Help", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
    }

    @Test
    public void closeWebViewClosesThePage() {
        InKeH5Activity activity = launch();
        // closeWebView answers an empty string and finishes the open page.
        assertEquals("", dart.call(CHANNEL, "closeWebView", null).value);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void evaluateJavascriptRunsTheCodeAndEmptyCodeRunsNothing() {
        InKeH5Activity activity = launch();
        assertTrue(dart.call(CHANNEL, "evaluateJavascript", Collections.singletonMap("jscode", "go(1)")).answered);
        assertEquals("go(1)", shadowOf(webView(activity)).getLastEvaluatedJavascript());
        // Sent straight through the messenger with a fresh Answer; the last evaluated script stays
        // go(1), so empty code is not run.
        dart.messenger.invokeMethod(CHANNEL, "evaluateJavascript", Collections.singletonMap("jscode", ""), new Dart.Answer());
        assertEquals("go(1)", shadowOf(webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void pageMessagesReachDart() throws Exception {
        List<Object> messages = new ArrayList<>();
        dart.messenger.setDartMethodCallHandler(CHANNEL, (call, result) ->
                messages.add(call.method + ":" + call.argument("message")));
        InKeH5Activity.JsBridge bridge = (InKeH5Activity.JsBridge) shadowOf(webView(launch()))
                .getJavascriptInterface(InKeH5Activity.JS_INTERFACE_NAME);
        // The bridge is called from a thread other than the main one, as page script would call
        // it, and the message still reaches the Dart handler as javascriptChannelMessage.
        Thread script = new Thread(() -> bridge.postMessage("hello"));
        script.start();
        script.join();
        assertTrue(Dart.waitFor(() -> messages.contains("javascriptChannelMessage:hello")));
    }

    @Test
    public void fileInputAsksForPermissionThenGetsTheChosenFileOrNothing() {
        InKeH5Activity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        // The first file request asks for permissions, and no chooser starts until the result
        // comes in.
        chrome(activity).onShowFileChooser(webView(activity), fileInput, null);
        assertEquals(REQUEST_CODE_REQUEST_PERMISSION, shadow.getNextStartedActivityForResult().requestCode);
        assertNull(shadow.getNextStartedActivityForResult());

        String[] permissions = {WRITE_EXTERNAL_STORAGE, CAMERA};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // With both permissions granted the chooser opens, and its first initial intent is the
        // camera, writing to a Uri the page picked.
        activity.onRequestPermissionsResult(REQUEST_CODE_REQUEST_PERMISSION, permissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        Intent chooser = nextChooser(shadow);
        Intent camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // RESULT_OK with no data means a photo was taken, so the page gets the camera's output
        // Uri.
        shadow.receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(photo.getLastPathSegment(), page.get(0)[0].getLastPathSegment());

        chrome(activity).onShowFileChooser(webView(activity), fileInput, null);
        Uri picked = Uri.parse("content://media/external/images/7");
        // RESULT_OK with data delivers that Uri as a one-element array.
        shadow.receiveResult(nextChooser(shadow), Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, page.get(1));

        chrome(activity).onShowFileChooser(webView(activity), fileInput, null);
        // A cancel hands null to the callback, which releases the page's file input.
        shadow.receiveResult(nextChooser(shadow), Activity.RESULT_CANCELED, null);
        assertNull(page.get(2));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
        chrome(activity).onShowFileChooser(webView(activity), fileInput, null);
        // If any permission is denied no chooser starts and the callback gets null, making four
        // results in all.
        activity.onRequestPermissionsResult(REQUEST_CODE_REQUEST_PERMISSION, permissions, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(4, page.size());
        assertNull(page.get(3));
    }

    @Test
    public void fullscreenVideoShowsOverThePageAndASecondIsRefused() {
        InKeH5Activity activity = launch();
        View decor = activity.getWindow().getDecorView();
        View video = new View(activity);
        List<View> hidden = new ArrayList<>();
        // The custom view goes onto the decor view and the WebView is hidden; hiding removes it,
        // shows the WebView again and calls the callback once.
        chrome(activity).onShowCustomView(video, () -> hidden.add(video));
        assertSame(decor, video.getParent());
        assertEquals(View.GONE, webView(activity).getVisibility());
        chrome(activity).onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
        assertEquals(Collections.singletonList(video), hidden);

        chrome(activity).onShowCustomView(video, () -> { });
        View second = new View(activity);
        // While one custom view is showing, a second one is not attached.
        chrome(activity).onShowCustomView(second, () -> { });
        assertNull(second.getParent());
    }

    @Test
    public void consoleMessagesGoToTheAppLog() {
        // Console output from the page is written under the H5Console log tag.
        chrome(launch()).onConsoleMessage(new ConsoleMessage("ready", "https://h5.test/app.js", 12, ConsoleMessage.MessageLevel.LOG));
        assertTrue(ShadowLog.getLogsForTag("H5Console").stream().anyMatch(line -> line.msg.contains("ready")));
    }
}
