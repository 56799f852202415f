/*
 * Drives the device, AppGallery track-id and hume channels from the Dart side of a MainActivity
 * started by Dart.start, after faking the condition each answer depends on: screen qualifiers,
 * global settings, the accessibility service list, a content provider, the manufacturer, or the
 * installed APK itself. Each test checks the value or error code of one call. pair and installApk
 * build a minimal APK file, a signing block of id-value pairs followed by a ZIP
 * end-of-central-directory record that points at it, and point the context's package info at that
 * file so the channel reader sees it.
 */
package com.talrivan.cupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.bytedance.hume.readapk.HumeSDK;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndChannelTest {
    /**
     * Method channel of the device plugin; MARKET and HUME below are the channels for the
     * AppGallery track id and for the channel read from the APK.
     */
    private static final String DEVICE = "plugins.yitaorelian.com/device";
    private static final String MARKET = "com.talrivan.cupid/huawei_market_channel";
    /**
     * Authority that the fake provider is registered under in both market tests.
     */
    private static final String HUAWEI = "com.huawei.appmarket.commondata";
    private static final String HUME = "com.talrivan.cupid/hume";
    /**
     * Twelve zero bytes under the id 0x7109871a, laid out by pair as a 24-byte entry; both APK
     * tests put it first in the signing block.
     */
    private static final byte[] V2_SIGNATURE = pair(0x7109871a, new byte[12]);
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void screenSizeIsInPixels() {
        Dart dart = Dart.start();
        // At xhdpi one dp is two pixels, so the 360 by 640 dp qualifiers give 720 by 1280.
        assertEquals(720, dart.call(DEVICE, "getScreenWidth", null).value);
        assertEquals(1280, dart.call(DEVICE, "getScreenHeight", null).value);
    }

    @Test
    public void guardSetsAndClearsFlagSecure() {
        Dart dart = Dart.start();
        WindowManager.LayoutParams attributes = dart.activity().getWindow().getAttributes();
        // The guard answers true and sets the FLAG_SECURE bit; the unguard call's answer isn't
        // checked, only that the bit is cleared again.
        assertEquals(true, dart.call(DEVICE, "guardCaptureScreen", null).value);
        assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        dart.call(DEVICE, "unGuardCaptureScreen", null);
        assertEquals(0, attributes.flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void accessibilityServicesComeAsJson() {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "a.b";
        resolveInfo.serviceInfo.name = "a.b.Reader";
        resolveInfo.serviceInfo.nonLocalizedLabel = "Reader";
        resolveInfo.serviceInfo.applicationInfo = new ApplicationInfo();
        AccessibilityServiceInfo service = new AccessibilityServiceInfo();
        service.setResolveInfo(resolveInfo);
        // The shadow accessibility manager now reports this single fake service; the plugin
        // answers with a JSON string rather than a list.
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setInstalledAccessibilityServiceList(List.of(service));
        String json = (String) Dart.start().call(DEVICE, "getInstalledAccessibilityServiceList", null).value;
        // Gson turns the JSON array into a list of maps keyed packageName, serviceName and label.
        List<Map<String, Object>> list = new Gson().fromJson(json, List.class);
        assertEquals("a.b", list.get(0).get("packageName"));
        assertEquals("a.b.Reader", list.get(0).get("serviceName"));
        assertEquals("Reader", list.get(0).get("label"));
    }

    @Test
    public void developmentAndAdbFollowTheSettings() {
        Dart dart = Dart.start();
        // With both settings unset the check answers false; writing 1 to the global settings turns
        // both checks true with the same activity still running.
        assertEquals(false, dart.call(DEVICE, "checkDevelopment", null).value);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertEquals(true, dart.call(DEVICE, "checkDevelopment", null).value);
        assertEquals(true, dart.call(DEVICE, "checkAdb", null).value);
    }

    @Test
    public void jumpToDevelopmentPageOpensTheSettings() {
        Dart dart = Dart.start();
        assertEquals(true, dart.call(DEVICE, "jumpToDevelopmentPage", null).value);
        // The settings screen is started from the activity, so the intent is read from the
        // activity's shadow.
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(dart.activity()).getNextStartedActivity().getAction());
    }

    @Test
    public void withNoActivityTheJumpAnswersFalse() {
        Dart dart = Dart.start();
        // With the engine detached the plugin has no activity to start from and answers false
        // instead of failing the call.
        dart.activity().getFlutterEngine().detachFromActivity();
        assertEquals(false, dart.call(DEVICE, "jumpToDevelopmentPage", null).value);
    }

    /** Stands in for AppGallery's data provider: a row for this package only. */
    public static class AppGalleryProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"referrer", "click", "install", "x", "track_id"});
            // Any other path or package gives an empty cursor, so a track id is only found when
            // item 5 is queried with this app's package name as the first selection argument.
            if (uri.getPath().equals("/item/5") && args[0].equals(getContext().getPackageName())) {
                cursor.addRow(new Object[]{"promo", 1L, 2L, "", "track-77"});
            }
            return cursor;
        }

        /**
         * The remaining operations are inert; onCreate returning true lets Robolectric finish
         * setting the provider up.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void huaweiDeviceAnswersAppGalleryTrackId() {
        // The manufacturer must read HUAWEI before the call; track-77 comes from the track_id
        // column of the one row.
        ShadowBuild.setManufacturer("HUAWEI");
        Robolectric.setupContentProvider(AppGalleryProvider.class, HUAWEI);
        assertEquals("track-77", Dart.start().call(MARKET, "getMarketTrackId", null).value);
    }

    @Test
    public void otherDeviceAnswersErrorMinusOne() {
        // The provider is registered, but with the default manufacturer the plugin answers error
        // code -1 rather than the track id.
        Robolectric.setupContentProvider(AppGalleryProvider.class, HUAWEI);
        assertEquals("-1", Dart.start().call(MARKET, "getMarketTrackId", null).errorCode);
    }

    @Test
    public void channelIsReadFromTheInstalledApk() throws Exception {
        // A second pair under HumeSDK.CHANNEL_ID holds the channel name as UTF-8, and the plugin
        // answers it as read back from the installed file.
        installApk(V2_SIGNATURE, pair(HumeSDK.CHANNEL_ID, "huawei_store".getBytes(StandardCharsets.UTF_8)));
        assertEquals("huawei_store", Dart.start().call(HUME, "getChannel", null).value);
    }

    @Test
    public void apkWithoutChannelAnswersNull() throws Exception {
        installApk(V2_SIGNATURE);
        // With no channel pair the call still completes, succeeding with null rather than an
        // error.
        Dart.Answer answer = Dart.start().call(HUME, "getChannel", null);
        assertTrue(answer.answered && answer.value == null);
    }

    private static byte[] pair(int id, byte[] value) {
        // One signing-block entry in little-endian order: an 8-byte length that counts the 4-byte
        // id plus the value, then the id and the value; a 12-byte value gives length 16 in a
        // 24-byte array.
        return ByteBuffer.allocate(12 + value.length).order(ByteOrder.LITTLE_ENDIAN).putLong(4 + value.length).putInt(id).put(value).array();
    }

    /** Writes an APK whose signing block holds the pairs, and makes it the installed one. */
    private void installApk(byte[]... pairs) throws Exception {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        for (byte[] pair : pairs) {
            block.write(pair);
        }
        // The size field counts the pairs, the trailing size copy (8) and the 16-byte magic but
        // not the leading size field; with only V2_SIGNATURE that is 24 + 24 = 48.
        int blockSize = block.size() + 24;
        // The 30 extra bytes are the leading size field (8) and the 22-byte end record written
        // after the block, so a 48-byte block gives a 78-byte file.
        ByteBuffer apk = ByteBuffer.allocate(blockSize + 30).order(ByteOrder.LITTLE_ENDIAN);
        apk.putLong(blockSize).put(block.toByteArray()).putLong(blockSize).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // The ZIP end-of-central-directory record: eight zero bytes of disk and entry counts, a
        // zero directory size, the directory offset blockSize + 8 (56 in the example) and an empty
        // comment; with a zero-size directory that offset lands right after the magic, where
        // readers look back for the signing block.
        apk.putInt(0x06054b50).putLong(0).putInt(0).putInt(blockSize + 8).putShort((short) 0);
        File file = File.createTempFile("base", ".apk");
        Files.write(file.toPath(), apk.array());
        // Replaces the app directory held by the base context's package info with the temp file's
        // path, so the package code path the context reports is this file.
        ReflectionHelpers.setField(ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo"), "mAppDir", file.getPath());
    }
}
