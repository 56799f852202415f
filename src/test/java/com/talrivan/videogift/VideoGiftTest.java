/*
 * Drives the video gift channel under Robolectric. start adds a TextureView on top of the
 * activity's content. The test hands that view a surface through its listener, and advance runs
 * main-looper tasks over simulated time. ShadowMediaPlayer is primed per data source with a
 * duration or an exception. Events from the event channel are reduced to their code values. The
 * tests expect 3 when playback finishes, 1 for a missing file, 2 for an unplayable one, and
 * nothing after stop.
 */
package com.talrivan.videogift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;

import com.talrivan.cupid.Dart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


@RunWith(RobolectricTestRunner.class)
public class VideoGiftTest {
    private static final String CHANNEL = "com.talrivan.cupid/videogift";

    private final Dart dart = Dart.start();
    /**
     * Stays empty unless listen replaces it, so codes() gives an empty list in tests that never
     * listen.
     */
    private List<Object> events = new ArrayList<>();

    @Test
    public void startPlaysTheGiftOverTheActivityUntilItFinishesAndStopStopsIt() throws IOException {
        listen();
        String gift = file("gift.mp4");
        // The gift lasts 2000 ms with no preparation delay, so after 1000 ms nothing is reported,
        // and by 2500 ms the finish code 3 is reported once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(gift), new ShadowMediaPlayer.MediaInfo(2000, 0));
        start(gift);
        TextureView view = textureView();
        assertFalse(view.isOpaque());
        surfaceReady(view);
        advance(1000);
        assertEquals(Collections.emptyList(), codes());
        advance(1500);
        assertEquals(List.of(3), codes());

        start(gift);
        advance(1000);
        // Stopping 1000 ms into the second 2000 ms play and then running 3000 ms more must add no
        // second code 3.
        dart.call(CHANNEL, "stop", null);
        advance(3000);
        assertEquals(List.of(3), codes());
    }

    @Test
    public void aMissingFileSendsOneAndAnUnplayableFileSendsTwo() throws IOException {
        listen();
        start(new File(dart.activity().getCacheDir(), "none.mp4").getPath());
        surfaceReady(textureView());
        String broken = file("broken.mp4");
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unsupported"));
        start(broken);
        advance(100);
        // Codes arrive in start order: 1 for the missing file, then 2 for the file whose data
        // source throws.
        assertEquals(List.of(1, 2), codes());
    }

    @Test
    public void stopBeforeTheSurfaceIsReadyPlaysNothing() {
        listen();
        start(new File(dart.activity().getCacheDir(), "none.mp4").getPath());
        dart.call(CHANNEL, "stop", null);
        // Stop came before the surface, so giving the surface afterwards must not begin playback.
        surfaceReady(textureView());
        advance(100);
        assertEquals(Collections.emptyList(), codes());
    }

    @Test
    public void afterAConfigurationChangeStartShowsTheGiftOnTheNewActivity() throws IOException {
        start(file("gift.mp4"));
        TextureView old = textureView();
        surfaceReady(old);
        ViewGroup content = dart.recreate().get().findViewById(android.R.id.content);
        // The going window takes its surface with it.
        old.getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
        start(file("gift.mp4"));
        // The new TextureView must be the top child of the recreated activity's content, not of
        // the old one.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof TextureView);
    }

    private void start(String path) {
        assertTrue(dart.call(CHANNEL, "start", Collections.singletonMap("filePath", path)).answered);
    }

    private String file(String name) throws IOException {
        File file = new File(dart.activity().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 64 zero bytes are enough, since playback results come from the media info or
            // exception registered for the path.
            out.write(new byte[64]);
        }
        return file.getPath();
    }

    private TextureView textureView() {
        ViewGroup content = dart.activity().findViewById(android.R.id.content);
        // The gift's view is taken to be the last child added to the content.
        return (TextureView) content.getChildAt(content.getChildCount() - 1);
    }

    /** The host hands the view its surface, as the window's first hardware draw does. */
    private static void surfaceReady(TextureView view) {
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(7), 720, 1280);
    }

    private static void advance(long millis) {
        // Runs main-looper tasks that fall due within the given span of simulated time, including
        // delayed completion callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void listen() {
        events = dart.listen("com.talrivan.cupid/videogift_event");
    }

    private List<Object> codes() {
        List<Object> codes = new ArrayList<>();
        for (Object event : events) {
            // Each event must be a Map; its code entry is collected, with null where it is
            // missing.
            codes.add(((Map<?, ?>) event).get("code"));
        }
        return codes;
    }
}
