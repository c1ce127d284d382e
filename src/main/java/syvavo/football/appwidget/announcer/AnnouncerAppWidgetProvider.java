/*
 * Provider for the announcer widget that points the base provider at AnnouncerAppWidgetService and
 * defines the extra keys and click actions shared by the widget and its configuration activity.
 */
package syvavo.football.appwidget.announcer;

import syvavo.football.appwidget.RemoteViewsAppWidgetProvider;
import syvavo.football.appwidget.RemoteViewsAppWidgetService;

public class AnnouncerAppWidgetProvider extends RemoteViewsAppWidgetProvider {
	public static final String EXTRA_APPWIDGET_ANNOUNCER_PURCHASED = "appwidgetannouncerpurchased";
	public static final String EXTRA_APPWIDGET_ANNOUNCER_REQUEST_UNLOCK = "appwidgetannouncerrequestunlock";
	public static final String EXTRA_APPWIDGET_ANNOUNCER_NEWWIDGET = "appwidgetannouncernewwidget";
	
	/**
	 * Sent by a tap on the unlocked panel's background.
	 */
	public static final String ACTION_APPWIDGET_ANNOUNCER_CLICK = "syvavo.football.appwidget.ACTION_APPWIDGET_ANNOUNCER_CLICK";
	/**
	 * Sent by a tap on the promo text and answered by opening the configuration activity with the
	 * request-unlock flag.
	 */
	public static final String ACTION_APPWIDGET_ANNOUNCER_UNLOCK = "syvavo.football.appwidget.ACTION_APPWIDGET_ANNOUNCER_UNLOCK";
	
	@Override
	protected Class<? extends RemoteViewsAppWidgetService> getAppWidgetServiceClass() {
		return AnnouncerAppWidgetService.class;
	}
}
