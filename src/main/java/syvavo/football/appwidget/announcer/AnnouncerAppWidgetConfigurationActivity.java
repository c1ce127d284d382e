/*
 * Configuration screen for the announcer widget, built on the premium configuration base and
 * pointed at the announcer service, layout, settings XML and promo launch mode. When a restore of
 * purchases after the initial one finds the purchase, it pushes a widget update and closes. The
 * update intent it builds carries the new-widget flag and the current purchase flag, the latter
 * under the key that AnnouncerAppWidget.updateFromIntent reads.
 */
package syvavo.football.appwidget.announcer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import syvavo.dortmund.R;
import syvavo.football.appwidget.PremiumAppWidgetConfigurationActivity;
import syvavo.football.appwidget.RemoteViewsAppWidgetService;
import syvavo.football.market.MarketInfo;
import syvavo.football.market.PromoActivity;

import valrarix._syvavo.tracking.Tracking;

public class AnnouncerAppWidgetConfigurationActivity extends PremiumAppWidgetConfigurationActivity {

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }
	
	@Override
	protected Class<? extends RemoteViewsAppWidgetService> getAppWidgetServiceClass() {
		return AnnouncerAppWidgetService.class;
	}
	
	@Override
	protected int getPromoActivityLaunchMode() {
		return PromoActivity.INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_SOUNDS_AND_NOTIFICATIONS;
	}
	
	@Override
	protected int getConfigurationActivityLayoutResourceID() {
		return R.layout.appwidget_announcer_settings_layout;
	}

	@Override
	protected int getSettingsResourceID() {
		return R.xml.appwidget_announcer_settings;
	}
	
	@Override
	public void onRestoreTransactionsResponse(boolean reset) {
		super.onRestoreTransactionsResponse(reset);
		
		// Only restores after the initial one can close the screen, and the widget is redrawn
		// before finishing.
		if(!initialTransactionRestore) {
			if(this.isAppWidgetPurchased()) {
				this.updateAppWidget();
				this.finish();
			}	
		}
	}
	
	@Override
	protected void initializeFromExistingAppWidget(Intent existingAppWidgetIntent) {	
		super.initializeFromExistingAppWidget(existingAppWidgetIntent);
		Bundle extras = existingAppWidgetIntent.getExtras();
		if(extras != null) {			
			// True when the widget was opened from the promo's unlock tap; defaults to false when
			// the extra is missing.
			this.requestUnlock = extras.getBoolean(AnnouncerAppWidgetProvider.EXTRA_APPWIDGET_ANNOUNCER_REQUEST_UNLOCK, false);
		}
	}
	
	@Override
	protected void setAppWidgetUpdateIntentValues(Intent appWidgetUpdateIntent) {
		appWidgetUpdateIntent.putExtra(AnnouncerAppWidgetProvider.EXTRA_APPWIDGET_ANNOUNCER_NEWWIDGET, this.isNewWidget);
		// Purchase state is read from MarketInfo at the moment the intent is built.
		appWidgetUpdateIntent.putExtra(AnnouncerAppWidgetProvider.EXTRA_APPWIDGET_ANNOUNCER_PURCHASED, MarketInfo.getAppWidgetSoundsAndNotificationsPurchased());
	}

	@Override
	protected void onPromoActivityLaunched() {
		if(this.tracker != null) {
			// Logged only when a tracker is present.
			Tracking.trackEvent(tracker, "SETTINGS_INTERACTION", "Widget Location Purchase", "widget location launch", 0L);
		}
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);		
	}
	
	@Override
	protected void updateViewState(boolean reset) {
		super.updateViewState(reset);
	}

	@Override
	protected boolean isAppWidgetPurchased() {
		return MarketInfo.getAppWidgetSoundsAndNotificationsPurchased();
	}
}
