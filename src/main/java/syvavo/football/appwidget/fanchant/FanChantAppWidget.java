/*
 * Renders a home-screen widget in one of two states, chosen on every view update from the purchase
 * flag in MarketInfo. In the unlocked state a tap plays a fan chant through the media player. In
 * the promo state a tap opens the configuration activity with an unlock request. Both states draw
 * text into a 256x125 bitmap using the service's regular typeface, place it in an image view of a
 * RemoteViews, and hand the views to the service by widget ID. Taps come back through
 * handleSingleClick, which matches them against the provider's action strings. The prefs methods
 * only check for widget ID 0.
 */
package syvavo.football.appwidget.fanchant;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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

public class FanChantAppWidget extends RemoteViewsAppWidget implements MediaSequencePlayer.OnMediaSequenceCompleteListener
{
	/**
	 * Pixel size of the text bitmap used by both states. The drawText coordinates use the literals
	 * 256 and 125 rather than these constants, so the two must be changed together.
	 */
	protected static final int PROMO_TEXT_BITMAP_WIDTH = 256;
	protected static final int PROMO_TEXT_BITMAP_HEIGHT = 125;

	protected static final int TEXT_COLOR = Color.BLACK;
	
	/**
	 * Set only in updateFromIntent. updateView reads MarketInfo instead, so this flag only decides
	 * whether an incoming intent causes an immediate redraw.
	 */
	protected boolean purchased = false;

	protected final DortmundMediaPlayer player;

	public FanChantAppWidget(int widgetID, Tracker tracker)
	{
		super(widgetID);
		
		// Each widget instance owns its own player, created with the application context, and
		// registers itself with it as the listener.
		player = new DortmundMediaPlayer(AppContext.getContext());
		player.setOnCompletionListener(this);
	}

	@Override
	public void update(RemoteViewsAppWidgetService service, long currentTimeMS)
	{
	}

	@Override
	public void updateView(RemoteViewsAppWidgetService service, long currentTimeMS)
	{
		// Without a widget ID there is nothing to update.
		if (widgetID == 0)
			return;

		// The purchase state is read fresh on each redraw, so a purchase recorded by the service's
		// restore handling shows up on the next update pass.
		boolean isPurchased = MarketInfo.getAppWidgetSoundsAndNotificationsPurchased();

		RemoteViews views;
		if (isPurchased)
		{
			views = new RemoteViews(AppContext.getContext().getPackageName(), R.layout.appwidget_fanchant_layout);
			// The cast relies on the service being FanChantAppWidgetService, the class that
			// getAppWidgetServiceClass names. The font can be null if loading it failed in the
			// service.
			drawFanChantWidgetUnlocked(views, ((FanChantAppWidgetService)service).getFontRegular());
		}
		else
		{
			views = new RemoteViews(AppContext.getContext().getPackageName(), R.layout.appwidget_fanchant_promo_layout);
			drawPromo(views, ((FanChantAppWidgetService)service).getFontRegular());
		}
		
		service.updateAppWidget(widgetID, views);
	}

	public void updateFromIntent(Intent intent)
	{
		// A missing extra counts as not purchased. A false value leaves the current view as it is
		// until the next scheduled updateView.
		purchased = intent.getBooleanExtra(FanChantAppWidgetProvider.EXTRA_APPWIDGET_FANCHANT_PURCHASED, false);

		if (purchased)
		{
			updateAppWidget();
		}
	}

	public void updateFromPrefs(SharedPreferences prefs)
	{
		if (widgetID == 0)
			return;
	}

	public void savePrefs(SharedPreferences prefs)
	{
		if (widgetID == 0)
			return;
	}

	public void deletePrefs(SharedPreferences prefs)
	{
		if (widgetID == 0)
			return;
	}

	public void destroy()
	{
	}

	@Override
	protected Class<? extends RemoteViewsAppWidgetService> getAppWidgetServiceClass()
	{
		return FanChantAppWidgetService.class;
	}
	
	@Override
	protected Class<? extends RemoteViewsAppWidgetConfigurationActivity> getAppWidgetConfigurationActivityClass()
	{
		return FanChantAppWidgetConfigurationActivity.class;
	}

	@Override
	protected void handleDoubleClick(String action)
	{
	}

	@Override
	protected void handleSingleClick(String action)
	{
		// TextUtils.equals accepts a null action. Any action that matches neither constant is
		// ignored.
		if (TextUtils.equals(action, FanChantAppWidgetProvider.ACTION_APPWIDGET_FANCHANT_CLICK))
		{
			player.playFanChant();
		}
		else if (TextUtils.equals(action, FanChantAppWidgetProvider.ACTION_APPWIDGET_FANCHANT_UNLOCK))
		{
			// The configuration activity reads this extra into requestUnlock in
			// initializeFromExistingAppWidget.
			launchAppWidgetConfigurationActivity(new RemoteViewsAppWidget.RemoteViewsAppWidgetAddIntentExtras()
			{
				@Override
				public void addExtras(Intent intent)
				{
					intent.putExtra(FanChantAppWidgetProvider.EXTRA_APPWIDGET_FANCHANT_REQUEST_UNLOCK, true);
				}
			});
		}
	}
	
	@Override
	protected void setAppWidgetValuesForConfigurationActivity(Intent intent)
	{
		// Nothing to be done here for this widget.
	}
	
	@Override
	public void onMediaSequenceComplete(MediaSequencePlayer player)
	{
		// Do nothing
	}
	
	protected void drawFanChantWidgetUnlocked(RemoteViews remoteViews, Typeface fontRegular)
	{
		CustomTextBitmap textBitmap = new CustomTextBitmap(PROMO_TEXT_BITMAP_WIDTH, PROMO_TEXT_BITMAP_HEIGHT, false);
		textBitmap.setTextColor(TEXT_COLOR);
		textBitmap.setTextSize(31.25f);
		textBitmap.setTextAlign(Paint.Align.CENTER);
		textBitmap.setTypeface(fontRegular);
		
		// With CENTER alignment, x = 128 centres the text horizontally. y = 62.5 is the baseline,
		// so the glyphs sit above the vertical middle.
		textBitmap.drawText("FAN CHANT", 256.0f/2.0f, 125.0f/2.0f);
		textBitmap.setToImageView(remoteViews, R.id.appwidget_fanchant_text);
		
		// Add the on click handler
		PendingIntent clickIntent = getAppWidgetClickIntent(FanChantAppWidgetProvider.ACTION_APPWIDGET_FANCHANT_CLICK);
		remoteViews.setOnClickPendingIntent(R.id.appwidget_fanchant_background, clickIntent);
	}
	
	protected void drawPromo(RemoteViews remoteViews, Typeface fontRegular)
	{
		CustomTextBitmap promoBitmap = new CustomTextBitmap(PROMO_TEXT_BITMAP_WIDTH, PROMO_TEXT_BITMAP_HEIGHT, false);
		promoBitmap.setTextColor(TEXT_COLOR);
		promoBitmap.setTextSize(31.25f);
		promoBitmap.setTextAlign(Paint.Align.CENTER);
		// Alpha 178 out of 255 draws the promo text at about 70% opacity.
		promoBitmap.setAlpha(178);
		promoBitmap.setTypeface(fontRegular);

		// The two promo lines have baselines at 56.25 px and 106.25 px of the 125 px bitmap.
		promoBitmap.drawText(AppContext.getResourceString(R.string.appwidget_fanchant_promo_1), 256.0f/2.0f, 125.0f * 0.45f);
		promoBitmap.drawText(AppContext.getResourceString(R.string.appwidget_fanchant_promo_2), 256.0f/2.0f, 125.0f * 0.85f);
		promoBitmap.setToImageView(remoteViews, R.id.appwidget_fanchant_promo_text);
		
		// Add the on click handler
		PendingIntent clickIntent = getAppWidgetClickIntent(FanChantAppWidgetProvider.ACTION_APPWIDGET_FANCHANT_UNLOCK);
		// Here the tap target is the promo text view, whereas the unlocked state attaches its tap
		// to the background view.
		remoteViews.setOnClickPendingIntent(R.id.appwidget_fanchant_promo_text, clickIntent);
	}
}
