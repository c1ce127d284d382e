/*
 * Background service that owns the searchbar widget instances and connects them to analytics and
 * in-app billing. onCreate sets up a tracker and registers this service as the market listener
 * before the base setup runs, then loads the regular font. Start commands go to the base service
 * first. Afterwards, an intent that targets a widget, carries the purchased extra and is not an
 * update, removal or click action triggers an inventory refresh. A successful transaction restore
 * updates purchase state and sends an update intent for every known widget back to this service.
 */
package syvavo.football.appwidget.searchbar;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.RemoteViewsService;

import syvavo.football.VersionDefinition;
import syvavo.football.appwidget.RemoteViewsAppWidget;
import syvavo.football.appwidget.RemoteViewsAppWidgetProvider;
import syvavo.football.appwidget.RemoteViewsAppWidgetService;
import syvavo.football.market.MarketInfo;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import valrarix._syvavo.tracking.Tracking;
import valrarix._engine30.AppContext;
import valrarix._market.Market;
import valrarix._market.MarketListener;

public class SearchbarAppWidgetService extends RemoteViewsAppWidgetService implements MarketListener {
	
	
	/**
	 * True until the first restore response arrives. onRestoreTransactionsResponse clears it
	 * whether or not the restore succeeded.
	 */
	protected boolean initialTransactionRestore = true;
	
	
	private Tracker tracker = null;
	
	
	/**
	 * Null when the font asset fails to load, so callers of getFontRegular must handle a null
	 * value.
	 */
	protected Typeface fontRegular = null;
	
	
	
	public SearchbarAppWidgetService() {
		super();
	}
	
	
	@Override
	public void onCreate() {
		// Analytics
		final GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(getApplicationContext());
		tracker = googleAnalytics.newTracker("NULL");
		
		// Market
		Market.setSimulationMode(false);
		// The market is configured and registered before super.onCreate, so it is in place before
		// the base service's own initialisation runs.
		Market.setLogLevel(VersionDefinition.MARKET_LOG_LEVEL);
		Market.register(this, this, "YOUR_LICENSE_PUBLIC_KEY");
		MarketInfo.initialize(this);
		
		super.onCreate();
		
		// Tracking
		Tracking.trackFirstRun(AppContext.getContext(),tracker,true,null);
		
		// Initialize fonts
		final AssetManager assetManager = getAssets();
		// Any failure while loading the font leaves fontRegular null instead of stopping the
		// service from being created.
		try {
			fontRegular = Typeface.createFromAsset(assetManager, "fonts/DINLi___.ttf");
		} catch (Exception e) {
			fontRegular = null;
		}
	}
	
	
	@Override
	public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
		return null;
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cast holds because createAppWidget and createAppWidgetFromIntent only ever build
		// SearchbarAppWidget. Null slots are skipped, and the market is unregistered only after
		// every widget is destroyed.
		for (int i = 0; i < appWidgets.size(); i++) {
			SearchbarAppWidget appWidget = (SearchbarAppWidget)appWidgets.valueAt(i);
			if (appWidget != null) appWidget.destroy();
		}
		Market.unregister(this);
	}
	
	@Override
	public synchronized void enable() {
		super.enable();
		Tracking.trackDailyUsage(this,tracker,true,"","","",0);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The base service processes the intent before the inventory check below runs.
		int ret = super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			String action = intent.getAction();
			int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// Refresh the inventory if it's not an update, removal or click action, the intent targets a widget and the widget is purchased
			if (!TextUtils.equals(action, "valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE") && !TextUtils.equals(action, "valrarix._engine30.appwidget.ACTION_REMOVE_APPWIDGETS") && !isClickAction(action) && !isSingleClickAction(action) && widgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
				// A missing purchased extra counts as not purchased, so no refresh happens in that
				// case.
				if (intent.getBooleanExtra(SearchbarAppWidgetProvider.EXTRA_APPWIDGET_SEARCHBAR_PURCHASED, false)) Market.refreshInventory(this);
			}
		}
		return ret;
	}
	
	
	@Override
	public String getSingleClickActionForClickAction(String clickAction) {
		return null;
	}
	
	
	public SharedPreferences getGlobalPrefs() {
		return getSharedPreferences("WallpaperPrefs", VersionDefinition.SHARED_PREFS_MODE);
	}
	
	
	public Typeface getFontRegular() {
		return fontRegular;
	}
	
	
	@Override
	protected Class<? extends RemoteViewsAppWidgetProvider> getAppWidgetProviderClass() {
		return SearchbarAppWidgetProvider.class;
	}
	
	
	@Override
	protected long getUpdateIntervalMS() {
		// 1,800,000 ms is 30 minutes between periodic updates.
		return 1800000L;
	}
	
	
	@Override
	protected boolean isClickAction(String action) {
		return	TextUtils.equals(action, SearchbarAppWidgetProvider.ACTION_APPWIDGET_SEARCHBAR_CONFIG_CLICK) ||
				TextUtils.equals(action, SearchbarAppWidgetProvider.ACTION_APPWIDGET_SEARCHBAR_SEARCH_CLICK) ||
				TextUtils.equals(action, SearchbarAppWidgetProvider.ACTION_APPWIDGET_SEARCHBAR_UNLOCK);
	}
	
	
	@Override
	protected boolean isSingleClickAction(String action) {
		// Unlock is a click action but not a single-click one, so only config and search count as
		// single clicks.
		return	TextUtils.equals(action, SearchbarAppWidgetProvider.ACTION_APPWIDGET_SEARCHBAR_CONFIG_CLICK) ||
				TextUtils.equals(action, SearchbarAppWidgetProvider.ACTION_APPWIDGET_SEARCHBAR_SEARCH_CLICK);
	}
	
	
	
	@Override
	protected RemoteViewsAppWidget createAppWidget(int widgetID) {
		// Create the tracker for the searchbar widget
		final GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(getApplicationContext());
		// Each widget gets its own new tracker instead of sharing the service's tracker.
		Tracker tracker = googleAnalytics.newTracker("NULL");
		final SearchbarAppWidget appWidget = new SearchbarAppWidget(widgetID, tracker);
		// A widget restored by ID loads from the global preferences. One built from an intent
		// reads the intent first and then saves.
		appWidget.updateFromPrefs(getGlobalPrefs());
		return appWidget;
	}
	
	
	@Override
	protected RemoteViewsAppWidget createAppWidgetFromIntent(int widgetID, Intent intent) {
		// Create the tracker for the searchbar widget
		final GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(getApplicationContext());
		Tracker tracker = googleAnalytics.newTracker("NULL");
		final SearchbarAppWidget appWidget = new SearchbarAppWidget(widgetID, tracker);
		appWidget.updateFromIntent(intent);
		appWidget.savePrefs(getGlobalPrefs());
		return appWidget;
	}
	
	
	@Override
	protected void updateAppWidgetFromIntent(RemoteViewsAppWidget appWidget, Intent intent) {
		SearchbarAppWidget searchbarAppWidget = (SearchbarAppWidget)appWidget;
		searchbarAppWidget.updateFromIntent(intent);
		searchbarAppWidget.savePrefs(getGlobalPrefs());
	}
	
	
	@Override
	protected void deleteAppWidget(RemoteViewsAppWidget appWidget) {
		final SearchbarAppWidget searchbarAppWidget = (SearchbarAppWidget)appWidget;
		searchbarAppWidget.deletePrefs(getGlobalPrefs());
	}
	
	
	protected void refreshAllAppWidgets() {
		// The array has the map's size and is filled by position, so a null slot stores 0 instead
		// of shortening the array. For example, three slots with the middle one null give {id0, 0,
		// id2}.
		int[] widgetIDs = new int[appWidgets.size()];
		for (int i = 0; i < appWidgets.size(); i++) {
			RemoteViewsAppWidget appWidget = appWidgets.valueAt(i);
			if (appWidget != null) {
				widgetIDs[i] = appWidget.getWidgetID();
			} else {
				widgetIDs[i] = 0;
			}
		}
		
		// We refresh all the appwidgets
		final Intent updateWidgetIntent = new Intent(AppContext.getContext(), SearchbarAppWidgetService.class);
		// onStartCommand excludes this update action from the inventory refresh. Because of that,
		// refreshing the widgets does not start another refresh.
		updateWidgetIntent.setAction("valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE");
		updateWidgetIntent.putExtra("appWidgetIDs", widgetIDs);
		AppContext.getContext().startService(updateWidgetIntent);
	}
	
	
	@Override
	public void onBillingSupportedResponse(boolean supported) {
		
	}
	
	
	@Override
	public void onPurchaseStateChanged(String itemId, boolean purchased) {
		
	}
	
	
	@Override
	public void onFirstRestoreTransactions() {
		
	}
	
	
	@Override
	public void onRestoreTransactionsResponse(boolean result) {
		// When we restored the transactions, we check if any of the transactions matches and then we refresh all appwidgets so that they might react to it or not
		if (result) {
			MarketInfo.updatePurchaseState(this, this);
			refreshAllAppWidgets();
		}
		// Cleared even after a failed restore, so only the very first response counts as the
		// initial one.
		initialTransactionRestore = false;
	}
	
	
	@Override
	public void onPurchasesAllowed(boolean allowed) {
		
	}
	
	
}
