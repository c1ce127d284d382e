/*
 * Adapter that the system's collection service calls for a widget's list items. It forwards the
 * data-change, count and view calls to the linked RemoteViewsAppWidget and returns 0 or null while
 * no widget is linked. It reports a single view type and uses each position as a stable id.
 * onDestroy unlinks the factory from its widget.
 */
package syvavo.football.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

/**
 * The remote views for an app widget!
 */

public class RemoteViewsAppWidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
    protected int appWidgetId;
    protected RemoteViewsAppWidget appWidget;

    public RemoteViewsAppWidgetRemoteViewsFactory(final Intent intent)
    {
        // Reads the widget id from the intent, or AppWidgetManager.INVALID_APPWIDGET_ID when the
        // extra is absent.
        appWidgetId = intent.getIntExtra("appWidgetId",
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    public void setAppWidget(final RemoteViewsAppWidget appWidget)
    {
        this.appWidget = appWidget;
    }

    @Override
    public void onCreate()
    {}

    @Override
    public void onDataSetChanged()
    {
        if (appWidget != null)
            appWidget.onDataSetChanged();
    }

    @Override
    public void onDestroy()
    {
        // Clears the widget's reference to this factory. The widget's setRemoteViewsFactory only
        // sets a back-link when it is given a non-null factory, so nothing is linked back here.
        if (appWidget != null)
            appWidget.setRemoteViewsFactory(null);
    }

    @Override
    public int getCount()
    {
        return appWidget != null ? appWidget.getCount() : 0;
    }

    @Override
    public RemoteViews getViewAt(final int position)
    {
        return appWidget != null ? appWidget.getViewAt(position) : null;
    }

    @Override
    public RemoteViews getLoadingView()
    {
        return appWidget != null ? appWidget.getLoadingView() : null;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public long getItemId(final int position)
    {
        // Each item's id is its position, which hasStableIds below reports as stable.
        return position;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }
}
