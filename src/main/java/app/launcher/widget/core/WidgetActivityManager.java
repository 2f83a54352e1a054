/*
 * Looks up, among the activities that SDKManager keeps in its shared live-activity list, the one
 * showing a given widget. Each lookup scans that list in order and returns the first match or
 * null. Callers must handle null when no matching activity is alive. FullScreenActivity adds
 * itself to the list in onCreate and removes itself in onDestroy, so a page is found only between
 * those two calls.
 */
package app.launcher.widget.core;

import android.app.Activity;
import android.content.ComponentName;

import com.evmerel.widget.common.FullScreenActivity;
import com.evmerel.widget.common.VivoComponentActivity;

import java.util.Objects;

import component.sdk.host.manager.SDKManager;

/**
 * Finds the live activity that shows a widget.
 */
public final class WidgetActivityManager {
    private static final WidgetActivityManager INSTANCE = new WidgetActivityManager();

    public static WidgetActivityManager getInstance() {
        return INSTANCE;
    }

    /**
     * Matches on widget id alone. If two component activities carry the same id, the result is
     * whichever comes first in the list.
     */
    public VivoComponentActivity findActivityById(int widgetId) {
        for (Activity activity : SDKManager.getInstance().activities) {
            if (activity instanceof VivoComponentActivity && ((VivoComponentActivity) activity).widgetId == widgetId) {
                return (VivoComponentActivity) activity;
            }
        }
        return null;
    }

    /**
     * Reuses the id lookup, then also requires the provider to match. A provider mismatch yields
     * null even when an activity with that id is alive. Objects.equals lets a null provider match
     * only an activity whose provider is also null.
     */
    public VivoComponentActivity findComponentActivity(ComponentName provider, int widgetId) {
        VivoComponentActivity activity = findActivityById(widgetId);
        return activity != null && Objects.equals(provider, activity.provider) ? activity : null;
    }

    /**
     * Uses the same two-key match as findComponentActivity, but scans for full-screen pages
     * directly, since they are a different type from component activities.
     */
    public FullScreenActivity findFullScreenActivity(ComponentName provider, int widgetId) {
        for (Activity activity : SDKManager.getInstance().activities) {
            if (activity instanceof FullScreenActivity && ((FullScreenActivity) activity).widgetId == widgetId
                    && Objects.equals(provider, ((FullScreenActivity) activity).provider)) {
                return (FullScreenActivity) activity;
            }
        }
        return null;
    }
}
