/*
 * Provides the settings and purchase screen for the news widget, built on the premium widget
 * configuration base. requestUnlock starts as true after creation, but initialising from an
 * existing widget replaces it with the launch intent's unlock extra. Purchase state always comes
 * from MarketInfo's social-widget flag, which is also placed in the widget update intent. After a
 * transaction restore that is not the initial one, a found purchase redraws the widget and closes
 * the screen.
 */
package syvavo.football.appwidget.news;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import syvavo.dortmund.R;
import syvavo.football.appwidget.PremiumAppWidgetConfigurationActivity;
import syvavo.football.appwidget.RemoteViewsAppWidgetService;
import syvavo.football.market.MarketInfo;
import syvavo.football.market.PromoActivity;

import valrarix._syvavo.tracking.Tracking;

public class NewsAppWidgetConfigurationActivity extends PremiumAppWidgetConfigurationActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Defaults to asking for the unlock; an existing widget's launch intent can override this.
		requestUnlock = true;
	}

	@Override
	protected Class<? extends RemoteViewsAppWidgetService> getAppWidgetServiceClass() {
		return NewsAppWidgetService.class;
	}
	
	
	@Override
	protected int getPromoActivityLaunchMode() {
		return PromoActivity.INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_SOCIAL;
	}

	@Override
	protected int getConfigurationActivityLayoutResourceID() {
		return R.layout.appwidget_news_settings_layout;
	}
	
	@Override 
	protected int getSettingsResourceID() {
		return R.xml.appwidget_news_settings;
	}
	
	@Override
	protected void initializeFromExistingAppWidget(Intent appWidgetStartIntent) {
		super.initializeFromExistingAppWidget(appWidgetStartIntent);
		Bundle extras = appWidgetStartIntent.getExtras();
		if(extras != null) {
			// getBoolean defaults to false, so opening an existing widget without the extra does
			// not request the unlock. With no extras at all, the earlier value stays.
			requestUnlock = extras.getBoolean(NewsAppWidgetProvider.EXTRA_APPWIDGET_NEWS_REQUEST_UNLOCK, false);
		}
	}
	
	@Override
	protected void setAppWidgetUpdateIntentValues(Intent appWidgetUpdateIntent) {
		appWidgetUpdateIntent.putExtra(NewsAppWidgetProvider.EXTRA_APPWIDGET_NEWS_NEWWIDGET, this.isNewWidget);
		// Sends the purchase flag as read at update time, not a cached value.
		appWidgetUpdateIntent.putExtra(NewsAppWidgetProvider.EXTRA_APPWIDGET_NEWS_PURCHASED, MarketInfo.getAppWidgetSocialPurchased());
	}
	
	@Override
	public void onRestoreTransactionsResponse(boolean result) {
		super.onRestoreTransactionsResponse(result);
		
		// The initial restore is skipped so the screen does not close on its own right after
		// opening. A later restore that finds the purchase ends the flow.
		if(!initialTransactionRestore && isAppWidgetPurchased()) {
			updateAppWidget();
			finish();
		}
	}

	@Override
	protected void onPromoActivityLaunched() {
		if(tracker != null) {
			// Recorded only when a tracker is available.
			Tracking.trackEvent(tracker, "SETTINGS_INTERACTION", "Widget Location Purchase", "widget location launch", 0L);
		}
		
	}

	@Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        super.onSharedPreferenceChanged(prefs, key);
    }
    
    @Override
    protected void updateViewState(boolean isAppWidgetPurchased) {
    	super.updateViewState(isAppWidgetPurchased);
    }
    
    @Override
    protected boolean isAppWidgetPurchased() {    	
        return MarketInfo.getAppWidgetSocialPurchased();
    }
}
