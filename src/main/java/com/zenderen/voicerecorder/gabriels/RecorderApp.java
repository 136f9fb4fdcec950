/*
 * Creates the app-wide LocaleManager and exposes it through the static localeHelper field that
 * each activity's attachBaseContext reads. It is built in attachBaseContext, and localizedContext
 * is applied again in onCreate and on every configuration change.
 */
package com.zenderen.voicerecorder.gabriels;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import unnamed.LocaleManager;

public class RecorderApp extends Application {
    final private String logTag = "App";
    public static LocaleManager localeHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        localeHelper.localizedContext(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Must be assigned before super.attachBaseContext so the application's base context is
        // already localized.
        localeHelper = new LocaleManager(base);
        super.attachBaseContext(localeHelper.localizedContext(base));
        Log.d(logTag, "Alex: attachBaseContext");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        localeHelper.localizedContext(this);
        Log.d(logTag, "Alex: onConfigurationChanged: " + newConfig.locale.getLanguage());
    }

}
