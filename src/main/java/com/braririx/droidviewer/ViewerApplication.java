package com.braririx.droidviewer;

import android.app.Application;

public class ViewerApplication extends Application {


    private static ViewerApplication instance;

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();

    }
}
