/*
 * A widget that draws either an announcer panel or a purchase promo into RemoteViews and pushes it
 * through the owning service. updateView picks the layout from the sound-and-notification purchase
 * flag in MarketInfo each time it runs; the unlocked panel sends a click action and the promo
 * sends an unlock action. A single click carrying the unlock action opens the configuration
 * activity with the request-unlock extra set. It owns a media player and registers itself as that
 * player's completion listener.
 */
package syvavo.football.appwidget.announcer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.RemoteViews;

import syvavo.dortmund.R;
import syvavo.football.DortmundMediaPlayer;
import syvavo.football.appwidget.RemoteViewsAppWidget;
import syvavo.football.appwidget.RemoteViewsAppWidgetConfigurationActivity;
import syvavo.football.appwidget.RemoteViewsAppWidgetService;
import syvavo.football.market.MarketInfo;

import com.google.android.gms.analytics.Tracker;

import valrarix._syvavo.MediaSequencePlayer;
import valrarix._engine30.AppContext;

public class AnnouncerAppWidget extends RemoteViewsAppWidget implements MediaSequencePlayer.OnMediaSequenceCompleteListener {
	/**
	 * Size of the text bitmap in pixels; every text size and position below is a fraction of it.
	 */
	protected static final int PROMO_TEXT_BITMAP_WIDTH = 256;
	protected static final int PROMO_TEXT_BITMAP_HEIGHT = 125;
	
	/**
	 * Opaque black in ARGB.
	 */
	protected static final int TEXT_COLOR = 0xFF000000;
	
	protected final DortmundMediaPlayer player;
	protected boolean purchased = false;
	
	public AnnouncerAppWidget(int widgetID, Tracker tracker) {
		super(widgetID);
		// Each widget gets its own player, created against the global AppContext and reporting
		// completion to this widget.
		this.player = new DortmundMediaPlayer(AppContext.getContext());
		this.player.setOnCompletionListener(this);
	}
	
	public void updateFromIntent(Intent intent) {
		// A missing extra reads as false; only a true value triggers updateAppWidget, so false
		// leaves the current views until the next redraw.
		this.purchased = intent.getBooleanExtra(AnnouncerAppWidgetProvider.EXTRA_APPWIDGET_ANNOUNCER_PURCHASED, false);
		if(this.purchased) {
			this.updateAppWidget();
		}
	}
	
	public void updateFromPrefs(SharedPreferences sharedPreferences) {
		if(widgetID == 0) {
			
		} else {
			
		}
	}
	
	public void savePrefs(SharedPreferences sharedPreferences) {
		if(widgetID == 0) {
			
		} else {
			
		}
	}
	
	public void deletePrefs(SharedPreferences sharedPreferences) {
		if(widgetID == 0) {
			
		} else {
			
		}
	}
	
	@Override
	public void update(RemoteViewsAppWidgetService appWidgetService, long currentTimeMS) {

	}
	
	@Override
	public void updateView(RemoteViewsAppWidgetService appWidgetService, long currentTimeMS) {
		RemoteViews views;
		// Id 0 draws nothing; any other id gets a fresh RemoteViews on each call, which replaces
		// the previous views whole.
		if(widgetID == 0) {
				
		} else {		
			if(MarketInfo.getAppWidgetSoundsAndNotificationsPurchased()) {
				views = new RemoteViews(AppContext.getContext().getPackageName(), R.layout.appwidget_announcer_layout);
				// The cast requires the owning service to be an AnnouncerAppWidgetService, the
				// class getAppWidgetServiceClass names.
				this.drawAnnouncerWidgetUnlocked(views, ((AnnouncerAppWidgetService)appWidgetService).getFontRegular());
			} else {
				views = new RemoteViews(AppContext.getContext().getPackageName(), R.layout.appwidget_announcer_promo_layout);
				this.drawPromo(views, ((AnnouncerAppWidgetService)appWidgetService).getFontRegular());
			}		
			
			appWidgetService.updateAppWidget(widgetID, views);		
		}
		
	}

	@Override
	protected Class<? extends RemoteViewsAppWidgetService> getAppWidgetServiceClass() {
		return AnnouncerAppWidgetService.class;
	}

	@Override
	protected Class<? extends RemoteViewsAppWidgetConfigurationActivity> getAppWidgetConfigurationActivityClass() {
		return AnnouncerAppWidgetConfigurationActivity.class;
	}
	
	@Override
	protected void handleSingleClick(String baseAppWidgetAction) {
		// Only the unlock action is handled; other single clicks do nothing.
		if(TextUtils.equals(baseAppWidgetAction, AnnouncerAppWidgetProvider.ACTION_APPWIDGET_ANNOUNCER_UNLOCK)) {
			this.launchAppWidgetConfigurationActivity(new RemoteViewsAppWidget.RemoteViewsAppWidgetAddIntentExtras() {
				@Override
				public void addExtras(Intent baseAppWidgetIntent) {
					// The configuration activity reads this flag back in
					// initializeFromExistingAppWidget and stores it as requestUnlock.
					baseAppWidgetIntent.putExtra(AnnouncerAppWidgetProvider.EXTRA_APPWIDGET_ANNOUNCER_REQUEST_UNLOCK, true);	
				}				
			});					
		}		
	}
	
	@Override
	protected void handleDoubleClick(String baseAppWidgetAction) {

	}
	
	@Override
	protected void setAppWidgetValuesForConfigurationActivity(Intent configurationActivityLaunchIntent) {
		
	}
	
	protected void drawAnnouncerWidgetUnlocked(RemoteViews views, Typeface font) {
		CustomTextBitmap unlockedText = new RemoteViewsAppWidget.CustomTextBitmap(PROMO_TEXT_BITMAP_WIDTH, PROMO_TEXT_BITMAP_HEIGHT, false);
		unlockedText.setTextColor(TEXT_COLOR);
		// Text is 125 * 0.3 = 37.5 px, centred at x = 128 with its baseline at y = 81.25.
		unlockedText.setTextSize((PROMO_TEXT_BITMAP_HEIGHT * 0.3f));	
		unlockedText.setTextAlign(Paint.Align.CENTER);
		unlockedText.setTypeface(font);
		unlockedText.drawText("TESTING", (PROMO_TEXT_BITMAP_WIDTH * 0.5f), (PROMO_TEXT_BITMAP_HEIGHT * 0.65f));
		unlockedText.setToImageView(views, R.id.appwidget_announcer_text);
		// Tapping the background sends the click action; the text bitmap sits on its own image
		// view.
		views.setOnClickPendingIntent(R.id.appwidget_announcer_background, this.getAppWidgetClickIntent(AnnouncerAppWidgetProvider.ACTION_APPWIDGET_ANNOUNCER_CLICK));
	}
	
	protected void drawPromo(RemoteViews views, Typeface font) {
		CustomTextBitmap promoBitmap = new RemoteViewsAppWidget.CustomTextBitmap(PROMO_TEXT_BITMAP_WIDTH, PROMO_TEXT_BITMAP_HEIGHT, false);
		promoBitmap.setTextColor(TEXT_COLOR);
		// Text is 31.25 px at alpha 178 of 255, about 70 percent opacity; the two lines below sit
		// on baselines 56.25 and 106.25, both centred at x = 128.
		promoBitmap.setTextSize((PROMO_TEXT_BITMAP_HEIGHT * 0.25f));	
		promoBitmap.setTextAlign(Paint.Align.CENTER);	
		promoBitmap.setAlpha(178);
		promoBitmap.setTypeface(font);
		promoBitmap.drawText(AppContext.getResourceString(R.string.appwidget_announcer_promo_1), (PROMO_TEXT_BITMAP_WIDTH * 0.5f), (PROMO_TEXT_BITMAP_HEIGHT * 0.45f));
		promoBitmap.drawText(AppContext.getResourceString(R.string.appwidget_announcer_promo_2), (PROMO_TEXT_BITMAP_WIDTH * 0.5f), (PROMO_TEXT_BITMAP_HEIGHT * 0.85f));
		promoBitmap.setToImageView(views, R.id.appwidget_announcer_promo_text);
		
		// Only the promo text is clickable, and it sends the unlock action that handleSingleClick
		// answers by opening the configuration activity.
		views.setOnClickPendingIntent(R.id.appwidget_announcer_promo_text, this.getAppWidgetClickIntent(AnnouncerAppWidgetProvider.ACTION_APPWIDGET_ANNOUNCER_UNLOCK));
	}
	
	@Override
	public void onMediaSequenceComplete(MediaSequencePlayer mediaSequencePlayer) {
		
	}
	
	public void destroy() {
		
	}
}
