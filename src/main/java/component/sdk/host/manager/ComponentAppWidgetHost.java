/*
 * An AppWidgetHost whose onCreateView always returns a ComponentWidgetHostView. Every widget view
 * this host creates can therefore receive the relayed launcher calls that class defines. The host
 * id passed in identifies this host to the system's widget service.
 */
package component.sdk.host.manager;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import widgethost.view.base.impl.ComponentWidgetHostView;

public class ComponentAppWidgetHost extends AppWidgetHost {
    public ComponentAppWidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        return new ComponentWidgetHostView(context);
    }
}
