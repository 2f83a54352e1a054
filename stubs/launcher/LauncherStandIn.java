/*
 * Stand-in for the phone launcher, which hosts the widgets and runs the component-event service.
 * It is not the launcher: Robolectric plays Android and the AppWidgetHost; this class plays the
 * launcher's service binder. It reads the IComponentEventProcess transactions in the proxy's
 * layout (1 keeps the registered callback binder, 2 answers whether it hosts that widget, the
 * others are recorded) and sends CallbackStub transactions 1 to 8 in the layout the stub reads.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import shared.widget.color.data.ColorBinder;

/**
 * Lets a Robolectric test act as the launcher side of the component-event link, in both
 * directions. install makes a bindService for the service intent connect at once to this binder.
 * Transaction 1 stores the callback binder. Each send method transacts on that callback, so a test
 * must wait for registration before sending. Transaction 2 replies 1 only for widget ids the test
 * has added to hostedWidgets. Every handled code from 1 to 14 appends a readable line to record.
 * Outgoing parcels start with the callback token and put a 0 or 1 flag before each Parcelable.
 * sendTouch and sendKey return the callback's handled flag.
 */
public class LauncherStandIn extends Binder {
    public static final String DESCRIPTOR = "com.evmerel.launcher2.event.IComponentEventProcess";
    static final String CALLBACK = "com.evmerel.launcher2.event.IComponentEventProcessCallback";
    public static final ComponentName SERVICE = new ComponentName("com.evmerel.launcher2", DESCRIPTOR);
    public static final String[] STEPS = {"", "create", "start", "resume", "pause", "stop", "destroy", "newIntent", "showWidget"};

    public IBinder callback;
    public String callbackPackage;
    public final Set<Integer> hostedWidgets = new HashSet<>();
    public final List<String> record = new ArrayList<>();

    /** Answers bindService for the launcher's running component-event service with this binder, at once. */
    public static LauncherStandIn install(Application app) {
        LauncherStandIn launcher = new LauncherStandIn();
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        Intent intent = new Intent(DESCRIPTOR).setPackage(SERVICE.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, SERVICE, launcher);
        return launcher;
    }

    /** Plays the system: the provider's update for the bound id is shown in the launcher's host view. */
    public static void deliverWidget(Application app, AppWidgetHostView hostView, ComponentName provider) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        AppWidgetProvider widget = (AppWidgetProvider) Class.forName(provider.getClassName()).getConstructor().newInstance();
        widget.onUpdate(app, manager, new int[] {hostView.getAppWidgetId()});
        View content = shadowOf(manager).getViewFor(hostView.getAppWidgetId());
        hostView.addView(content);
    }

    private static ComponentName readComponent(Parcel data) {
        return data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
    }

    private static Bundle readBundle(Parcel data) {
        return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < 1 || code > 14) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        if (code == 1) {
            callbackPackage = data.readString();
            callback = data.readStrongBinder();
            record.add("registerCallback " + callbackPackage);
        } else if (code == 2) {
            int widgetId = data.readInt();
            ComponentName component = readComponent(data);
            int width = data.readInt();
            ComponentName host = readComponent(data);
            record.add("isComponentActive " + widgetId + " " + component + " " + width + " " + host);
            reply.writeNoException();
            reply.writeInt(hostedWidgets.contains(widgetId) ? 1 : 0);
            return true;
        } else if (code == 11) {
            ComponentName component = readComponent(data);
            int what = data.readInt();
            ComponentName host = readComponent(data);
            Bundle extra = readBundle(data);
            record.add(STEPS[what] + " widgetId=" + (extra == null ? null : extra.getInt("widgetId"))
                    + " activity=" + component.getShortClassName() + " provider=" + host);
        } else if (code == 13 || code == 14) {
            int hostType = data.readInt();
            int widgetId = code == 14 ? data.readInt() : 0;
            record.add("widget " + (code == 13 ? "event" : "command") + " hostType=" + hostType + " widgetId=" + widgetId
                    + " " + readComponent(data) + " " + readBundle(data));
        } else {
            ComponentName component = readComponent(data);
            int widgetId = data.readInt();
            record.add("dispatch " + code + " widgetId=" + widgetId + " " + component + " " + readComponent(data));
        }
        reply.writeNoException();
        return true;
    }

    private static void write(Parcel data, Parcelable value) {
        if (value == null) {
            data.writeInt(0);
        } else {
            data.writeInt(1);
            value.writeToParcel(data, 0);
        }
    }

    private Parcel begin() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(CALLBACK);
        return data;
    }

    private Parcel call(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        callback.transact(code, data, reply, 0);
        data.recycle();
        return reply;
    }

    private static void readException(Parcel reply) {
        reply.readException();
        reply.recycle();
    }

    private boolean event(int code, ComponentName provider, int widgetId, Parcelable event) throws RemoteException {
        Parcel data = begin();
        write(data, provider);
        data.writeInt(widgetId);
        write(data, event);
        Parcel reply = call(code, data);
        reply.readException();
        boolean handled = reply.readInt() != 0;
        reply.recycle();
        return handled;
    }

    public boolean sendTouch(ComponentName provider, int widgetId, MotionEvent event) throws RemoteException {
        return event(1, provider, widgetId, event);
    }

    public boolean sendKey(ComponentName provider, int widgetId, KeyEvent event) throws RemoteException {
        return event(2, provider, widgetId, event);
    }

    public void sendActive(int[] widgetIds, boolean active, int initTime, int height) throws RemoteException {
        Parcel data = begin();
        write(data, SERVICE);
        data.writeIntArray(widgetIds);
        data.writeInt(active ? 1 : 0);
        data.writeInt(initTime);
        data.writeInt(height);
        call(3, data).recycle();
    }

    public void sendColor(ColorBinder colors) throws RemoteException {
        Parcel data = begin();
        write(data, colors);
        call(4, data).recycle();
    }

    public List<String> getDeepShortcuts(int widgetId, ComponentName provider) throws RemoteException {
        Parcel data = begin();
        write(data, SERVICE);
        data.writeInt(widgetId);
        write(data, provider);
        Parcel reply = call(5, data);
        reply.readException();
        List<String> result = reply.createStringArrayList();
        reply.recycle();
        return result;
    }

    public void sendExtraData(Bundle extra) throws RemoteException {
        Parcel data = begin();
        write(data, extra);
        readException(call(6, data));
    }

    public void sendCommand(int[] widgetIds, Bundle extras) throws RemoteException {
        Parcel data = begin();
        write(data, SERVICE);
        data.writeIntArray(widgetIds);
        write(data, extras);
        readException(call(7, data));
    }

    public void sendCommandToWidget(int flag, int[] widgetIds, Bundle extras) throws RemoteException {
        Parcel data = begin();
        data.writeInt(flag);
        write(data, SERVICE);
        data.writeIntArray(widgetIds);
        write(data, extras);
        readException(call(8, data));
    }
}
