/*
 * Hosts all fan chant widgets. On creation it sets up analytics, registers with Market and
 * MarketInfo, runs base startup and loads the regular font. It creates FanChantAppWidget
 * instances, classifies click actions and sets the update interval, while the base class routes
 * intents. An incoming intent that is not an update, removal or click, and carries a widget ID and
 * a true purchased flag, triggers an inventory refresh. A successful restore response then updates
 * MarketInfo and sends an update intent listing every hosted widget ID, so each widget redraws
 * from MarketInfo.
 */
package syvavo.football.appwidget.fanchant;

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

public class FanChantAppWidgetService extends RemoteViewsAppWidgetService implements MarketListener
{
	protected boolean initialTransactionRestore = true;
	private Tracker tracker = null;
	protected Typeface fontRegular = null;

	@Override
	public void onCreate()
	{
		tracker = GoogleAnalytics.getInstance(getApplicationContext()).newTracker("NULL");

		Market.setSimulationMode(false);
		Market.setLogLevel(VersionDefinition.MARKET_LOG_LEVEL);
		Market.register(this, this, "YOUR_MARKET_PUBLIC_KEY");

		MarketInfo.initialize(FanChantAppWidgetService.this);

		super.onCreate();

		Tracking.trackFirstRun(AppContext.getContext(), tracker, true, null);

		AssetManager assetManager = getAssets();
		try
		{
			// If the asset cannot be loaded, fontRegular stays null, and the widgets pass that
			// null typeface to their text bitmaps.
			fontRegular = Typeface.createFromAsset(assetManager, "fonts/DINLi___.ttf");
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

		// Each hosted widget's destroy is called after base teardown. Null entries are skipped.
		for (int i=0; i<appWidgets.size(); i++)
		{
			FanChantAppWidget fanChantAppWidget = (FanChantAppWidget)appWidgets.valueAt(i);
			if (fanChantAppWidget != null)
				fanChantAppWidget.destroy();
		}
		
		Market.unregister(this);
	}

	@Override
	public synchronized void enable()
	{
		super.enable();

		Tracking.trackDailyUsage(FanChantAppWidgetService.this, tracker, true, "", "", "", 0);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int ret = super.onStartCommand(intent, flags, startId);
		
		if (intent != null)
		{
			final String action = intent.getAction();
			final int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			// Excludes the update, removal and both click actions, so an inventory refresh never
			// starts from a routine redraw or a tap.
			if (!TextUtils.equals(action, "valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE") && !TextUtils.equals(action, "valrarix._engine30.appwidget.ACTION_REMOVE_APPWIDGETS") && !isClickAction(action) && !isSingleClickAction(action))
			{
				if (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID)
				{
					boolean purchased = intent.getBooleanExtra(FanChantAppWidgetProvider.EXTRA_APPWIDGET_FANCHANT_PURCHASED, false);
					if (purchased)
					{
						Market.refreshInventory(FanChantAppWidgetService.this);
					}
				}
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
		// A failed restore leaves the purchase state and the widgets unchanged.
		if (success)
		{
			MarketInfo.updatePurchaseState(FanChantAppWidgetService.this, FanChantAppWidgetService.this);
			
			refreshAllAppWidgets();
		}
		
		// Cleared whether or not the restore succeeded, so every later response counts as
		// non-initial.
		initialTransactionRestore = false;
	}

	@Override
	public void onPurchasesAllowed(boolean allowed)
	{
	}

	@Override
	protected Class<? extends RemoteViewsAppWidgetProvider> getAppWidgetProviderClass()
	{
		return FanChantAppWidgetProvider.class;
	}

	@Override
	protected long getUpdateIntervalMS()
	{
		// Update every 30 minutes.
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
		// Both actions count as clicks, but only the play action is a single click.
		// getSingleClickActionForClickAction returns null for either action.
		return TextUtils.equals(action, FanChantAppWidgetProvider.ACTION_APPWIDGET_FANCHANT_CLICK) || TextUtils.equals(action, FanChantAppWidgetProvider.ACTION_APPWIDGET_FANCHANT_UNLOCK);
	}

	@Override
	protected boolean isSingleClickAction(String action)
	{
		return TextUtils.equals(action, FanChantAppWidgetProvider.ACTION_APPWIDGET_FANCHANT_CLICK);
	}

	@Override
	protected RemoteViewsAppWidget createAppWidget(int widgetID)
	{
		Tracker tracker = GoogleAnalytics.getInstance(getApplicationContext()).newTracker("NULL");

		FanChantAppWidget fanChantAppWidget = new FanChantAppWidget(widgetID, tracker);
		fanChantAppWidget.updateFromPrefs(getGlobalPrefs());
		return fanChantAppWidget;
	}

	@Override
	protected RemoteViewsAppWidget createAppWidgetFromIntent(int widgetID, Intent intent)
	{
		Tracker tracker = GoogleAnalytics.getInstance(getApplicationContext()).newTracker("NULL");

		FanChantAppWidget fanChantAppWidget = new FanChantAppWidget(widgetID, tracker);

		fanChantAppWidget.updateFromIntent(intent);
		fanChantAppWidget.savePrefs(getGlobalPrefs());

		return fanChantAppWidget;
	}

	@Override
	protected void updateAppWidgetFromIntent(RemoteViewsAppWidget appWidget, Intent intent)
	{
		((FanChantAppWidget)appWidget).updateFromIntent(intent);
		((FanChantAppWidget)appWidget).savePrefs(getGlobalPrefs());
	}

	@Override
	protected void deleteAppWidget(RemoteViewsAppWidget appWidget)
	{
		((FanChantAppWidget)appWidget).deletePrefs(getGlobalPrefs());
	}

	public SharedPreferences getGlobalPrefs()
	{
		// All widgets share one preferences file, so any per-widget value would need the widget ID
		// in its key.
		return getSharedPreferences("WallpaperPrefs", VersionDefinition.SHARED_PREFS_MODE);
	}

	public Typeface getFontRegular()
	{
		return fontRegular;
	}

	protected void refreshAllAppWidgets()
	{
		// The array is indexed in step with appWidgets. Null entries become INVALID_APPWIDGET_ID
		// so the positions stay aligned; for example, widgets {12, null, 30} give [12,
		// INVALID_APPWIDGET_ID, 30].
		int[] widgetIDs = new int[this.appWidgets.size()];
		for (int i=0; i<this.appWidgets.size(); i++)
		{
			RemoteViewsAppWidget appWidget = this.appWidgets.valueAt(i);
			if (appWidget != null)
			{
				widgetIDs[i] = appWidget.getWidgetID();
			}
			else
			{
				widgetIDs[i] = AppWidgetManager.INVALID_APPWIDGET_ID;
			}
		}

		final Intent intent = new Intent(AppContext.getContext(), FanChantAppWidgetService.class);
		// The update action is one that onStartCommand excludes, so this refresh does not trigger
		// another inventory refresh.
		intent.setAction("valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE");
		intent.putExtra("appWidgetIDs", widgetIDs);
		AppContext.getContext().startService(intent);
	}
}
