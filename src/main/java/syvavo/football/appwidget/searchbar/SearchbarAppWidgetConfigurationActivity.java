/*
 * Configuration screen for the searchbar widget, built on the premium configuration base class.
 * Ownership is decided by a campaign flag in shared preferences, which isAppWidgetPurchased reads,
 * not by a market purchase record. When a transaction restore after the first one finds the flag
 * set, the screen refreshes the widget and closes. The unlock request that SearchbarAppWidget
 * attaches on an unlock tap is read back into requestUnlock. The update intent marks whether the
 * widget is new.
 */
package syvavo.football.appwidget.searchbar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import syvavo.dortmund.R;
import syvavo.football.VersionDefinition;
import syvavo.football.appwidget.PremiumAppWidgetConfigurationActivity;
import syvavo.football.appwidget.RemoteViewsAppWidgetService;
import syvavo.football.market.PromoActivity;

import valrarix._syvavo.tracking.Tracking;
import valrarix._engine30.AppContext;

public class SearchbarAppWidgetConfigurationActivity extends PremiumAppWidgetConfigurationActivity {
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
	}
	
	
	@Override
	protected Class<? extends RemoteViewsAppWidgetService> getAppWidgetServiceClass() {
		return SearchbarAppWidgetService.class;
	}
	
	
	@Override
	protected int getPromoActivityLaunchMode() {
		return PromoActivity.INTENT_EXTRA_LAUNCH_MODE_NONE;
	}
	
	
	@Override
	protected int getConfigurationActivityLayoutResourceID() {
		return R.layout.appwidget_searchbar_settings_layout;
	}
	
	
	@Override
	protected int getSettingsResourceID() {
		return R.xml.appwidget_searchbar_settings;
	}
	
	
	@Override
	public void onRestoreTransactionsResponse(boolean result) {
		super.onRestoreTransactionsResponse(result);
		// The first restore response is skipped. Only later responses close the screen, and only
		// when the campaign flag is set.
		if (!initialTransactionRestore && isAppWidgetPurchased()) {
			updateAppWidget();
			finish();
		}
	}
	
	
	@Override
	protected void initializeFromExistingAppWidget(Intent existingAppWidgetIntent) {
		super.initializeFromExistingAppWidget(existingAppWidgetIntent);
		final Bundle extras = existingAppWidgetIntent.getExtras();
		if (extras != null) {
			// Defaults to false when the key is missing. A null extras bundle leaves requestUnlock
			// at whatever value it already held.
			requestUnlock = extras.getBoolean(SearchbarAppWidgetProvider.EXTRA_APPWIDGET_SEARCHBAR_REQUEST_UNLOCK, false);
		}
	}
	
	
	@Override
	protected void setAppWidgetUpdateIntentValues(Intent intent) {
		// Passes isNewWidget along so the receiving side can tell a newly added widget from a
		// reconfigured one.
		intent.putExtra(SearchbarAppWidgetProvider.EXTRA_APPWIDGET_SEARCHBAR_NEWWIDGET, isNewWidget);
	}
	
	
	@Override
	protected void onPromoActivityLaunched() {
		// The event is logged only when a tracker exists, and its value is always 0.
		if (tracker != null) Tracking.trackEvent(tracker, "SETTINGS_INTERACTION", "Widget Location Purchase", "widget location launch", 0);
	}
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
	}
	
	
	@Override
	protected void updateViewState(boolean purchased) {
		super.updateViewState(purchased);
	}
	
	
	@Override
	protected boolean isAppWidgetPurchased() {
		// Uses the same preference file and key that SearchbarAppWidget.updateView reads. An
		// absent key means not purchased.
		final SharedPreferences sharedPrefs = AppContext.getContext().getSharedPreferences("campaignsharedprefs", VersionDefinition.SHARED_PREFS_MODE);
		final boolean receivedPremiumUnlock = sharedPrefs.getBoolean("campaigndortmundunlocksearchbar", false);
		return receivedPremiumUnlock;
	}
	
	
}
