package com.cocos.game;

import android.app.Activity;
import android.view.OrientationEventListener;

/**
 * Reads the device orientation from the sensor and gives it to the listener rounded to 0, 90, 180 or
 * 270 degrees.
 */
public class ScreenOrientationHelper {
    public interface OrientationListener {
        void onOrientation(int orientation);
    }

    public void init(Activity activity, OrientationListener listener) {
        new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees != ORIENTATION_UNKNOWN) {
                    listener.onOrientation((degrees + 45) / 90 % 4 * 90);
                }
            }
        }.enable();
    }
}
