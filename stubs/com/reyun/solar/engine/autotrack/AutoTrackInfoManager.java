// Stand-in for SolarEngine's AutoTrackInfoManager: remembers the page the user last left.
package com.reyun.solar.engine.autotrack;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;

import com.reyun.solar.engine.utils.store.Util;

public final class AutoTrackInfoManager implements Application.ActivityLifecycleCallbacks {
    private static AutoTrackInfoManager instance;
    private String lastTitle;
    private String lastUrl;

    public static synchronized AutoTrackInfoManager getInstance() {
        if (instance == null) {
            instance = new AutoTrackInfoManager();
            ActivityThread.currentApplication().registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public String getLastTitle() {
        return lastTitle;
    }

    public String getLastUrl() {
        return lastUrl;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        lastTitle = Util.getActivityTitle(activity);
        lastUrl = activity.getClass().getCanonicalName();
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
