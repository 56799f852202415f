/*
 * Flutter host activity that times its own creation with Tracer. It forwards the cupidDeepLink
 * extra of the launching intent, or of a later one, to PushLinkExtractor, whose event channel it
 * registers once the engine is configured.
 */
package com.talrivan.cupid;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.talrivan.cupid.push.PushLinkExtractor;
import com.talrivan.cupid.utils.Tracer;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Tracer.begin("MainActivity.onCreate");
        // Bumps the creation count read by TracerStatus.isHotStart; a second creation in this
        // process counts as a hot start.
        Tracer.TracerStatus.onMainActivityCreate();
        super.onCreate(savedInstanceState);
        PushLinkExtractor.getInstance().sendPushLinkIfNotNull(getIntent().getStringExtra("cupidDeepLink"));
        Tracer.end("MainActivity.onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A tap while the activity is already running arrives here rather than in onCreate; a
        // missing extra is null and is dropped.
        PushLinkExtractor.getInstance().sendPushLinkIfNotNull(intent.getStringExtra("cupidDeepLink"));
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        PushLinkExtractor.getInstance().attach(flutterEngine.getDartExecutor());
    }
}
