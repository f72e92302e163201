// Stand-in for SolarEngine's store ViewUtil: a view's id name, content and type.
package com.reyun.solar.engine.utils.store;

import android.util.Pair;
import android.view.View;
import android.widget.TextView;

public final class ViewUtil {
    public static String getViewId(View view) {
        return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
    }

    public static Pair<String, String> getViewContentAndType(View view) {
        CharSequence content = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        return new Pair<>(content == null ? null : content.toString(), view.getClass().getSimpleName());
    }
}
