/*
 * Reads the default display's refresh rate and rounds it to the nearest whole number. For example,
 * 59.94 becomes 60 and 90.4 becomes 90.
 */
package common.util;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

public final class DisplayUtils {
    public static int getRefreshRate(Context context) {
        DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return Math.round(manager.getDisplay(Display.DEFAULT_DISPLAY).getRefreshRate());
    }
}
