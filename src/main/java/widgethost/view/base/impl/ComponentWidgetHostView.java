/*
 * Fans each launcher call out to the widget's own views. On every call it walks this view's whole
 * subtree depth-first and invokes the matching IVivoWidgetBase method on each view that implements
 * it. Resume and restart record a state string and send the shown state; pause, stop and destroy
 * only record the string. The frozen flag gates touch dispatch. setWidgetActive goes through the
 * reflector, which picks out the system widget-base views itself.
 */
package widgethost.view.base.impl;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evmerel.widget.common.IVivoWidgetBase;
import com.evmerel.widget.common.util.VivoLog;

import java.util.ArrayList;
import java.util.List;

import melvaza.reflect.MelvaZaBaseReflector;

/**
 * Hosts one widget and relays the launcher's calls to the widget's own views.
 */
public class ComponentWidgetHostView extends AppWidgetHostView {
    /**
     * The state code sent on every "shown" path here: onWidgetShown, onActivityResume and
     * onActivityRestart.
     */
    public static final int STATE_SHOWN = 10;
    private static final String TAG = "ComponentWidgetHostView";

    /**
     * While true, dispatchTouchEvent drops every touch aimed at this subtree.
     */
    public boolean frozen;
    /**
     * The last lifecycle step recorded: resume, restart, pause, stop or destroy. It is null before
     * the first step.
     */
    public String activityState;

    public ComponentWidgetHostView(Context context) {
        super(context);
    }

    /**
     * Pre-order walk: each parent is added before its children, and children in index order. The
     * host itself comes first and nested groups are fully recursed, one stack frame per level of
     * depth.
     */
    private void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), views);
            }
        }
    }

    /**
     * Rebuilt on every call rather than cached, so views added or removed since the last call are
     * seen. The order follows the pre-order walk.
     */
    private List<IVivoWidgetBase> widgetViews() {
        List<View> views = new ArrayList<>();
        collect(this, views);
        List<IVivoWidgetBase> result = new ArrayList<>();
        for (View view : views) {
            if (view instanceof IVivoWidgetBase) {
                result.add((IVivoWidgetBase) view);
            }
        }
        return result;
    }

    /**
     * The code and bundle go to each view unchanged; a null bundle reaches the views as null.
     */
    public void onCommand(int code, Bundle data) {
        VivoLog.d(TAG, "onCommand " + code);
        for (IVivoWidgetBase view : widgetViews()) {
            view.onWidgetStateChange(code, data);
        }
    }

    public void onWidgetShown() {
        onCommand(STATE_SHOWN, null);
    }

    /**
     * Resume and restart send STATE_SHOWN again, so the views hear "shown" each time the activity
     * comes back. Pause, stop and destroy below tell the views nothing.
     */
    public void onActivityResume() {
        activityState = "resume";
        onCommand(STATE_SHOWN, null);
    }

    public void onActivityRestart() {
        activityState = "restart";
        onCommand(STATE_SHOWN, null);
    }

    public void onActivityPause() {
        activityState = "pause";
    }

    public void onActivityStop() {
        activityState = "stop";
    }

    public void onActivityDestroy() {
        activityState = "destroy";
    }

    /**
     * Pushes the host's current widget id to each view found now. A view added later gets the id
     * only if this runs again.
     */
    public void onWidgetAdded() {
        for (IVivoWidgetBase view : widgetViews()) {
            view.updateWidgetId(getAppWidgetId());
        }
    }

    /**
     * Every widget view under this host gets the same colour and bundle.
     */
    public void onWidgetColorChanged(String color, Bundle value) {
        for (IVivoWidgetBase view : widgetViews()) {
            view.onWidgetColorChange(color, value);
        }
    }

    /**
     * One entry per widget view, in walk order. A view that returns null still adds an entry, so
     * the list length equals the number of widget views.
     */
    public List<String> getDeepShortcutData() {
        List<String> data = new ArrayList<>();
        for (IVivoWidgetBase view : widgetViews()) {
            data.add(view.getWidgetDeepShortcutsData());
        }
        return data;
    }

    /**
     * When active, the widget-base views of the system are told through the reflector.
     */
    public void setWidgetActive(boolean active, int initTime, int randomTime) {
        VivoLog.d(TAG, "setWidgetActive " + active + "; " + initTime + "; " + randomTime);
        // An inactive call is only logged and tells no view anything; the tests check this by
        // seeing activeWidgetId stay at -1.
        if (!active) {
            return;
        }
        MelvaZaBaseReflector reflector = MelvaZaBaseReflector.getInstance();
        // Walks all views, not only IVivoWidgetBase ones, because the reflector decides which
        // views are the system widget-base type.
        List<View> views = new ArrayList<>();
        collect(this, views);
        for (View view : views) {
            if (reflector.isWidgetBase(view)) {
                // Passes this host's widget id and a fixed 0 as the second argument. initTime and
                // randomTime are only logged.
                reflector.invokeOnActive(view, getAppWidgetId(), 0);
            }
        }
    }

    public void onFrozen(boolean frozen) {
        setFrozen(frozen);
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Short-circuits: when frozen, super is never called, so no child sees the event, and
        // false tells the parent it was not handled.
        return !frozen && super.dispatchTouchEvent(event);
    }
}
