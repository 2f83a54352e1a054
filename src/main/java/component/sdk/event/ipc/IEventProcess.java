/*
 * ProtocolConnectorImpl implements these methods and maps each one to its own numeric code in a
 * single binder call, so a new step needs a new code there too. Every method can throw
 * RemoteException, so callers must handle a failed connection.
 */
package component.sdk.event.ipc;

import android.content.ComponentName;
import android.os.RemoteException;

/**
 * The component activity's lifecycle steps, each told to the launcher with the activity, the
 * widget id and the widget's provider.
 */
public interface IEventProcess {
    void onActivityCreate(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException;

    void onActivityStart(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException;

    void onActivityResume(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException;

    void onActivityPause(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException;

    void onActivityStop(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException;

    void onActivityDestroy(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException;

    void onActivityNewIntent(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException;

    /**
     * Unlike the other methods, this one is not a lifecycle step. In the tests it is reported
     * after resume, once the widget is shown.
     */
    void onActivityShowWidget(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException;
}
