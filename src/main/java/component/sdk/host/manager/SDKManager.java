/*
 * Process-wide singleton holding the widget host, the live-activity list and the launcher
 * connector. init must run before bindAppWidget, because init creates the AppWidgetManager that
 * bindAppWidget uses. The connector calls runPendingRunnables once the launcher service connects,
 * which drains the jobs pushed onto pendingRunnables.
 */
package component.sdk.host.manager;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import component.sdk.host.manager.connector.ProtocolConnectorImpl;

/**
 * The component SDK's state in this process: the widget host, the live activities and the
 * connection to the launcher.
 */
public final class SDKManager {
    public static final int HOST_ID = 1024;
    private static SDKManager instance;

    public Context context;
    public AppWidgetManager appWidgetManager;
    public ComponentAppWidgetHost appWidgetHost;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so lookups on other threads can iterate while activities add and remove
     * themselves, without a ConcurrentModificationException.
     */
    public final List<Activity> activities = new CopyOnWriteArrayList<>();
    /**
     * Null until something creates it. Entries are weak references, so a job referenced only from
     * here can be collected and is then skipped.
     */
    public Stack<WeakReference<Runnable>> pendingRunnables;
    public ProtocolConnectorImpl protocolConnector;

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance. The tests reset
     * the private instance field to start fresh.
     */
    public static synchronized SDKManager getInstance() {
        if (instance == null) {
            instance = new SDKManager();
        }
        return instance;
    }

    public void init(Application application) {
        // A second init is ignored, which keeps the first application's manager and host.
        if (context != null) {
            return;
        }
        context = application;
        appWidgetManager = AppWidgetManager.getInstance(application);
        appWidgetHost = new ComponentAppWidgetHost(application, HOST_ID);
    }

    /**
     * False before any connector is set, and false again after onServiceDisconnected clears the
     * status.
     */
    public boolean isConnected() {
        return protocolConnector != null && protocolConnector.connectStatus;
    }

    public boolean bindAppWidget(int requestCode, ComponentName activity, int widgetId, ComponentName provider) {
        // Asks the system to bind the id to the provider without a user prompt. It returns false
        // when this app may not bind widgets.
        return appWidgetManager.bindAppWidgetIdIfAllowed(widgetId, provider);
    }

    /**
     * Runs, on the handler, each pending job that is still referenced.
     */
    public void runPendingRunnables() {
        // Pops from the top of the stack, so jobs are posted last-pushed first. The null check
        // skips a job that was collected after it was pushed. Because each job is posted to the
        // main handler, it runs later, not inside this call.
        while (pendingRunnables != null && !pendingRunnables.isEmpty()) {
            Runnable runnable = pendingRunnables.pop().get();
            if (runnable != null) {
                handler.post(runnable);
            }
        }
    }
}
