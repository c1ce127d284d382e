/*
 * Models one searchbar home-screen widget: the service creates an instance per widget ID, passes
 * intents to it, and asks it to render and to react to clicks. updateView builds the searchbar
 * layout, sets its background drawable and sends taps on the bar and on its search icon as the
 * search-click action. handleSingleClick switches on the action string. The config action opens
 * the configuration activity, the search action launches the platform assistant or a browser, and
 * the unlock action opens configuration with an unlock-request flag. The purchased flag comes from
 * the update intent and decides whether the widget redraws.
 */
package syvavo.football.appwidget.searchbar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import syvavo.dortmund.R;
import syvavo.football.VersionDefinition;
import syvavo.football.appwidget.RemoteViewsAppWidget;
import syvavo.football.appwidget.RemoteViewsAppWidgetConfigurationActivity;
import syvavo.football.appwidget.RemoteViewsAppWidgetService;

import com.google.android.gms.analytics.Tracker;

import valrarix._syvavo.tracking.Tracking;
import valrarix._engine30.AppContext;

public class SearchbarAppWidget extends RemoteViewsAppWidget {
	
	
	/**
	 * Set only by updateFromIntent from the purchased extra. It stays false when that extra is
	 * absent.
	 */
	protected boolean purchased = false;
	
	
	/**
	 * Supplied by the service at construction. The search and unlock click paths each log a view
	 * through it.
	 */
	private Tracker tracker = null;
	
	
	public SearchbarAppWidget(int widgetID, Tracker tracker) {
		super(widgetID);
		this.tracker = tracker;
	}
	
	
	public void updateFromIntent(Intent intent) {
		// A missing extra reads as false, and false leaves the current view untouched. Only a true
		// value triggers a redraw.
		purchased = intent.getBooleanExtra(SearchbarAppWidgetProvider.EXTRA_APPWIDGET_SEARCHBAR_PURCHASED, false);
		if (purchased) updateAppWidget();
	}
	
	
	public void updateFromPrefs(SharedPreferences prefs) {
		if (widgetID == 0) return;
	}
	
	
	public void savePrefs(SharedPreferences prefs) {
		if (widgetID == 0) return;
	}
	
	
	public void deletePrefs(SharedPreferences prefs) {
		if (widgetID == 0) return;
	}
	
	
	public void destroy() {
		
	}
	
	
	@Override
	public void update(RemoteViewsAppWidgetService service, long currentTimeMS) {
		
	}
	
	
	@Override
	public void updateView(RemoteViewsAppWidgetService service, long currentTimeMS) {
		final SharedPreferences sharedPrefs = AppContext.getContext().getSharedPreferences("campaignsharedprefs", VersionDefinition.SHARED_PREFS_MODE);
		final boolean receivedPremiumUnlock = sharedPrefs.getBoolean("campaigndortmundunlocksearchbar", false);
		// A fresh RemoteViews is built from the searchbar layout on every call. The background
		// drawable is looked up by name at run time through AppContext instead of by a compiled
		// resource ID.
		RemoteViews remoteViews = new RemoteViews(AppContext.getContext().getPackageName(), R.layout.appwidget_searchbar_layout);
		remoteViews.setImageViewResource(R.id.appwidget_searchbar_background, AppContext.getResourceID("appwidget_searchbar", "drawable"));
		// The bar and its search icon send the same action, so a tap on either one takes the
		// search branch of handleSingleClick.
		remoteViews.setOnClickPendingIntent(R.id.appwidget_searchbar, getAppWidgetClickIntent(SearchbarAppWidgetProvider.ACTION_APPWIDGET_SEARCHBAR_SEARCH_CLICK));
		remoteViews.setOnClickPendingIntent(R.id.appwidget_searchbar_search, getAppWidgetClickIntent(SearchbarAppWidgetProvider.ACTION_APPWIDGET_SEARCHBAR_SEARCH_CLICK));
		service.updateAppWidget(widgetID, remoteViews);
	}
	
	
	@Override
	protected Class<? extends RemoteViewsAppWidgetService> getAppWidgetServiceClass() {
		return SearchbarAppWidgetService.class;
	}
	
	
	@Override
	protected Class<? extends RemoteViewsAppWidgetConfigurationActivity> getAppWidgetConfigurationActivityClass() {
		return SearchbarAppWidgetConfigurationActivity.class;
	}
	
	
	@Override
	protected void handleDoubleClick(String action) {
		
	}
	
	
	@Override
	protected void handleSingleClick(String action) {
		// TextUtils.equals accepts a null action. A null action matches none of the three branches
		// and does nothing.
		if (TextUtils.equals(action, SearchbarAppWidgetProvider.ACTION_APPWIDGET_SEARCHBAR_CONFIG_CLICK)) {
			launchAppWidgetConfigurationActivity();
		}
		
		else if (TextUtils.equals(action, SearchbarAppWidgetProvider.ACTION_APPWIDGET_SEARCHBAR_SEARCH_CLICK)) {
			Tracking.trackView(tracker, "Searchbar Paid Clicked");
			Intent searchIntent;
			// On API 16 and above the ASSIST action opens the device assistant. Older versions
			// fall back to viewing a web page in a browser.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // Android 4.1+
				searchIntent = new Intent("android.intent.action.ASSIST");
				searchIntent.addCategory("android.intent.category.DEFAULT");
				searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else { // before Android 4.1
				searchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
				searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			// FLAG_ACTIVITY_NEW_TASK is set on both intents because the activity is started from
			// the application context, not from an activity.
			AppContext.getContext().startActivity(searchIntent);
		}
		
		else if (TextUtils.equals(action, SearchbarAppWidgetProvider.ACTION_APPWIDGET_SEARCHBAR_UNLOCK)) {
			Tracking.trackView(tracker, "Searchbar Free Clicked");
			// The extras hook adds the unlock-request flag to the configuration intent.
			// SearchbarAppWidgetConfigurationActivity reads the flag back in
			// initializeFromExistingAppWidget.
			launchAppWidgetConfigurationActivity(new RemoteViewsAppWidgetAddIntentExtras() {
				@Override
				public void addExtras(Intent appWidgetIntent) {
					appWidgetIntent.putExtra(SearchbarAppWidgetProvider.EXTRA_APPWIDGET_SEARCHBAR_REQUEST_UNLOCK, true);
				}
			});
		}
	}
	
	
	@Override
	protected void setAppWidgetValuesForConfigurationActivity(Intent intent) {
		
	}
	
	
	/**
	 * Renders the promo text into a 510x125 bitmap for the promo image view. The text is white,
	 * size 50, centred, with alpha 178 of 255, which is about 70% opaque. Tapping the bitmap sends
	 * the unlock action.
	 */
	protected void drawPromo(RemoteViews remoteViews, Typeface font) {
		final CustomTextBitmap custom = new CustomTextBitmap(PROMO_TEXT_BITMAP_WIDTH, PROMO_TEXT_BITMAP_HEIGHT, false);
		custom.setTextColor(TEXT_COLOR);
		custom.setTextSize(50f);
		custom.setTextAlign(Paint.Align.CENTER);
		custom.setAlpha(178);
		custom.setTypeface(font);
		custom.setToImageView(remoteViews, R.id.appwidget_searchbar_promo_text);
		remoteViews.setOnClickPendingIntent(R.id.appwidget_searchbar_promo_text, getAppWidgetClickIntent(SearchbarAppWidgetProvider.ACTION_APPWIDGET_SEARCHBAR_UNLOCK));
	}
	
	
	protected static final int PROMO_TEXT_BITMAP_WIDTH = 510;
	protected static final int PROMO_TEXT_BITMAP_HEIGHT = 125;
	protected static final int TEXT_COLOR = Color.WHITE;
	
}
