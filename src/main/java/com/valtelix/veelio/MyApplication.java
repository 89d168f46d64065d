/*
 * Keeps the application context in a static field when the process starts and opens the Sugar
 * database, then closes the database in onTerminate.
 */
package com.valtelix.veelio;

import android.app.Application;
import android.content.Context;

import com.orm.SugarContext;

public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before Sugar starts. getAppContext returns null until this line has run.
        context = getApplicationContext();
        // Sugar reads DATABASE, VERSION and DOMAIN_PACKAGE_NAME from the manifest's meta-data.
        SugarContext.init(this);
    }

    @Override
    public void onTerminate() {
        SugarContext.terminate();
        super.onTerminate();
    }

    public static Context getAppContext() {
        return context;
    }
}
