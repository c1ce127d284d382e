/*
 * Receives broadcasts for the news widget and defines the action and extra keys shared with
 * NewsAppWidget and its configuration activity. A list-row tap arrives as TOAST_ACTION with the
 * row's fill-in extras. The URL in EXTRA_URL is opened in a browser activity only when its scheme
 * is http or https. Every intent, handled here or not, is then passed to the base provider.
 */
package syvavo.football.appwidget.news;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import syvavo.football.appwidget.RemoteViewsAppWidgetProvider;
import syvavo.football.appwidget.RemoteViewsAppWidgetService;

public class NewsAppWidgetProvider extends RemoteViewsAppWidgetProvider {	
	public static final String ACTION_APPWIDGET_NEWS_CLICK = "syvavo.football.appwidget.ACTION_APPWIDGET_NEWS_CLICK";
	public static final String ACTION_APPWIDGET_NEWS_DO_NOTHING = "syvavo.football.appwidget.ACTION_APPWIDGET_NEWS_DO_NOTHING";
	public static final String ACTION_APPWIDGET_NEWS_UNLOCK = "syvavo.football.appwidget.ACTION_APPWIDGET_NEWS_UNLOCK";
	public static final String ACTION_APPWIDGET_NEWS_REFRESH_CLICK = "syvavo.football.appwidget.ACTION_APPWIDGET_NEWS_REFRESH_CLICK";
	
	public static final String EXTRA_APPWIDGET_NEWS_PURCHASED = "appwidgetnewspurchased";
	public static final String EXTRA_APPWIDGET_NEWS_NEWWIDGET = "appwidgetnewsnewwidget";
	public static final String EXTRA_APPWIDGET_NEWS_REQUEST_UNLOCK = "appwidgetnewsrequestunlock";

	
	public static final String TOAST_ACTION = "com.example.android.stackwidget.TOAST_ACTION"; 
	
	public static final String EXTRA_ITEM = "com.example.android.stackwidget.EXTRA_ITEM";
	/**
	 * Key under which each row's post URL is stored by getViewAt.
	 */
	public static final String EXTRA_URL = "com.example.android.stackwidget.EXTRA_UUID";


	@Override
	protected Class<? extends RemoteViewsAppWidgetService> getAppWidgetServiceClass() {
		return NewsAppWidgetService.class;
	}

	@Override
	public void onReceive(Context context, Intent intent) {	
		
	    if (TOAST_ACTION.equals(intent.getAction())) {	      	
	        intent.getIntExtra(
	                AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
	        String url = intent.getStringExtra(EXTRA_URL);	               	       
	        // A missing extra gives a null URI, which isWebUri rejects, so nothing is opened.
	        Uri uri = (url != null ? Uri.parse(url) : null);
	        if (isWebUri(uri)) {
	            Intent i = new Intent(Intent.ACTION_VIEW, uri);	              		
	            i.addCategory(Intent.CATEGORY_BROWSABLE);
	            // Needed because the activity is started from a receiver context rather than an
	            // Activity.
	            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            context.startActivity(i);
	        }
	    }
	    // Runs for every action, including TOAST_ACTION, after any browser launch above.
	    super.onReceive(context, intent);
	}

	private static boolean isWebUri(Uri uri) {
	    if (uri == null) {
	        return false;
	    }
	    String scheme = uri.getScheme();
	    // Comparison ignores case, so "HTTPS" passes. A relative URI has a null scheme and fails,
	    // as does any other scheme such as "mailto".
	    return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
    
}
