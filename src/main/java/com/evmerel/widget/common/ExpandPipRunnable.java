/*
 * Holds an expand_pip flag, an id and extras so the activity can post them to the UI thread, where
 * run hands them to WidgetCmdHandle's onAllowEnterPip.
 */
package com.evmerel.widget.common;

import android.os.Bundle;

public class ExpandPipRunnable implements Runnable {

    public final boolean expandPip;
    public final int id;
    public final Bundle extras;

    public ExpandPipRunnable(boolean expandPip, int id, Bundle extras) {
        this.expandPip = expandPip;
        this.id = id;
        this.extras = extras;
    }

    @Override
    public void run() {
        WidgetCmdHandle.getInstance().onAllowEnterPip(expandPip, id, extras);
    }
}
