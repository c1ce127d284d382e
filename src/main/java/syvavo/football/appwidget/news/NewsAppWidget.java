/*
 * Drives one news home-screen widget. updateView builds one of two layouts: a scrolling post list
 * when MarketInfo reports the social widget as purchased, and a promo layout otherwise. The result
 * is pushed through the widget service. The list rows come from getCount and getViewAt over items.
 * New posts are staged by onDataRetrieved and become visible only when onDataSetChanged swaps them
 * in. That swap also clears the refreshing icon state and requests a one-time scroll to the top.
 * Taps return as action strings to handleSingleClick, which either opens the configuration
 * activity to unlock or broadcasts a refresh and restarts the service to redraw.
 */
package syvavo.football.appwidget.news;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import syvavo.dortmund.R;
import syvavo.football.appwidget.AppWidgetUtility;
import syvavo.football.appwidget.RemoteViewsAppWidget;
import syvavo.football.appwidget.RemoteViewsAppWidgetConfigurationActivity;
import syvavo.football.appwidget.RemoteViewsAppWidgetService;
import syvavo.football.datafeed.news.NewsPost;
import syvavo.football.market.MarketInfo;

import com.google.android.gms.analytics.Tracker;

import valrarix._engine30.AppContext;
import valrarix._engine30.SysLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NewsAppWidget extends RemoteViewsAppWidget {

	protected static final int COLOR_BLACK = 0xff000000;
	protected static final int COLOR_YELLOW = 0xffffe100;
	protected static final int HEADER_BITMAP_WIDTH = 605;
	protected static final int HEADER_BITMAP_HEIGHT = 116;
	protected static final int PROMO_TEXT_BITMAP_WIDTH = 250;
	protected static final int PROMO_TEXT_BITMAP_HEIGHT = 75;
	
	protected boolean purchased = false;
	
	/**
	 * Posts currently shown in the list; getViewAt indexes into it and getCount reports its size.
	 */
	private List<NewsPost> items = new ArrayList<NewsPost>();
	/**
	 * Posts staged by onDataRetrieved but not yet visible. Set to null after each swap, so a
	 * data-set change with nothing new staged keeps the old list.
	 */
	private List<NewsPost> pendingItems = new ArrayList<NewsPost>();
	
	/**
	 * Selects the refresh icon in updateView. Set by a refresh tap and cleared when the next
	 * data-set change arrives.
	 */
	protected boolean refreshing = false;
	/**
	 * One-shot request to scroll the list to position 0 on the next redraw.
	 */
	protected boolean scrollToTop = false;

	public NewsAppWidget(int appWidgetID, Tracker tracker) {
		super(appWidgetID);
	}
	
	/**
	 * The intent's contents are not read; any update intent leads to a full redraw through the
	 * base class.
	 */
	public void updateFromIntent(Intent updateIntent) {
		updateAppWidget();
	}
	
	public void updateFromPrefs(SharedPreferences prefs) {
		if(widgetID == 0) {
		
		}		
	}
	
	public void savePrefs(SharedPreferences prefs) {
		if(widgetID == 0) {
		
		}		
	}
	
	public void deletePrefs(SharedPreferences prefs) {
		if(widgetID == 0) {
		
		}		
	}
	
	public void destroy() {
		
	}
		
	@Override
	public void update(RemoteViewsAppWidgetService appWidgetService, long currentTimeMS) {		
		
	}

	@Override
	public void updateView(RemoteViewsAppWidgetService appWidgetService, long currentTimeMS) {
		// A widget ID of 0 draws nothing and sends no update.
		if(widgetID != 0) {
    		Resources res = AppContext.getResources();
    		RemoteViews views = null;
    		
    		if (MarketInfo.getAppWidgetSocialPurchased()){
    			// Set up the intent that starts the NewsAppWidgetService, which will    				
    			// provide the views for this collection.    				    		
    			Intent intent = new Intent(AppContext.getContext(), NewsAppWidgetService.class);    			
    			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);    			
    			// When intents are compared, the extras are ignored, so we need to embed the extras    			
    			// into the data so that the extras will not be ignored.    			
    			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));    
    			// Logs the same URI three ways so the embedded extras can be checked in the debug
    			// log.
    			SysLog.writeD("NewsAppWidget: intent.toUri = " + intent.toUri(Intent.URI_INTENT_SCHEME));
    			SysLog.writeD("NewsAppWidget: Uri.parse = " + (Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))).toString());
    			SysLog.writeD("NewsAppWidget: intent data = " + intent.getDataString());
    			views = new RemoteViews(AppContext.getContext().getPackageName(), R.layout.appwidget_news_layout);    		
    			// The service passed in must be a NewsAppWidgetService, otherwise this cast
    			// throws. Both the provider and the configuration activity name that class as the
    			// service.
    			drawNewsWidget(views, ((NewsAppWidgetService) appWidgetService).getFontBold(), res);    			
    			// The list's rows come from the collection adapter bound to this service intent.
    			// getCount and getViewAt in this class are the row methods it overrides.
    			views.setRemoteAdapter(widgetID, R.id.news_list_view, intent);    			
    			
    			// Here we setup the a pending intent template. Individuals items of a collection    			
    			// cannot setup their own pending intents, instead, the collection as a whole can    			
    			// setup a pending intent template, and the individual items can set a fillInIntent    			
    			// to create unique behavior on an item to item basis.    			
    			Intent toastIntent = new Intent(AppContext.getContext(), NewsAppWidgetProvider.class);    			
    			toastIntent.setAction(NewsAppWidgetProvider.TOAST_ACTION);    			
    			toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);    			
    			// Request code 0 and the same action are used for every widget. All widgets
    			// therefore share one PendingIntent, and FLAG_UPDATE_CURRENT replaces its
    			// widget-ID extra with the latest one. The provider opens links using only the
    			// per-row EXTRA_URL.
    			PendingIntent toastPendingIntent = PendingIntent.getBroadcast(AppContext.getContext(), 0, toastIntent, PendingIntent.FLAG_UPDATE_CURRENT);    			
    			views.setPendingIntentTemplate(R.id.news_list_view, toastPendingIntent);
    			
    			// The empty view is displayed when the collection has no items. It    			
    			// should be a sibling of the collection view.    			
    			views.setEmptyView(R.id.news_list_view, R.id.appwidget_news_empty_view);    			    			
    			
    			// Refresh buttons
    			views.setImageViewResource(R.id.appwidget_news_refresh, (refreshing ? R.drawable.news_widget_refreshing : R.drawable.news_widget_refresh));    		
    			// Tapping refresh sends ACTION_APPWIDGET_NEWS_REFRESH_CLICK back to
    			// handleSingleClick.
    			views.setOnClickPendingIntent(R.id.appwidget_news_refresh, getNewsRefreshPendingIntent());
    			
    			if(scrollToTop) {
    				// Applied once and then cleared, so later redraws do not reset the user's
    				// scroll position until the next data-set change sets the flag again.
    				views.setScrollPosition(R.id.news_list_view, 0);
    				scrollToTop = false;
    			}
    			// Taps on the top area send the do-nothing action, which handleSingleClick
    			// deliberately ignores.
    			views.setOnClickPendingIntent(R.id.appwidget_news_top, getDoNothingPendingIntent());
    		} else {
    			// The promo layout has no list adapter; its only interactive element is the unlock
    			// image set up in drawNewsWidgetPromo.
    			views = new RemoteViews(AppContext.getContext().getPackageName(), R.layout.appwidget_news_promo_layout);
    			drawNewsWidgetPromo(views, ((NewsAppWidgetService) appWidgetService).getFontBold(), res); 
    		}
    		appWidgetService.updateAppWidget(widgetID, views);
		}
	}

	@Override
	public RemoteViews getViewAt(int position) {
		// position must lie in 0 to getCount() - 1, or items.get throws. item.time must be
		// non-null for the timestamp text.
		RemoteViews rv = new RemoteViews(AppContext.getContext().getPackageName(), R.layout.appwidget_news_item_layout);
		NewsPost item = items.get(position);		
        rv.setTextViewText(R.id.news_widget_item_text, item.text);
        rv.setTextViewText(R.id.news_widget_item_name, item.userName);
        rv.setTextViewText(R.id.news_widget_item_screen_name, item.userScreenName);
        rv.setTextViewText(R.id.news_widget_item_timestamp, item.time.toString());
       
        // Show header image if first item
        if(position == 0) {
        	rv.setViewVisibility(R.id.news_widget_item_header_image, View.VISIBLE);
        } else {
        	rv.setViewVisibility(R.id.news_widget_item_header_image, View.GONE);        	
        }
        
        // Profile images are cached in the app's files directory under the post's profile-image
        // file name. They are downloaded only when that file is missing.
        File userProfileImageFile = new File(AppContext.getContext().getFilesDir().getAbsolutePath() + File.separator + item.getProfileImageFilename());
		if(!userProfileImageFile.exists()) {
			AppWidgetUtility.copyImageUriToCache(AppContext.getContext(), Uri.parse(item.userProfileImageUrl), item.getProfileImageFilename(), 1024 * 1024, false, Bitmap.CompressFormat.PNG);		
		}	
		// The file is checked again after the copy because the copy can fail. In that case the
		// image view keeps whatever the item layout defines.
		File userProfileImageFile2 = new File(AppContext.getContext().getFilesDir().getAbsolutePath() + File.separator + item.getProfileImageFilename());
		if(userProfileImageFile2.exists()) {
			rv.setImageViewUri(R.id.news_widget_item_profile_image, Uri.fromFile(userProfileImageFile2));
		}
		
		rv.setImageViewResource(R.id.news_widget_item_source_icon, item.getIconResource());
        
        // A post image is shown only when imageUrls has at least one entry. If the JPEG copy
        // fails, the image view's visibility stays as the layout defines it.
        if(item.imageUrls != null && item.imageUrls.size() > 0) {
	        File imageFile = new File(AppContext.getContext().getFilesDir().getAbsolutePath() + File.separator + item.getImageFilename());
			if(!imageFile.exists()) {
				AppWidgetUtility.copyImageUriToCache(AppContext.getContext(), Uri.parse(item.getImageUrl()), item.getImageFilename(), 1024 * 1024, false, Bitmap.CompressFormat.JPEG);		
			}		
			File imageFile2 = new File(AppContext.getContext().getFilesDir().getAbsolutePath() + File.separator + item.getImageFilename());
			if(imageFile2.exists()) {
				rv.setImageViewUri(R.id.news_widget_item_image, Uri.fromFile(imageFile2));
		        rv.setViewVisibility(R.id.news_widget_item_image, View.VISIBLE);
			}
        } else {
        	// Posts without image URLs get the logo resource but the view is hidden, so it takes
        	// no space.
        	rv.setImageViewResource(R.id.news_widget_item_image, R.drawable.bvb_logo);
	        rv.setViewVisibility(R.id.news_widget_item_image, View.GONE);
        }
        
        // Show footer image if last item
        if(items.size() - 1 == position) {
        	rv.setViewVisibility(R.id.news_widget_item_footer_image, View.VISIBLE);
        } else {
        	rv.setViewVisibility(R.id.news_widget_item_footer_image, View.GONE);        	
        }
        
        // Next, we set a fill-intent which will be used to fill-in the pending intent template        
        // which is set on the collection view in updateView.        
        Bundle extras = new Bundle();        
        extras.putInt(NewsAppWidgetProvider.EXTRA_ITEM, position);
        extras.putString(NewsAppWidgetProvider.EXTRA_URL, item.getUrl());
        // The template already carries TOAST_ACTION, so Intent.fillIn keeps that action, and
        // ACTION_VIEW never reaches the provider. The data URI and extras are still merged in, and
        // the provider reads the URL from EXTRA_URL.
        Intent fillInIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl()));        
        fillInIntent.setData(Uri.parse(item.getUrl()));
        fillInIntent.putExtras(extras);        
        rv.setOnClickFillInIntent(R.id.news_widget_item, fillInIntent);    
		        
		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the host show its default loading view while rows are built.
		return null;
	}

	@Override
	public void onDataSetChanged() {
		super.onDataSetChanged();
		// Example: onDataRetrieved(null) leaves pendingItems null, so items keeps its previous
		// posts. The flags below are still reset either way.
		if(pendingItems != null) {
			items = pendingItems;
		}
		pendingItems = null;
		refreshing = false;
		// Consumed by the next updateView.
		scrollToTop = true;
	}
	
	public void onDataRetrieved(List<NewsPost> items) {
		// Stores the list reference only; the widget keeps showing the old posts until
		// onDataSetChanged runs.
		pendingItems = items;
	}
	
	 @Override
	 public int getCount() {
		 // Reports 0 for a null list so the empty view is shown.
		 return (items != null ? items.size() : 0);
	 }
	
    @Override
	protected Class<? extends RemoteViewsAppWidgetService> getAppWidgetServiceClass() {
		return NewsAppWidgetService.class;
	}
    
	protected Class<? extends RemoteViewsAppWidgetConfigurationActivity> getAppWidgetConfigurationActivityClass() {
		return NewsAppWidgetConfigurationActivity.class;
	}
    
	@Override
	protected void handleDoubleClick(String intentAction) {
		
	}
	
	@Override
	protected void handleSingleClick(String intentAction) {
		if(TextUtils.equals(intentAction, NewsAppWidgetProvider.ACTION_APPWIDGET_NEWS_UNLOCK)) {
			// The configuration activity reads this extra into requestUnlock when it initialises
			// from the launch intent.
			launchAppWidgetConfigurationActivity(new RemoteViewsAppWidgetAddIntentExtras() {
				@Override
				public void addExtras(Intent intent) {
					intent.putExtra(NewsAppWidgetProvider.EXTRA_APPWIDGET_NEWS_REQUEST_UNLOCK, true);
				}

			});
		} else if(TextUtils.equals(intentAction, NewsAppWidgetProvider.ACTION_APPWIDGET_NEWS_REFRESH_CLICK)) {
			Intent refreshIntent = new Intent();			
			// Broadcast for whichever receiver fetches fresh posts; this class only learns of new
			// data through onDataRetrieved.
			refreshIntent.setAction("syvavo.football.appwidget.FORCE_NEWS_REFRESH");
			AppContext.getContext().sendBroadcast(refreshIntent);
			
			// Set before the service is started so the redraw it triggers shows the refreshing
			// icon.
			refreshing = true;
			Intent updateWidgetIntent = new Intent(AppContext.getContext(), NewsAppWidgetService.class);
			updateWidgetIntent.setAction("valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE");
			// Only this widget's ID is listed in the update request.
			updateWidgetIntent.putExtra("appWidgetIDs", new int[] { this.widgetID });
			AppContext.getContext().startService(updateWidgetIntent);
		} else if(TextUtils.equals(intentAction, NewsAppWidgetProvider.ACTION_APPWIDGET_NEWS_DO_NOTHING)) {
			// Do nothing
		}
	}
	
	@Override
	protected void setAppWidgetValuesForConfigurationActivity(Intent configurationActivityLaunchIntent) {
		
	}
    
	protected void drawNewsWidget(RemoteViews views, Typeface bold, Resources res) {
    	// The pivot is the centre of the 605 x 116 header bitmap (605 / 2 = 302.5, 116 / 2 =
    	// 58.0), so the text tilts -4.5 degrees about that centre. The text x of 290.4 sits 12.1
    	// px left of centre.
    	float ROTATION_PIVOT_X = 302.5f;
    	float ROTATION_PIVOT_Y = 58.0f;
    	float HEADER_TEXT_HEIGHT = 75.0f;
    	float HEADER_TEXT_SIZE = 78.88f;
    	float HEADER_TEXT_ROTATION = -4.5f;
    	float HEADER_TEXT_X = 290.4f;
 
    	CustomTextBitmap headerBitmap = new CustomTextBitmap(HEADER_BITMAP_WIDTH, HEADER_BITMAP_HEIGHT, false);
    	headerBitmap.setTypeface(bold);
    	headerBitmap.setTextSize(HEADER_TEXT_SIZE);
    	headerBitmap.setTextAlign(Paint.Align.CENTER);
    	headerBitmap.setTextColor(COLOR_YELLOW);
    	headerBitmap.rotate(HEADER_TEXT_ROTATION, ROTATION_PIVOT_X, ROTATION_PIVOT_Y);
    	// With centred alignment, x is the horizontal middle of the text and 75.0 is its baseline.
    	headerBitmap.drawText(res.getString(R.string.appwidget_news_header_text), HEADER_TEXT_X, HEADER_TEXT_HEIGHT);
    	headerBitmap.setToImageView(views, R.id.appwidget_news_header_text);
    }
    
	protected void drawNewsWidgetPromo(RemoteViews views, Typeface bold, Resources res) {
    	float ROTATION_PIVOT_X = 302.5f;
    	float ROTATION_PIVOT_Y = 58.0f;
    	float HEADER_TEXT_HEIGHT = 75.0f;
    	float HEADER_TEXT_SIZE = 78.88f;
    	float HEADER_TEXT_ROTATION = -4.5f;
     	float TEXT_SIZE = 45.0f;
    	float TEXT_HEIGHT_1 = 33.75f;
    	float TEXT_HEIGHT_2 = 71.25f;
 
    	CustomTextBitmap headerBitmap = new CustomTextBitmap(HEADER_BITMAP_WIDTH, HEADER_BITMAP_HEIGHT, false);
    	headerBitmap.setTypeface(bold);
    	headerBitmap.setTextSize(HEADER_TEXT_SIZE);
    	headerBitmap.setTextAlign(Paint.Align.CENTER);
    	headerBitmap.setTextColor(COLOR_YELLOW);
    	headerBitmap.rotate(HEADER_TEXT_ROTATION, ROTATION_PIVOT_X, ROTATION_PIVOT_Y);
    	// Unlike the purchased layout, the promo header is centred exactly at 605 / 2 = 302.5.
    	headerBitmap.drawText(res.getString(R.string.appwidget_news_header_text), HEADER_BITMAP_WIDTH / 2.0f, HEADER_TEXT_HEIGHT);
    	headerBitmap.setToImageView(views, R.id.appwidget_news_header_text);

    	// Two centred lines on a 250 x 75 bitmap at x = 125, with baselines 33.75 and 71.25, both
    	// within the 75 px height.
    	CustomTextBitmap promoBitmap = new CustomTextBitmap(PROMO_TEXT_BITMAP_WIDTH, PROMO_TEXT_BITMAP_HEIGHT, false);
        promoBitmap.setTextColor(COLOR_BLACK);
        promoBitmap.setTextSize(TEXT_SIZE);
        promoBitmap.setTextAlign(Paint.Align.CENTER);
        promoBitmap.setTypeface(bold);
        promoBitmap.drawText(res.getString(R.string.appwidget_clock_promo_1), PROMO_TEXT_BITMAP_WIDTH / 2.0f, TEXT_HEIGHT_1);
        promoBitmap.drawText(res.getString(R.string.appwidget_clock_promo_2), PROMO_TEXT_BITMAP_WIDTH / 2.0f, TEXT_HEIGHT_2);
    	promoBitmap.setToImageView(views, R.id.appwidget_news_promo_unlock);
    	// Tapping the promo text sends the unlock action to handleSingleClick.
    	views.setOnClickPendingIntent(R.id.appwidget_news_promo_unlock, getWidgetUnlockPendingIntent());
    }
    
    /**
     * Each helper wraps the base click intent with an action that handleSingleClick matches by
     * string equality.
     */
    protected PendingIntent getWidgetUnlockPendingIntent() {
    	return getAppWidgetClickIntent(NewsAppWidgetProvider.ACTION_APPWIDGET_NEWS_UNLOCK);
    }
    
    protected PendingIntent getNewsRefreshPendingIntent() {
    	return getAppWidgetClickIntent(NewsAppWidgetProvider.ACTION_APPWIDGET_NEWS_REFRESH_CLICK);
    }
    
    protected PendingIntent getDoNothingPendingIntent() {
    	return getAppWidgetClickIntent(NewsAppWidgetProvider.ACTION_APPWIDGET_NEWS_DO_NOTHING);
    }
}
