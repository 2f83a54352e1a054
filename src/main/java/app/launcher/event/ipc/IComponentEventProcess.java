/*
 * Marshals component and widget events across processes as synchronous Binder transactions,
 * through a proxy that wraps a remote IBinder and gives each method its own transaction code. Each
 * call obtains a data and a reply Parcel, writes the interface descriptor and then the arguments
 * in a fixed order, and blocks in transact until the remote side returns. It then rethrows any
 * exception the remote side recorded, and recycles both parcels in a finally block. Nullable
 * Parcelable arguments are written as an int presence marker, 1 or 0, followed by the object only
 * when the marker is 1, so the receiver must read the marker before unmarshalling. Code 1 hands
 * the remote process a callback binder through which it can call back into this process.
 */
package app.launcher.event.ipc;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 组件事件接口
 */
public interface IComponentEventProcess extends IInterface {

    /**
     * Abstract Binder subclass whose shown members are only the flag constant and the nested
     * proxy; the proxy uses FLAG_NONE both as the transaction flags and as the writeToParcel
     * flags.
     */
    abstract class ComponentEventProcessStub extends Binder implements IComponentEventProcess {
        /**
         * Zero as a transact flag means a two-way call, so transact blocks until the remote method
         * returns and the reply parcel is filled. Zero as a writeToParcel flag asks for no special
         * write handling.
         */
        public static final int FLAG_NONE = 0;

        public static class ComponentEventProcessProxy implements IComponentEventProcess {
            /**
             * The single binder that every transaction in this proxy is sent to; asBinder hands it
             * out unchanged.
             */
            public IBinder remote;

            public ComponentEventProcessProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returning the wrapped remote binder rather than this lets the framework
                // recognise the proxy by the object it stands for, for example when it is written
                // into another parcel.
                return this.remote;
            }

            /**
             * Transaction code 1: sends the package name followed by the callback's binder. cb
             * must be null or a CallbackStub instance, otherwise the cast throws
             * ClassCastException before anything is sent. A null cb is written as a null binder.
             */
            public void registerCallback(String packageName, IComponentEventProcessCallback cb)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The descriptor must be written first and must match what the receiving stub
                    // enforces, otherwise the receiver rejects the transaction before reading any
                    // argument.
                    data.writeInterfaceToken("com.evmerel.launcher2.event.IComponentEventProcess");
                    data.writeString(packageName);
                    data.writeStrongBinder(cb != null ? (IComponentEventProcessCallback.CallbackStub) cb : null);
                    // Blocks the calling thread until the remote method finishes, and throws
                    // RemoteException if the remote process has died.
                    remote.transact(1, data, reply, FLAG_NONE);
                    // Consumes the status header that the remote side wrote and rethrows any
                    // exception it recorded there. It must come before any result value is read
                    // from reply.
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction code 2, written as widgetId, then the component marker and name, then
             * width, then the host marker and name. It returns the boolean that the remote side
             * writes after its status.
             */
            public boolean isComponentActive(int widgetId, ComponentName componentName,
                                             int width, ComponentName hostComponentName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken("com.evmerel.launcher2.event.IComponentEventProcess");
                    data.writeInt(widgetId);
                    // Presence-marker pattern: a null componentName writes only 0, and a non-null
                    // one writes 1 followed by the name's own parcel form. Both sides must agree
                    // on this order, or every later field is misread.
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(width);
                    if (hostComponentName != null) {
                        data.writeInt(1);
                        hostComponentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(2, data,
                            reply, FLAG_NONE);
                    reply.readException();
                    // The result int follows the status header: 0 becomes false, and any other
                    // value, such as 1, becomes true.
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                // result is assigned only after a successful transact. If an exception propagates,
                // the finally block still recycles both parcels and nothing is returned.
                return result;
            }

            /**
             * Transaction code 3. Unlike code 2, the component name comes before widgetId here, so
             * the receiver must read name, id, then host name. Only the status comes back.
             */
            public void dispatchComponentStart(ComponentName componentName, int widgetId, ComponentName hostComponentName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evmerel.launcher2.event.IComponentEventProcess");
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(widgetId);
                    if (hostComponentName != null) {
                        data.writeInt(1);
                        hostComponentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 3 lets the remote side tell this event apart from the others that share
                    // the same argument layout.
                    remote.transact(3, data,
                            reply, FLAG_NONE);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction code 4, with the same name, id, host layout as code 3; only the code
             * differs.
             */
            public void dispatchComponentRemove(ComponentName componentName, int widgetId,
                                                ComponentName hostComponentName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evmerel.launcher2.event.IComponentEventProcess");
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(widgetId);
                    if (hostComponentName != null) {
                        data.writeInt(1);
                        hostComponentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    // If the numeric code is changed, the event is handled as a different one on
                    // the remote side, because the payload layout is identical.
                    remote.transact(4, data,
                            reply, FLAG_NONE);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction code 5, same layout as code 3.
             */
            public void dispatchComponentShow(ComponentName componentName, int widgetId,
                                              ComponentName hostComponentName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evmerel.launcher2.event.IComponentEventProcess");
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(widgetId);
                    if (hostComponentName != null) {
                        data.writeInt(1);
                        hostComponentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(5, data,
                            reply, FLAG_NONE);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction code 6, same layout as code 3.
             */
            public void dispatchComponentHide(ComponentName componentName, int widgetId,
                                              ComponentName hostComponentName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evmerel.launcher2.event.IComponentEventProcess");
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(widgetId);
                    if (hostComponentName != null) {
                        data.writeInt(1);
                        hostComponentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(6, data,
                            reply, FLAG_NONE);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction code 7, same layout as code 3.
             */
            public void dispatchComponentSwitch(ComponentName componentName, int widgetId,
                                                ComponentName hostComponentName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evmerel.launcher2.event.IComponentEventProcess");
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(widgetId);
                    if (hostComponentName != null) {
                        data.writeInt(1);
                        hostComponentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(7, data,
                            reply, FLAG_NONE);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction code 8, same layout as code 3.
             */
            public void dispatchComponentClick(ComponentName componentName, int widgetId,
                                               ComponentName hostComponentName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evmerel.launcher2.event.IComponentEventProcess");
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(widgetId);
                    if (hostComponentName != null) {
                        data.writeInt(1);
                        hostComponentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(8, data,
                            reply, FLAG_NONE);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction code 9, same layout as code 3.
             */
            public void dispatchComponentUpdate(ComponentName componentName, int widgetId,
                                                ComponentName hostComponentName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evmerel.launcher2.event.IComponentEventProcess");
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(widgetId);
                    if (hostComponentName != null) {
                        data.writeInt(1);
                        hostComponentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(9, data,
                            reply, FLAG_NONE);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction code 10, same layout as code 3.
             */
            public void dispatchComponentDrop(ComponentName componentName, int widgetId,
                                              ComponentName hostComponentName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evmerel.launcher2.event.IComponentEventProcess");
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(widgetId);
                    if (hostComponentName != null) {
                        data.writeInt(1);
                        hostComponentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(10, data,
                            reply, FLAG_NONE);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Transaction code 11: the int in the second position is what rather than a widget id.
             * A marker-prefixed Bundle is appended after the host name, so a call with only extra
             * null ends its payload with a single 0.
             */
            public void dispatchComponentExtra(ComponentName componentName, int what,
                                               ComponentName hostComponentName, Bundle extra) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evmerel.launcher2.event.IComponentEventProcess");
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }

                    data.writeInt(what);

                    if (hostComponentName != null) {
                        data.writeInt(1);
                        hostComponentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }

                    if (extra != null) {
                        data.writeInt(1);
                        // The Bundle writes its own contents after the marker, and the receiver
                        // rebuilds it with Bundle.CREATOR only when the marker is 1.
                        extra.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }

                    remote.transact(11, data,
                            reply, FLAG_NONE);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction code 13: hostType leads, no widget id is sent, and the component name
             * and extras follow, each behind its own marker.
             */
            public void dispatchWidgetEvent(int hostType, ComponentName componentName,
                                            Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evmerel.launcher2.event.IComponentEventProcess");

                    // hostType is written before the optional fields, so it is always present
                    // regardless of which objects are null.
                    data.writeInt(hostType);
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(13, data,
                            reply, FLAG_NONE);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction code 14: like code 13, but with widgetId written directly after
             * hostType. Example payload with a null name and a non-null bundle: descriptor,
             * hostType, widgetId, 0, 1, bundle.
             */
            public void dispatchWidgetCommand(int hostType, int widgetId, ComponentName componentName,
                                              Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evmerel.launcher2.event.IComponentEventProcess");
                    data.writeInt(hostType);
                    data.writeInt(widgetId);
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, FLAG_NONE);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(14, data,
                            reply, FLAG_NONE);
                    // Only the status is read back; a remote failure surfaces here as a rethrown
                    // exception, after which the finally block still recycles both parcels.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

}
