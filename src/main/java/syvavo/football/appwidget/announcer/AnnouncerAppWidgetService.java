/*
 * Runs all announcer widgets in one service and keeps them in step with the market purchase state.
 * The base RemoteViewsAppWidgetService dispatches intents. This class creates widgets from saved
 * preferences or from a configuration intent, keeps their settings in one shared preferences file,
 * and redraws every widget when a restore of transactions succeeds. A configuration intent that
 * reports a purchase triggers an inventory refresh, whose successful restore answer then updates
 * MarketInfo and redraws. The font is loaded once and shared through getFontRegular.
 */
package syvavo.football.appwidget.announcer;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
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

/**
 * Hosts every announcer widget, owns the shared font, and pushes purchase-state changes from the
 * market to all widgets.
 */
public class AnnouncerAppWidgetService extends RemoteViewsAppWidgetService implements MarketListener
{
	private Tracker tracker = null;
	/**
	 * Stays null if the font cannot be created, so callers of getFontRegular must handle null.
	 */
	protected Typeface fontRegular = null;

	@Override
	public void onCreate()
	{
		tracker = GoogleAnalytics.getInstance(getApplicationContext()).newTracker("NULL");

		Market.setSimulationMode(false);
		Market.setLogLevel(VersionDefinition.MARKET_LOG_LEVEL);
		Market.register(this, this, "YOUR_MARKET_PUBLIC_KEY");
		MarketInfo.initialize(this);

		super.onCreate();

		// The tracker is created first because it is passed in here; the context is the
		// process-wide AppContext rather than this service.
		Tracking.trackFirstRun(AppContext.getContext(), tracker, true, null);
		try
		{
			fontRegular = Typeface.createFromAsset(getAssets(), "fonts/DINLi___.ttf");
		}
		catch (Exception e)
		{
			fontRegular = null;
		}
	}

	@Override
	public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Walks appWidgets by position with valueAt, so every stored widget is visited whatever
		// its id; null entries are skipped.
		for (int i = 0; i < appWidgets.size(); i++)
		{
			AnnouncerAppWidget appWidget = (AnnouncerAppWidget)appWidgets.valueAt(i);
			if (appWidget != null)
				appWidget.destroy();
		}
		Market.unregister(this);
	}

	@Override
	public synchronized void enable()
	{
		super.enable();
		// Daily usage is tracked on every enable, with empty labels and a value of 0.
		Tracking.trackDailyUsage(this, tracker, true, "", "", "", 0);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The base class handles the intent first; the purchase check below only adds an inventory
		// refresh on top of that.
		int ret = super.onStartCommand(intent, flags, startId);
		if (intent != null)
		{
			final String action = intent.getAction();
			// INVALID_APPWIDGET_ID as the default makes an intent without a widget id fail the
			// check below.
			final int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// A configuration result (no update, remove or click action) that says purchased
			// refreshes the inventory.
			if (!TextUtils.equals(action, "valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE") && !TextUtils.equals(action, "valrarix._engine30.appwidget.ACTION_REMOVE_APPWIDGETS") && !isClickAction(action) && !isSingleClickAction(action)
					&& widgetID != AppWidgetManager.INVALID_APPWIDGET_ID
					&& intent.getBooleanExtra(AnnouncerAppWidgetProvider.EXTRA_APPWIDGET_ANNOUNCER_PURCHASED, false))
			{
				// Trace: a null action passes the four action checks, because
				// TextUtils.equals(null, x) is false for a non-null x. With a valid id and the
				// purchased extra true, the inventory is refreshed.
				Market.refreshInventory(this);
			}
		}
		return ret;
	}

	@Override
	public void onBillingSupportedResponse(boolean supported)
	{
	}

	@Override
	public void onPurchaseStateChanged(String productID, boolean purchased)
	{
	}

	@Override
	public void onFirstRestoreTransactions()
	{
	}

	@Override
	public void onRestoreTransactionsResponse(boolean success)
	{
		// A failed restore leaves MarketInfo and the widgets as they were.
		if (success)
		{
			MarketInfo.updatePurchaseState(this, this);
			// The redraw goes through a service intent rather than a direct call, so it takes the
			// same path as provider updates.
			refreshAllAppWidgets();
		}
	}

	@Override
	public void onPurchasesAllowed(boolean allowed)
	{
	}

	@Override
	protected Class<? extends RemoteViewsAppWidgetProvider> getAppWidgetProviderClass()
	{
		return AnnouncerAppWidgetProvider.class;
	}

	@Override
	protected long getUpdateIntervalMS()
	{
		// 30 × 60 × 1000 = 1,800,000 ms, computed as int, which it fits easily, and widened to
		// long.
		return 30 * 60 * 1000;
	}

	@Override
	public String getSingleClickActionForClickAction(String action)
	{
		return null;
	}

	@Override
	protected boolean isClickAction(String action)
	{
		// UNLOCK counts as a click but not as a single click; CLICK is both.
		return TextUtils.equals(action, AnnouncerAppWidgetProvider.ACTION_APPWIDGET_ANNOUNCER_CLICK) || TextUtils.equals(action, AnnouncerAppWidgetProvider.ACTION_APPWIDGET_ANNOUNCER_UNLOCK);
	}

	@Override
	protected boolean isSingleClickAction(String action)
	{
		return TextUtils.equals(action, AnnouncerAppWidgetProvider.ACTION_APPWIDGET_ANNOUNCER_CLICK);
	}

	@Override
	protected RemoteViewsAppWidget createAppWidget(int widgetID)
	{
		// A widget rebuilt without an intent restores its settings from the shared preferences,
		// and each widget gets its own tracker.
		AnnouncerAppWidget appWidget = new AnnouncerAppWidget(widgetID, GoogleAnalytics.getInstance(getApplicationContext()).newTracker("NULL"));
		appWidget.updateFromPrefs(getGlobalPrefs());
		return appWidget;
	}

	@Override
	protected RemoteViewsAppWidget createAppWidgetFromIntent(int widgetID, Intent intent)
	{
		AnnouncerAppWidget appWidget = new AnnouncerAppWidget(widgetID, GoogleAnalytics.getInstance(getApplicationContext()).newTracker("NULL"));
		// Intent values are applied and then saved, so a later createAppWidget for the same id
		// restores this state.
		appWidget.updateFromIntent(intent);
		appWidget.savePrefs(getGlobalPrefs());
		return appWidget;
	}

	@Override
	protected void updateAppWidgetFromIntent(RemoteViewsAppWidget appWidget, Intent intent)
	{
		((AnnouncerAppWidget)appWidget).updateFromIntent(intent);
		((AnnouncerAppWidget)appWidget).savePrefs(getGlobalPrefs());
	}

	@Override
	protected void deleteAppWidget(RemoteViewsAppWidget appWidget)
	{
		((AnnouncerAppWidget)appWidget).deletePrefs(getGlobalPrefs());
	}

	public SharedPreferences getGlobalPrefs()
	{
		// One file serves all widgets; the create, update and delete paths above all go through
		// it.
		return getSharedPreferences("WallpaperPrefs", VersionDefinition.SHARED_PREFS_MODE);
	}

	public Typeface getFontRegular()
	{
		return fontRegular;
	}

	protected void refreshAllAppWidgets()
	{
		// Collects the ids with keyAt; with no widgets, an empty array is still sent.
		int[] widgetIDs = new int[appWidgets.size()];
		for (int i = 0; i < appWidgets.size(); i++)
		{
			widgetIDs[i] = appWidgets.keyAt(i);
		}
		// Sends the update action to this same service, the intent shape that
		// RemoteViewsAppWidgetProvider.startService builds.
		final Intent intent = new Intent(AppContext.getContext(), AnnouncerAppWidgetService.class);
		intent.setAction("valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE");
		intent.putExtra("appWidgetIDs", widgetIDs);
		AppContext.getContext().startService(intent);
	}
}
