package com.talrivan.cupid;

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
        Tracer.TracerStatus.onMainActivityCreate();
        super.onCreate(savedInstanceState);
        Tracer.end("MainActivity.onCreate");
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        PushLinkExtractor.getInstance().attach(flutterEngine.getDartExecutor());
    }
}
