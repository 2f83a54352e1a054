package com.evmerel.widget.common;

import android.os.Bundle;

/**
 * Implemented by a widget's own views; the component host view relays the launcher's calls to
 * each of them.
 */
public interface IVivoWidgetBase {
    /**
     * The host view calls every such view in its tree, in tree order.
     */
    void onWidgetStateChange(int state, Bundle bundle);

    void updateWidgetId(int widgetId);

    String getWidgetDeepShortcutsData();

    void onWidgetColorChange(String color, Bundle bundle);
}
