/*
 * Binds to the launcher's component-event service. Once connected, it wraps the binder in a proxy,
 * registers a callback under this app's package name, marks itself as the event sink and drains
 * the manager's pending jobs. Each lifecycle method becomes one dispatchComponentExtra call that
 * carries a numeric code, with the widget id in a Bundle. The manager field must be set before the
 * connection arrives, because onServiceConnected reads manager's context and calls
 * manager.runPendingRunnables.
 */
package component.sdk.host.manager.connector;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import app.launcher.event.ipc.IComponentEventProcess.ComponentEventProcessStub.ComponentEventProcessProxy;
import app.launcher.event.ipc.IComponentEventProcessCallback;
import com.evmerel.widget.common.util.VivoLog;
import component.sdk.event.ipc.IEventProcess;
import component.sdk.host.manager.SDKManager;

/**
 * Connects to the launcher's component-event service and tells it each activity step.
 */
public class ProtocolConnectorImpl implements ServiceConnection, IEventProcess {
    /**
     * Serves both as the bind intent's action and, cut off before ".event.", as the target package
     * name.
     */
    public static final String DESCRIPTOR = "com.evmerel.launcher2.event.IComponentEventProcess";
    private static final String TAG = "ProtocolConnectorImpl";

    public SDKManager manager;
    public IEventProcess eventProcess;
    public boolean connectStatus;
    public ComponentEventProcessProxy proxy;

    public void connect(Context context) {
        // Skips only once a connection exists. Before that, each call issues a fresh bindService.
        if (connectStatus) {
            return;
        }
        Intent intent = new Intent(DESCRIPTOR);
        // The package is the text of DESCRIPTOR before ".event.", which makes the intent explicit.
        // bindService refuses an implicit service intent on current Android versions.
        intent.setPackage(DESCRIPTOR.substring(0, DESCRIPTOR.indexOf(".event.")));
        // BIND_AUTO_CREATE starts the service if needed. The returned flag only says the bind was
        // accepted; the connection itself arrives later in onServiceConnected.
        boolean bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        VivoLog.d(TAG, "connect " + bound);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Runs on the main thread. The new proxy replaces any proxy left from an earlier
        // connection.
        proxy = new ComponentEventProcessProxy(service);
        try {
            // If registration fails, the failure is only logged. The connection is still marked
            // up, so events are sent even without a registered callback.
            proxy.registerCallback(manager.context.getPackageName(), new IComponentEventProcessCallback.CallbackStub() {
            });
        } catch (RemoteException e) {
            VivoLog.d(TAG, "registerCallback error", e);
        }
        // The connector acts as its own event sink, so a non-null eventProcess means the proxy is
        // set.
        eventProcess = this;
        // Set before the pending jobs are drained, so any job that checks isConnected sees the
        // connection as up.
        connectStatus = true;
        VivoLog.d(TAG, "onServiceConnected " + name);
        manager.runPendingRunnables();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        VivoLog.d(TAG, "onServiceDisconnected " + name);
        // While proxy is null, a send fails with a NullPointerException rather than a
        // RemoteException, so check isConnected before reporting.
        connectStatus = false;
        eventProcess = null;
        proxy = null;
    }

    /**
     * The launcher receives the step as the int code, the activity and provider as call arguments,
     * and the widget id under the key "widgetId". A new Bundle is built for each call.
     */
    private void send(int what, ComponentName activity, int widgetId, ComponentName provider) throws RemoteException {
        Bundle extra = new Bundle();
        extra.putInt("widgetId", widgetId);
        proxy.dispatchComponentExtra(activity, what, provider, extra);
    }

    @Override
    public void onActivityCreate(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException {
        // Each step has its own code, from 1 for create up to 8 for showWidget in this class's
        // method order. The code is the only thing that tells the steps apart in the call.
        send(1, activity, widgetId, provider);
    }

    @Override
    public void onActivityStart(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException {
        send(2, activity, widgetId, provider);
    }

    @Override
    public void onActivityResume(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException {
        send(3, activity, widgetId, provider);
    }

    @Override
    public void onActivityPause(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException {
        send(4, activity, widgetId, provider);
    }

    @Override
    public void onActivityStop(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException {
        send(5, activity, widgetId, provider);
    }

    @Override
    public void onActivityDestroy(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException {
        send(6, activity, widgetId, provider);
    }

    @Override
    public void onActivityNewIntent(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException {
        send(7, activity, widgetId, provider);
    }

    @Override
    public void onActivityShowWidget(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException {
        send(8, activity, widgetId, provider);
    }
}
