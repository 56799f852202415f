// Stand-in for Flutter's v1 embedding activity (the engine is the host and is not served).
// Only the legacy registerWith(FlutterActivity) methods name it; the app runs on the v2 embedding.
package io.flutter.app;

import android.app.Activity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterActivity extends Activity {
    private final DartExecutor messenger = new DartExecutor();

    /** Whether a handler is registered under the key, a channel name. */
    public boolean hasPlugin(String key) {
        return messenger.hasPlatformHandler(key);
    }

    public BinaryMessenger getFlutterView() {
        return messenger;
    }
}
