/*
 * A thin wrapper over android.util.Log debug output. String.valueOf turns a null message into the
 * text "null" before it is logged.
 */
package com.evmerel.widget.common.util;

import android.util.Log;

public final class VivoLog {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable throwable) {
        Log.d(tag, String.valueOf(msg), throwable);
    }
}
