/*
 * Looks up a widget base class and three of its public methods by reflection, once, inside a
 * lazily created shared instance. Callers can then test whether a view derives from that class and
 * call its onActive method. Lookup failures are logged and leave the unresolved members null. Both
 * calls check for null and return early, and exceptions from the reflective work are logged and
 * swallowed rather than propagated.
 */
package melvaza.reflect;

import android.view.View;

import com.evmerel.widget.common.util.VivoLog;

import java.lang.reflect.Method;

/**
 * BBKMelvaZaBase反射工具类
 *
 */
public final class MelvaZaBaseReflector {
    public Class widgetClass;
    public Method onActiveMethod;
    public Method onInactiveMethod;
    public Method deepShortcutsMethod;

    /**
     * Lookups run in order, so a failure leaves that member and every later one null.
     */
    public MelvaZaBaseReflector() {
        try {
            widgetClass = Class.forName("com.vivo.common.widget.BBKMelvaZaBase");
            onActiveMethod = widgetClass.getMethod("onActive", int.class, int.class);
            onInactiveMethod = widgetClass.getMethod("onInactive", int.class);
            deepShortcutsMethod =  widgetClass.getMethod("getWidgetDeepShortcutsData");
            VivoLog.d("BBKMelvaZaBaseReflect", "init onActive success "
                    + (onActiveMethod == null) + ";onInactive success " + (onInactiveMethod == null)
                    + ";getWidgetDeepShortcutsData success " + (deepShortcutsMethod == null));
        } catch (Exception e) {
            VivoLog.d("BBKMelvaZaBaseReflect", "instance BBKMelvaZaBaseReflect error", e);
        }
    }

    public static MelvaZaBaseReflector instance;

    /**
     * Creation and read both happen under the class lock, so concurrent first calls build one
     * instance.
     */
    public static MelvaZaBaseReflector getInstance() {
        synchronized (MelvaZaBaseReflector.class) {
            if (instance == null) {
                instance = new MelvaZaBaseReflector();
            }
            return instance;
        }
    }

    public void invokeOnActive(Object widgetView, int widgetId, int isPreview) {
        if (onActiveMethod == null) {
            VivoLog.d("BBKMelvaZaBaseReflect", "onActive method not found");
            return;
        }

        try {
            onActiveMethod.invoke(widgetView, widgetId, isPreview);
        } catch (Exception e) {
            VivoLog.d("BBKMelvaZaBaseReflect", "onActive error, " + widgetView, e);
        }
    }

    /**
     * Returns false when the class was not found or the view is null; otherwise checks whether the
     * view's runtime class is that class or a subclass.
     */
    public boolean isWidgetBase(View widgetView) {
        if (widgetClass == null) {
            VivoLog.d("BBKMelvaZaBaseReflect", "isBBKMelvaZaBase, BBkMelvaZaBase not found");
            return false;
        }
        boolean result = false;
        try {
            result = widgetView != null && widgetClass.isAssignableFrom(widgetView.getClass());
        } catch (Exception e) {
            VivoLog.d("BBKMelvaZaBaseReflect", "isBBKMelvaZaBase error", e);
        }
        return result;
    }
}
