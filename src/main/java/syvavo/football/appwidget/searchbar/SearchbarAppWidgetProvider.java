/*
 * Declares the action and extra names shared by the searchbar widget, its service and its
 * configuration activity, and ties this provider to SearchbarAppWidgetService.
 */
package syvavo.football.appwidget.searchbar;

import syvavo.football.appwidget.RemoteViewsAppWidgetProvider;
import syvavo.football.appwidget.RemoteViewsAppWidgetService;

public class SearchbarAppWidgetProvider extends RemoteViewsAppWidgetProvider {
	
	
	/**
	 * These actions are carried by the widget's pending intents. The service's isClickAction
	 * accepts all three, while isSingleClickAction accepts only config and search.
	 */
	public static final String ACTION_APPWIDGET_SEARCHBAR_SEARCH_CLICK = "syvavo.football.appwidget.ACTION_APPWIDGET_SEARCHBAR_SEARCH_CLICK";
	public static final String ACTION_APPWIDGET_SEARCHBAR_UNLOCK = "syvavo.football.appwidget.ACTION_APPWIDGET_SEARCHBAR_UNLOCK";
	public static final String ACTION_APPWIDGET_SEARCHBAR_CONFIG_CLICK = "syvavo.football.appwidget.ACTION_APPWIDGET_SEARCHBAR_CONFIG_CLICK";
	
	
	/**
	 * The configuration activity sets NEWWIDGET. The widget and the service both read PURCHASED.
	 * REQUEST_UNLOCK carries an unlock tap through to the configuration activity.
	 */
	public static final String EXTRA_APPWIDGET_SEARCHBAR_NEWWIDGET = "appwidgetsearchbarnewwidget";
	public static final String EXTRA_APPWIDGET_SEARCHBAR_PURCHASED = "appwidgetsearchbarpurchased";
	public static final String EXTRA_APPWIDGET_SEARCHBAR_REQUEST_UNLOCK = "appwidgetsearchbarrequestunlock";
	
	
	public SearchbarAppWidgetProvider() {
		
	}
	
	
	protected Class<? extends RemoteViewsAppWidgetService> getAppWidgetServiceClass() {
		return SearchbarAppWidgetService.class;
	}
	
	
}
