/*
 * Holds a pip flag, an id and extras, and on run hands them to WidgetCmdHandle's onAllowEnterPip,
 * the same call ExpandPipRunnable makes.
 */
package com.evmerel.widget.common;

import android.os.Bundle;

public class PipRunnable implements Runnable {
    public final boolean pip;
    public final int id;
    public final Bundle extras;

    public PipRunnable(boolean pip, int id, Bundle extras) {
        this.pip = pip;
        this.id = id;
        this.extras = extras;
    }

    @Override
    public void run() {
        WidgetCmdHandle.getInstance().onAllowEnterPip(pip, id, extras);
    }
}
