/*
 * Stand-in for the device's widget-base view class that MelvaZaBaseReflector looks up by name.
 * It is not the system class: a plain FrameLayout with the three methods the reflector looks up,
 * recording the last onActive call. It is on the test and start classpath only, never in the app.
 */
package com.vivo.common.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class BBKMelvaZaBase extends FrameLayout {
    public int activeWidgetId = -1;
    public int activePreview = -1;

    public BBKMelvaZaBase(Context context) {
        super(context);
    }

    public void onActive(int widgetId, int isPreview) {
        activeWidgetId = widgetId;
        activePreview = isPreview;
    }

    public void onInactive(int widgetId) {
        activeWidgetId = -1;
    }

    public String getWidgetDeepShortcutsData() {
        return null;
    }
}
