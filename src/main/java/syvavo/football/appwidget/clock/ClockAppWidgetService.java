/*
 * Runs the football clock home-screen widgets as one service. It loads fonts, feeds and billing,
 * keeps the latest weather, match schedules and match scores, and lets widgets read them. The
 * static block binds feed 4 to the schedule retriever and parser, binds feed 5 to the score ones,
 * and starts the weather feed. Once the weather service reports a connection, onConnected
 * subscribes to the schedule and weather feeds. The data callbacks store results under the service
 * lock and flag every widget. Widgets read that data through synchronized getters. Score feeds are
 * opened per match and reference-counted, so widgets showing the same match share one
 * subscription. onDestroy releases the widgets, the feeds and the market registration.
 */
package syvavo.football.appwidget.clock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.RemoteViewsService;

import syvavo.football.VersionDefinition;
import syvavo.football.appwidget.RemoteViewsAppWidget;
import syvavo.football.appwidget.RemoteViewsAppWidgetProvider;
import syvavo.football.appwidget.RemoteViewsAppWidgetService;
import syvavo.football.datafeed.SoccerDataFeed;
import syvavo.football.datafeed.WeatherDataFeed;
import syvavo.football.datafeed.schedule.MatchSchedule;
import syvavo.football.datafeed.schedule.ScheduleDataListener;
import syvavo.football.datafeed.schedule.ScheduleDataParser;
import syvavo.football.datafeed.schedule.ScheduleDataRetriever;
import syvavo.football.datafeed.score.MatchScore;
import syvavo.football.datafeed.score.ScoreDataListener;
import syvavo.football.datafeed.score.ScoreDataParser;
import syvavo.football.datafeed.score.ScoreDataRetriever;
import syvavo.football.market.MarketInfo;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import valrarix._syvavo.data.Weather;
import valrarix._syvavo.datafeed.DataFeed;
import valrarix._syvavo.datafeed.WeatherDataFeedListener;
import valrarix._syvavo.tracking.Tracking;
import valrarix._engine30.AppContext;
import valrarix._engine30.SysLog;
import valrarix._market.Market;
import valrarix._market.MarketListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for the feed service, weather, schedule, score and market callbacks, so all
 * delivered data lands in this one instance.
 */
public class ClockAppWidgetService extends RemoteViewsAppWidgetService implements DataFeed.DataFeedServiceListener, WeatherDataFeedListener, ScheduleDataListener, ScoreDataListener, MarketListener {
    static {
        // Feed 4: match schedule, feed 5: match score.
        valrarix._datafeed.DataFeed.register(4, ScheduleDataRetriever.class, ScheduleDataParser.class);
        // Done in a static initializer so the feed ids are bound before any instance subscribes to
        // them in onConnected or scoreSubscribe.
        valrarix._datafeed.DataFeed.register(5, ScoreDataRetriever.class, ScoreDataParser.class);
        WeatherDataFeed.initialize();
    }

    /**
     * Set to false after the first restore-transactions response, whether it succeeded or not.
     */
    protected boolean initialTransactionRestore = true;
    /**
     * Null until the first onWeatherRetrieved call; read and written under the service lock.
     */
    protected Weather currentWeather = null;

    /**
     * Both typefaces stay null if either asset load throws, so users of getFontRegular and
     * getFontBold must handle null.
     */
    protected Typeface fontRegular = null;
    protected Typeface fontBold = null;

    /**
     * Set by onConnected and not reset in this class.
     */
    protected boolean connected = false;

    /**
     * Keyed by match id; the count is the number of current score subscribers for that match.
     */
    protected final SparseArray<MatchScoreReference> matchScoreSubscriptions = new SparseArray<>();
    /**
     * Replaced whole by each non-empty schedule delivery and handed out only as copies.
     */
    protected ArrayList<MatchSchedule> matchSchedules = new ArrayList<>();
    /**
     * Holds the latest score per match id; newer deliveries overwrite it, and unsubscribing does
     * not remove it.
     */
    protected final SparseArray<MatchScore> matchScores = new SparseArray<>();

    private Tracker tracker = null;

    @Override
    public void onCreate() {
        tracker = GoogleAnalytics.getInstance(getApplicationContext()).newTracker("NULL");

        Market.setSimulationMode(false);
        Market.setLogLevel(VersionDefinition.MARKET_LOG_LEVEL);
        // This service is the market listener, so the restore and purchase callbacks below arrive
        // here.
        Market.register(this, this, "YOUR_MARKET_PUBLIC_KEY");
        MarketInfo.initialize(this);

        super.onCreate();

        Tracking.trackFirstRun(AppContext.getContext(), tracker, true, null);
        AssetManager assetManager = getAssets();
        // If loading either font fails, both fields are reset, so a half-loaded pair is never
        // exposed.
        try {
            fontRegular = Typeface.createFromAsset(assetManager, "fonts/DINLi___.ttf");
            fontBold = Typeface.createFromAsset(assetManager, "fonts/DINBd___.ttf");
        } catch (Exception e) {
            fontRegular = null;
            fontBold = null;
        }

        // The connection callback from this registration is onConnected, which starts the schedule
        // and weather subscriptions.
        WeatherDataFeed.registerDataFeedServiceListener(this, this);
    }

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each widget is destroyed before the feeds and market are released below.
        for (int i = 0; i < appWidgets.size(); ++i) {
            ClockAppWidget appWidget = (ClockAppWidget)appWidgets.valueAt(i);
            if (appWidget != null) {
                appWidget.destroy(this);
            }
        }

        // Matches the two subscriptions made in onConnected; per-match score subscriptions on feed
        // 5 are not released here.
        WeatherDataFeed.unsubscribeFeed(this, 2, null);
        SoccerDataFeed.unsubscribeFeed(this, 4, null);

        WeatherDataFeed.unregisterDataFeedServiceListener(this, this);
        SoccerDataFeed.unregisterDataFeedServiceListener(this, this);

        Market.unregister(this);
    }

    @Override
    public synchronized void update(long currentTimeMS) {
        super.update(currentTimeMS);

        // Widgets are only polled for game subscriptions once the feed service has connected.
        if (connected) {
            int gameSubscriptionCount = 0;
            for (int i = 0; i < appWidgets.size(); ++i) {
                ClockAppWidget widget = (ClockAppWidget)appWidgets.valueAt(i);
                if (widget != null && widget.getNeedsGameSubscription()) {
                    gameSubscriptionCount++;
                }
            }
        }
    }

    @Override
    public synchronized void enable() {
        super.enable();

        // Daily usage is tracked on every call to enable, after the base class has run.
        Tracking.trackDailyUsage(this, tracker, true, "", "", "", 0L);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            String action = intent.getAction();
            int intentWidgetID = intent.getIntExtra("appWidgetId", 0);
            // The refresh runs only when all of these hold: the action is not update, remove or
            // any click; the widget id is nonzero; no clock purchase is stored locally; and the
            // extra is true. Example: an update intent carrying the extra as true refreshes
            // nothing.
            if (!TextUtils.equals(action, "valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE") &&
                    !TextUtils.equals(action, "valrarix._engine30.appwidget.ACTION_REMOVE_APPWIDGETS") &&
                    !isClickAction(action) &&
                    !isSingleClickAction(action) && intentWidgetID != 0 &&
                    !MarketInfo.getAppWidgetClockPurchased() &&
                    intent.getBooleanExtra("appwidgetclockpurchased", false)) {
                // The intent reports a purchase not yet known locally; refresh the inventory.
                Market.refreshInventory(this);
            }
        }

        return result;
    }

    @Override
    public String getSingleClickActionForClickAction(String action) {
        // Only the clock-area click has a single-click form; the config, weather, score and unlock
        // clicks all map to null.
        return (TextUtils.equals(action, "syvavo.football.appwidget.ACTION_APPWIDGET_CLOCK_CLOCK_CLICK") ? "syvavo.football.appwidget.ACTION_APPWIDGET_CLOCK_SINGLE_CLICK" : null);
    }

    public SharedPreferences getGlobalPrefs() {
        // Every widget loads, saves and deletes its settings through this one preferences file.
        return getSharedPreferences("WallpaperPrefs", VersionDefinition.SHARED_PREFS_MODE);
    }

    public synchronized Weather getWeather() {
        return currentWeather;
    }

    public Typeface getFontRegular() {
        return fontRegular;
    }

    public Typeface getFontBold() {
        return fontBold;
    }

    public synchronized List<MatchSchedule> getMatchSchedules() {
        // The list is copied under the lock so callers can iterate while a schedule delivery
        // replaces it; the MatchSchedule objects are shared, not cloned.
        ArrayList<MatchSchedule> copy = new ArrayList<>();
        for (MatchSchedule matchSchedule : matchSchedules) {
            copy.add(matchSchedule);
        }
        return copy;
    }

    public synchronized MatchScore getMatchScore(int matchId) {
        // Returns null until a score for that match has been delivered.
        return matchScores.get(matchId, null);
    }

    public synchronized void scoreSubscribe(MatchSchedule matchSchedule) {
        SysLog.writeV("SCORE: Subscribing to match " + matchSchedule.matchId);
        // Only the first subscriber for a match opens the feed 5 subscription; later ones just
        // raise the count. Example: two widgets on match 7 give refCount 2 and one subscribeFeed
        // call.
        MatchScoreReference matchScoreReference = matchScoreSubscriptions.get(matchSchedule.matchId);
        if (matchScoreReference == null) {
            matchScoreReference = new MatchScoreReference();
            // This slot is not filled in this class; delivered scores go to matchScores.
            matchScoreReference.score = null;
            matchScoreReference.refCount = 1;

            matchScoreSubscriptions.put(matchSchedule.matchId, matchScoreReference);

            Bundle bundle = new Bundle();
            bundle.putInt("match_id", matchSchedule.matchId);
            SoccerDataFeed.subscribeFeed(this, 5, bundle);
        } else {
            matchScoreReference.refCount++;
        }
    }

    public synchronized void scoreUnsubscribe(int matchId) {
        scoreUnsubscribe(matchId, false);
    }

    /**
     * Without force, the count drops and the feed closes only at zero. Example: from refCount 2,
     * the first call leaves 1, and the second removes the entry and unsubscribes. With force, the
     * unsubscribe is sent whatever the count, and the map entry stays.
     */
    public synchronized void scoreUnsubscribe(int matchId, boolean force) {
        SysLog.writeV("SCORE: Unsubscribing from match " + matchId);

        MatchScoreReference matchScoreReference = matchScoreSubscriptions.get(matchId);
        if (force || matchScoreReference != null) {
            if (!force) {
                matchScoreReference.refCount--;
            }

            if (force || matchScoreReference.refCount <= 0) {
                if (!force) {
                    matchScoreSubscriptions.remove(matchId);
                }

                Bundle bundle = new Bundle();
                bundle.putInt("match_id", matchId);
                SoccerDataFeed.unsubscribeFeed(this, 5, bundle);
            }
        } else {
            // A match with no local reference still gets an unsubscribe request sent to the feed.
            Bundle bundle = new Bundle();
            bundle.putInt("match_id", matchId);
            SoccerDataFeed.unsubscribeFeed(this, 5, bundle);
        }
    }

    @Override
    protected Class<? extends RemoteViewsAppWidgetProvider> getAppWidgetProviderClass() {
        return ClockAppWidgetProvider.class;
    }

    @Override
    protected boolean isClickAction(String action) {
        return (TextUtils.equals(action, "syvavo.football.appwidget.ACTION_APPWIDGET_CLOCK_CONFIG_CLICK") ||
                TextUtils.equals(action, "syvavo.football.appwidget.ACTION_APPWIDGET_CLOCK_CLOCK_CLICK") ||
                TextUtils.equals(action, "syvavo.football.appwidget.ACTION_APPWIDGET_CLOCK_WEATHER_CLICK") ||
                TextUtils.equals(action, "syvavo.football.appwidget.ACTION_APPWIDGET_CLOCK_SCORE_CLICK") ||
                TextUtils.equals(action, "syvavo.football.ACTION_APPWIDGET_CLOCK_UNLOCK"));
    }

    @Override
    protected boolean isSingleClickAction(String action) {
        return TextUtils.equals(action, "syvavo.football.appwidget.ACTION_APPWIDGET_CLOCK_SINGLE_CLICK");
    }

    @Override
    protected RemoteViewsAppWidget createAppWidget(int widgetID) {
        // A restored widget takes its settings from the shared preferences.
        ClockAppWidget appWidget = new ClockAppWidget(widgetID, tracker);
        appWidget.updateFromPrefs(getGlobalPrefs());
        return appWidget;
    }

    @Override
    protected RemoteViewsAppWidget createAppWidgetFromIntent(int widgetID, Intent creationIntent) {
        ClockAppWidget appWidget = new ClockAppWidget(widgetID, tracker);
        // A widget created from an intent takes its settings from the intent and saves them, so
        // createAppWidget can rebuild it later from preferences.
        appWidget.updateFromIntent(creationIntent);
        appWidget.savePrefs(getGlobalPrefs());
        return appWidget;
    }

    @Override
    protected void updateAppWidgetFromIntent(RemoteViewsAppWidget appWidget, Intent updateIntent) {
        ClockAppWidget clockAppWidget = (ClockAppWidget)appWidget;
        clockAppWidget.updateFromIntent(updateIntent);
        clockAppWidget.savePrefs(getGlobalPrefs());
    }

    @Override
    protected void deleteAppWidget(RemoteViewsAppWidget appWidget) {
        ClockAppWidget clockAppWidget = (ClockAppWidget)appWidget;
        // Preferences are removed before the widget is destroyed, so a removed widget is not
        // restored later.
        clockAppWidget.deletePrefs(getGlobalPrefs());
        clockAppWidget.destroy(this);
    }

    protected void refreshAllAppWidgets() {
        // The array keeps one slot per entry in appWidgets, and null entries become id 0.
        int[] ids = new int[appWidgets.size()];
        for (int i = 0; i < appWidgets.size(); ++i) {
            RemoteViewsAppWidget appWidget = appWidgets.valueAt(i);
            if (appWidget != null) {
                ids[i] = appWidget.getWidgetID();
            } else {
                ids[i] = 0;
            }
        }

        Intent updateWidgetIntent = new Intent(AppContext.getContext(), ClockAppWidgetService.class);
        // Sent back to this service as the update action, which onStartCommand leaves out of the
        // purchase-refresh check.
        updateWidgetIntent.setAction("valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE");
        updateWidgetIntent.putExtra("appWidgetIDs", ids);
        AppContext.getContext().startService(updateWidgetIntent);
    }

    protected void setWidgetScheduleUpdated() {
        // Only non-null widgets are flagged; the call runs under the lock held by
        // onScheduleDataRetrieved.
        for (int i = 0; i < appWidgets.size(); ++i) {
            ClockAppWidget widget = (ClockAppWidget)appWidgets.valueAt(i);
            if (widget != null) {
                widget.setScheduleUpdated();
            }
        }
    }

    protected void setWidgetScoreUpdated() {
        // Runs under the lock held by onScoreDataRetrieved, after the new score is stored.
        for (int i = 0; i < appWidgets.size(); ++i) {
            ClockAppWidget widget = (ClockAppWidget)appWidgets.valueAt(i);
            if (widget != null) {
                widget.setScoreUpdated();
            }
        }
    }

    @Override
    public void onSubscriptionSuccess(int feedID, Bundle bundle) {

    }

    @Override
    public void onSubscriptionFailure(int feedID, Bundle bundle) {

    }

    @Override
    public void onUnsubscriptionSuccess(int feedID, Bundle bundle) {

    }

    @Override
    public void onUnsubscriptionFailure(int feedID, Bundle bundle) {

    }

    @Override
    public void onConnected() {
        // The flag is set before subscribing, so update starts polling widgets from here on.
        connected = true;
        SoccerDataFeed.subscribeFeed(this, 4, null);
        WeatherDataFeed.subscribeFeed(this, 2, null);
    }

    @Override
    public synchronized void onWeatherRetrieved(Weather weather) {
        currentWeather = weather;
    }

    @Override
    public synchronized void onScheduleDataRetrieved(int result, ArrayList<MatchSchedule> schedules) {
        // A null or empty delivery keeps the previous schedules rather than clearing them.
        if (schedules != null && schedules.size() > 0) {
            matchSchedules.clear();
            for (MatchSchedule schedule : schedules) {
                matchSchedules.add(schedule);
            }

            setWidgetScheduleUpdated();

            for (MatchSchedule schedule : schedules) {
                SysLog.writeD("SCHEDULE: " + schedule);
            }
        }
    }

    @Override
    public synchronized void onScoreDataRetrieved(int result, MatchScore matchScore) {
        // A null score is not stored, but the widgets are still flagged below.
        if (matchScore != null) {
            matchScores.put(matchScore.matchId, matchScore);
        }

        SysLog.writeV("SCORE: OnScoreDataRetrieved: " + matchScore);

        setWidgetScoreUpdated();
    }

    @Override
    public void onBillingSupportedResponse(boolean supported) {

    }

    @Override
    public void onPurchaseStateChanged(String itemID, boolean purchased) {

    }

    @Override
    public void onFirstRestoreTransactions() {

    }

    @Override
    public void onRestoreTransactionsResponse(boolean success) {
        // After a successful restore, the stored purchase state is reloaded, then every widget is
        // sent an update request.
        if (success) {
            MarketInfo.updatePurchaseState(this, this);
            refreshAllAppWidgets();
        }

        initialTransactionRestore = false;
    }

    @Override
    public void onPurchasesAllowed(boolean purchasesAllowed) {

    }

    /**
     * Pairs a subscriber count with a score slot, one per match id in matchScoreSubscriptions.
     */
    protected class MatchScoreReference {
        public MatchScore score = null;
        public int refCount = 0;
    }
}
