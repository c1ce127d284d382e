/*
 * Clock variant of the premium configuration screen. It supplies the clock's layout, preferences,
 * service and promo mode. It copies an existing widget's 24-hour and Celsius values into the
 * preferences so the screen shows them, and puts the current values plus the new-widget and
 * purchase flags into the update intent. When a restore after the first one reports the clock as
 * bought, it updates the widget and closes.
 */
package syvavo.football.appwidget.clock;

import android.content.Intent;
import android.os.Bundle;

import syvavo.dortmund.R;
import syvavo.football.appwidget.PremiumAppWidgetConfigurationActivity;
import syvavo.football.appwidget.RemoteViewsAppWidgetService;
import syvavo.football.market.MarketInfo;
import syvavo.football.market.PromoActivity;

import valrarix._syvavo.tracking.Tracking;

/**
 * Settings screen and purchase entry point of the clock widget: the 24-hour and Celsius choices
 * (kept under the extra keys ClockAppWidget reads) go back to the widget on OK.
 */
public class ClockAppWidgetConfigurationActivity extends PremiumAppWidgetConfigurationActivity
{
	@Override
	protected Class<? extends RemoteViewsAppWidgetService> getAppWidgetServiceClass()
	{
		return ClockAppWidgetService.class;
	}

	@Override
	protected int getPromoActivityLaunchMode()
	{
		return PromoActivity.INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_CLOCK;
	}

	@Override
	protected int getConfigurationActivityLayoutResourceID()
	{
		return R.layout.appwidget_clock_settings_layout;
	}

	@Override
	protected int getSettingsResourceID()
	{
		return R.xml.appwidget_clock_settings;
	}

	@Override
	public void onRestoreTransactionsResponse(boolean success)
	{
		// super must run first, since it sets the initialTransactionRestore value the check below
		// reads.
		super.onRestoreTransactionsResponse(success);

		// After the first restore, a found purchase redraws the widget and closes the screen.
		if (!initialTransactionRestore && isAppWidgetPurchased())
		{
			updateAppWidget();
			finish();
		}
	}

	@Override
	protected void initializeFromExistingAppWidget(Intent intent)
	{
		super.initializeFromExistingAppWidget(intent);

		// Missing keys default to true for both settings, the same defaults
		// setAppWidgetUpdateIntentValues uses; commit stores them before this method returns.
		Bundle bundle = intent.getExtras();
		if (bundle != null)
		{
			// The widget's current choices are shown; the promo's UNLOCK click asks for the store.
			getGlobalPrefs().edit()
					.putBoolean("appwidgetclock24hour", bundle.getBoolean("appwidgetclock24hour", true))
					.putBoolean("appwidgetclockusecelsius", bundle.getBoolean("appwidgetclockusecelsius", true))
					.commit();
			// The flag is consumed by the base class's onResume, which opens PromoActivity and
			// clears it.
			requestUnlock = bundle.getBoolean("appwidgetclockrequestunlock", false);
		}
	}

	@Override
	protected void setAppWidgetUpdateIntentValues(Intent intent)
	{
		// Keys and true defaults match initializeFromExistingAppWidget, so settings the user left
		// untouched go back to the widget unchanged.
		intent.putExtra("appwidgetclock24hour", getGlobalPrefs().getBoolean("appwidgetclock24hour", true));
		intent.putExtra("appwidgetclockusecelsius", getGlobalPrefs().getBoolean("appwidgetclockusecelsius", true));
		intent.putExtra("appwidgetclocknewwidget", isNewWidget);
		intent.putExtra("appwidgetclockpurchased", isAppWidgetPurchased());
	}

	@Override
	protected void onPromoActivityLaunched()
	{
		// Guarded because the base class's tracker field starts as null.
		if (tracker != null)
			Tracking.trackEvent(tracker, "SETTINGS_INTERACTION", "Widget Location Purchase", "widget location launch", 0);
	}

	@Override
	protected boolean isAppWidgetPurchased()
	{
		// The same check ClockAppWidget.updateView draws by.
		return MarketInfo.getAppWidgetClockPurchased();
	}
}
