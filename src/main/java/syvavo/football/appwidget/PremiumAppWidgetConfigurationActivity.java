/*
 * Base for widget settings screens that stay locked until a purchase. Subclasses supply the
 * preferences XML, the promo launch mode and the purchase check. This class enables the preference
 * screen only while isAppWidgetPurchased is true, checking again on every resume and after each
 * market answer. A one-shot requestUnlock flag makes onResume open PromoActivity; a result of 1
 * from it triggers Market.refreshInventory. The market and the preference listener are registered
 * in onCreate and removed in onDestroy.
 */
package syvavo.football.appwidget;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import syvavo.football.VersionDefinition;
import syvavo.football.market.MarketInfo;
import syvavo.football.market.PromoActivity;

import valrarix._market.Market;
import valrarix._market.MarketListener;

/**
 * Configuration activity of a widget that is sold: it shows the widget's preferences, follows the
 * purchase through Market and opens the store page of the widget when asked to unlock it.
 */
public abstract class PremiumAppWidgetConfigurationActivity extends RemoteViewsAppWidgetConfigurationActivity
		implements MarketListener, SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Separates the promo's result from market results in onActivityResult; a market request using
	 * this same code would be taken for a promo result.
	 */
	private static final int PROMO_ACTIVITY_REQUEST_CODE = 4002;

	/** True while the first restore since this screen opened has not been answered yet, and during that answer. */
	protected boolean initialTransactionRestore = true;
	/** Set when the screen should open the store page at once. */
	protected boolean requestUnlock = false;
	/** True unless the widget itself opened this screen. */
	protected boolean isNewWidget = true;
	protected Tracker tracker = null;

	/**
	 * Counts restore answers; only the first sets initialTransactionRestore to true, and every
	 * later one sets it to false.
	 */
	private int restoreResponses = 0;

	protected abstract int getPromoActivityLaunchMode();
	protected abstract int getSettingsResourceID();
	protected abstract boolean isAppWidgetPurchased();
	protected abstract void onPromoActivityLaunched();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		tracker = GoogleAnalytics.getInstance(getApplicationContext()).newTracker("NULL");
		MarketInfo.initialize(this);

		// Must come before getPreferenceScreen is used, since the screen the listener hangs off
		// exists only after preferences are added.
		addPreferencesFromResource(getSettingsResourceID());
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		Market.setSimulationMode(false);
		Market.setLogLevel(VersionDefinition.MARKET_LOG_LEVEL);
		Market.register(this, this, "YOUR_MARKET_PUBLIC_KEY");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Runs on every resume, so the screen follows whatever isAppWidgetPurchased reports each
		// time the user returns.
		updateViewState(isAppWidgetPurchased());

		if (requestUnlock)
		{
			// Cleared before launching, so the resume that follows the return from PromoActivity
			// does not open it a second time.
			requestUnlock = false;
			final Intent intent = new Intent(this, PromoActivity.class);
			intent.putExtra(PromoActivity.INTENT_EXTRA_LAUNCH_MODE, getPromoActivityLaunchMode());
			startActivityForResult(intent, PROMO_ACTIVITY_REQUEST_CODE);
			onPromoActivityLaunched();
		}
	}

	@Override
	protected void onDestroy()
	{
		Market.unregister(this);
		// getPreferenceScreen may return null, so the unregister is guarded.
		final PreferenceScreen screen = getPreferenceScreen();
		if (screen != null)
		{
			screen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PROMO_ACTIVITY_REQUEST_CODE)
		{
			// Result 1: the store saw a purchase; a new restore tells whether it stands.
			if (data != null && data.getIntExtra(PromoActivity.INTENT_EXTRA_RESULT, 0) == 1)
			{
				Market.refreshInventory(this);
			}
		}
		else if (!Market.handleActivityResult(this, requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void initializeFromExistingAppWidget(Intent intent)
	{
		// Only marks the screen as editing a placed widget; the clock subclass also reads the
		// widget's extras.
		isNewWidget = false;
	}

	/** Shows the widget's preferences as usable only when the widget is purchased. */
	protected void updateViewState(boolean purchased)
	{
		final PreferenceScreen screen = getPreferenceScreen();
		if (screen != null)
		{
			screen.setEnabled(purchased);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
	}

	@Override
	public void onBillingSupportedResponse(boolean supported)
	{
	}

	@Override
	public void onPurchasesAllowed(boolean purchasesAllowed)
	{
	}

	@Override
	public void onFirstRestoreTransactions()
	{
	}

	@Override
	public void onRestoreTransactionsResponse(boolean success)
	{
		// Three answers, for example, set the flag to true, false, false, which lets subclasses
		// tell the first answer from later ones.
		initialTransactionRestore = restoreResponses++ == 0;
		if (success)
		{
			MarketInfo.updatePurchaseState(this, this);
		}
		// Runs even when the restore failed, using whatever purchase state is already known.
		updateViewState(isAppWidgetPurchased());
	}

	@Override
	public void onPurchaseStateChanged(String itemID, boolean purchased)
	{
		MarketInfo.updatePurchaseState(this, this);
		updateViewState(isAppWidgetPurchased());
	}
}
