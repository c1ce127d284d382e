/*
 * Connects the generic provider to the clock: getAppWidgetServiceClass names the service that
 * receives every update and delete intent the base class builds.
 */
package syvavo.football.appwidget.clock;

import syvavo.football.appwidget.RemoteViewsAppWidgetProvider;
import syvavo.football.appwidget.RemoteViewsAppWidgetService;

/**
 * The clock widget's provider: its updates and deletes go to ClockAppWidgetService.
 */
public class ClockAppWidgetProvider extends RemoteViewsAppWidgetProvider
{
	@Override
	protected Class<? extends RemoteViewsAppWidgetService> getAppWidgetServiceClass()
	{
		return ClockAppWidgetService.class;
	}
}
