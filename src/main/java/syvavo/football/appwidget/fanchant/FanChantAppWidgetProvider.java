/*
 * Points the widget framework at the backing service and defines the extra keys and action strings
 * shared by the widget, the configuration activity and the service. Clicks and updates are routed
 * by string equality, so these values must match in every place that uses them.
 */
package syvavo.football.appwidget.fanchant;

import syvavo.football.appwidget.RemoteViewsAppWidgetProvider;
import syvavo.football.appwidget.RemoteViewsAppWidgetService;

public class FanChantAppWidgetProvider extends RemoteViewsAppWidgetProvider
{
	public static final String EXTRA_APPWIDGET_FANCHANT_NEWWIDGET = "appwidgetfanchantnewwidget";
	public static final String EXTRA_APPWIDGET_FANCHANT_PURCHASED = "appwidgetfanchantpurchased";
	public static final String EXTRA_APPWIDGET_FANCHANT_REQUEST_UNLOCK = "appwidgetfanchantrequestunlock";
	public static final String ACTION_APPWIDGET_FANCHANT_CLICK = "syvavo.football.appwidget.ACTION_APPWIDGET_FANCHANT_CLICK"; 
	public static final String ACTION_APPWIDGET_FANCHANT_UNLOCK = "syvavo.football.appwidget.ACTION_APPWIDGET_FANCHANT_UNLOCK"; 

	@Override
	protected Class<? extends RemoteViewsAppWidgetService> getAppWidgetServiceClass()
	{
		return FanChantAppWidgetService.class;
	}
}
