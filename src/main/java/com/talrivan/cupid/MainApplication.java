package com.talrivan.cupid;

import android.app.Application;

import com.quavatro.cyvozo.base.utils.GlobalContext;
import com.quavatro.cyvozo.logger.IKLog;
import com.talrivan.cupid.utils.Tracer;

import io.flutter.plugins.webviewflutter.WebViewFlutterPlugin;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        Tracer.begin("Application.onCreate");
        super.onCreate();
        GlobalContext.setAppContext(this);
        WebViewFlutterPlugin.setIKLogCallback(message -> IKLog.i("H5Console", message));
        Tracer.end("Application.onCreate");
    }
}
