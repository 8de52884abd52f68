package com.fenreria.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Starts the offline configs' load and, given an Application, starts a cache free-up each time
 * the app goes to the background (its last started activity stops).
 */
class AppLifecycleHook implements Application.ActivityLifecycleCallbacks {
    private final OfflineManager offlineManager;
    private int startedActivities;

    AppLifecycleHook(Application application, OfflineManager offlineManager, ConfigLoader configLoader) {
        this.offlineManager = offlineManager;
        configLoader.load();
        if (application != null) {
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Activities started before the hook was registered are not counted, so it never goes
        // below 0.
        startedActivities = Math.max(0, startedActivities - 1);
        if (startedActivities == 0) {
            offlineManager.startFreeCache();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
