/*
 * Singleton that acts on the launcher's picture-in-picture permission for one widget. It finds the
 * component activity by widget id alone through WidgetActivityManager and logs the request, the id
 * and the activity found, whatever the outcome.
 */
package com.evmerel.widget.common;

import android.app.PictureInPictureParams;
import android.os.Bundle;

import app.launcher.widget.core.WidgetActivityManager;
import com.evmerel.widget.common.util.VivoLog;

public final class WidgetCmdHandle {
    private static final WidgetCmdHandle INSTANCE = new WidgetCmdHandle();

    public static WidgetCmdHandle getInstance() {
        return INSTANCE;
    }

    /**
     * When allowed, the activity hosting the widget enters picture-in-picture.
     */
    public void onAllowEnterPip(boolean allowed, int widgetId, Bundle extras) {
        VivoComponentActivity activity = WidgetActivityManager.getInstance().findActivityById(widgetId);
        VivoLog.d("WidgetCmdHandle", "onAllowEnterPip " + allowed + "; " + widgetId + "; " + activity);
        // Does nothing when the request is not allowed or when no live activity shows the widget.
        // Otherwise it enters picture-in-picture with default params.
        if (allowed && activity != null) {
            activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        }
    }
}
