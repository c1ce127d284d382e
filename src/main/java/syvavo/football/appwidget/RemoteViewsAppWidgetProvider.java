/*
 * Forwards the widget broadcasts to a service as intents, so the work runs in the service the
 * subclass names in getAppWidgetServiceClass instead of in the receiver.
 */
package syvavo.football.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the widget broadcasts on to the widget's RemoteViewsAppWidgetService: an update redraws
 * the given widgets, a delete removes them from the service.
 */
public abstract class RemoteViewsAppWidgetProvider extends AppWidgetProvider
{
	protected abstract Class<? extends RemoteViewsAppWidgetService> getAppWidgetServiceClass();

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		startService(context, "valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE", appWidgetIds);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		startService(context, "valrarix._engine30.appwidget.ACTION_REMOVE_APPWIDGETS", appWidgetIds);
	}

	private void startService(Context context, String action, int[] appWidgetIds)
	{
		// Builds an explicit intent to the subclass's service, carrying the ids under
		// "appWidgetIDs", the key AnnouncerAppWidgetService.refreshAllAppWidgets also uses.
		final Intent intent = new Intent(context, getAppWidgetServiceClass());
		intent.setAction(action);
		intent.putExtra("appWidgetIDs", appWidgetIds);
		context.startService(intent);
	}
}
