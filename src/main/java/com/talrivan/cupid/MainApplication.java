/*
 * Process-wide setup in a traced Application.onCreate span. It stores the application context for
 * GlobalContext users, sets network debug mode from UserInfoPlugin and initialises the network
 * plugin with the upload server address. It also routes web view console output to IKLog under the
 * tag H5Console.
 */
package com.talrivan.cupid;

import android.app.Application;

import com.quavatro.cyvozo.base.utils.GlobalContext;
import com.quavatro.cyvozo.file.upload.manager.UploadConfig;
import com.quavatro.cyvozo.logger.IKLog;
import com.talrivan.cupid.utils.Tracer;
import com.talrivan.network.talrivan_network.FlutterHttp;
import com.talrivan.network.talrivan_network.TalrivanNetworkPlugin;

import io.flutter.plugins.UserInfoPlugin;
import io.flutter.plugins.webviewflutter.WebViewFlutterPlugin;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        Tracer.begin("Application.onCreate");
        super.onCreate();
        GlobalContext.setAppContext(this);
        FlutterHttp.setDebug(UserInfoPlugin.isNetworkDebugEnable(this));
        TalrivanNetworkPlugin.init(this, new UploadConfig(getString(R.string.upload_server_url)));
        WebViewFlutterPlugin.setIKLogCallback(message -> IKLog.i("H5Console", message));
        Tracer.end("Application.onCreate");
    }
}
