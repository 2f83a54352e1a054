/*
 * Receives callback transactions from the remote service in this widget process, decoding each one
 * by code in onTransact. Each call is routed to the activities that the WidgetActivityManager
 * singleton finds by widget id, or by component and id, or to the application singleton for extra
 * data. Arguments are read in exactly the order the sender wrote them, with int presence markers
 * before optional Parcelables. Ids with no matching activity are skipped and only logged. Codes 1,
 * 2 and 5 write a result value back. Any other codes are passed to Binder's default handling.
 */
package app.launcher.event.ipc;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.evmerel.widget.common.FullScreenActivity;
import com.evmerel.widget.common.VivoComponentActivity;
import com.evmerel.widget.common.VivoWidgetApplication;
import com.evmerel.widget.common.util.VivoLog;

import app.launcher.widget.core.WidgetActivityManager;
import shared.widget.color.data.ColorBinder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 启动器组件回调接口
 */
public interface IComponentEventProcessCallback extends IInterface {

    /**
     * The stub is the object that the proxy's registerCallback casts and writes as a binder, so
     * instances of it are what the remote service calls back into.
     */
    abstract class CallbackStub extends Binder implements IComponentEventProcessCallback {
        public CallbackStub() {
            // Attaching the descriptor lets queryLocalInterface in this same process return this
            // object directly. It is also the string that every case below enforces.
            this.attachInterface(this, "com.evmerel.launcher2.event.IComponentEventProcessCallback");
        }

        /**
         * For calls from another process, this runs on a binder pool thread rather than the main
         * thread, so the activity methods it invokes are called on that thread too.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws
                RemoteException {
            switch (code) {
                // Answers the framework's descriptor query so the other side can check which
                // interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.evmerel.launcher2.event.IComponentEventProcessCallback");
                    return true;
                }
                case 6: {
                    // hands extra data over to the widget application
                    data.enforceInterface("com.evmerel.launcher2.event.IComponentEventProcessCallback");
                    // When the marker is 0, the bundle stays null and is handed to updateExtraData
                    // as null.
                    Bundle _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // If the application singleton has not been set, the bundle is dropped, yet
                    // the reply still reports success.
                    VivoWidgetApplication application = VivoWidgetApplication.mInstance;
                    if (application != null) {
                        application.updateExtraData(_arg0);
                    }
                    reply.writeNoException();
                    return true;
                }
                // Code 5 reads the component name, the widget id and the host name in that order.
                // The lookup uses only the id, and the host name is passed to the activity.
                case 5: {
                    data.enforceInterface("com.evmerel.launcher2.event.IComponentEventProcessCallback");
                    ComponentName _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }

                    int _arg1 = data.readInt();
                    ComponentName _arg2;
                    if (0 != data.readInt()) {
                        _arg2 = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        _arg2 = null;
                    }
                    // Stays null when no activity has this id. writeStringList then writes a
                    // length of -1, so the sender reads back a null list.
                    List<String> _result = null;
                    VivoComponentActivity ac = WidgetActivityManager.getInstance().findActivityById(_arg1);
                    if (ac != null) {
                        VivoLog.d("IWidgetActiveImpl",
                                "onGetDeepShortcutData find success, widgetId " + _arg1);
                        _result = ac.getDeepShortcutData(_arg1, _arg2);
                    }
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    return true;
                }
                // Code 1 delivers a touch event. It first tries a component activity matching both
                // the name and the id, then falls back to a full-screen activity, and reports that
                // activity's return value.
                case 1: {
                    data.enforceInterface("com.evmerel.launcher2.event.IComponentEventProcessCallback");
                    ComponentName _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }

                    int widgetId = data.readInt();

                    MotionEvent _arg1;
                    if (0 != data.readInt()) {
                        _arg1 = MotionEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    // Defaults to true, so when neither kind of activity is found the sender is
                    // told the event was handled.
                    boolean result = true;
                    VivoComponentActivity ac = WidgetActivityManager.getInstance().findComponentActivity(_arg0, widgetId);
                    if (ac != null) {
                        VivoLog.d("EventDispatcherImpl",
                                "onDispatchTouchEvent find ComponentActivity, widgetId " + widgetId);
                        result = ac.onComponentTouchEvent(_arg0, widgetId, _arg1);
                    } else {
                        FullScreenActivity fs = WidgetActivityManager.getInstance().findFullScreenActivity(_arg0, widgetId);
                        if (fs != null) {
                            VivoLog.d("EventDispatcherImpl",
                                    "onDispatchTouchEvent find FullScreenActivity, widgetId "
                                            + widgetId);
                            result = fs.onComponentTouchEvent(_arg0, widgetId, _arg1);
                        } else {
                            VivoLog.d("EventDispatcherImpl",
                                    "onDispatchTouchEvent find error, widgetId " + widgetId);
                        }
                    }

                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0, which the sender reads back as a
                    // non-zero test.
                    reply.writeInt((result ? 1 : 0));
                    return true;
                }
                // Code 2 handles key events with the same lookup order and default as the touch
                // case: component activity, then full-screen activity, then true.
                case 2: {
                    data.enforceInterface("com.evmerel.launcher2.event.IComponentEventProcessCallback");
                    ComponentName _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }

                    int widgetId = data.readInt();

                    KeyEvent _arg1;
                    if (0 != data.readInt()) {
                        _arg1 = KeyEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }

                    boolean result = true;
                    VivoComponentActivity ac = WidgetActivityManager.getInstance().findComponentActivity(_arg0, widgetId);
                    if (ac != null) {
                        VivoLog.d("EventDispatcherImpl",
                                "onDispatchKeyEvent find ComponentActivity, widgetId " + widgetId);
                        result = ac.onComponentKeyEvent(_arg0, widgetId, _arg1);
                    } else {
                        FullScreenActivity fs = WidgetActivityManager.getInstance().findFullScreenActivity(_arg0, widgetId);
                        if (fs != null) {
                            VivoLog.d("EventDispatcherImpl",
                                    "onDispatchKeyEvent find FullScreenActivity, widgetId "
                                            + widgetId);
                            result = fs.onComponentKeyEvent(_arg0, widgetId, _arg1);
                        } else {
                            VivoLog.d("EventDispatcherImpl",
                                    "onDispatchKeyEvent find error, widgetId " + widgetId);
                        }
                    }

                    reply.writeNoException();
                    reply.writeInt((result ? 1 : 0));
                    return true;
                }
                case 7: {
                    data.enforceInterface("com.evmerel.launcher2.event.IComponentEventProcessCallback");
                    // the host component name is read but not used
                    if (0 != data.readInt()) {
                        ComponentName.CREATOR.createFromParcel(data);
                    }
                    // createIntArray returns null when the sender wrote a length of -1. The guard
                    // below turns both null and empty arrays into a call that does nothing.
                    int[] _arg0 = data.createIntArray();
                    Bundle _arg1 = null;
                    if (0 != data.readInt()) {
                        _arg1 = Bundle.CREATOR.createFromParcel(data);
                    }
                    // Each id is looked up separately, and the same Bundle instance is handed to
                    // every activity found. For ids 3 and 7, two lookups are made and both
                    // activities receive one shared bundle.
                    if (_arg0 != null && _arg0.length > 0) {
                        for (int index = 0; index < _arg0.length; index++) {
                            int widgetId = _arg0[index];
                            VivoComponentActivity ac = WidgetActivityManager.getInstance().findActivityById(widgetId);
                            if (ac != null) {
                                VivoLog.d("IWidgetActiveImpl",
                                        "onCommand find success, widgetId " + widgetId);
                                ac.handleCommand(widgetId, _arg1);
                            }
                        }
                    }
                    reply.writeNoException();
                    return true;
                }
                case 8: {
                    data.enforceInterface("com.evmerel.launcher2.event.IComponentEventProcessCallback");
                    int _arg0;
                    // This leading int is forwarded unchanged as the first argument of
                    // dispatchCommandToWidget for every matched id.
                    _arg0 = data.readInt();
                    // the host component name is read but not used
                    if (0 != data.readInt()) {
                        ComponentName.CREATOR.createFromParcel(data);
                    }
                    int[] _arg1;
                    _arg1 = data.createIntArray();
                    Bundle _arg2;
                    _arg2 = null;
                    if (0 != data.readInt()) {
                        _arg2 = Bundle.CREATOR.createFromParcel(data);
                    }
                    // Same per-id loop as code 7, but it dispatches toward the widget and passes
                    // the leading int along with the shared bundle.
                    if (_arg1 != null && _arg1.length > 0) {
                        for (int index = 0; index < _arg1.length; index++) {
                            int widgetId = _arg1[index];
                            VivoComponentActivity ac = WidgetActivityManager.getInstance().findActivityById(widgetId);
                            if (ac != null) {
                                VivoLog.d("IWidgetActiveImpl",
                                        "onCommandToWidget find success, widgetId " + widgetId);
                                ac.dispatchCommandToWidget(_arg0, widgetId, _arg2);
                            }
                        }
                    }
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.evmerel.launcher2.event.IComponentEventProcessCallback");
                    // the host component name is read but not used
                    if (0 != data.readInt()) {
                        ComponentName.CREATOR.createFromParcel(data);
                    }
                    // The fields must be read in the order array, boolean, int, int, matching
                    // the sender's writes.
                    int[] _arg0 = data.createIntArray();
                    boolean _arg1 = (0 != data.readInt());
                    int _arg2 = data.readInt();

                    int _arg3 = data.readInt();

                    // Every matched activity receives the same boolean and the same two ints; only
                    // the widget id differs between calls.
                    if (_arg0 != null && _arg0.length > 0) {
                        for (int index = 0; index < _arg0.length; index++) {
                            int widgetId = _arg0[index];
                            VivoComponentActivity ac = WidgetActivityManager.getInstance().findActivityById(widgetId);
                            if (ac != null) {
                                VivoLog.d("IWidgetActiveImpl",
                                        "onWidgetActive find success, widgetId " + widgetId);
                                ac.handleWidgetActive(widgetId, _arg1, _arg2, _arg3);
                            }
                        }
                    }
                    return true;
                }
                // Code 4 unpacks a ColorBinder, which carries a map from widget id to color string
                // plus one extra Bundle. Nothing happens when the binder or its map is null.
                case 4: {
                    data.enforceInterface("com.evmerel.launcher2.event.IComponentEventProcessCallback");

                    ColorBinder cb = null;
                    if (0 != data.readInt()) {
                        cb = ColorBinder.CREATOR.createFromParcel(data);
                    }

                    if (cb != null) {
                        HashMap<Integer, String> colorMap = cb.colorMap;
                        Bundle extra = cb.extra;
                        if (colorMap != null) {
                            Iterator<Map.Entry<Integer, String>> iterator =
                                    colorMap.entrySet().iterator();
                            // HashMap iteration order is unspecified, so activities are notified
                            // in no fixed order. Each entry is handled on its own, with its own
                            // color and the shared extra.
                            while (iterator.hasNext()) {
                                Map.Entry<Integer, String> next = iterator.next();

                                int appWidgetId = next.getKey();
                                String color = next.getValue();
                                VivoComponentActivity ac = WidgetActivityManager.getInstance().findActivityById(appWidgetId);
                                if (ac != null) {
                                    VivoLog.d("IWidgetActiveImpl",
                                            "onWidgetColorChanged find success, widgetId "
                                                    + appWidgetId);
                                    ac.handleWidgetColorChanged(appWidgetId, color, extra);
                                }
                            }
                        }

                    }
                    return true;
                }
                default: {
                    // Binder's default handling covers the standard system codes and returns false
                    // for codes it does not know.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it returns itself.
            return this;
        }
    }
}
