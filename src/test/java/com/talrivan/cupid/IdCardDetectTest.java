/*
 * Exercises the ID card scanner that the idcard_detector channel starts. startScanner fakes a back
 * camera, optionally grants camera permission, sends startDetect, builds NewDetectActivity from
 * the intent the main activity fired and, when granted, fires the surface callbacks so the
 * activity opens its camera. frame then feeds synthetic NV21 preview frames to that camera, and
 * outline renders the overlay view to read back the paint it used. The answer object is shared
 * across these steps and receives the PNG path, or null, when the scanner finishes.
 */
package com.talrivan.cupid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.talrivan.idcard_detector.R;
import com.talrivan.idcard_detector.myapplication.NewDetectActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class IdCardDetectTest {
    /**
     * Filled by startScanner: the answer startDetect eventually gets, the activity built from the
     * launched intent and, only when permission was granted, the camera that activity opened.
     */
    private Dart.Answer answer;
    private NewDetectActivity activity;
    private Camera camera;

    /** Dart calls startDetect; the started scanner runs on a phone whose back camera is turned 90 degrees. */
    private void startScanner(boolean granted) throws ReflectiveOperationException {
        // Registered as camera 0 before Dart.start so the scanner finds a back-facing camera when
        // it starts.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        if (granted) {
            // Without the grant the activity asks for the permission itself, which the last test
            // checks.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Dart dart = Dart.start();
        answer = new Dart.Answer();
        // Sent through the messenger rather than Dart.call, because the answer only comes when the
        // scanner finishes and Dart.call would wait for it.
        dart.messenger.invokeMethod("idcard_detector", "startDetect", null, answer);
        Intent intent = shadowOf(dart.activity()).getNextStartedActivity();
        // startDetect only records the start under Robolectric, so the scanner is built by hand
        // from the recorded intent.
        activity = Robolectric.buildActivity(NewDetectActivity.class, intent).setup().get();
        if (granted) {
            // Runs work posted during setup so the camera surface is in place as the container's
            // first child.
            shadowOf(Looper.getMainLooper()).idle();
            SurfaceView surface = (SurfaceView) container().getChildAt(0);
            // A copy is iterated so callbacks that register or unregister during surfaceCreated
            // can't disturb the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(surface.getHolder());
            }
            // The camera is only reachable through the activity's camera manager, read by
            // reflection; frame and the flash test drive it.
            camera = (Camera) field(field(activity, "mMyCameraManager"), "mCamera");
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // Looks only at fields declared by the object's own class, so inherited fields aren't
        // found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private ViewGroup container() {
        return activity.findViewById(R.id.cameraViewContainer);
    }

    /** Delivers a dark NV21 preview frame with a bright card over the given share of it (sensor axes). */
    private void frame(double left, double top, double right, double bottom) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full luma plane followed by interleaved chroma at a quarter of the samples for
        // each of two channels, hence width × height × 3 / 2 bytes; the fill leaves the chroma at
        // the neutral 128.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(data, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only luma is rewritten, 220 inside the card and 30 elsewhere; with a 640 by 480
                // preview the shares .2 to .8 cover x 128 to 511 and y 96 to 383.
                boolean card = x >= left * size.width && x < right * size.width && y >= top * size.height && y < bottom * size.height;
                data[y * size.width + x] = (byte) (card ? 220 : 30);
            }
        }
        // The shadow hands the bytes to the preview callback the scanner registered.
        shadowOf(camera).invokePreviewCallback(data);
    }

    private ShadowLegacyCanvas outline() {
        // The overlay above the surface draws into a throwaway canvas whose shadow records each
        // path with its paint.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        container().getChildAt(1).draw(canvas);
        return Shadow.extract(canvas);
    }

    @Test
    public void aFrameWithTheCardAnswersAPngUnderTheCacheDetectFolder() throws Exception {
        startScanner(true);
        // The loop stops at the first answer; the next test shows the first well-placed frame
        // doesn't answer yet, so a single frame wouldn't do.
        for (int i = 0; i < 3 && !answer.answered; i++) {
            frame(.2, .2, .8, .8);
        }
        File png = new File((String) answer.value);
        // The answer is a path to a PNG, checked by its first four bytes, in the detect folder of
        // the activity's cache, and answering finishes the scanner.
        assertEquals(new File(activity.getCacheDir(), "detect"), png.getParentFile());
        assertTrue(png.getName().endsWith(".png"));
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(png.toPath()), 4));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void outlineIsRedWhenCutOffWhiteUntilConfidentNoneWithoutCardAndOnlyTheFirstConfidentFrameAnswers() throws Exception {
        startScanner(true);
        // A card touching the left edge gives a red outline, an empty frame draws nothing, and a
        // centred card turns it white without answering yet.
        frame(0, .2, .6, .8);
        assertEquals(Color.RED, outline().getDrawnPathPaint(0).getColor());
        frame(0, 0, 0, 0);
        assertFalse(outline().hasDrawnPath());
        frame(.2, .2, .8, .8);
        assertEquals(Color.WHITE, outline().getDrawnPathPaint(0).getColor());
        assertFalse(answer.answered);

        // A second centred frame answers with the PNG path.
        frame(.2, .2, .8, .8);
        File png = new File((String) answer.value);
        assertTrue(png.delete());
        frame(.2, .2, .8, .8); // a frame that comes before finish takes effect
        // With that file deleted, an empty folder shows the late frame wrote no second image.
        assertEquals(0, png.getParentFile().list().length);
    }

    @Test
    public void flashTogglesAndBackAnswersNull() throws Exception {
        startScanner(true);
        // Each tap flips the camera's flash mode between on and off.
        activity.findViewById(R.id.iv_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
        activity.findViewById(R.id.iv_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        // Back answers startDetect with null and finishes the scanner.
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(answer.answered);
        assertNull(answer.value);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDeniedPermissionShowsTheDialogOnlyWithRationale() throws Exception {
        startScanner(false);
        String[] camera = {Manifest.permission.CAMERA};
        // The scanner asked for the camera itself, since startScanner(false) left it ungranted.
        assertArrayEquals(camera, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // A denial with no rationale to show leaves no dialog; the same denial once the package
        // manager reports a rationale is due opens one.
        activity.onRequestPermissionsResult(100, camera, denied);
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(100, camera, denied);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
