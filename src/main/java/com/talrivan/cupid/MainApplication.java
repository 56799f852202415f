package com.talrivan.cupid;

import android.app.Application;

import com.quavatro.cyvozo.base.utils.GlobalContext;
import com.talrivan.cupid.utils.Tracer;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        Tracer.begin("Application.onCreate");
        super.onCreate();
        GlobalContext.setAppContext(this);
        Tracer.end("Application.onCreate");
    }
}
