/*
 * Runs a background service that drives the news home-screen widgets, acting both as the widget
 * host and as a market listener. Start-up in onCreate prepares analytics, the market, purchase
 * info and fonts, then registers a data-feed listener. Once that listener is connected it
 * subscribes to news feed 3. Each batch of posts is handed to every NewsAppWidget, the list views
 * are told their data changed, and an update intent is sent back to this service. Successful
 * market restores refresh purchase state and redraw the widgets, and onDestroy undoes the
 * listener, subscription, widgets and market registration.
 */
package syvavo.football.appwidget.news;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViewsService;

import syvavo.dortmund.R;
import syvavo.football.VersionDefinition;
import syvavo.football.appwidget.RemoteViewsAppWidget;
import syvavo.football.appwidget.RemoteViewsAppWidgetProvider;
import syvavo.football.appwidget.RemoteViewsAppWidgetRemoteViewsFactory;
import syvavo.football.appwidget.RemoteViewsAppWidgetService;
import syvavo.football.datafeed.SoccerDataFeed;
import syvavo.football.datafeed.news.NewsDataFeedListener;
import syvavo.football.datafeed.news.NewsDataParser;
import syvavo.football.datafeed.news.NewsDataRetriever;
import syvavo.football.datafeed.news.NewsPost;
import syvavo.football.market.MarketInfo;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import valrarix._syvavo.tracking.Tracking;
import valrarix._datafeed.DataFeed;
import valrarix._engine30.AppContext;
import valrarix._engine30.SysLog;
import valrarix._market.Market;
import valrarix._market.MarketListener;

import java.util.List;

public class NewsAppWidgetService extends RemoteViewsAppWidgetService implements MarketListener {

    /**
     * Starts true and is cleared after the first restore-transactions response, whether or not
     * that restore succeeded.
     */
    protected boolean initialTransactionRestore = true;
    protected Tracker tracker = null;
    protected Typeface fontRegular = null;
    protected Typeface fontBold = null;
    /**
     * Set to true in onConnected once the data-feed listener has connected.
     */
    protected boolean connected = false;
    /**
     * One instance is used for registering, subscribing and unsubscribing, so the unsubscribe and
     * unregister calls in onDestroy match what was set up.
     */
    protected valrarix._syvavo.datafeed.DataFeed.DataFeedServiceListener dataFeedServiceListener = new NewsAppWidgetDataFeedListener();

    protected boolean twitterDataUpdated = false;

    static {
        // Register the retriever and parser for the news feed (feed ID 3).
        DataFeed.register(3, NewsDataRetriever.class, NewsDataParser.class);
    }

    /**
     * Market and MarketInfo are set up before super.onCreate runs; the data-feed listener is
     * registered last, after the fonts are loaded.
     */
    @Override
    public void onCreate() {
        // Initialize the Google Analytics tracker.
        tracker = GoogleAnalytics.getInstance(getApplicationContext()).newTracker("NULL");

        // Initialize Market.
        Market.setSimulationMode(false);
        Market.setLogLevel(VersionDefinition.MARKET_LOG_LEVEL);
        Market.register(this, this,
                "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        MarketInfo.initialize(this);

        super.onCreate();

        // Track first run.
        Tracking.trackFirstRun(AppContext.getContext(), tracker, true, null);

        // Load any fonts we might want to use.
        AssetManager assetManager = getAssets();
        try {
            // Both fonts are loaded inside one try block. If the bold font fails after the regular
            // one loaded, the catch resets both to null, so callers get either both fonts or
            // neither and must handle a null Typeface.
            this.fontRegular = Typeface.createFromAsset(assetManager, "fonts/DINLi___.ttf");
            this.fontBold = Typeface.createFromAsset(assetManager, "fonts/DINBd___.ttf");
        } catch (Exception e) {
            // If anything goes wrong, just ignore it.
            this.fontRegular = null;
            this.fontBold = null;
        }

        SoccerDataFeed.registerDataFeedServiceListener(this, this.dataFeedServiceListener);
    }

    /**
     * Every call builds a fresh factory. It is attached to the widget only when the intent carries
     * a known widget id; otherwise it is returned without being stored on any widget.
     */
    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        SysLog.writeV("WIDGET: Intent = " + intent.toString());
        SysLog.writeV("WIDGET: Intent Extras = " + intent.getExtras().toString());

        RemoteViewsAppWidgetRemoteViewsFactory remoteViewsFactory = new RemoteViewsAppWidgetRemoteViewsFactory(intent);

        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            RemoteViewsAppWidget appWidget = appWidgets.get(appWidgetId);
            if (appWidget != null) {
                appWidget.setRemoteViewsFactory(remoteViewsFactory);
            }
        }

        return remoteViewsFactory;
    }

    @Override
    public void onDestroy() {
        // The listener is unregistered and feed 3 unsubscribed, matching the id used at
        // registration and subscription.
        super.onDestroy();

        SoccerDataFeed.unregisterDataFeedServiceListener(this, this.dataFeedServiceListener);
        SoccerDataFeed.unsubscribeFeed(this.dataFeedServiceListener, 3, null);

        // Destroy widgets.
        for (int i = 0; i < appWidgets.size(); i++) {
            // The cast assumes every hosted widget is a NewsAppWidget, which is what both factory
            // methods below create.
            NewsAppWidget newsAppWidget = (NewsAppWidget) appWidgets.valueAt(i);
            if (newsAppWidget != null) {
                newsAppWidget.destroy();
            }
        }

        Market.unregister(this);
    }

    /**
     * Runs the base enable and then records daily usage on the service's shared tracker each time
     * it is called.
     */
    @Override
    public synchronized void enable() {
        super.enable();

        // Track daily usage.
        Tracking.trackDailyUsage(this, tracker, true, "", "", "", 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base class handles the intent first; the code below only adds an inventory check. A
        // null intent skips that check.
        int result = super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            // Refresh market inventory when a single widget's intent reports a news purchase
            // that is not yet recorded.
            String action = intent.getAction();
            int intentWidgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // All conditions must hold. For example, an intent for widget 7 with an action that is
            // not update, remove or click, carrying appwidgetnewspurchased=true while MarketInfo
            // has no recorded purchase, triggers a refresh. The same intent with the update action
            // does not, and neither do the update intents sent by refreshAllAppWidgets.
            if (!TextUtils.equals(action, "valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE")
                    && !TextUtils.equals(action, "valrarix._engine30.appwidget.ACTION_REMOVE_APPWIDGETS")
                    && !isClickAction(action) && !isSingleClickAction(action)
                    && intentWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID
                    && !MarketInfo.getAppWidgetSocialPurchased()
                    && intent.getBooleanExtra("appwidgetnewspurchased", false)) {
                // Ask market for inventory to check if purchase was made.
                Market.refreshInventory(this);
            }
        }

        return result;
    }

    @Override
    protected Class<? extends RemoteViewsAppWidgetProvider> getAppWidgetProviderClass() {
        return NewsAppWidgetProvider.class;
    }

    @Override
    protected long getUpdateIntervalMS() {
        // 30 minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
        return 30 * 60 * 1000;
    }

    @Override
    protected boolean isClickAction(String action) {
        // Includes the unlock action, which isSingleClickAction leaves out.
        return TextUtils.equals(action, "syvavo.football.appwidget.ACTION_APPWIDGET_NEWS_CLICK")
                || TextUtils.equals(action, "syvavo.football.appwidget.ACTION_APPWIDGET_NEWS_UNLOCK")
                || TextUtils.equals(action, "syvavo.football.appwidget.ACTION_APPWIDGET_NEWS_REFRESH_CLICK")
                || TextUtils.equals(action, "syvavo.football.appwidget.ACTION_APPWIDGET_NEWS_DO_NOTHING");
    }

    @Override
    protected boolean isSingleClickAction(String action) {
        return TextUtils.equals(action, "syvavo.football.appwidget.ACTION_APPWIDGET_NEWS_CLICK")
                || TextUtils.equals(action, "syvavo.football.appwidget.ACTION_APPWIDGET_NEWS_REFRESH_CLICK")
                || TextUtils.equals(action, "syvavo.football.appwidget.ACTION_APPWIDGET_NEWS_DO_NOTHING");
    }

    @Override
    public String getSingleClickActionForClickAction(String action) {
        // Returning null gives no single-click mapping for any click action.
        return null;
    }

    @Override
    protected RemoteViewsAppWidget createAppWidget(int widgetID) {
        // Each widget gets its own tracker, separate from the service-level one.
        Tracker tracker = GoogleAnalytics.getInstance(getApplicationContext()).newTracker("NULL");

        NewsAppWidget newsAppWidget = new NewsAppWidget(widgetID, tracker);
        // A widget restored by id takes its state from the shared preferences written by
        // savePrefs.
        newsAppWidget.updateFromPrefs(getGlobalPrefs());

        return newsAppWidget;
    }

    @Override
    protected RemoteViewsAppWidget createAppWidgetFromIntent(int widgetID, Intent creationIntent) {
        Tracker tracker = GoogleAnalytics.getInstance(getApplicationContext()).newTracker("NULL");

        NewsAppWidget newsAppWidget = new NewsAppWidget(widgetID, tracker);
        newsAppWidget.updateFromIntent(creationIntent);
        // Saves the intent-supplied state right away, so a later createAppWidget for the same id
        // reloads it from preferences.
        newsAppWidget.savePrefs(getGlobalPrefs());

        return newsAppWidget;
    }

    @Override
    protected void updateAppWidgetFromIntent(RemoteViewsAppWidget appWidget, Intent updateIntent) {
        NewsAppWidget newsAppWidget = (NewsAppWidget) appWidget;
        newsAppWidget.updateFromIntent(updateIntent);
        newsAppWidget.savePrefs(getGlobalPrefs());
    }

    @Override
    protected void deleteAppWidget(RemoteViewsAppWidget appWidget) {
        NewsAppWidget newsAppWidget = (NewsAppWidget) appWidget;
        newsAppWidget.deletePrefs(getGlobalPrefs());
    }

    public SharedPreferences getGlobalPrefs() {
        // All widgets read, write and delete their settings through this one preferences file.
        return getSharedPreferences("WallpaperPrefs", VersionDefinition.SHARED_PREFS_MODE);
    }

    public Typeface getFontRegular() {
        return this.fontRegular;
    }

    public Typeface getFontBold() {
        return this.fontBold;
    }

    /**
     * Builds the id array with one slot per entry in appWidgets. A null entry still takes its slot
     * as INVALID_APPWIDGET_ID, so with three slots where the middle one is null the array is {id0,
     * INVALID, id2}.
     */
    protected void refreshAllAppWidgets() {
        int[] ids = new int[appWidgets.size()];

        // Get the appwidget ids.
        for (int i = 0; i < appWidgets.size(); i++) {
            RemoteViewsAppWidget appWidget = appWidgets.valueAt(i);
            if (appWidget != null) {
                ids[i] = appWidget.getWidgetID();
            } else {
                ids[i] = AppWidgetManager.INVALID_APPWIDGET_ID;
            }
        }

        // Send an update intent to refresh all widgets at once.
        Intent updateWidgetIntent = new Intent(AppContext.getContext(), NewsAppWidgetService.class);
        updateWidgetIntent.setAction("valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE");
        updateWidgetIntent.putExtra("appWidgetIDs", ids);
        // The update goes through startService to this same service, so it arrives in
        // onStartCommand with the update action.
        AppContext.getContext().startService(updateWidgetIntent);
    }

    @Override
    public void onBillingSupportedResponse(boolean supported) {
        return;
    }

    @Override
    public void onPurchaseStateChanged(String itemID, boolean purchased) {
        return;
    }

    @Override
    public void onFirstRestoreTransactions() {
    }

    @Override
    public void onRestoreTransactionsResponse(boolean success) {
        // On success, purchase state is re-read before the redraw, so widgets render with the
        // restored purchases. On failure, nothing is refreshed.
        if (success) {
            // Update purchase state and refresh all widgets.
            MarketInfo.updatePurchaseState(this, this);
            refreshAllAppWidgets();
        }
        this.initialTransactionRestore = false;
    }

    @Override
    public void onPurchasesAllowed(boolean purchasesAllowed) {
        return;
    }

    private class NewsAppWidgetDataFeedListener implements valrarix._syvavo.datafeed.DataFeed.DataFeedServiceListener, NewsDataFeedListener {

        @Override
        public void onConnected() {
            SysLog.writeV("DataFeed: onConnected()");

            // We are finally connected to the datafeed.
            NewsAppWidgetService.this.connected = true;

            // Create subscription data.
            Bundle dataFeedSubscriptionData = new Bundle();
            // The subscription bundle carries a fixed team value for feed 3.
            dataFeedSubscriptionData.putString("team", "nba");

            // Subscribe to the news feed.
            SoccerDataFeed.subscribeFeed(this, 3, dataFeedSubscriptionData);
        }

        @Override
        public void onSubscriptionSuccess(int feedType, Bundle bundle) {
            SysLog.writeV("DataFeed: onSubscriptionSuccess( " + feedType + " )");
        }

        @Override
        public void onSubscriptionFailure(int feedType, Bundle bundle) {
            SysLog.writeV("DataFeed: onSubscriptionFailure( " + feedType + " )");
        }

        @Override
        public void onUnsubscriptionSuccess(int feedType, Bundle bundle) {
            return;
        }

        @Override
        public void onUnsubscriptionFailure(int feedType, Bundle bundle) {
            return;
        }

        @Override
        public void onNewsDataRetrieved(List<NewsPost> newsPosts) {
            SysLog.writeV("NEWSWIDGET: onTwitterDataRetrieved");

            // Update NewsAppWidgets.
            for (int i = 0; i < appWidgets.size(); i++) {
                // Posts are handed to each widget first, so when the list views are notified below
                // their factories can read the new data.
                NewsAppWidget newsAppWidget = (NewsAppWidget)appWidgets.valueAt(i);
                if (newsAppWidget != null) {
                    newsAppWidget.onDataRetrieved(newsPosts);
                }
            }

            // Get the appwidget ids.
            int[] ids = new int[appWidgets.size()];
            for (int i = 0; i < appWidgets.size(); i++) {
                RemoteViewsAppWidget appWidget = appWidgets.valueAt(i);
                if (appWidget != null) {
                    ids[i] = appWidget.getWidgetID();
                } else {
                    ids[i] = AppWidgetManager.INVALID_APPWIDGET_ID;
                }
            }

            // Notify RemoteViews to refresh data.
            AppWidgetManager.getInstance(AppContext.getContext()).notifyAppWidgetViewDataChanged(ids, R.id.news_list_view);

            // Also sends an update intent so the non-list parts of each widget are redrawn.
            refreshAllAppWidgets();
        }
    }

}
