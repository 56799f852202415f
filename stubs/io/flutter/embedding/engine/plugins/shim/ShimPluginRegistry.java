// Stand-in for Flutter's ShimPluginRegistry (the engine is the host and is not served): v1
// registrars for plugins that only have registerWith(Registrar).
package io.flutter.embedding.engine.plugins.shim;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

public class ShimPluginRegistry {
    private final FlutterEngine engine;

    public ShimPluginRegistry(FlutterEngine engine) {
        this.engine = engine;
    }

    public PluginRegistry.Registrar registrarFor(String pluginKey) {
        return new PluginRegistry.Registrar() {
            @Override
            public Activity activity() {
                return engine.getActivity();
            }

            @Override
            public Context context() {
                return engine.getApplicationContext();
            }

            @Override
            public BinaryMessenger messenger() {
                return engine.getDartExecutor();
            }
        };
    }
}
