/*
 * The start (README), not a test: the launcher stand-in run. Robolectric creates the app from its
 * manifest; this run plays the launcher's home screen: it adds each widget, applies its
 * RemoteViews, prints what each widget shows, taps, and starts VivoComponentActivity and drives it
 * through the launcher stand-in binder. The video service stand-in answers from -Dvideo.data
 * (default stubs/data). The default test run leaves this class out.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.bilibili.atomicwidget.R;
import com.bilibili.atomicwidget.function.FunctionBiliWidget;
import com.bilibili.atomicwidget.hot.HotVideoWidget;
import com.bilibili.atomicwidget.hot.VideoRemoteService;
import com.bumptech.glide.Glide;
import com.evmerel.widget.common.VivoComponentActivity;
import com.evmerel.widget.common.VivoWidgetApplication;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import component.sdk.host.manager.SDKManager;
import shared.widget.color.data.ColorBinder;
import videoservice.VideoService;
import widgethost.view.base.impl.ComponentWidgetHostView;

@RunWith(RobolectricTestRunner.class)
public class LauncherRun {
    private Application app;
    private Activity home;

    private static void say(String line) {
        System.out.println(line);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(" [").append(((TextView) view).getText()).append("]");
        } else if (view instanceof ImageView) {
            sb.append(((ImageView) view).getDrawable() != null ? " [image]" : " [no image]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private View addWidget(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        View view = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(provider, layout));
        home.setContentView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return view;
    }

    private void tap(String what, View view) {
        view.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        say("  tap " + what + " -> " + (intent == null ? "nothing" : intent.getAction() + " " + intent.getData()));
    }

    private void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    @Test
    public void run() throws Exception {
        HttpServer server = VideoService.start(Paths.get(System.getProperty("video.data", "stubs/data")), 0);
        System.setProperty("app.http.host", "http://127.0.0.1:" + server.getAddress().getPort());
        app = RuntimeEnvironment.getApplication();
        say("== process start");
        say("  application " + app.getClass().getName() + ", widget application instance set: "
                + (VivoWidgetApplication.mInstance == app) + ", Glide: " + Glide.get(app).getClass().getSimpleName());
        home = Robolectric.buildActivity(Activity.class).setup().get();

        say("== function widget");
        View function = addWidget(FunctionBiliWidget.class, R.layout.function_bili_widget42);
        say("  shows" + texts(function));
        say("== function widget taps");
        tap("blank space", function);
        ViewGroup tiles = (ViewGroup) ((ViewGroup) function).getChildAt(2);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            tap("tile" + texts(tiles.getChildAt(i)), tiles.getChildAt(i));
        }
        View search = ((ViewGroup) function).getChildAt(0);
        tap("search bar", search);
        say("== remote config (fetched after the search tap)");
        TextView word = (TextView) ((ViewGroup) search).getChildAt(0);
        await(() -> word.getText().length() > 0);
        say("  shows" + texts(function));
        tap("search bar", search);

        say("== hot video widget");
        View hot = addWidget(HotVideoWidget.class, R.layout.widget_hot_video);
        ViewGroup list = hot.findViewById(R.id.recycler_view);
        await(() -> app.getSharedPreferences("bili_HotVideoWidget", 0).contains("video_list"));
        await(() -> { layout(hot); return list.getChildCount() > 0; });
        await(() -> texts(list).startsWith(" [image]"));
        say("  shows" + texts(hot));
        say("== hot video taps");
        hot.findViewById(R.id.refresh_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> { layout(hot); return texts(list).startsWith(" [image]"); });
        say("  after refresh" + texts(list));
        tap("hot card", hot.findViewById(R.id.hot_card_btn));
        tap("video" + texts(list.getChildAt(0).findViewById(R.id.title)), list.getChildAt(0));
        say("== hot video broadcasts");
        HotVideoWidget provider = new HotVideoWidget();
        provider.onReceive(app, new Intent("com.example.android.VideoBiliWidget.Click_ACTION")
                .putExtra("com.example.android.VideoBiliWidget.EXTRA_ITEM", 3));
        say("  toast: " + ShadowToast.getTextOfLatestToast());
        provider.onReceive(app, new Intent("ActionReceiverRefresh"));
        int[] ids = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, HotVideoWidget.class));
        say("  re-rendered hot video widget ids: " + java.util.Arrays.toString(ids));
        say("== remote list rows");
        android.widget.RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(VideoRemoteService.class)
                .create().get().onGetViewFactory(new Intent());
        factory.onCreate();
        factory.onDataSetChanged();
        await(() -> factory.getViewAt(0) != null);
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            View rowView = row.apply(app, null);
            TextView title = rowView.findViewById(R.id.title);
            say("  row " + i + ": " + title.getText() + String.format(" colour #%08X", title.getCurrentTextColor()));
        }

        say("== component activity");
        LauncherStandIn launcher = LauncherStandIn.install(app);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, HotVideoWidget.class);
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(info);
        shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true);
        SDKManager.getInstance().init(app);
        shadowOf(SDKManager.getInstance().appWidgetHost).setAppWidgetIdToAllocate(42);
        Intent start = new Intent(app, VivoComponentActivity.class).putExtra("widgetId", 7)
                .putExtra("requestCode", 1).putExtra("provider", info.provider);
        org.robolectric.android.controller.ActivityController<VivoComponentActivity> controller =
                Robolectric.buildActivity(VivoComponentActivity.class, start).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        VivoComponentActivity activity = controller.get();
        ComponentWidgetHostView hostView = activity.widgetHost;
        LauncherStandIn.deliverWidget(app, hostView, info.provider);
        layout(activity.rootLayout);
        say("  widget id " + activity.widgetId + " in root_layout: " + (hostView.getParent() == activity.rootLayout));
        await(() -> { layout(activity.rootLayout); return texts(hostView.findViewById(R.id.recycler_view)).startsWith(" [image]"); });
        say("  shows" + texts(hostView));
        say("== launcher callbacks");
        app.getSharedPreferences("bili_HotVideoWidget", 0).edit().putLong("video_update_ts", 0).commit();
        launcher.sendCommandToWidget(10, new int[] {42}, new Bundle());
        await(() -> app.getSharedPreferences("bili_HotVideoWidget", 0).getLong("video_update_ts", 0) > 0);
        say("  command 10 (cache made stale first): HotVideoLayout fetched the list again, cache timestamp "
                + app.getSharedPreferences("bili_HotVideoWidget", 0).getLong("video_update_ts", 0));
        java.util.HashMap<Integer, String> colours = new java.util.HashMap<>();
        colours.put(42, "#FF000000");
        launcher.sendColor(new ColorBinder(colours, new Bundle()));
        shadowOf(Looper.getMainLooper()).idle();
        say("  colour change sent to widget 42");
        say("  deep shortcuts: " + launcher.getDeepShortcuts(42, info.provider));
        long now = SystemClock.uptimeMillis();
        boolean handled = launcher.sendTouch(info.provider, 42, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        say("  touch dispatched: " + handled);
        Bundle extra = new Bundle();
        extra.putString("theme", "dark");
        launcher.sendExtraData(extra);
        say("  extra data in the application: theme=" + VivoWidgetApplication.mInstance.extraData.getString("theme"));
        launcher.sendCommandToWidget(31, new int[] {42}, frozen());
        shadowOf(Looper.getMainLooper()).idle();
        say("  command 31: host view frozen " + hostView.frozen);
        controller.pause().stop().destroy();
        say("  launcher saw:");
        for (String line : launcher.record) {
            say("    " + line);
        }

        say("== last widget removed");
        new FunctionBiliWidget().onDisabled(app);
        provider.onDisabled(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        say("  process killed: " + org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
        server.stop(0);
    }

    private static Bundle frozen() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("frozen", true);
        return bundle;
    }
}
