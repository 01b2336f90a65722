/*
 * Stores the application context in a static field when the app starts; getContext returns null
 * until onCreate has run.
 */
package com.sp.anashedsami;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has none of its own.
 */
public class MainApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
