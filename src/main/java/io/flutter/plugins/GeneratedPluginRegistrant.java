/*
 * Plugins are added one by one in the order listed. All but the network plugin go through the
 * engine's plugin registry, whose add calls the plugin's onAttachedToEngine right away.
 */
package io.flutter.plugins;

import androidx.annotation.NonNull;

import com.cyvozo.gift.spine.api.SpineTexturePlugin;
import com.talrivan.idcard_detector.IdcardDetectorPlugin;
import com.talrivan.logger.LoggerPlugin;
import com.talrivan.network.talrivan_network.TalrivanNetworkPlugin;
import com.talrivan.videocall.VideoCallPlugin;
import com.talrivan.videogift.VideoGiftPlugin;

import galvimex.talrivan_push.GalviMexPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;

/**
 * Adds every plugin of the app to the engine, as Flutter's generated registrant does.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        // The classes used here without an import belong to this package, io.flutter.plugins.
        flutterEngine.getPlugins().add(new CommonPlugin());
        flutterEngine.getPlugins().add(new DevicePlugin());
        flutterEngine.getPlugins().add(new HostLifeCyclePlugin());
        flutterEngine.getPlugins().add(new HuaweiMarketChannelPlugin());
        flutterEngine.getPlugins().add(new HumeFlutterPlugin());
        flutterEngine.getPlugins().add(new LoggerPlugin());
        flutterEngine.getPlugins().add(new NotificationPlugin());
        flutterEngine.getPlugins().add(new TracePlugin());
        flutterEngine.getPlugins().add(new UserInfoPlugin());
        flutterEngine.getPlugins().add(new VideoGiftPlugin());
        // The network plugin has the older registerWith(Registrar) entry point, so a
        // ShimPluginRegistry wraps the engine and hands the plugin a registrar keyed by its class
        // name.
        TalrivanNetworkPlugin.registerWith(new ShimPluginRegistry(flutterEngine).registrarFor("com.talrivan.network.talrivan_network.TalrivanNetworkPlugin"));
        flutterEngine.getPlugins().add(new SpineTexturePlugin());
        flutterEngine.getPlugins().add(new WebviewPlugin());
        flutterEngine.getPlugins().add(new VideoCallPlugin());
        // Through the same registry, this plugin also receives the activity callbacks once an
        // activity attaches to the engine.
        flutterEngine.getPlugins().add(new IdcardDetectorPlugin());
        flutterEngine.getPlugins().add(new GalviMexPlugin());
    }
}
