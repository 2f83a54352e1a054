package core.framework.app.adapter.display;

import android.view.View;

public final class DisplayUtils {
    /**
     * Mode 0 keeps the system's forced dark mode off this view.
     */
    public static void setNightMode(View view, int mode) {
        // Any non-zero mode allows forced dark again.
        view.setForceDarkAllowed(mode != 0);
    }
}
