package io.flutter.plugins;

import androidx.annotation.NonNull;

import com.talrivan.logger.LoggerPlugin;

import galvimex.talrivan_push.GalviMexPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Adds every plugin of the app to the engine, as Flutter's generated registrant does.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new CommonPlugin());
        flutterEngine.getPlugins().add(new HostLifeCyclePlugin());
        flutterEngine.getPlugins().add(new LoggerPlugin());
        flutterEngine.getPlugins().add(new TracePlugin());
        flutterEngine.getPlugins().add(new UserInfoPlugin());
        flutterEngine.getPlugins().add(new GalviMexPlugin());
    }
}
