// Stand-in for the Flutter engine (the host; not served). It runs no Dart: it holds the messenger,
// the plugins and a texture registry, and attaches the plugins to the host activity.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;
import io.flutter.view.TextureRegistry;

public class FlutterEngine implements PluginRegistry {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final AtomicLong nextTextureId = new AtomicLong();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private ActivityPluginBinding activityBinding;
    private boolean detachedForConfigChanges;

    public FlutterEngine(Context context) {
        // Entries are registered with no renderer. The id counts up from 0 and is also passed as
        // the SurfaceTexture's GL texture name, and release only frees the SurfaceTexture.
        // Flutter's engine registers each entry with its renderer and unregisters it on release.
        TextureRegistry textures = () -> {
            long id = nextTextureId.getAndIncrement();
            SurfaceTexture texture = new SurfaceTexture((int) id);
            return new TextureRegistry.SurfaceTextureEntry() {
                @Override
                public SurfaceTexture surfaceTexture() {
                    return texture;
                }

                @Override
                public long id() {
                    return id;
                }

                @Override
                public void release() {
                    texture.release();
                }
            };
        };
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor, textures);
    }

    public Context getApplicationContext() {
        return pluginBinding.getApplicationContext();
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return this;
    }

    @Override
    public void add(FlutterPlugin plugin) {
        if (has(plugin.getClass())) {
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    @Override
    public boolean has(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.containsKey(pluginClass);
    }

    @Override
    public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.get(pluginClass);
    }

    /** The activity the plugins are attached to, or null. */
    public Activity getActivity() {
        return activityBinding == null ? null : activityBinding.getActivity();
    }

    /**
     * A previously attached activity is not detached first, so plugins get onAttachedToActivity
     * again without onDetachedFromActivity; Flutter's engine detaches the old activity before
     * attaching a new one.
     */
    public void attachToActivity(Activity activity, Lifecycle lifecycle) {
        HiddenLifecycleReference reference = new HiddenLifecycleReference(lifecycle);
        activityBinding = new ActivityPluginBinding() {
            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public Object getLifecycle() {
                return reference;
            }
        };
        for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
            if (!(plugin instanceof ActivityAware)) {
                continue;
            }
            if (detachedForConfigChanges) {
                ((ActivityAware) plugin).onReattachedToActivityForConfigChanges(activityBinding);
            } else {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
        detachedForConfigChanges = false;
    }

    /** The activity goes for a configuration change; the next attachToActivity is a reattach. */
    public void detachFromActivityForConfigChanges() {
        activityBinding = null;
        detachedForConfigChanges = true;
        for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivityForConfigChanges();
            }
        }
    }

    public void detachFromActivity() {
        activityBinding = null;
        for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
    }

    /**
     * Calls only onDetachedFromEngine. Flutter's engine first detaches ActivityAware plugins from
     * a still-attached activity; here that happens only because the stub FlutterActivity calls
     * detachFromActivity before destroy.
     */
    public void destroy() {
        for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }
}
