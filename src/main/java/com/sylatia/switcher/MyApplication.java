package com.sylatia.switcher;

import android.app.Application;

/**
 * The app's Application: gives code without a Context (BleDevice's labels, the database) the
 * application instance.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
