/*
 * Hosts one app widget full screen in a borderless activity and relays the activity's lifecycle to
 * a component SDK reached through the SDKManager singleton. onCreate reads widgetId, requestCode
 * and provider from the intent, connects the manager's protocol connector and registers the
 * activity. onStart reuses the intent's id when it is already bound to the same provider;
 * otherwise it allocates a new id and binds it later, after which showWidgetHost attaches the
 * view. Most lifecycle callbacks tell the widget view first, when one exists, then the connector's
 * IEventProcess, logging any exception. Most commands and input from the SDK are posted to the UI
 * thread.
 */
package com.evmerel.widget.common;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evmerel.widget.common.util.VivoLog;

import component.sdk.event.ipc.IEventProcess;
import component.sdk.host.manager.ComponentAppWidgetHost;
import component.sdk.host.manager.SDKManager;
import component.sdk.host.manager.connector.ProtocolConnectorImpl;

import core.build.app.support.LogOutline;
import core.framework.app.adapter.display.DisplayUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Stack;

import widgethost.view.base.impl.ComponentWidgetHostView;

public final class VivoComponentActivity extends Activity {

    private static final String TAG = "VivoComponentActivity";

    /**
     * Passed unchanged to SDKManager.bindAppWidget; 0 when the launching intent lacks the extra.
     */
    public int requestCode;
    /**
     * Root frame of the content view; showWidgetHost adds the widget view here, and onDestroy
     * removes the pending bind job from its queue.
     */
    public FrameLayout rootLayout;

    /**
     * Null until showWidgetHost runs; every forwarding method checks it, and onStart binds only
     * while it is still null, so a restart does not add a second view.
     */
    public ComponentWidgetHostView widgetHost;
    /**
     * Starts as the intent's id and is replaced in onStart by a newly allocated id when that id is
     * not bound to provider; the bind job reads it when it runs, so it binds the new id.
     */
    public int widgetId;
    /**
     * May be null, in which case onStart never treats the intent's id as bound and always
     * allocates a new one.
     */
    public ComponentName provider;

    /**
     * Delay in milliseconds before the bind job runs when the SDK is already connected; read at
     * the moment onStart posts the job.
     */
    public int delayMillis = 500;
    /**
     * Bind job, delayed on the SDK handler or queued while the SDK is not yet connected; onDestroy
     * removes it from the SDK handler's and rootLayout's queues and clears it.
     */
    public Runnable pendingRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        VivoLog.d(TAG, "onCreate");
        // Window feature and flags are set before super.onCreate and setContentView, since
        // requestWindowFeature must come before the content is set or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout);
        rootLayout = findViewById(R.id.root_layout);
        DisplayUtils.setNightMode(rootLayout, 0);
        // Release the freeform shadow drawables held by the decor view so they can be collected
        try {
            // The fields are looked up by name with getDeclaredField, which searches only the
            // runtime class and not its superclasses; when one is absent the NoSuchFieldException
            // reaches the catch below, only its message is logged, and onCreate carries on.
            Window window = getWindow();
            String message;
            // Each null along the chain ends the cleanup with a log message instead of an
            // exception.
            if (window == null) {
                message = "window null, return";
            } else {
                View decorView = window.getDecorView();
                if (decorView == null) {
                    message = "decorView null, return";
                } else {
                    Field innerDecorViewField = decorView.getClass().getDeclaredField("mVivoDecorView");
                    innerDecorViewField.setAccessible(true);
                    Object innerDecorView = innerDecorViewField.get(decorView);
                    if (innerDecorView == null) {
                        message = "vivoDecorView null, return";
                    } else {
                        Class<?> innerDecorViewClass = innerDecorView.getClass();
                        Field shadowField = innerDecorViewClass.getDeclaredField("mFreeformShadowBackgroundDrawable");
                        shadowField.setAccessible(true);
                        Field noFocusShadowField = innerDecorViewClass.getDeclaredField("mFreeformNoFocusShadowBackgroundDrawable");
                        noFocusShadowField.setAccessible(true);
                        Field backgroundViewField = innerDecorViewClass.getDeclaredField("mBackgroundView");
                        backgroundViewField.setAccessible(true);
                        Object shadow = shadowField.get(innerDecorView);
                        Object noFocusShadow = noFocusShadowField.get(innerDecorView);
                        Object backgroundView = backgroundViewField.get(innerDecorView);
                        // Clearing each drawable's callback stops it pointing back at a view; the
                        // instanceof checks also skip null values.
                        if (shadow instanceof Drawable) {
                            ((Drawable) shadow).setCallback(null);
                        }
                        if (noFocusShadow instanceof Drawable) {
                            ((Drawable) noFocusShadow).setCallback(null);
                        }
                        if (backgroundView instanceof View) {
                            Drawable background = ((View) backgroundView).getBackground();
                            ((View) backgroundView).setBackground(null);
                            if (background != null) {
                                background.setCallback(null);
                            }
                        }
                        // Only the two shadow fields are nulled; the background view stays in
                        // place with its background removed above.
                        shadowField.set(innerDecorView, null);
                        noFocusShadowField.set(innerDecorView, null);
                        // System.gc only requests a collection; the runtime may ignore it.
                        System.gc();
                        message = "setVivoActivityDrawableNull " + shadow + "; " + noFocusShadow + "; " + backgroundView;
                    }
                }
            }
            VivoLog.d("VivoUtils", message);
        } catch (Exception e) {
            VivoLog.d("VivoUtils", e.getMessage());
        }
        // The singleton is initialised with the application before any of its other members are
        // used below.
        SDKManager.getInstance().init(getApplication());
        // Missing extras leave widgetId and requestCode at 0 and provider at null.
        if (getIntent() != null) {
            widgetId = getIntent().getIntExtra("widgetId", 0);
            requestCode = getIntent().getIntExtra("requestCode", 0);
            provider = getIntent().getParcelableExtra("provider");
        }
        SDKManager connectManager = SDKManager.getInstance();
        // The connector is created lazily and linked back to the manager; connect then runs on
        // every onCreate, whether or not the connector is new.
        if (connectManager.protocolConnector == null) {
            (connectManager.protocolConnector = new ProtocolConnectorImpl()).manager = connectManager;
        }
        connectManager.protocolConnector.connect(connectManager.context);
        SDKManager manager = SDKManager.getInstance();
        LogOutline.logConnector(manager, new StringBuilder("onActivityCreate protocolConnector connect "), "SDKManager");
        // Registered here and removed as the last step of onDestroy.
        manager.activities.add(this);
        ProtocolConnectorImpl connector = manager.protocolConnector;
        if (connector != null) {
            LogOutline.logWith(new StringBuilder("onActivityCreate IEventProcessProxy ").append(connector.eventProcess).append("; "),
                    connector.connectStatus, "ProtocolConnectorImpl");
            IEventProcess eventProcess = connector.eventProcess;
            // Without a live event process the SDK is simply not told; an exception from the call
            // is logged and does not stop onCreate.
            if (eventProcess != null) {
                try {
                    eventProcess.onActivityCreate(getComponentName(), widgetId, provider);
                } catch (Exception e) {
                    LogOutline.logError(e, new StringBuilder("onActivityCreate error, "), "ProtocolConnectorImpl", e);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VivoLog.d(TAG, "onDestroy");
        // Once the field is cleared, the SDK's pendingRunnables stack holds the job only through a
        // weak reference.
        if (pendingRunnable != null) {
            SDKManager.getInstance().handler.removeCallbacks(pendingRunnable);
            rootLayout.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
        // The widget view hears of the destroy before the SDK does.
        if (widgetHost != null) {
            widgetHost.onActivityDestroy();
        }
        SDKManager manager = SDKManager.getInstance();
        LogOutline.logConnector(manager, new StringBuilder("onActivityDestroy protocolConnector connect "), "SDKManager");
        ProtocolConnectorImpl connector = manager.protocolConnector;
        if (connector != null) {
            LogOutline.logWith(new StringBuilder("onActivityDestroy IEventProcessProxy ").append(connector.eventProcess).append("; "),
                    connector.connectStatus, "ProtocolConnectorImpl");
            IEventProcess eventProcess = connector.eventProcess;
            if (eventProcess != null) {
                try {
                    eventProcess.onActivityDestroy(getComponentName(), widgetId, provider);
                } catch (Exception e) {
                    LogOutline.logError(e, new StringBuilder("onActivityDestroy error, "), "ProtocolConnectorImpl", e);
                }
            }
        }
        // Unregistered only after the SDK has been told of the destroy.
        manager.activities.remove(this);
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Only notifies the SDK; the new intent's extras are not read, so widgetId, requestCode
        // and provider keep their onCreate values.
        SDKManager manager = SDKManager.getInstance();
        LogOutline.logConnector(manager, new StringBuilder("onActivityNewIntent protocolConnector connect "), "SDKManager");
        ProtocolConnectorImpl connector = manager.protocolConnector;
        if (connector != null) {
            LogOutline.logWith(new StringBuilder("onActivityNewIntent IEventProcessProxy ").append(connector.eventProcess).append("; "),
                    connector.connectStatus, "ProtocolConnectorImpl");
            IEventProcess eventProcess = connector.eventProcess;
            if (eventProcess != null) {
                try {
                    eventProcess.onActivityNewIntent(getComponentName(), widgetId, provider);
                } catch (Exception e) {
                    LogOutline.logError(e, new StringBuilder("onActivityNewIntent error, "), "ProtocolConnectorImpl", e);
                }
            }
        }
        VivoLog.d(TAG, "onNewIntent");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Widget view first, then the SDK, the same order as in onResume, onStop and onDestroy.
        if (widgetHost != null) {
            widgetHost.onActivityPause();
        }
        SDKManager manager = SDKManager.getInstance();
        LogOutline.logConnector(manager, new StringBuilder("onActivityPause protocolConnector connect "), "SDKManager");
        ProtocolConnectorImpl connector = manager.protocolConnector;
        if (connector != null) {
            LogOutline.logWith(new StringBuilder("onActivityPause IEventProcessProxy ").append(connector.eventProcess).append("; "),
                    connector.connectStatus, "ProtocolConnectorImpl");
            IEventProcess eventProcess = connector.eventProcess;
            if (eventProcess != null) {
                try {
                    eventProcess.onActivityPause(getComponentName(), widgetId, provider);
                } catch (Exception e) {
                    LogOutline.logError(e, new StringBuilder("onActivityPause error, "), "ProtocolConnectorImpl", e);
                }
            }
        }
        VivoLog.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (widgetHost != null) {
            widgetHost.onActivityResume();
        }
        SDKManager manager = SDKManager.getInstance();
        LogOutline.logConnector(manager, new StringBuilder("onActivityResume protocolConnector connect "), "SDKManager");
        ProtocolConnectorImpl connector = manager.protocolConnector;
        if (connector != null) {
            LogOutline.logWith(new StringBuilder("onActivityResume IEventProcessProxy ").append(connector.eventProcess).append("; "),
                    connector.connectStatus, "ProtocolConnectorImpl");
            IEventProcess eventProcess = connector.eventProcess;
            if (eventProcess != null) {
                try {
                    eventProcess.onActivityResume(getComponentName(), widgetId, provider);
                } catch (Exception e) {
                    LogOutline.logError(e, new StringBuilder("onActivityCreate error, "), "ProtocolConnectorImpl", e);
                }
            }
        }
        VivoLog.d(TAG, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both come from the singleton that onCreate initialised; startListening runs on every
        // start so the host keeps receiving widget updates.
        final ComponentAppWidgetHost appWidgetHost = SDKManager.getInstance().appWidgetHost;
        final AppWidgetManager appWidgetManager = SDKManager.getInstance().appWidgetManager;
        appWidgetHost.startListening();
        // A restart after the view was shown skips all binding and only notifies the SDK below.
        if (widgetHost == null) {
            AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(widgetId);
            // True only when the id already has provider info naming the same component as the
            // intent's provider; an id with no info, or a null provider, gives false and a new id
            // is allocated.
            boolean isEqual = appWidgetInfo != null && provider != null && provider.equals(appWidgetInfo.provider);
            if (!isEqual) {
                widgetId = appWidgetHost.allocateAppWidgetId();
                // When connected, the bind job is posted on the SDK handler after delayMillis;
                // otherwise it is stored in pendingRunnable and pushed onto the SDK's
                // pendingRunnables stack.
                if (SDKManager.getInstance().isConnected()) {
                    SDKManager.getInstance().handler.postDelayed(pendingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // requestCode, widgetId and provider are read through the static
                            // accessors when the job runs, so it binds the id allocated above;
                            // isEqual is always false here and is only logged.
                            boolean bound = SDKManager.getInstance().bindAppWidget(getRequestCodeOf(VivoComponentActivity.this), getComponentName(), getWidgetIdOf(VivoComponentActivity.this), getProviderOf(VivoComponentActivity.this));
                            VivoLog.d(TAG, "onStart isEqual 1" + isEqual + ";widgetId:" + getWidgetIdOf(VivoComponentActivity.this) + ":post delay " + bound);
                            if (bound) {
                                // The view is created only if binding succeeded; runOnUiThread
                                // runs it at once when already on the UI thread and otherwise
                                // posts it there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showWidgetHostOf(VivoComponentActivity.this);
                                    }
                                });
                            }
                        }
                    }, delayMillis);
                } else {
                    // Same job as the posted one; the log text "2" marks this path.
                    pendingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            boolean bound = SDKManager.getInstance().bindAppWidget(getRequestCodeOf(VivoComponentActivity.this), getComponentName(), getWidgetIdOf(VivoComponentActivity.this), getProviderOf(VivoComponentActivity.this));
                            VivoLog.d(TAG, "onStart isEqual 2" + isEqual + ";widgetId:" + getWidgetIdOf(VivoComponentActivity.this) + ":post delay " + bound);
                            if (bound) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showWidgetHostOf(VivoComponentActivity.this);
                                    }
                                });
                            }
                        }
                    };
                    SDKManager pendingManager = SDKManager.getInstance();
                    // The stack is created on first use and lives in the singleton, so it is
                    // shared by every activity.
                    if (pendingManager.pendingRunnables == null) {
                        pendingManager.pendingRunnables = new Stack<>();
                    }
                    // Held weakly: the pendingRunnable field keeps the job reachable until
                    // onDestroy clears it, after which the stack entry may be collected.
                    pendingManager.pendingRunnables.push(new WeakReference<>(pendingRunnable));
                }
            } else {
                // The intent's id is already bound to provider, so the view is shown at once
                // without binding again.
                showWidgetHost();
            }
        }
        // The SDK gets the widgetId current at this point, which may be a newly allocated id that
        // is not bound yet.
        SDKManager manager = SDKManager.getInstance();
        LogOutline.logConnector(manager, new StringBuilder("onActivityStart protocolConnector connect "), "SDKManager");
        ProtocolConnectorImpl connector = manager.protocolConnector;
        if (connector != null) {
            LogOutline.logWith(new StringBuilder("onActivityStart IEventProcessProxy ").append(connector.eventProcess).append("; "),
                    connector.connectStatus, "ProtocolConnectorImpl");
            IEventProcess eventProcess = connector.eventProcess;
            if (eventProcess != null) {
                try {
                    eventProcess.onActivityStart(getComponentName(), widgetId, provider);
                } catch (Exception e) {
                    LogOutline.logError(e, new StringBuilder("onActivityStart error, "), "ProtocolConnectorImpl", e);
                }
            }
        }
        VivoLog.d(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (widgetHost != null) {
            widgetHost.onActivityStop();
        }
        SDKManager manager = SDKManager.getInstance();
        LogOutline.logConnector(manager, new StringBuilder("onActivityStop protocolConnector connect "), "SDKManager");
        ProtocolConnectorImpl connector = manager.protocolConnector;
        if (connector != null) {
            LogOutline.logWith(new StringBuilder("onActivityStop IEventProcessProxy ").append(connector.eventProcess).append("; "),
                    connector.connectStatus, "ProtocolConnectorImpl");
            IEventProcess eventProcess = connector.eventProcess;
            if (eventProcess != null) {
                try {
                    eventProcess.onActivityStop(getComponentName(), widgetId, provider);
                } catch (Exception e) {
                    LogOutline.logError(e, new StringBuilder("onActivityStop error, "), "ProtocolConnectorImpl", e);
                }
            }
        }
        VivoLog.d(TAG, "onStop");
    }

    /**
     * Must run on the UI thread and only while widgetHost is null, since each call creates a new
     * view and adds it to rootLayout; the cast needs the SDK's host to return a
     * ComponentWidgetHostView, or a ClassCastException is thrown.
     */
    public final void showWidgetHost() {
        AppWidgetHost appWidgetHost = SDKManager.getInstance().appWidgetHost;
        AppWidgetProviderInfo appWidgetInfo = SDKManager.getInstance().appWidgetManager.getAppWidgetInfo(widgetId);
        widgetHost = (ComponentWidgetHostView) appWidgetHost.createView(getApplication(), widgetId, appWidgetInfo);
        widgetHost.setAppWidget(widgetId, appWidgetInfo);
        widgetHost.setPadding(0, 0, 0, 0);
        // With padding cleared above, the view fills rootLayout in both dimensions.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(widgetHost, layoutParams);
        VivoLog.d(TAG, "showWidgetHost widgetId:" + widgetId + ":" + widgetHost + ":" + widgetHost.getChildCount());
        // Once attached, the view is told in order that it was added, made active and shown, and
        // only then is the SDK notified.
        widgetHost.onWidgetAdded();
        widgetHost.setWidgetActive(true, 0, -1);
        widgetHost.onWidgetShown();
        SDKManager manager = SDKManager.getInstance();
        LogOutline.logConnector(manager, new StringBuilder("onActivityShowWidget protocolConnector connect "), "SDKManager");
        ProtocolConnectorImpl connector = manager.protocolConnector;
        if (connector != null) {
            LogOutline.logWith(new StringBuilder("onActivityShowWidget IEventProcessProxy ").append(connector.eventProcess).append("; "),
                    connector.connectStatus, "ProtocolConnectorImpl");
            IEventProcess eventProcess = connector.eventProcess;
            if (eventProcess != null) {
                try {
                    eventProcess.onActivityShowWidget(getComponentName(), widgetId, provider);
                } catch (Exception e) {
                    LogOutline.logError(e, new StringBuilder("onActivityShowWidget error, "), "ProtocolConnectorImpl", e);
                }
            }
        }
    }

    /**
     * Static accessors the anonymous runnables in this class use to read the activity's current
     * fields at the time they run.
     */
    public static int getRequestCodeOf(VivoComponentActivity activity) {
        return activity.requestCode;
    }

    public static ComponentName getProviderOf(VivoComponentActivity activity) {
        return activity.provider;
    }

    public static int getWidgetIdOf(VivoComponentActivity activity) {
        return activity.widgetId;
    }

    public static void showWidgetHostOf(VivoComponentActivity activity) {
        activity.showWidgetHost();
    }

    public static ComponentWidgetHostView getWidgetHostOf(VivoComponentActivity activity) {
        return activity.widgetHost;
    }


    @Override
    public void attachBaseContext(Context newBase) {
        // Undoes a changed display density: when the current densityDpi differs from the device's
        // stable density, a copy of the configuration is overridden and the base context is
        // replaced; otherwise the context passes through unchanged.
        Resources resources = newBase.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Copied so that changing densityDpi leaves the resources' own configuration untouched.
        Configuration configuration = new Configuration(resources.getConfiguration());
        VivoLog.d(TAG, "attachBaseContext: currentDensityDp: " + configuration.densityDpi + " widthPixels: " + displayMetrics.widthPixels + " deviceDefault: " + DisplayMetrics.DENSITY_DEVICE_STABLE);
        if (displayMetrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
            // For example, at a width of 1440 pixels the density becomes DENSITY_XXXHIGH (640)
            // whatever the stable value is; at 1080 pixels with the density changed to 480 it goes
            // back to DENSITY_DEVICE_STABLE.
            if (displayMetrics.widthPixels == 1440) {
                configuration.densityDpi = DisplayMetrics.DENSITY_XXXHIGH;
            } else {
                configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            }
            VivoLog.d(TAG, "attachBaseContext: result: " + configuration.densityDpi);
            newBase = newBase.createConfigurationContext(configuration);
        }
        super.attachBaseContext(newBase);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event is logged before normal dispatch; SDK key events also arrive here
        // through onComponentKeyEvent.
        VivoLog.d(TAG, "dispatchKeyEvent " + event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch event is logged before normal dispatch; SDK touch events also arrive here
        // through onComponentTouchEvent.
        VivoLog.d(TAG, "dispatchTouchEvent " + event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sent only once the widget view exists, and changes made before that are not replayed;
        // command 20 carries multi_window and an orientation string.
        if (widgetHost != null) {
            Bundle data = new Bundle();
            // Multi-window state is read from the activity here, while onMultiWindowModeChanged
            // uses its own parameter.
            data.putBoolean("multi_window", isInMultiWindowMode());
            data.putString("screen_orientation", newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait ");
            widgetHost.onCommand(20, data);
        }
        VivoLog.d(TAG, "onConfigurationChanged " + newConfig);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if (widgetHost != null) {
            Bundle data = new Bundle();
            data.putBoolean("multi_window", isInMultiWindowMode);
            data.putString("screen_orientation", newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait ");
            widgetHost.onCommand(20, data);
        }
        VivoLog.d(TAG, "onMultiWindowModeChanged " + isInMultiWindowMode + "," + newConfig);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        VivoLog.d(TAG, "onRestart");
        // Restarts are forwarded only to the widget view; the SDK is not told of them.
        if (widgetHost != null) {
            widgetHost.onActivityRestart();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        VivoLog.d(TAG, "onWindowFocusChanged hasWindowFocus " + hasWindowFocus());
    }

    public int getWidgetId() {
        return widgetId;
    }

    public List<String> getDeepShortcutData(int widgetId, ComponentName componentName) {
        VivoLog.d(TAG, "onGetDeepShortcutData " + widgetHost);
        // Returns null when no widget view has been shown yet.
        return widgetHost != null ? widgetHost.getDeepShortcutData() : null;
    }

    /**
     * Flags 31 to 34 are unpacked from extras and handled on the UI thread; any other flag goes
     * straight to the view's onCommand on the calling thread, with extras possibly null, and is
     * dropped while no view exists.
     */
    public void dispatchCommandToWidget(final int flag, final int extraId, final Bundle extras) {
        VivoLog.d(TAG, "onCommandToWidget " + flag + "; " + extraId);
        switch (flag) {
            // Same frozen handling as handleCommand, with false when the key is absent; nothing
            // happens if extras is null or no view exists when the job runs.
            case 31:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getWidgetHostOf(VivoComponentActivity.this) != null && extras != null) {
                            boolean frozen = extras.getBoolean("frozen", false);
                            getWidgetHostOf(VivoComponentActivity.this).onFrozen(frozen);
                        }
                    }
                });
                break;
            case 32:
                // Null extras drop the command; otherwise the pip value, false when absent,
                // reaches WidgetCmdHandle on the UI thread.
                if (extras != null) {
                    runOnUiThread(new PipRunnable(extras.getBoolean("pip", false), extraId, extras));
                }
                break;
            case 33:
                if (extras != null) {
                    // The int under keyLauncherAnimStatus, 0 when absent, is itself sent to the
                    // view as the command code, with no bundle.
                    final int animStatus = extras.getInt("keyLauncherAnimStatus");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getWidgetHostOf(VivoComponentActivity.this) != null) {
                                getWidgetHostOf(VivoComponentActivity.this).onCommand(animStatus, null);
                            }
                        }
                    });
                }
                break;
            case 34:// onAllowEnterPip
                // Like flag 32 but reads expand_pip; both flags end in
                // WidgetCmdHandle.onAllowEnterPip.
                if (extras != null) {
                    runOnUiThread(new ExpandPipRunnable(extras.getBoolean("expand_pip", false), extraId, extras));
                }
                break;
            default:
                if (widgetHost != null) {
                    widgetHost.onCommand(flag, extras);
                }
                break;
        }
    }

    /**
     * Applies the frozen extra, false when absent, on the UI thread, and only if a view exists and
     * extras is non-null.
     */
    public void handleCommand(int flag, final Bundle extras) {// onFrozen
        VivoLog.d(TAG, "onCommand " + widgetHost);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getWidgetHostOf(VivoComponentActivity.this) != null && extras != null) {
                    boolean frozen = extras.getBoolean("frozen", false);
                    getWidgetHostOf(VivoComponentActivity.this).onFrozen(frozen);
                }
            }
        });
    }

    /**
     * widgetHost is checked when the posted job runs, so a colour change arriving before the view
     * is shown is dropped.
     */
    public void handleWidgetColorChanged(int flag, final String colorKey, final Bundle value) {
        VivoLog.d(TAG, "onWidgetColorChanged " + widgetHost);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getWidgetHostOf(VivoComponentActivity.this) != null) {
                    getWidgetHostOf(VivoComponentActivity.this).onWidgetColorChanged(colorKey, value);
                }
            }
        });
    }


    /**
     * active, initTime and randomTime reach setWidgetActive unchanged on the UI thread, and are
     * dropped if no view exists yet.
     */
    public void handleWidgetActive(int widgetId, final boolean active, final int initTime, final int randomTime) {
        VivoLog.d(TAG, "onWidgetActive " + widgetHost);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getWidgetHostOf(VivoComponentActivity.this) != null) {
                    getWidgetHostOf(VivoComponentActivity.this).setWidgetActive(active, initTime, randomTime);
                }
            }
        });
    }

    /**
     * Unlike the handlers above, this runs on the caller's thread, and it does nothing before the
     * view exists.
     */
    public void setFrozen(boolean isFrozen) {
        if (widgetHost != null) {
            widgetHost.setFrozen(isFrozen);
        }
    }

    /**
     * Returns true at once, before the event is dispatched, so the result does not show whether
     * anything consumed it; the event object is used later on the UI thread and must stay valid
     * until then.
     */
    public boolean onComponentKeyEvent(ComponentName componentName, int extraId, final KeyEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchKeyEvent(event);
            }
        });
        return true;
    }

    /**
     * Same as onComponentKeyEvent for touch: true is returned before dispatch, and the MotionEvent
     * must stay valid until the UI thread handles it.
     */
    public boolean onComponentTouchEvent(ComponentName componentName, int extraId, final MotionEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchTouchEvent(event);
            }
        });
        return true;
    }

    public ComponentName getProvider() {
        return provider;
    }
}
