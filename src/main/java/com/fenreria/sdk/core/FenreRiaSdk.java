/*
 * Holds a single SDK instance, created when the class loads. init stores the application context
 * and configuration for later getters, and fills PersistCached's static OS version, app version
 * and device id.
 */
package com.fenreria.sdk.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * SDK 入口：应用在启动时调用 {@link #init(Context, SdkConfiguration)}
 */
public class FenreRiaSdk {
    private static final FenreRiaSdk instance = new FenreRiaSdk();
    private Context context;
    private SdkConfiguration sdkConfiguration;

    private FenreRiaSdk() {
    }

    public static FenreRiaSdk getInstance() {
        return instance;
    }

    /**
     * Keeps the application context and the app's configuration, and fills PersistCached.
     */
    public void init(Context context, SdkConfiguration configuration) {
        // Keeps the application context rather than the one passed in, so the singleton outlives
        // no Activity.
        this.context = context.getApplicationContext();
        this.sdkConfiguration = configuration;
        PersistCached.osVersion = Build.VERSION.RELEASE;
        try {
            PersistCached.appVersion = this.context.getPackageManager()
                    .getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package is not found, appVersion keeps its earlier value and init goes on.
            e.printStackTrace();
        }
        // The device id is Android's per-device ANDROID_ID secure setting.
        PersistCached.deviceId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The application context, null before init.
     */
    public Context getContext() {
        return context;
    }

    public SdkConfiguration getSdkConfiguration() {
        return sdkConfiguration;
    }
}
