/*
 * Drives the overlay-permission method and event channels the way Dart would, through a Dart
 * started fresh for each test. The method channel reports the current grant and opens the system
 * settings page for this package. The event channel pushes the new grant state when an activity
 * resumes after a request. ShadowSettings.setCanDrawOverlays plays the user toggling the setting.
 */
package com.talrivan.cupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;


@RunWith(RobolectricTestRunner.class)
public class OverlayPermissionTest {
    private static final String METHODS = "com.talrivan.cupid/method_talrivan_videocall_permissions";
    private final Dart dart = Dart.start();

    /**
     * Subscribes to the event channel; the returned list collects each event sent on it, in order.
     */
    private List<Object> listen() {
        return dart.listen("com.talrivan.cupid/event_talrivan_videocall_permissions");
    }

    @Test
    public void requestOpensSettingsAndResumeSendsTheNewState() {
        List<Object> states = listen();
        assertEquals(false, dart.call(METHODS, "checkFloatPermission", null).value);
        assertEquals(true, dart.call(METHODS, "requestFloatPermission", null).value);
        Intent settings = shadowOf(dart.activity()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.talrivan.cupid", settings.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and then resuming the activity is what reports the grant flipped above.
        dart.controller.pause().resume();
        assertEquals(List.of(true), states);
        assertEquals(true, dart.call(METHODS, "checkFloatPermission", null).value);
    }

    @Test
    public void afterAConfigurationChangeTheNewActivitysResumeSendsTheState() {
        List<Object> states = listen();
        dart.call(METHODS, "requestFloatPermission", null);
        ShadowSettings.setCanDrawOverlays(true);
        // The recreated activity has no request of its own, yet its resume still reports the
        // state.
        dart.recreate();
        assertEquals(List.of(true), states);
    }

    @Test
    public void resumeSendsNothingBeforeARequest() {
        List<Object> states = listen();
        ShadowSettings.setCanDrawOverlays(true);
        dart.controller.pause().resume();
        // An empty list shows that resume alone sends nothing; a request must come first.
        assertTrue(states.isEmpty());
    }
}
