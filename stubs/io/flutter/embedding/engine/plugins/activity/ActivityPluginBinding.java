// Stand-in for Flutter's ActivityPluginBinding (the engine is the host and is not served).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();

    /** A HiddenLifecycleReference to the activity's lifecycle. */
    Object getLifecycle();
}
