// Stand-in for SolarEngine's store Util: the title of an activity.
package com.reyun.solar.engine.utils.store;

import android.app.Activity;

public final class Util {
    public static String getActivityTitle(Activity activity) {
        CharSequence title = activity.getTitle();
        return title == null ? null : title.toString();
    }
}
