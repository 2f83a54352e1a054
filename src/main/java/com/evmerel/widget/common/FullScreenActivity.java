/*
 * A widget's full-screen page. It registers itself in SDKManager's activity list for its whole
 * lifetime, which is how WidgetActivityManager finds it by widget id and provider. Key and touch
 * events handed to it are replayed on its UI thread through the normal dispatch path, so they
 * reach its views as local input would.
 */
package com.evmerel.widget.common;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import component.sdk.host.manager.SDKManager;

/**
 * Full-screen page of a widget; the launcher's key and touch events reach it while it is alive.
 */
public class FullScreenActivity extends Activity {
    public int widgetId;
    public ComponentName provider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the extras are absent, widgetId stays 0 and provider stays null. These are exactly
        // the keys that lookups match on.
        widgetId = getIntent().getIntExtra("widgetId", 0);
        provider = getIntent().getParcelableExtra("provider");
        // Registers only after both keys are read, so a lookup on another thread never finds this
        // page without them.
        SDKManager.getInstance().activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SDKManager.getInstance().activities.remove(this);
    }

    public boolean onComponentKeyEvent(ComponentName componentName, int extraId, final KeyEvent event) {
        // Returns true at once, before the posted dispatch runs, so the caller never learns
        // whether any view consumed the event.
        runOnUiThread(() -> dispatchKeyEvent(event));
        return true;
    }

    public boolean onComponentTouchEvent(ComponentName componentName, int extraId, final MotionEvent event) {
        runOnUiThread(() -> dispatchTouchEvent(event));
        return true;
    }
}
