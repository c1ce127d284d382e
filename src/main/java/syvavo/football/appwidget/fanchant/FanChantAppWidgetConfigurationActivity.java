/*
 * Configuration screen for the fan chant widget, built on the premium configuration base. It
 * supplies the layout, the settings XML, the service class and the promo launch mode, and it
 * reports purchase state from MarketInfo. When the screen is opened from the widget's unlock tap,
 * it copies the unlock-request extra into requestUnlock. After a later transaction restore finds
 * the purchase, it sends a widget update and closes. That update intent carries the new-widget and
 * purchased flags that the widget and its service read.
 */
package syvavo.football.appwidget.fanchant;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import syvavo.dortmund.R;
import syvavo.football.appwidget.PremiumAppWidgetConfigurationActivity;
import syvavo.football.appwidget.RemoteViewsAppWidgetService;
import syvavo.football.market.MarketInfo;
import syvavo.football.market.PromoActivity;

import valrarix._syvavo.tracking.Tracking;

public class FanChantAppWidgetConfigurationActivity extends PremiumAppWidgetConfigurationActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Class<? extends RemoteViewsAppWidgetService> getAppWidgetServiceClass()
	{
		return FanChantAppWidgetService.class;
	}

	@Override
	protected int getPromoActivityLaunchMode()
	{
		return PromoActivity.INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_SOUNDS_AND_NOTIFICATIONS;
	}

	@Override
	protected int getConfigurationActivityLayoutResourceID()
	{
		return R.layout.appwidget_fanchant_settings_layout;
	}

	@Override
	protected int getSettingsResourceID()
	{
		return R.xml.appwidget_fanchant_settings;
	}

	@Override
	public void onRestoreTransactionsResponse(boolean success)
	{
		super.onRestoreTransactionsResponse(success);
		
		// Acts only when the restore is not the initial one and the purchase is recorded.
		// updateAppWidget runs before finish so the widget receives the purchased flag before the
		// screen closes.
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
		
		Bundle bundle = intent.getExtras();
		if (bundle != null)
		{
			// If the intent has no extras, requestUnlock keeps whatever value the base class gave
			// it.
			requestUnlock = bundle.getBoolean(FanChantAppWidgetProvider.EXTRA_APPWIDGET_FANCHANT_REQUEST_UNLOCK, false);
		}
	}

	@Override
	protected void setAppWidgetUpdateIntentValues(Intent intent)
	{
		intent.putExtra(FanChantAppWidgetProvider.EXTRA_APPWIDGET_FANCHANT_NEWWIDGET, isNewWidget);
		// The purchase flag is taken from MarketInfo at send time. When it is true, the service's
		// onStartCommand refreshes the Market inventory for this widget.
		intent.putExtra(FanChantAppWidgetProvider.EXTRA_APPWIDGET_FANCHANT_PURCHASED, MarketInfo.getAppWidgetSoundsAndNotificationsPurchased());
	}

	@Override
	protected void onPromoActivityLaunched()
	{
		// The tracker can be null, in which case the event is not recorded.
		if (tracker != null)
			Tracking.trackEvent(tracker, "SETTINGS_INTERACTION", "Widget Location Purchase", "widget location launch", 0);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		super.onSharedPreferenceChanged(sharedPreferences, key);
	}

	@Override
	protected void updateViewState(boolean purchased)
	{
		super.updateViewState(purchased);
	}

	@Override
	protected boolean isAppWidgetPurchased()
	{
		return MarketInfo.getAppWidgetSoundsAndNotificationsPurchased();
	}
}
