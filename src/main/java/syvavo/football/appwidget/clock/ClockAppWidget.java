/*
 * Renders a home-screen clock widget that combines time, date and weather with a match panel for
 * one club, and keeps live score feeds in step with the match schedule. A service drives two
 * passes per tick. First, update() pulls weather, schedules and scores from the
 * ClockAppWidgetService, picks the relevant past or future match, subscribes or unsubscribes score
 * feeds and settles actualDisplayState. Then updateView() turns that state into text bitmaps
 * inside a fresh RemoteViews and hands it back to the service. The passes share fields such as
 * relevantMatchSchedule, matchScore, isDortmundHome and the per-match sparse arrays, so
 * updateView() only reflects what update() last stored. Taps come back as action strings through
 * the click handlers, and each widget's settings are kept in SharedPreferences under keys carrying
 * its widget id.
 */
package syvavo.football.appwidget.clock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import syvavo.dortmund.R;
import syvavo.football.DortmundMediaPlayer;
import syvavo.football.appwidget.RemoteViewsAppWidget;
import syvavo.football.appwidget.RemoteViewsAppWidgetConfigurationActivity;
import syvavo.football.appwidget.RemoteViewsAppWidgetService;
import syvavo.football.datafeed.schedule.MatchSchedule;
import syvavo.football.datafeed.schedule.MatchSchedule.MatchTeam;
import syvavo.football.datafeed.score.MatchScore;
import syvavo.football.market.MarketInfo;

import com.google.android.gms.analytics.Tracker;

import valrarix._syvavo.MediaSequencePlayer;
import valrarix._syvavo.data.Weather;
import valrarix._engine30.AppContext;
import valrarix._engine30.SysLog;
import valrarix._engine30.Utility;
import valrarix.skymanager.TimeOfDay;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Each instance serves one widget id. It registers itself as completion listener of its own media
 * player, so the speaking flag clears when a sequence finishes.
 */
public class ClockAppWidget extends RemoteViewsAppWidget implements MediaSequencePlayer.OnMediaSequenceCompleteListener
{
	/**
	 * Fixed pixel sizes of the off-screen bitmaps each label is drawn into. Text positions below
	 * are half of these sizes plus hand-tuned offsets, so changing a size moves the text inside
	 * its bitmap.
	 */
	protected static final int						CLOCK_BITMAP_WIDTH										= 100;
	protected static final int						CLOCK_BITMAP_HEIGHT										= 80;

	protected static final int						CLOCK_AMPM_BITMAP_WIDTH									= 30;
	protected static final int						CLOCK_AMPM_BITMAP_HEIGHT								= 80;
	protected static final int						CLOCK_AMPM_SPACER										= 4;		// Spacer between "digits" clock and a/pm

	protected static final int						PIPE_BITMAP_WIDTH										= 50;
	protected static final int						PIPE_BITMAP_HEIGHT										= 80;
	protected static final int						DATE_BITMAP_WIDTH										= 222;
	protected static final int						DATE_BITMAP_HEIGHT										= 80;

	protected static final int						WEATHER_TEMP_BITMAP_WIDTH								= 125;
	protected static final int						WEATHER_TEMP_BITMAP_HEIGHT								= 80;
	protected static final int						WEATHER_ICON_BITMAP_WIDTH								= 128;
	protected static final int						WEATHER_ICON_BITMAP_HEIGHT								= 128;

	protected static final int						SCORE_BITMAP_WIDTH										= 93;
	protected static final int						SCORE_BITMAP_HEIGHT										= 115;
	protected static final int						SCORE_DIVIDER_BITMAP_WIDTH								= 54;
	protected static final int						SCORE_DIVIDER_BITMAP_HEIGHT								= 115;
	protected static final int						TEAM_ABBRV_BITMAP_WIDTH									= 310;
	protected static final int						TEAM_ABBRV_BITMAP_HEIGHT								= 80;

	protected static final int						LIVEGAME_BITMAP_HEIGHT									= 54;
	protected static final int						LIVEGAME_LABEL_LIVE_BITMAP_WIDTH						= 113;
	protected static final int						LIVEGAME_LABEL_MIN_BITMAP_WIDTH							= 90;
	protected static final int						LIVEGAME_MIN_BITMAP_WIDTH								= 65;

	protected static final int						NEXTGAME_BITMAP_HEIGHT									= 54;
	protected static final int						NEXTGAME_LABEL_NEXT_BITMAP_WIDTH						= 113;
	protected static final int						NEXTGAME_DAYS_HOURS_MINS_BITMAP_WIDTH					= 55;
	protected static final int						NEXTGAME_DIVIDER_BITMAP_WIDTH							= 55;
	protected static final int						NEXTGAME_LABEL_HOURS_MINS_BITMAP_WIDTH					= 90;
	protected static final int						NEXTGAME_LABEL_DAYS_BITMAP_WIDTH						= 100;

	protected static final int						LASTGAME_BITMAP_HEIGHT									= 54;
	protected static final int						LASTGAME_DIVIDER_BITMAP_WIDTH							= 55;
	protected static final int						LASTGAME_LABEL_BITMAP_WIDTH								= 292;
	protected static final int						LASTGAME_LABEL_FINAL_SCORE_BITMAP_WIDTH					= 252;

	protected static final int						PROMO_TEXT_BITMAP_WIDTH									= 374;
	protected static final int						PROMO_TEXT_BITMAP_HEIGHT								= 114;

	protected static final int						ERROR_LABEL_BITMAP_WIDTH								= 1000;
	protected static final int						ERROR_LABEL_BITMAP_HEIGHT								= 54;

	protected static final long						HOUR_ANNOUNCE_DELAY_MS									= (60 * 1000);		// 1 minute

	protected static final long						ICON_SWITCH_DELAY_MS									= (10 * 1000);		// 10 seconds

	/**
	 * Number of post-event score messages a past match must collect before update() stops treating
	 * it as live and drops its feed subscription. The first two post-event messages still leave
	 * the subscription in place.
	 */
	protected static final int						MAX_GAME_FINAL_COUNTS									= 3;
	protected static final int						DISPLAY_SCORE_AFTER_MATCH_HOURS							= 12;
	protected static final int						MATCH_FEED_PREEVENT_SUBSCRIBE_TIME_MINUTES				= 30;

	/**
	 * 30 minutes is 1,800,000 ms. It is the lead time before kick-off at which a feed subscription
	 * starts, and it decides when a near future match takes priority over a recent past one.
	 */
	protected static final long						MATCH_FEED_PREEVENT_SUBSCRIBE_TIME_MS					= TimeUnit.MILLISECONDS.convert( MATCH_FEED_PREEVENT_SUBSCRIBE_TIME_MINUTES, TimeUnit.MINUTES );
	/**
	 * 12 hours is 43,200,000 ms. It is the window after a match start during which that match may
	 * still be shown instead of the next one.
	 */
	protected static final long						DISPLAY_SCORE_AFTER_MATCH_MS							= TimeUnit.MILLISECONDS.convert( DISPLAY_SCORE_AFTER_MATCH_HOURS, TimeUnit.HOURS );
	/**
	 * Starting value of scheduleFeedError.
	 */
	protected static final int						SCHEDULE_ERROR_UNINITIALIZED							= -1;

	/**
	 * ARGB ints with full alpha. COLOR_YELLOW colors the team abbreviations and the promo text.
	 */
	protected static final int						COLOR_BLACK												= 0xFF000000;
	protected static final int						COLOR_WHITE												= 0xFFFFFFFF;
	protected static final int						COLOR_YELLOW											= 0xFFFFE100;

	/**
	 * Compared with MatchScore.eventStatus through TextUtils.equals. The in-play value "mid-event"
	 * is written inline wherever it is tested.
	 */
	protected static final String					MATCH_STATUS_PRE_EVENT									= "pre-event";
	protected static final String					MATCH_STATUS_POST_EVENT									= "post-event";

	/** Which kind of match information the widget shows */
	private enum DisplayState
	{
		/**
		 * Both state fields start as LOADING. UNKNOWN is drawn with the string resource held in
		 * errorMessage.
		 */
		LOADING, PRE_GAME, LIVE, POST_GAME, UNKNOWN
	}

	/**
	 * White-tinted icon rebuilt by updateWeatherIconBitmaps when the condition or its night flag
	 * changes. The previous bitmap is recycled during a rebuild, so nothing may keep a reference
	 * to it afterwards.
	 */
	protected Bitmap								weatherIconBitmap										= null;

	/** 24-hour clock display */
	protected boolean								enabled24Hour											= true;

	/** Celsius or Fahrenheit temperature */
	protected boolean								useCelsius												= true;

	/**
	 * Turning this off through setUseSound also stops the player at once.
	 */
	protected boolean								useSound												= false;
	protected boolean								announceHour											= false;

	/**
	 * Sticky: updateFromIntent only ORs new values in, so a later intent without the flag cannot
	 * clear it.
	 */
	protected boolean								announceInstall											= false;

	/**
	 * Holds the flag from the last intent. The layout choice in updateView asks MarketInfo
	 * instead.
	 */
	protected boolean								purchased												= false;

	/** Real-time weather object. Updated from service. */
	protected Weather								weather													= null;

	/** Updated from the time-of-day object */
	protected boolean								isNight													= false;

	/** Time of day object **/
	protected final TimeOfDay						tod														= new TimeOfDay();
	/**
	 * Reused by updateNight on every tick instead of allocating a new calendar.
	 */
	protected final Calendar						todCalendar												= Calendar.getInstance();

	/**
	 * Cleared when the player reports completion, when sound is switched off, and in destroy().
	 */
	protected boolean								speaking												= false;

	/** Last hour announcement **/
	protected long									lastHourAnnounceTimeMS									= 0;

	/** Score view needs to be updated */
	protected boolean								scoreUpdated											= false;
	/** Schedule data has been received at least once */
	protected boolean								scheduleDataReceived									= false;
	/** Schedule needs to be reloaded */
	protected boolean								scheduleUpdated											= false;
	protected int									scheduleFeedError										= SCHEDULE_ERROR_UNINITIALIZED;

	/** Contain the model-related data \w some operating state to help with upcoming match display */
	protected List<MatchSchedule>					matchSchedules											= null;
	/**
	 * pastMatchSchedule is the latest match that has already started and futureMatchSchedule is
	 * the earliest one that has not. relevantMatchSchedule is whichever of the two update() chose,
	 * and it is compared by reference against them.
	 */
	protected MatchSchedule							pastMatchSchedule;
	protected MatchSchedule							futureMatchSchedule;
	protected MatchSchedule							relevantMatchSchedule;
	/**
	 * State implied by the schedule alone (PRE_GAME, LIVE or POST_GAME). Drawing reads
	 * actualDisplayState instead, which also weighs the score feed.
	 */
	private DisplayState							scheduleDisplayState									= DisplayState.LOADING;

	/** Match score object, for drawing scores */
	protected MatchScore							matchScore												= null;

	/** Is Dortmund the home team */
	protected boolean								isDortmundHome											= true;

	/** Tracks official Final MatchScore feeds */
	protected int									finalScoreCount											= 0;

	protected boolean								needsGameSubscription									= false;

	/** Reference to media player */
	protected final DortmundMediaPlayer				player;

	/** Tracks score subscriptions */
	protected boolean								subscribed												= false;

	/** Data storage for supporting multiple matches in the feed. */
	protected final SparseArray<MatchScore>			matchScores												= new SparseArray<MatchScore>();
	/**
	 * Both are keyed by matchId. A missing key reads as 0 or false through the get defaults used
	 * below, so a match that was never seen counts as zero finals and unsubscribed.
	 */
	protected final SparseIntArray					finalScoreCounts										= new SparseIntArray();
	protected final SparseBooleanArray				subscribedToMatchScore									= new SparseBooleanArray();

	protected final Tracker							tracker;

	/**
	 * What updateView draws; it is written only by update(). errorMessage is the string resource
	 * drawn when the state is UNKNOWN, and it starts as the loading text.
	 */
	private DisplayState							actualDisplayState										= DisplayState.LOADING;
	private int										errorMessage											= R.string.appwidget_clock_error_loading;

	/**
	 * The player is built on the application context, and this widget becomes its completion
	 * listener, so onMediaSequenceComplete resets speaking.
	 */
	public ClockAppWidget( int widgetID, Tracker tracker )
	{
		super( widgetID );

		player = new DortmundMediaPlayer( AppContext.getContext() );
		player.setOnCompletionListener( this );
		this.tracker = tracker;
	}

	/**
	 * Reads the settings a configuration screen sends. Missing extras mean 24-hour clock, Celsius,
	 * not new and not purchased. A redraw is requested only when announceInstall is set and the
	 * purchase flag in this intent is true.
	 */
	public void updateFromIntent( Intent intent )
	{
		setEnabled24Hour( intent.getBooleanExtra( "appwidgetclock24hour", true ) );
		setUseCelsius( intent.getBooleanExtra( "appwidgetclockusecelsius", true ) );
		announceInstall = announceInstall || intent.getBooleanExtra( "appwidgetclocknewwidget", false );
		purchased = intent.getBooleanExtra( "appwidgetclockpurchased", false );

		if ( announceInstall && purchased )
		{
			updateAppWidget();
		}
	}

	/**
	 * Keys carry the widget id, so each widget has its own settings; for example, id 17 reads
	 * pref_appwidget_clock_24hour_17. An invalid id leaves the current values untouched, and
	 * missing keys default to true.
	 */
	public void updateFromPrefs( SharedPreferences prefs )
	{
		if ( widgetID != AppWidgetManager.INVALID_APPWIDGET_ID )
		{
			setEnabled24Hour( prefs.getBoolean( "pref_appwidget_clock_24hour_" + widgetID, true ) );
			setUseCelsius( prefs.getBoolean( "pref_appwidget_clock_usecelsius_" + widgetID, true ) );
		}
	}

	/**
	 * Writes the same two per-widget keys that updateFromPrefs reads. commit() writes
	 * synchronously, and its boolean result is ignored.
	 */
	public void savePrefs( SharedPreferences prefs )
	{
		if ( widgetID != AppWidgetManager.INVALID_APPWIDGET_ID )
		{
			SharedPreferences.Editor editor = prefs.edit();

			editor.putBoolean( "pref_appwidget_clock_24hour_" + widgetID, getEnabled24Hour() );
			editor.putBoolean( "pref_appwidget_clock_usecelsius_" + widgetID, getUseCelsius() );

			editor.commit();
		}
	}

	/**
	 * Removes both keys of this widget, so any later read of them falls back to the defaults
	 * (true).
	 */
	public void deletePrefs( SharedPreferences prefs )
	{
		if ( widgetID != AppWidgetManager.INVALID_APPWIDGET_ID )
		{
			SharedPreferences.Editor editor = prefs.edit();

			editor.remove( "pref_appwidget_clock_24hour_" + widgetID );
			editor.remove( "pref_appwidget_clock_usecelsius_" + widgetID );

			editor.commit();
		}
	}

	/** Called when match schedules have arrived from the webservice */
	public void setScheduleUpdated()
	{
		// Consumed and cleared by the next update(), which then reloads the list from the service
		// and re-splits it into past and future.
		scheduleUpdated = true;
	}

	/**
	 * Makes the next update() fetch the score of the relevant match and count its post-event
	 * messages.
	 */
	public void setScoreUpdated()
	{
		scoreUpdated = true;
	}

	/** Called when the service is being destroyed */
	public void destroy( ClockAppWidgetService service )
	{
		// Only the match of the last fetched score is unsubscribed here. Other ids marked true in
		// subscribedToMatchScore are left as they are.
		if ( matchScore != null )
		{
			service.scoreUnsubscribe( matchScore.matchId );
		}

		player.stop();
		speaking = false;
	}

	public void setEnabled24Hour( boolean enabled )
	{
		enabled24Hour = enabled;
	}

	public boolean getEnabled24Hour()
	{
		return enabled24Hour;
	}

	public void setUseCelsius( boolean useCelsius )
	{
		this.useCelsius = useCelsius;
	}

	public boolean getUseCelsius()
	{
		return useCelsius;
	}

	public void setUseSound( boolean useSound )
	{
		this.useSound = useSound;

		if ( !this.useSound )
		{
			player.stop();
			speaking = false;
		}
	}

	public boolean getUseSound()
	{
		return useSound;
	}

	public void setAnnounceHour( boolean announceHour )
	{
		this.announceHour = announceHour;
	}

	public boolean getAnnounceHour()
	{
		return announceHour;
	}

	public boolean getNeedsGameSubscription()
	{
		return needsGameSubscription;
	}

	/**
	 * These two tell the base class which service drives this widget and which activity configures
	 * it.
	 */
	@Override
	protected Class<? extends RemoteViewsAppWidgetService> getAppWidgetServiceClass()
	{
		return ClockAppWidgetService.class;
	}

	@Override
	protected Class<? extends RemoteViewsAppWidgetConfigurationActivity> getAppWidgetConfigurationActivityClass()
	{
		return ClockAppWidgetConfigurationActivity.class;
	}

	/**
	 * Runs once per tick before drawing. It refreshes weather and day/night, reloads the schedule
	 * when flagged or once the upcoming kick-off has passed, chooses relevantMatchSchedule, keeps
	 * feed subscriptions in step, folds in a fresh score and finally derives actualDisplayState
	 * and errorMessage for updateView.
	 */
	@Override
	public void update( RemoteViewsAppWidgetService service, long currentTimeMS )
	{
		// The service passed in must be the ClockAppWidgetService named by
		// getAppWidgetServiceClass, because its weather, schedule, score and subscription calls
		// are used throughout.
		ClockAppWidgetService s = ( ClockAppWidgetService ) service;
		boolean needImagesUpdate = false;

		// Update weather (detect changes)
		Weather tempWeather = s.getWeather();
		// Icons are rebuilt when weather appears for the first time, or when the condition or
		// night flag changes. Weather going back to null keeps the old bitmap, but drawWeather
		// draws nothing while weather is null.
		if ( weather == null && tempWeather != null )
		{
			needImagesUpdate = true;
		}
		if ( weather != null && tempWeather != null )
		{
			// TextUtils.equals treats two nulls as equal, so a condition that stays null does not
			// trigger a rebuild.
			if ( !TextUtils.equals( weather.condition, tempWeather.condition ) || weather.isNight != tempWeather.isNight )
			{
				needImagesUpdate = true;
			}
		}
		weather = tempWeather;

		if ( needImagesUpdate )
		{
			updateWeatherIconBitmaps();
		}

		// isNight is recomputed from GPS or the hour on every tick, independently of the night
		// flag that comes with the weather feed.
		updateNight( currentTimeMS );

		// Once the upcoming match has started, reload the schedule
		if ( scheduleDataReceived && futureMatchSchedule != null && futureMatchSchedule.startTime != null )
		{
			// Once the upcoming start time has passed, a reload moves that match from
			// futureMatchSchedule to pastMatchSchedule, because updateMatchSchedules splits
			// matches at the current time.
			if ( currentTimeMS > futureMatchSchedule.startTime.getTime() )
			{
				scheduleUpdated = true;
			}
		}

		// When a schedule does come in, update past & future match schedules
		if ( scheduleUpdated )
		{
			// Update match schedules
			matchSchedules = s.getMatchSchedules();
			// A null list from the service keeps the previous past and future selections, since
			// updateMatchSchedules assigns them only for a non-null list.
			updateMatchSchedules( currentTimeMS, matchSchedules );

			scheduleUpdated = false;

			// Mark schedule data as received
			if ( pastMatchSchedule != null || futureMatchSchedule != null )
			{
				// A list that is empty, or whose entries all lack a start time, leaves
				// scheduleDataReceived false, so the widget stays in LOADING.
				scheduleDataReceived = true;
			}
		}

		// Select the relevant match schedule
		// (priority goes to recent pasts or futures)
		if ( pastMatchSchedule != null && futureMatchSchedule == null )
		{
			// Only a past match exists, so it is shown. If neither is set, no branch here runs and
			// relevantMatchSchedule keeps whatever it held before.
			relevantMatchSchedule = pastMatchSchedule;
		}
		else if ( pastMatchSchedule == null && futureMatchSchedule != null )
		{
			relevantMatchSchedule = futureMatchSchedule;
		}
		else if ( pastMatchSchedule != null && futureMatchSchedule != null )
		{
			// Prefer the future match, unless the past one started recently and the next one is not close yet
			final long pastTime = pastMatchSchedule.startTime.getTime();
			final long futureTime = futureMatchSchedule.startTime.getTime();
			relevantMatchSchedule = futureMatchSchedule;
			// Example: the past match started 2 h ago (under 43,200,000 ms) and the next one is 3
			// days away (over 1,800,000 ms), so the past match stays shown. If the next match were
			// 20 minutes away, the future match would win.
			if ( currentTimeMS - pastTime < DISPLAY_SCORE_AFTER_MATCH_MS && futureTime - currentTimeMS > MATCH_FEED_PREEVENT_SUBSCRIBE_TIME_MS )
			{
				relevantMatchSchedule = pastMatchSchedule;
			}
		}

		// Subscribe/unsubscribe to/from live match feeds depending on schedule match times
		if ( relevantMatchSchedule != null )
		{
			if ( relevantMatchSchedule == futureMatchSchedule )
			{
				final int futureMatchId = futureMatchSchedule.matchId;
				final long futureMatchTime = futureMatchSchedule.startTime.getTime();

				// The feed is subscribed once kick-off is under 30 minutes away, and the
				// difference is negative if the start has passed. The subscription is dropped
				// again if the match moves further out. The flag checks keep the service from
				// being called again on every tick.
				if ( futureMatchTime - currentTimeMS < MATCH_FEED_PREEVENT_SUBSCRIBE_TIME_MS )
				{
					if ( !subscribedToMatchScore.get( futureMatchId, false ) )
					{
						subscribeToMatchFeed( s, futureMatchSchedule );
					}
				}
				else
				{
					if ( subscribedToMatchScore.get( futureMatchId, false ) )
					{
						unsubscribeFromMatchFeed( s, futureMatchSchedule );
					}
				}

				// Always unsubscribe from the previous match if the relevant match is the future
				if ( pastMatchSchedule != null )
				{
					if ( subscribedToMatchScore.get( pastMatchSchedule.matchId, false ) )
					{
						unsubscribeFromMatchFeed( s, pastMatchSchedule );
					}
				}

				scheduleDisplayState = DisplayState.PRE_GAME;
			}
			else if ( relevantMatchSchedule == pastMatchSchedule )
			{
				final int pastMatchId = pastMatchSchedule.matchId;
				// Local count of post-event messages for this match; it shadows the field of the
				// same name.
				final int finalScoreCount = finalScoreCounts.get( pastMatchId, 0 );

				// After three post-event messages the match is settled and its feed is dropped.
				// Before that it counts as live and is subscribed if it is not already, which also
				// covers a past match chosen right after a schedule reload.
				if ( finalScoreCount >= MAX_GAME_FINAL_COUNTS )
				{
					scheduleDisplayState = DisplayState.POST_GAME;

					if ( subscribedToMatchScore.get( pastMatchId, false ) )
					{
						unsubscribeFromMatchFeed( s, pastMatchSchedule );
					}
				}
				else
				{
					scheduleDisplayState = DisplayState.LIVE;

					if ( !subscribedToMatchScore.get( pastMatchId, false ) )
					{
						subscribeToMatchFeed( s, pastMatchSchedule );
					}
				}
			}
		}

		// if scoreUpdated flag is true and we're showing and active match
		if ( scoreUpdated && relevantMatchSchedule != null )
		{
			// The score is looked up by the relevant match id and may be null when the service
			// holds none for it yet.
			matchScore = s.getMatchScore( relevantMatchSchedule.matchId );

			// Keep track of score 'events'
			if ( matchScore != null && TextUtils.equals( MATCH_STATUS_POST_EVENT, matchScore.eventStatus ) )
			{
				SysLog.writeV( "CLOCK: SCORE: post-event status received" );

				final int matchId = matchScore.matchId;
				// Each score update that carries post-event adds one. After three such updates the
				// count reaches MAX_GAME_FINAL_COUNTS, and the next update() unsubscribes.
				int finalScoreCount = finalScoreCounts.get( matchId, 0 );
				finalScoreCount++;
				finalScoreCounts.put( matchId, finalScoreCount );
			}
			else if ( matchScore != null && TextUtils.equals( "mid-event", matchScore.eventStatus ) )
			{
				// An in-play score resets the count, so only post-event messages after the last
				// mid-event one count toward the limit.
				finalScoreCounts.put( matchScore.matchId, 0 );
			}

			scoreUpdated = false;
		}

		// Until a schedule has been received and the list is non-null, the widget stays LOADING
		// whatever scores arrive.
		if ( scheduleDataReceived && matchSchedules != null )
		{
			if ( relevantMatchSchedule == null )
			{
				actualDisplayState = DisplayState.UNKNOWN;
				// Schedule data exists but no match is relevant, so UNKNOWN is drawn with the
				// pipe-divider string as its label.
				errorMessage = R.string.appwidget_clock_pipe_divider;
			}
			else if ( futureMatchSchedule == relevantMatchSchedule )
			{
				// Without a score for this very match, the countdown is shown. With one, its
				// status picks the state, and a status other than the three known values keeps the
				// previous actualDisplayState.
				if ( matchScore == null || matchScore.matchId != futureMatchSchedule.matchId )
				{
					actualDisplayState = DisplayState.PRE_GAME;
				}
				else
				{
					if ( TextUtils.equals( matchScore.eventStatus, MATCH_STATUS_PRE_EVENT ) )
					{
						actualDisplayState = DisplayState.PRE_GAME;
					}
					else if ( TextUtils.equals( matchScore.eventStatus, "mid-event" ) )
					{
						actualDisplayState = DisplayState.LIVE;
					}
					else if ( TextUtils.equals( matchScore.eventStatus, MATCH_STATUS_POST_EVENT ) )
					{
						actualDisplayState = DisplayState.POST_GAME;
					}
				}
			}
			else if ( pastMatchSchedule == relevantMatchSchedule )
			{
				// A past match needs a score of its own. No score, a score for another match or a
				// pre-event status all draw the no-match-data message.
				if ( matchScore == null || matchScore.matchId != pastMatchSchedule.matchId )
				{
					actualDisplayState = DisplayState.UNKNOWN;
					errorMessage = R.string.appwidget_clock_error_no_match_data;
				}
				else
				{
					if ( TextUtils.equals( matchScore.eventStatus, MATCH_STATUS_PRE_EVENT ) )
					{
						actualDisplayState = DisplayState.UNKNOWN;
						errorMessage = R.string.appwidget_clock_error_no_match_data;
					}
					else
					{
						if ( TextUtils.equals( matchScore.eventStatus, "mid-event" ) )
						{
							actualDisplayState = DisplayState.LIVE;
						}
						else if ( TextUtils.equals( matchScore.eventStatus, MATCH_STATUS_POST_EVENT ) )
						{
							actualDisplayState = DisplayState.POST_GAME;
						}
					}
				}
			}
		}
		else
		{
			// Covers both cases: no schedule received yet, and a null list from the service.
			actualDisplayState = DisplayState.LOADING;
		}

		MarketInfo.getAppWidgetClockPurchased();
	}

	/**
	 * Builds the whole RemoteViews from scratch on each call and pushes it to the service for this
	 * widget id. Purchased widgets get the full layout, and others only the promo layout. Apart
	 * from isDortmundHome, drawing only reads the state left by update().
	 */
	@Override
	public void updateView( RemoteViewsAppWidgetService service, long currentTimeMS )
	{
		if ( widgetID != AppWidgetManager.INVALID_APPWIDGET_ID )
		{
			RemoteViews views;

			ClockAppWidgetService s = ( ClockAppWidgetService ) service;
			Typeface fontReg = s.getFontRegular();
			Typeface fontBold = s.getFontBold();

			// A fresh calendar set to the tick time, so the clock and the date come from the same
			// instant.
			Calendar currentCalendar = Calendar.getInstance();
			currentCalendar.setTimeInMillis( currentTimeMS );

			String packageName = AppContext.getContext().getPackageName();
			Resources resources = AppContext.getResources();

			if ( MarketInfo.getAppWidgetClockPurchased() )
			{
				/** AppWidget Main Display --------------------------------------------------------------- */

				views = new RemoteViews( packageName, R.layout.appwidget_clock_layout );

				/** Clock */
				drawClock( views, fontReg, currentCalendar, resources );
				drawWeather( views, fontReg );

				MatchSchedule.MatchTeam opponentTeam = null;

				if ( relevantMatchSchedule != null )
				{
					// The flag starts false and flips when the home team's clubId is 2; then the
					// away team becomes the opponent whose emblem and handle are drawn. With no
					// relevant match, isDortmundHome keeps its last value and opponent stays null.
					isDortmundHome = false;
					opponentTeam = relevantMatchSchedule.homeTeam;

					// TODO android - Find a proper way to check
					if ( 2 == opponentTeam.clubId )
					{
						isDortmundHome = true;
						opponentTeam = relevantMatchSchedule.awayTeam;
					}
				}

				// Every branch draws the score row first and then one of the next, live, last or
				// error rows, each of which hides the other three.
				if ( DisplayState.PRE_GAME == actualDisplayState )
				{
					drawGameScoreAndIcons( views, fontBold, resources, opponentTeam );
					drawNextGameInfo( views, fontReg, fontBold, resources );
				}
				else if ( DisplayState.LIVE == actualDisplayState )
				{
					// A LIVE state without a usable score shows the no-match-data message instead
					// of drawLiveGameInfo, which reads matchScore.minutesElapsed.
					if ( matchScore == null || ( matchScore != null && TextUtils.equals( matchScore.eventStatus, MATCH_STATUS_PRE_EVENT ) ) )
					{
						drawGameScoreAndIcons( views, fontBold, resources, opponentTeam );
						drawErrorInfo( views, fontReg, fontBold, resources, R.string.appwidget_clock_error_no_match_data );
					}
					else
					{
						drawGameScoreAndIcons( views, fontBold, resources, opponentTeam );
						drawLiveGameInfo( views, fontReg, fontBold, resources );
					}
				}
				else if ( DisplayState.POST_GAME == actualDisplayState )
				{
					drawGameScoreAndIcons( views, fontBold, resources, opponentTeam );
					drawLastGameInfo( views, fontReg, fontBold, resources );
				}
				else if ( DisplayState.LOADING == actualDisplayState )
				{
					drawGameScoreAndIcons( views, fontBold, resources, opponentTeam );
					drawErrorInfo( views, fontReg, fontBold, resources, R.string.appwidget_clock_error_loading );
				}
				else if ( DisplayState.UNKNOWN == actualDisplayState )
				{
					drawGameScoreAndIcons( views, fontBold, resources, opponentTeam );
					drawErrorInfo( views, fontReg, fontBold, resources, errorMessage );
				}
				else
				{
					// States not matched above get the score row with the next, live and last rows
					// hidden.
					drawGameScoreAndIcons( views, fontBold, resources, opponentTeam );
					views.setViewVisibility( R.id.appwidget_next_layout, View.INVISIBLE );
					views.setViewVisibility( R.id.appwidget_live_layout, View.INVISIBLE );
					views.setViewVisibility( R.id.appwidget_last_layout, View.INVISIBLE );
				}

				/** Handle Touch Events --------------------------------------------------------------- */

				// Configuration activity
				views.setOnClickPendingIntent( R.id.appwidget_clock_background, getWidgetConfigurationLaunchPendingIntent() );

				// Opens alarm clock app
				views.setOnClickPendingIntent( R.id.appwidget_clock_time, getWidgetAlarmLaunchPendingIntent() );

				// Tapping the score area sends the score-click action, which handleSingleClick
				// turns into a view of the official app link.
				views.setOnClickPendingIntent( R.id.appwidget_clock_scores_layout, getWidgetScoreClickPendingIntent() );
			}
			else
			/** AppWidget Promo Display --------------------------------------------------------------- */
			{
				// The promo layout carries no clock or match views. Only the promo text, the home
				// icon and the unlock tap are set on it.
				views = new RemoteViews( packageName, R.layout.appwidget_clock_promo_layout );
				drawPromo( views, fontBold, resources );
			}

			service.updateAppWidget( widgetID, views );
		}
	}

	/**
	 * Passes the current settings to the configuration activity under the same extra names that
	 * updateFromIntent reads back.
	 */
	@Override
	protected void setAppWidgetValuesForConfigurationActivity( Intent intent )
	{
		intent.putExtra( "appwidgetclock24hour", getEnabled24Hour() );
		intent.putExtra( "appwidgetclockusecelsius", getUseCelsius() );
		intent.putExtra( "appwidgetclockpurchased", MarketInfo.getAppWidgetClockPurchased() );
	}

	/**
	 * Only the clock action reacts to a double tap: it opens the alarm app when Utility finds one.
	 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
	 * context, not from an activity.
	 */
	@Override
	protected void handleDoubleClick( String action )
	{
		if ( TextUtils.equals( action, "syvavo.football.appwidget.ACTION_APPWIDGET_CLOCK_CLOCK_CLICK" ) )
		{
			Intent intent = Utility.getAlarmClockLaunchIntent( AppContext.getContext() );

			if ( intent != null )
			{
				intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				AppContext.getContext().startActivity( intent );
			}
		}
	}

	/**
	 * Routes single-tap actions. The background opens configuration, the unlock view opens it with
	 * an unlock request extra, and the score area opens the official app link. The clock and
	 * weather actions start nothing here.
	 */
	@Override
	protected void handleSingleClick( String action )
	{
		if ( TextUtils.equals( action, "syvavo.football.appwidget.ACTION_APPWIDGET_CLOCK_CONFIG_CLICK" ) )
		{
			// Single-tapping on the background opens the configuration activity
			launchAppWidgetConfigurationActivity();
		}
		else if ( TextUtils.equals( action, "syvavo.football.appwidget.ACTION_APPWIDGET_CLOCK_SINGLE_CLICK" ) )
		{
			if ( useSound )
			{
			}
		}
		else if ( TextUtils.equals( action, "syvavo.football.appwidget.ACTION_APPWIDGET_CLOCK_WEATHER_CLICK" ) )
		{
			// Weather taps do nothing
		}
		else if ( TextUtils.equals( action, "syvavo.football.ACTION_APPWIDGET_CLOCK_UNLOCK" ) )
		{
			// Single-tapping on the `unlock` view opens the configuration activity
			launchAppWidgetConfigurationActivity(new RemoteViewsAppWidgetAddIntentExtras() {
				
				@Override 
				public void addExtras( Intent baseAppWidgetIntent )
				{
					// Only the value true is ever put here. It tells the configuration activity
					// that the unlock view started it.
					baseAppWidgetIntent.putExtra( "appwidgetclockrequestunlock", true );
				}
			});
		}
		else if ( TextUtils.equals( action, "syvavo.football.appwidget.ACTION_APPWIDGET_CLOCK_SCORE_CLICK" ) )
		{
			// Opens the official app link
			Intent intent = new Intent( Intent.ACTION_VIEW );
			// The link comes from a string resource, and ACTION_VIEW lets the system pick the app
			// that opens it. The new-task flag is needed for the same reason as in
			// handleDoubleClick.
			intent.setData( Uri.parse( AppContext.getResourceString( R.string.official_app_url ) ) );
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			AppContext.getContext().startActivity( intent );
		}
		
	}

	/** MediaSequencePlayer.OnMediaSequenceCompleteListener */
	@Override
	public void onMediaSequenceComplete( MediaSequencePlayer sequencePlayer )
	{
		speaking = false;
	}

	/** Internal method for drawing digits bitmap */
	protected void drawClock( RemoteViews views, Typeface font, Calendar sampleCalendar, Resources res )
	{
		// The time is centered in the 100x80 bitmap and pushed 12 px below the vertical middle (y
		// = 40 + 12 = 52). The am/pm view always receives a bitmap, and it stays blank in 24-hour
		// mode.
		String timeString = getTimeString( sampleCalendar, res );
		CustomTextBitmap clockBitmap = new CustomTextBitmap( CLOCK_BITMAP_WIDTH, CLOCK_BITMAP_HEIGHT, false );
		Rect textBounds = new Rect();
		float clockXPos = CLOCK_BITMAP_WIDTH / 2.0f;
		float clockYPos = CLOCK_BITMAP_HEIGHT / 2.0f;
		float clockYOffset = 12.0f;
		float clockTextSize = 42.4f;

		clockBitmap.setTextSize( clockTextSize );
		clockBitmap.setTextColor( Color.WHITE );
		clockBitmap.setTextAlign( Paint.Align.CENTER );
		clockBitmap.setTypeface( font );
		clockBitmap.getTextBounds( timeString, textBounds );
		clockBitmap.drawText( timeString, clockXPos, clockYPos + clockYOffset );

		// AM/PM marker, left empty in 24-hour mode
		CustomTextBitmap ampmBitmap = new CustomTextBitmap( CLOCK_AMPM_BITMAP_WIDTH, CLOCK_AMPM_BITMAP_HEIGHT, false );
		if ( enabled24Hour )
		{
			ampmBitmap.drawText( "", 0, 0 );
		}
		else
		{
			String ampmString = ( sampleCalendar.get( Calendar.AM_PM ) == Calendar.AM ) ? res.getString( R.string.appwidget_clock_am ) : res
					.getString( R.string.appwidget_clock_pm );
			// In 12-hour mode the marker is drawn small (size 16) near the left of its 30-px
			// bitmap, at x = 12 and y = 36.
			ampmBitmap.drawText( ampmString, 12.0f, 36.0f, Color.WHITE, 16.0f, Paint.Align.CENTER,
					font );
		}
		ampmBitmap.setToImageView( views, R.id.appwidget_clock_ampm );
		clockBitmap.setToImageView( views, R.id.appwidget_clock_time );
		// The alarm tap is bound on the time view here, and updateView binds the same intent again
		// after drawing.
		views.setOnClickPendingIntent( R.id.appwidget_clock_time, getWidgetAlarmLaunchPendingIntent() );

		// Draw pipe object
		float dateYOffset = clockYOffset + 4.0f;

		CustomTextBitmap pipeBitmap = new CustomTextBitmap( PIPE_BITMAP_WIDTH, PIPE_BITMAP_HEIGHT, false );
		pipeBitmap.drawText( res.getString( R.string.appwidget_clock_pipe_divider ), PIPE_BITMAP_WIDTH / 2.0f, ( PIPE_BITMAP_HEIGHT / 2.0f ) + dateYOffset, Color.WHITE, 56.0f, Paint.Align.CENTER, font );
		pipeBitmap.setToImageView( views, R.id.appwidget_clock_pipe );

		CustomTextBitmap dateBitmap = new CustomTextBitmap( DATE_BITMAP_WIDTH, DATE_BITMAP_HEIGHT, false );
		dateBitmap.drawText( getDateString( sampleCalendar, res ), DATE_BITMAP_WIDTH / 2.0f, ( DATE_BITMAP_HEIGHT / 2.0f ) + clockYOffset, Color.WHITE, 42.4f, Paint.Align.CENTER, font );
		dateBitmap.setToImageView( views, R.id.appwidget_clock_date );

	}

	/**
	 * Starts from Calendar.HOUR (0..11). In 24-hour mode a PM hour adds 12 (3 PM: 3 becomes 15;
	 * noon: 0 becomes 12), and AM keeps 0..11, so midnight is 0. In 12-hour mode, 0 becomes 12 for
	 * both midnight and noon. Hour and minute then fill the resource format.
	 */
	protected String getTimeString( Calendar calendar, Resources res )
	{
		int hour12 = calendar.get( Calendar.HOUR );
		int hourTrue24 = hour12;

		if ( enabled24Hour )
		{
			// Convert to 24-hour time for PM
			if ( calendar.get( Calendar.AM_PM ) == Calendar.PM )
			{
				hourTrue24 += 12;
				if ( hourTrue24 >= 24 )
				{
					hourTrue24 -= 12;
				}
			}

			hour12 = hourTrue24;
		}
		else if ( hour12 == 0 )
		{
			// Midnight or Noon
			hour12 = 12;
		}

		return String.format( res.getString( R.string.appwidget_clock_format ), hour12, calendar.get( Calendar.MINUTE ) );
	}

	/** Weekday name followed by day, month and two-digit year */
	protected String getDateString( Calendar calendar, Resources res )
	{
		// Monday is the starting value because the switch has no MONDAY case; every other weekday
		// replaces it.
		String date = res.getString( R.string.appwidget_clock_monday );
		switch ( calendar.get( Calendar.DAY_OF_WEEK ) )
		{
		case Calendar.SUNDAY:
			date = res.getString( R.string.appwidget_clock_sunday );
			break;
		case Calendar.TUESDAY:
			date = res.getString( R.string.appwidget_clock_tuesday );
			break;
		case Calendar.WEDNESDAY:
			date = res.getString( R.string.appwidget_clock_wednesday );
			break;
		case Calendar.THURSDAY:
			date = res.getString( R.string.appwidget_clock_thursday );
			break;
		case Calendar.FRIDAY:
			date = res.getString( R.string.appwidget_clock_friday );
			break;
		case Calendar.SATURDAY:
			date = res.getString( R.string.appwidget_clock_saturday );
			break;
		}

		// Day and month get a trailing dot, and MONTH is shifted up from its zero base; for
		// example, DATE 5 and MONTH 2 give "5." and "3.". The year is passed as its last two
		// digits (YEAR % 100).
		String day = new StringBuilder().append( calendar.get( Calendar.DATE ) ).append( "." ).toString();
		String month = new StringBuilder().append( calendar.get( Calendar.MONTH ) + 1 ).append( "." ).toString();

		return String.format( res.getString( R.string.appwidget_clock_date_format ), date, day, month, calendar.get( Calendar.YEAR ) % 100 );

	}

	/** Internal method for drawing weather bitmaps */
	protected void drawWeather( RemoteViews views, Typeface font )
	{
		// Nothing is set on either weather view while weather is null. The icon is set only once
		// updateWeatherIconBitmaps has produced one.
		if ( weather != null )
		{
			if ( weatherIconBitmap != null )
			{
				views.setImageViewBitmap( R.id.appwidget_clock_weather_condition, weatherIconBitmap );
				views.setOnClickPendingIntent( R.id.appwidget_clock_weather_condition, getWidgetWeatherPendingIntent() );
			}

			// With a known condition, also display the temperature
			if ( !TextUtils.isEmpty( weather.condition ) && !TextUtils.equals( weather.condition, "none" ) )
			{
				CustomTextBitmap weatherBitmap = new CustomTextBitmap( WEATHER_TEMP_BITMAP_WIDTH, WEATHER_TEMP_BITMAP_HEIGHT, false );
				String tempString = "";
				String unitsString = "F";
				try
				{
					// The value is clamped so it never exceeds three characters before the degree
					// sign: above 199 shows "199°" and below -99 shows "-99°". For example, 23
					// with Celsius becomes "23°" and then "23°C".
					int temperature = 0;
					if ( useCelsius )
					{
						temperature = weather.temperatureC;
						unitsString = "C";
					}
					else
					{
						temperature = weather.temperatureF;
						unitsString = "F";
					}

					if ( temperature > 199 )
					{
						tempString = "199\u00b0";
					}
					else if ( temperature < -99 )
					{
						tempString = "-99\u00b0";
					}
					else
					{
						tempString = String.format( Locale.getDefault(), "%d\u00b0", temperature );
					}
				}
				catch ( Exception ex )
				{
				}

				weatherBitmap.setTextColor( Color.WHITE );
				weatherBitmap.setTextAlign( Paint.Align.CENTER );
				weatherBitmap.setTextSize( 42.4f );
				weatherBitmap.setTypeface( font );
				weatherBitmap.drawText( tempString + unitsString, WEATHER_TEMP_BITMAP_WIDTH / 2.0f, ( WEATHER_TEMP_BITMAP_HEIGHT / 2.0f ) + 12.0f );
				weatherBitmap.setToImageView( views, R.id.appwidget_clock_weather_temperature );
				views.setOnClickPendingIntent( R.id.appwidget_clock_weather_temperature, getWidgetWeatherPendingIntent() );
			}
		}
	}

	/**
	 * Draws the score row: home score, home icon, divider, away score, away icon and the tilted
	 * abbreviations. Scores appear only in LIVE and POST_GAME, and in those states they are read
	 * straight from matchScore. The home score always goes into appwidget_clock_dortmund_score and
	 * the away score into appwidget_clock_opponent_score, whichever side the club plays on. The
	 * club's own icon is a drawable, and the opponent's is the emblem file TeamLogos reports as
	 * downloaded.
	 */
	protected void drawGameScoreAndIcons( RemoteViews views, Typeface fontBold, Resources res, MatchTeam opponent )
	{
		// Scores are only shown during and after a match
		if ( DisplayState.LIVE == actualDisplayState || DisplayState.POST_GAME == actualDisplayState )
		{
			// Draw the home score
			CustomTextBitmap scoreBitmap = new CustomTextBitmap( SCORE_BITMAP_WIDTH, SCORE_BITMAP_HEIGHT, false );
			scoreBitmap.setTextColor( Color.WHITE );
			scoreBitmap.setTextSize( 149.5f );
			scoreBitmap.setTextAlign( Paint.Align.CENTER );
			scoreBitmap.setTypeface( fontBold );

			final String homeScore = String.valueOf( matchScore.homeScore );
			// The 149.5-size digit is drawn at x = 46.5 and y = 57.5 + 51.75 = 109.25 within the
			// 115-pixel height.
			scoreBitmap.drawText( homeScore, SCORE_BITMAP_WIDTH / 2.0f, ( SCORE_BITMAP_HEIGHT / 2.0f ) + 51.75f );
			scoreBitmap.setToImageView( views, R.id.appwidget_clock_dortmund_score );
			views.setViewVisibility( R.id.appwidget_clock_dortmund_score, View.VISIBLE );
		}
		else
		{
			// INVISIBLE keeps the view's space, so the row does not shift when scores appear or
			// disappear.
			views.setViewVisibility( R.id.appwidget_clock_dortmund_score, View.INVISIBLE );
		}

		// The home icon is always available
		if ( isDortmundHome )
		{
			views.setImageViewResource( R.id.appwidget_clock_home_icon, R.drawable.appwidget_icon_dortmund );
		}
		else if ( opponent != null )
		{
			// The emblem lookup uses the opponent's clubId. When the club is away and opponent is
			// null, neither image nor visibility of the home icon is touched.
			TeamLogos.TeamEmblemInfo homeEmblemInfo = TeamLogos.getTeamEmblem( opponent.clubId );
			if ( homeEmblemInfo != null && homeEmblemInfo.downloaded )
			{
				// The emblem is read from the app files directory under the name TeamLogos gives,
				// on every redraw. If the file is missing, the icon is hidden.
				File file = new File( AppContext.getContext().getFilesDir().getAbsolutePath() + File.separator + homeEmblemInfo.filename );
				if ( file.exists() )
				{
					views.setImageViewUri( R.id.appwidget_clock_home_icon, Uri.fromFile( file ) );
					views.setViewVisibility( R.id.appwidget_clock_home_icon, View.VISIBLE );
				}
				else
				{
					views.setViewVisibility( R.id.appwidget_clock_home_icon, View.INVISIBLE );
				}
			}
			else
			{
				views.setViewVisibility( R.id.appwidget_clock_home_icon, View.INVISIBLE );
			}
		}

		// The score divider is always drawn
		{
			CustomTextBitmap scoreDividerBitmap = new CustomTextBitmap( SCORE_DIVIDER_BITMAP_WIDTH, SCORE_DIVIDER_BITMAP_HEIGHT, false );
			scoreDividerBitmap.setTextColor( Color.WHITE );
			scoreDividerBitmap.setTextSize( 149.5f );
			scoreDividerBitmap.setTextAlign( Paint.Align.CENTER );
			scoreDividerBitmap.setTypeface( fontBold );
			// The divider uses a smaller offset (28.75) than the scores, so it sits higher in the
			// same 115-pixel height.
			scoreDividerBitmap.drawText( res.getString( R.string.appwidget_clock_score_divider ), SCORE_DIVIDER_BITMAP_WIDTH / 2.0f, ( SCORE_DIVIDER_BITMAP_HEIGHT / 2.0f ) + 28.75f );
			scoreDividerBitmap.setToImageView( views, R.id.appwidget_clock_score_divider );
		}

		if ( DisplayState.LIVE == actualDisplayState || DisplayState.POST_GAME == actualDisplayState )
		{
			// Draw the away score
			CustomTextBitmap scoreBitmap = new CustomTextBitmap( SCORE_BITMAP_WIDTH, SCORE_BITMAP_HEIGHT, false );
			scoreBitmap.setTextColor( Color.WHITE );
			scoreBitmap.setTextSize( 149.5f );
			scoreBitmap.setTextAlign( Paint.Align.CENTER );
			scoreBitmap.setTypeface( fontBold );

			final String awayScore = String.valueOf( matchScore.awayScore );
			scoreBitmap.drawText( awayScore, SCORE_BITMAP_WIDTH / 2.0f, ( SCORE_BITMAP_HEIGHT / 2.0f ) + 51.75f );
			scoreBitmap.setToImageView( views, R.id.appwidget_clock_opponent_score );
			views.setViewVisibility( R.id.appwidget_clock_opponent_score, View.VISIBLE );
		}
		else
		{
			views.setViewVisibility( R.id.appwidget_clock_opponent_score, View.INVISIBLE );
		}

		if ( !isDortmundHome )
		{
			views.setImageViewResource( R.id.appwidget_clock_away_icon, R.drawable.appwidget_icon_dortmund );
		}
		else if ( opponent != null )
		{
			// Mirrors the home-icon lookup for the away slot, reading the same files-directory
			// path built from the emblem filename.
			TeamLogos.TeamEmblemInfo awayEmblemInfo = TeamLogos.getTeamEmblem( opponent.clubId );
			if ( awayEmblemInfo != null && awayEmblemInfo.downloaded )
			{
				File file = new File( AppContext.getContext().getFilesDir().getAbsolutePath() + File.separator + awayEmblemInfo.filename );
				if ( file.exists() )
				{
					views.setImageViewUri( R.id.appwidget_clock_away_icon, Uri.fromFile( file ) );
					views.setViewVisibility( R.id.appwidget_clock_away_icon, View.VISIBLE );
				}
				else
				{
					views.setViewVisibility( R.id.appwidget_clock_away_icon, View.INVISIBLE );
				}
			}
			else
			{
				views.setViewVisibility( R.id.appwidget_clock_away_icon, View.INVISIBLE );
			}
		}

		// Abbreviations are drawn in every state; the text is empty when opponent or its handle is
		// null.
		drawTeamAbbreviations( views, fontBold, res, opponent );
	}

	/**
	 * Shows the last-game row and hides the other three. All three labels are fixed resource
	 * strings, so the numbers themselves appear only in the score row.
	 */
	protected void drawLastGameInfo( RemoteViews views, Typeface fontReg, Typeface fontBold, Resources res )
	{
		views.setViewVisibility( R.id.appwidget_last_layout, View.VISIBLE );
		views.setViewVisibility( R.id.appwidget_live_layout, View.INVISIBLE );
		views.setViewVisibility( R.id.appwidget_next_layout, View.INVISIBLE );
		views.setViewVisibility( R.id.appwidget_error_layout, View.INVISIBLE );

		CustomTextBitmap subViewBitmap = new CustomTextBitmap( LASTGAME_LABEL_BITMAP_WIDTH, LASTGAME_BITMAP_HEIGHT, false );
		subViewBitmap.setTextColor( Color.BLACK );
		subViewBitmap.setTextSize( 40.5f );
		subViewBitmap.setTextAlign( Paint.Align.RIGHT );
		subViewBitmap.setTypeface( fontReg );
		// Right-aligned 5.84 px from the right edge of its 292-px bitmap, so the label ends next
		// to the divider.
		subViewBitmap.drawText( res.getString( R.string.appwidget_clock_last_game ), LASTGAME_LABEL_BITMAP_WIDTH - 5.84f, LASTGAME_BITMAP_HEIGHT / 2.0f + 13.5f );
		subViewBitmap.setToImageView( views, R.id.appwidget_last_game_label );

		subViewBitmap = new CustomTextBitmap( LASTGAME_DIVIDER_BITMAP_WIDTH, LASTGAME_BITMAP_HEIGHT, false );
		subViewBitmap.setTextColor( Color.BLACK );
		subViewBitmap.setTextSize( 54.0f );
		subViewBitmap.setTextAlign( Paint.Align.CENTER );
		subViewBitmap.setTypeface( fontReg );
		subViewBitmap.drawText( res.getString( R.string.appwidget_clock_pipe_divider ), LASTGAME_DIVIDER_BITMAP_WIDTH / 2.0f, LASTGAME_BITMAP_HEIGHT / 2.0f + 18.9f );
		subViewBitmap.setToImageView( views, R.id.appwidget_last_game_divider );

		subViewBitmap = new CustomTextBitmap( LASTGAME_LABEL_FINAL_SCORE_BITMAP_WIDTH, LASTGAME_BITMAP_HEIGHT, false );
		subViewBitmap.setTextColor( Color.BLACK );
		subViewBitmap.setTextSize( 40.5f );
		subViewBitmap.setTextAlign( Paint.Align.LEFT );
		subViewBitmap.setTypeface( fontBold );
		subViewBitmap.drawText( res.getString( R.string.appwidget_clock_last_game_final_score ), 2.52f, LASTGAME_BITMAP_HEIGHT / 2.0f + 13.5f );
		subViewBitmap.setToImageView( views, R.id.appwidget_last_game_final_score_label );
	}

	/**
	 * Shows the live row and hides the other three. matchScore must be non-null here, because the
	 * elapsed minutes come from it.
	 */
	protected void drawLiveGameInfo( RemoteViews views, Typeface fontReg, Typeface fontBold, Resources res )
	{
		views.setViewVisibility( R.id.appwidget_live_layout, View.VISIBLE );
		views.setViewVisibility( R.id.appwidget_next_layout, View.INVISIBLE );
		views.setViewVisibility( R.id.appwidget_last_layout, View.INVISIBLE );
		views.setViewVisibility( R.id.appwidget_error_layout, View.INVISIBLE );

		views.setImageViewResource( R.id.appwidget_live_game_indicator, R.drawable.appwidget_clock_live_indicator );

		CustomTextBitmap subViewBitmap = new CustomTextBitmap( LIVEGAME_LABEL_LIVE_BITMAP_WIDTH, LIVEGAME_BITMAP_HEIGHT, false );
		subViewBitmap.setTextColor( Color.BLACK );
		subViewBitmap.setTextSize( 40.5f );
		subViewBitmap.setTextAlign( Paint.Align.CENTER );
		subViewBitmap.setTypeface( fontReg );
		subViewBitmap.drawText( res.getString( R.string.appwidget_clock_live_game ), LIVEGAME_LABEL_LIVE_BITMAP_WIDTH / 2.0f, LIVEGAME_BITMAP_HEIGHT / 2.0f + 13.5f );
		subViewBitmap.setToImageView( views, R.id.appwidget_live_game_label );

		// The divider bitmap uses a literal 55-px width, equal to the other rows' divider width
		// constants.
		subViewBitmap = new CustomTextBitmap( 55, LIVEGAME_BITMAP_HEIGHT, false );
		subViewBitmap.setTextColor( Color.BLACK );
		subViewBitmap.setTextSize( 54.0f );
		subViewBitmap.setTextAlign( Paint.Align.CENTER );
		subViewBitmap.setTypeface( fontReg );
		subViewBitmap.drawText( res.getString( R.string.appwidget_clock_pipe_divider ), 55 / 2.0f, LIVEGAME_BITMAP_HEIGHT / 2.0f + 18.9f );
		subViewBitmap.setToImageView( views, R.id.appwidget_live_game_divider );

		subViewBitmap = new CustomTextBitmap( LIVEGAME_MIN_BITMAP_WIDTH, LIVEGAME_BITMAP_HEIGHT, false );
		subViewBitmap.setTextColor( Color.BLACK );
		subViewBitmap.setTextSize( 40.5f );
		subViewBitmap.setTextAlign( Paint.Align.CENTER );
		subViewBitmap.setTypeface( fontBold );
		subViewBitmap.drawText( String.valueOf( matchScore.minutesElapsed ), LIVEGAME_MIN_BITMAP_WIDTH / 2.0f, LIVEGAME_BITMAP_HEIGHT / 2.0f + 13.5f );
		subViewBitmap.setToImageView( views, R.id.appwidget_live_game_mins );

		subViewBitmap = new CustomTextBitmap( LIVEGAME_LABEL_MIN_BITMAP_WIDTH, LIVEGAME_BITMAP_HEIGHT, false );
		subViewBitmap.setTextColor( Color.BLACK );
		subViewBitmap.setTextSize( 40.5f );
		subViewBitmap.setTextAlign( Paint.Align.CENTER );
		subViewBitmap.setTypeface( fontReg );
		subViewBitmap.drawText( res.getString( R.string.appwidget_clock_live_game_min_label ), LIVEGAME_LABEL_MIN_BITMAP_WIDTH / 2.0f, LIVEGAME_BITMAP_HEIGHT / 2.0f + 13.5f );
		subViewBitmap.setToImageView( views, R.id.appwidget_live_game_mins_label );
	}

	/**
	 * Shows the countdown row and hides the others. With no future match, or one without a start
	 * time, the row is made visible but none of its images are set.
	 */
	protected void drawNextGameInfo( RemoteViews views, Typeface fontReg, Typeface fontBold, Resources res )
	{
		views.setViewVisibility( R.id.appwidget_next_layout, View.VISIBLE );
		views.setViewVisibility( R.id.appwidget_live_layout, View.INVISIBLE );
		views.setViewVisibility( R.id.appwidget_last_layout, View.INVISIBLE );
		views.setViewVisibility( R.id.appwidget_error_layout, View.INVISIBLE );

		if ( futureMatchSchedule == null )
		{
		}
		else if ( futureMatchSchedule.startTime != null )
		{
			final long scheduleTimeMS = futureMatchSchedule.startTime.getTime();
			// The countdown is measured from the wall clock rather than from the tick time passed
			// to updateView.
			final long currentTime = System.currentTimeMillis();
			// Adding one minute before the divisions rounds the minutes up. For example, 1 d 2 h
			// 30 min 20 s remaining becomes 1 d 2 h 31 min 20 s, shown as 01, 02, 31. Each
			// division keeps whole units and passes the remainder to the next smaller unit.
			long interval = scheduleTimeMS - currentTime + TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

			final long DAY_IN_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
			final long HOUR_IN_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
			final long MIN_IN_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
			final long DAYS_REMAINING = interval / DAY_IN_MS;
			interval -= ( DAYS_REMAINING * DAY_IN_MS );
			final long HOURS_REMAINING = interval / HOUR_IN_MS;
			interval -= ( HOURS_REMAINING * HOUR_IN_MS );
			final long MINUTES_REMAINING = interval / MIN_IN_MS;

			CustomTextBitmap subViewBitmap = new CustomTextBitmap( NEXTGAME_LABEL_NEXT_BITMAP_WIDTH, NEXTGAME_BITMAP_HEIGHT, false );
			subViewBitmap.setTextColor( Color.BLACK );
			subViewBitmap.setTextSize( 40.5f );
			subViewBitmap.setTextAlign( Paint.Align.CENTER );
			subViewBitmap.setTypeface( fontReg );
			subViewBitmap.drawText( res.getString( R.string.appwidget_clock_next_game ), NEXTGAME_LABEL_NEXT_BITMAP_WIDTH / 2.0f, NEXTGAME_BITMAP_HEIGHT / 2.0f + 13.5f );
			subViewBitmap.setToImageView( views, R.id.appwidget_next_game_label );

			subViewBitmap = new CustomTextBitmap( NEXTGAME_DAYS_HOURS_MINS_BITMAP_WIDTH, NEXTGAME_BITMAP_HEIGHT, false );
			subViewBitmap.setTextColor( Color.BLACK );
			subViewBitmap.setTextSize( 40.5f );
			subViewBitmap.setTextAlign( Paint.Align.CENTER );
			subViewBitmap.setTypeface( fontBold );
			// %02d pads to at least two digits, so 5 days shows as 05 and 100 or more days print
			// three digits.
			subViewBitmap.drawText( String.format("%02d", DAYS_REMAINING), NEXTGAME_DAYS_HOURS_MINS_BITMAP_WIDTH / 2.0f, NEXTGAME_BITMAP_HEIGHT / 2.0f + 13.5f );
			subViewBitmap.setToImageView( views, R.id.appwidget_next_game_days );

			subViewBitmap = new CustomTextBitmap( NEXTGAME_LABEL_DAYS_BITMAP_WIDTH, NEXTGAME_BITMAP_HEIGHT, false );
			subViewBitmap.setTextColor( Color.BLACK );
			subViewBitmap.setTextSize( 40.5f );
			subViewBitmap.setTextAlign( Paint.Align.CENTER );
			subViewBitmap.setTypeface( fontReg );
			subViewBitmap.drawText( res.getString( R.string.appwidget_clock_next_game_days ), NEXTGAME_LABEL_DAYS_BITMAP_WIDTH / 2.0f, NEXTGAME_BITMAP_HEIGHT / 2.0f + 13.5f );
			subViewBitmap.setToImageView( views, R.id.appwidget_next_game_days_label );

			CustomTextBitmap dividerBitmap = new CustomTextBitmap( NEXTGAME_DIVIDER_BITMAP_WIDTH, NEXTGAME_BITMAP_HEIGHT, false );
			dividerBitmap.setTextColor( Color.BLACK );
			dividerBitmap.setTextSize( 54.0f );
			dividerBitmap.setTextAlign( Paint.Align.CENTER );
			dividerBitmap.setTypeface( fontReg );
			dividerBitmap.drawText( res.getString( R.string.appwidget_clock_pipe_divider ), NEXTGAME_DIVIDER_BITMAP_WIDTH / 2.0f, NEXTGAME_BITMAP_HEIGHT / 2.0f + 18.9f );
			dividerBitmap.setToImageView( views, R.id.appwidget_next_game_days_hours_divider );

			subViewBitmap = new CustomTextBitmap( NEXTGAME_DAYS_HOURS_MINS_BITMAP_WIDTH, NEXTGAME_BITMAP_HEIGHT, false );
			subViewBitmap.setTextColor( Color.BLACK );
			subViewBitmap.setTextSize( 40.5f );
			subViewBitmap.setTextAlign( Paint.Align.CENTER );
			subViewBitmap.setTypeface( fontBold );
			subViewBitmap.drawText( String.format("%02d", HOURS_REMAINING), NEXTGAME_DAYS_HOURS_MINS_BITMAP_WIDTH / 2.0f, NEXTGAME_BITMAP_HEIGHT / 2.0f + 13.5f );
			subViewBitmap.setToImageView( views, R.id.appwidget_next_game_hours );

			subViewBitmap = new CustomTextBitmap( NEXTGAME_LABEL_HOURS_MINS_BITMAP_WIDTH, NEXTGAME_BITMAP_HEIGHT, false );
			subViewBitmap.setTextColor( Color.BLACK );
			subViewBitmap.setTextSize( 40.5f );
			subViewBitmap.setTextAlign( Paint.Align.CENTER );
			subViewBitmap.setTypeface( fontReg );
			subViewBitmap.drawText( res.getString( R.string.appwidget_clock_next_game_hours ), NEXTGAME_LABEL_HOURS_MINS_BITMAP_WIDTH / 2.0f, NEXTGAME_BITMAP_HEIGHT / 2.0f + 13.5f );
			subViewBitmap.setToImageView( views, R.id.appwidget_next_game_hours_label );

			// The same divider is reused between hours and minutes
			dividerBitmap.setToImageView( views, R.id.appwidget_next_game_hours_mins_divider );

			subViewBitmap = new CustomTextBitmap( NEXTGAME_DAYS_HOURS_MINS_BITMAP_WIDTH, NEXTGAME_BITMAP_HEIGHT, false );
			subViewBitmap.setTextColor( Color.BLACK );
			subViewBitmap.setTextSize( 40.5f );
			subViewBitmap.setTextAlign( Paint.Align.CENTER );
			subViewBitmap.setTypeface( fontBold );
			subViewBitmap.drawText( String.format("%02d", MINUTES_REMAINING), NEXTGAME_DAYS_HOURS_MINS_BITMAP_WIDTH / 2.0f, NEXTGAME_BITMAP_HEIGHT / 2.0f + 13.5f );
			subViewBitmap.setToImageView( views, R.id.appwidget_next_game_mins );

			subViewBitmap = new CustomTextBitmap( NEXTGAME_LABEL_HOURS_MINS_BITMAP_WIDTH, NEXTGAME_BITMAP_HEIGHT, false );
			subViewBitmap.setTextColor( Color.BLACK );
			subViewBitmap.setTextSize( 40.5f );
			subViewBitmap.setTextAlign( Paint.Align.CENTER );
			subViewBitmap.setTypeface( fontReg );
			subViewBitmap.drawText( res.getString( R.string.appwidget_clock_next_game_mins ), NEXTGAME_LABEL_HOURS_MINS_BITMAP_WIDTH / 2.0f, NEXTGAME_BITMAP_HEIGHT / 2.0f + 13.5f );
			subViewBitmap.setToImageView( views, R.id.appwidget_next_game_mins_label );
		}
	}

	/**
	 * Shows the error row with the given string resource and hides the other three rows. The
	 * 1000-px bitmap centers the text at x = 500, which leaves room for long messages.
	 */
	protected void drawErrorInfo( RemoteViews views, Typeface fontReg, Typeface fontBold, Resources res, int stringId )
	{
		views.setViewVisibility( R.id.appwidget_error_layout, View.VISIBLE );
		views.setViewVisibility( R.id.appwidget_live_layout, View.INVISIBLE );
		views.setViewVisibility( R.id.appwidget_next_layout, View.INVISIBLE );
		views.setViewVisibility( R.id.appwidget_last_layout, View.INVISIBLE );

		CustomTextBitmap subViewBitmap = new CustomTextBitmap( ERROR_LABEL_BITMAP_WIDTH, ERROR_LABEL_BITMAP_HEIGHT, false );
		subViewBitmap.setTextColor( Color.BLACK );
		subViewBitmap.setTextSize( 40.5f );
		subViewBitmap.setTextAlign( Paint.Align.CENTER );
		subViewBitmap.setTypeface( fontReg );
		subViewBitmap.drawText( res.getString( stringId ), ERROR_LABEL_BITMAP_WIDTH / 2.0f, ERROR_LABEL_BITMAP_HEIGHT / 2.0f + 13.5f );
		subViewBitmap.setToImageView( views, R.id.appwidget_error_label );
	}

	/**
	 * Rotates the canvas by ANGLE -4.5 around the bitmap center (155, 40) before drawing, so the
	 * yellow text comes out tilted. The club's fixed abbreviation comes first at home and last
	 * away, joined to the opponent's handle by " - ". With no opponent or handle, an empty string
	 * is drawn.
	 */
	protected void drawTeamAbbreviations( RemoteViews views, Typeface font, Resources res, MatchTeam opponent )
	{
		CustomTextBitmap abbreviationsBitmap = new CustomTextBitmap( TEAM_ABBRV_BITMAP_WIDTH, TEAM_ABBRV_BITMAP_HEIGHT, false );
		abbreviationsBitmap.setTypeface( font );
		abbreviationsBitmap.setTextSize( 52.8f );
		abbreviationsBitmap.setTextAlign( Paint.Align.CENTER );
		abbreviationsBitmap.setTextColor( COLOR_YELLOW );
		final float ANGLE = -4.5f;
		final float CANVAS_WIDTH_HALF = TEAM_ABBRV_BITMAP_WIDTH / 2.0f;
		final float CANVAS_HEIGHT_HALF = TEAM_ABBRV_BITMAP_HEIGHT / 2.0f;
		abbreviationsBitmap.rotate( ANGLE, CANVAS_WIDTH_HALF, CANVAS_HEIGHT_HALF );

		String text = "";

		if ( isDortmundHome )
		{
			// Dortmund first when playing at home
			if ( opponent != null && opponent.handle != null )
			{
				text = "BVB - " + opponent.handle;
			}
		}
		else
		{
			// Dortmund last when playing away
			if ( opponent != null && opponent.handle != null )
			{
				text = opponent.handle + " - BVB";
			}
		}

		abbreviationsBitmap.drawText( text, CANVAS_WIDTH_HALF, CANVAS_HEIGHT_HALF + 17.0f );
		abbreviationsBitmap.setToImageView( views, R.id.appwidget_clock_team_abbrv );
	}

	/**
	 * Draws two promo lines into one 374x114 bitmap, centered at x = 187 with y = 51.3 and y =
	 * 108.3. The home icon is forced visible with the club drawable.
	 */
	protected void drawPromo( RemoteViews views, Typeface font, Resources res )
	{
		CustomTextBitmap promoTextBitmap = new CustomTextBitmap( PROMO_TEXT_BITMAP_WIDTH, PROMO_TEXT_BITMAP_HEIGHT, false );
		promoTextBitmap.setTextColor( COLOR_YELLOW );

		// Text size is a resource-defined fraction of the bitmap height
		TypedValue promoScalar = new TypedValue();
		promoScalar.type = TypedValue.TYPE_FLOAT;
		// getValue with resolveRefs false reads the raw value into promoScalar, and getFloat
		// interprets its data as a float. The text size is that float times 114; for example, 0.25
		// gives 28.5.
		res.getValue( R.dimen.upsell_text_size, promoScalar, false );

		promoTextBitmap.setTextSize( PROMO_TEXT_BITMAP_HEIGHT * promoScalar.getFloat() );
		promoTextBitmap.setTextAlign( Paint.Align.CENTER );
		promoTextBitmap.setTypeface( font );

		final float XPOS = PROMO_TEXT_BITMAP_WIDTH / 2.0f;
		promoTextBitmap.drawText( res.getString( R.string.appwidget_clock_promo_1 ), XPOS, 45 + 6.3f );
		promoTextBitmap.drawText( res.getString( R.string.appwidget_clock_promo_2 ), XPOS, 102 + 6.3f );
		promoTextBitmap.setToImageView( views, R.id.appwidget_promo_text );

		views.setImageViewResource( R.id.appwidget_clock_home_icon, R.drawable.appwidget_icon_dortmund );
		views.setViewVisibility( R.id.appwidget_clock_home_icon, View.VISIBLE );
		// Tapping the promo text requests the unlock
		views.setOnClickPendingIntent( R.id.appwidget_promo_text, getWidgetUnlockPendingIntent() );
	}

	/** Updates the TimeOfDay values for the given time and sets isNight */
	protected void updateNight( long updateTimeMS )
	{
		// We need gps data
		double[] lastGPS = Utility.getLastGPS( AppContext.getContext() );

		// Decides isNight for the tick time, either from the hour alone or from a TimeOfDay table
		// computed for the last known GPS position.
		todCalendar.setTimeInMillis( updateTimeMS );
		final int hour = todCalendar.get( Calendar.HOUR_OF_DAY );

		// A coordinate of exactly 0.0 counts as having no position. Then hours 7 through 17 are
		// day, so 06:59 is night, 07:00 is day and 18:00 is night.
		if ( ( lastGPS[0] == 0.0 ) || ( lastGPS[1] == 0.0 ) )
		{
			// No GPS data, fall back to a fixed day time window
			if ( hour > 6 && hour < 18 )
			{
				// Daytime
				isNight = false;
			}
			else
			{
				isNight = true;
			}
		}
		else
		{
			// We have some GPS data
			tod.calculateTimeTable(( float ) lastGPS[0], ( float ) lastGPS[1]);
			// Minutes since midnight, e.g. 14:30 gives 14 * 60 + 30 = 870.
			final int currentMinutes = ( hour * 60 ) + todCalendar.get( Calendar.MINUTE );
			tod.update( currentMinutes, true );

			// Night when the main period is index 0, or mostly blending into it
			if ( ( tod.getMainIndex() == 0 ) || ( tod.getBlendIndex() == 0 && tod.getBlendAmount() > 0.5f ) )
			{
				isNight = true;
			}
			else
			{
				isNight = false;
			}

		}

	}

	/**
	 * Rebuilds weatherIconBitmap from the raw drawable picked for weather.condition and
	 * weather.isNight. The decoded image is drawn at (0,0) into a new 128x128 ARGB bitmap through
	 * a white SRC_ATOP filter, which keeps the source alpha but paints every visible pixel white.
	 * The decoded copy is then recycled. The old icon is recycled and nulled first, so a failed
	 * decode leaves no icon.
	 */
	protected void updateWeatherIconBitmaps()
	{
		if ( weatherIconBitmap != null )
		{
			weatherIconBitmap.recycle();
		}
		weatherIconBitmap = null;
		if ( weather != null )
		{
			Bitmap bitmap = null;
			boolean fileLoaded = false;

			final int resId = getResIDForWeatherCondition( weather.condition, weather.isNight );
			InputStream inputStream = AppContext.openResourceRaw( resId );

			try
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				// inDither false asks the decoder not to dither the image.
				options.inDither = false;
				bitmap = BitmapFactory.decodeStream( inputStream, null, options );
				fileLoaded = true;
			}
			catch ( Exception e )
			{
			}
			finally
			{
				try
				{
					// The stream is closed in finally so the raw resource is released whether or
					// not decoding threw.
					inputStream.close();
				}
				catch ( Exception e )
				{
					SysLog.writeD( " - ERROR: failed at BitmapFactory.decodeStream!" );
				}
			}

			if ( fileLoaded )
			{
				Paint bitmapPaint = new Paint();
				weatherIconBitmap = Bitmap.createBitmap( WEATHER_ICON_BITMAP_WIDTH, WEATHER_ICON_BITMAP_HEIGHT, Bitmap.Config.ARGB_8888 );
				Canvas bitmapCanvas = new Canvas( weatherIconBitmap );

				bitmapPaint.setColorFilter( new PorterDuffColorFilter( Color.WHITE, PorterDuff.Mode.SRC_ATOP ) );
				bitmapCanvas.drawBitmap( bitmap, 0, 0, bitmapPaint );
				bitmap.recycle();
			}
		}
	}

	/** Fetches any upcoming, relevant, timely match data. */
	public synchronized MatchSchedule getClosestMatchSchedule( long currentTimeMS, List<MatchSchedule> schedules )
	{
		// Returns the earliest-starting match whose start plus 12 hours is still after
		// currentTimeMS, or null for a null or empty list. For example, given a match that started
		// 3 h ago and one in 2 days, the first wins because its window is open and it starts
		// earlier. Every entry needs a non-null startTime.
		final Date now = new Date();
		now.setTime( currentTimeMS );
		MatchSchedule match = null;

		if ( schedules != null && schedules.size() > 0 )
		{
			MatchSchedule schedule = null;

			for ( MatchSchedule s : schedules )
			{
				// A match stays relevant for DISPLAY_SCORE_AFTER_MATCH_HOURS after its start
				Date matchTime = new Date( s.startTime.getTime() + DISPLAY_SCORE_AFTER_MATCH_MS );
				if ( matchTime.after( now ) )
				{
					if ( schedule == null )
					{
						schedule = s;
					}
					else
					{
						if ( s.startTime.before( schedule.startTime ) )
						{
							schedule = s;
						}
					}
				}
			}

			if ( schedule != null )
			{
				match = schedule;
			}
		}

		return match;
	}

	/** Populates the Past/Future match schedules */
	public synchronized void updateMatchSchedules( long currentTimeMillis, List<MatchSchedule> matchSchedules )
	{
		// Makes a single pass over the list. Matches starting at or before currentTimeMillis
		// compete for the latest start, and the rest compete for the earliest. With equal start
		// times the earlier list entry stays, since the comparisons are strict. Null entries and
		// entries without a start time are skipped.
		MatchSchedule mostRecentMatch = null;
		MatchSchedule upcomingMatch = null;

		if ( matchSchedules != null )
		{
			for ( MatchSchedule ms : matchSchedules )
			{
				if ( ms == null || ms.startTime == null )
				{
					continue;
				}
				// A match starting exactly at the current time already counts as past.
				if ( ms.startTime.getTime() <= currentTimeMillis )
				{
					if ( mostRecentMatch == null )
					{
						mostRecentMatch = ms;
					}
					else if ( ms.startTime.getTime() > mostRecentMatch.startTime.getTime() )
					// Greater-than: it must have been more recent
					{
						mostRecentMatch = ms;
					}
				}
				else
				{
					if ( upcomingMatch == null )
					{
						upcomingMatch = ms;
					}
					else if ( ms.startTime.getTime() < upcomingMatch.startTime.getTime() )
					// Less-than: it must have been earlier
					{
						upcomingMatch = ms;
					}
				}
			}

			// Either may be null
			pastMatchSchedule = mostRecentMatch;
			futureMatchSchedule = upcomingMatch;

			// See if we have logos for future/past, pull them if not
			if ( pastMatchSchedule != null )
			{
				// The opponent is the away team when the home clubId is 2, otherwise the home
				// team, matching updateView. A download starts only while TeamLogos has no
				// downloaded entry for that club.
				MatchTeam opponentTeam = ( pastMatchSchedule.homeTeam.clubId == 2 ) ? pastMatchSchedule.awayTeam : pastMatchSchedule.homeTeam;
				TeamLogos.TeamEmblemInfo opponentEmblem = TeamLogos.getTeamEmblem( opponentTeam.clubId );

				if ( opponentEmblem == null || !opponentEmblem.downloaded )
				{
					TeamLogos.downloadEmblem( new TeamLogos.TeamEmblemInfo( opponentTeam.clubId, opponentTeam.emblemMedium, opponentTeam.getIconFilename() ) );
				}
			}

			if ( futureMatchSchedule != null )
			{
				// Same emblem check as for the past match, applied to the upcoming one so its logo
				// can be ready before kick-off.
				MatchTeam opponentTeam = ( futureMatchSchedule.homeTeam.clubId == 2 ) ? futureMatchSchedule.awayTeam : futureMatchSchedule.homeTeam;
				TeamLogos.TeamEmblemInfo opponentEmblem = TeamLogos.getTeamEmblem( opponentTeam.clubId );

				if ( opponentEmblem == null || !opponentEmblem.downloaded )
				{
					TeamLogos.downloadEmblem( new TeamLogos.TeamEmblemInfo( opponentTeam.clubId, opponentTeam.emblemMedium, opponentTeam.getIconFilename() ) );
				}
			}

		}
		
	}

	/** Subscribe to a live feed for real-time match scores. */
	protected void subscribeToMatchFeed( ClockAppWidgetService s, MatchSchedule m )
	{
		// The id is marked subscribed right after the service call, so update() does not ask again
		// on the next tick. The flag does not depend on anything the service reports.
		if ( m != null )
		{
			SysLog.writeV( "CLOCK: SCORE: Subscribing to score feed (" + m.matchId + ")" );
			s.scoreSubscribe( m );
			subscribedToMatchScore.put( m.matchId, true );
		}
	}
	
	protected void unsubscribeFromMatchFeed( ClockAppWidgetService s, MatchSchedule m )
	{
		if ( m != null )
		{
			// Stores false rather than removing the key; both read the same through get(id,
			// false).
			SysLog.writeV( "CLOCK: SCORE: Unsubscribing from score feed (" + m.matchId + ")" );
			s.scoreUnsubscribe( m.matchId );
			subscribedToMatchScore.put( m.matchId, false );
		}
	}
	
	/** Returns a weekday string in English, e.g. MONDAY */
	protected String getWeekdayString( Calendar calendar )
	{
		// Uppercase English day names, independent of locale. A DAY_OF_WEEK outside the seven
		// constants yields an empty string.
		String weekDayString = "";
		switch ( calendar.get( Calendar.DAY_OF_WEEK ) )
		{
		case Calendar.MONDAY:
			weekDayString = "MONDAY";
			break;
		case Calendar.TUESDAY:
			weekDayString = "TUESDAY";
			break;
		case Calendar.WEDNESDAY:
			weekDayString = "WEDNESDAY";
			break;
		case Calendar.THURSDAY:
			weekDayString = "THURSDAY";
			break;
		case Calendar.FRIDAY:
			weekDayString = "FRIDAY";
			break;
		case Calendar.SATURDAY:
			weekDayString = "SATURDAY";
			break;
		case Calendar.SUNDAY:
			weekDayString = "SUNDAY";
			break;
		}
		return weekDayString;
	}

	protected String getDateString( Calendar calendar )
	{
		// English "MON d yyyy" form built from the zero-based Calendar.MONTH (0 is JAN) and
		// formatted with Locale.ENGLISH; for example, MONTH 2 and day 5 start with "MAR 5". A
		// month outside 0..11 leaves the name empty.
		String monthString = "";
		switch ( calendar.get( Calendar.MONTH ) )
		{
		case 0:
			monthString = "JAN";
			break;
		case 1:
			monthString = "FEB";
			break;
		case 2:
			monthString = "MAR";
			break;
		case 3:
			monthString = "APR";
			break;
		case 4:
			monthString = "MAY";
			break;
		case 5:
			monthString = "JUN";
			break;
		case 6:
			monthString = "JUL";
			break;
		case 7:
			monthString = "AUG";
			break;
		case 8:
			monthString = "SEP";
			break;
		case 9:
			monthString = "OCT";
			break;
		case 10:
			monthString = "NOV";
			break;
		case 11:
			monthString = "DEC";
			break;
		}

		final int dayOfMonth = calendar.get( Calendar.DAY_OF_MONTH );
		final int year = calendar.get( Calendar.YEAR );
		// TODO: locale should reflect user's location. Have a look at DateFormat.getDateInstance()
		return String.format( Locale.ENGLISH, "%s %d %d", monthString, dayOfMonth, year );
	}

	protected int getResIDForWeatherCondition( String condition, boolean isNight )
	{
		// Matches the lowercased condition exactly against known words. Sunny, partly cloudy,
		// cloudy and storm have night variants; rain, overcast, snow, icy and thunderstorm do not;
		// mist uses the fog drawable. Null, empty and unknown text all map to the none drawable.
		int resID = R.drawable.appwidget_weather_condition_none;
		String lowerCondition = "";
		if ( condition != null )
		{
			// Locale.ENGLISH keeps lowercasing stable under locales with special case rules, such
			// as the Turkish dotted I.
			lowerCondition = condition.toLowerCase( Locale.ENGLISH );
		}

		if ( lowerCondition.contentEquals( "sunny" ) )
		{
			if ( isNight )
			{
				resID = R.drawable.appwidget_weather_condition_fair_night;
			}
			else
			{
				resID = R.drawable.appwidget_weather_condition_fair;
			}
		}
		else if ( lowerCondition.contentEquals( "rain" ) )
		{
			resID = R.drawable.appwidget_weather_condition_rain;
		}
		else if ( lowerCondition.contentEquals( "overcast" ) )
		{
			resID = R.drawable.appwidget_weather_condition_overcast;
		}
		else if ( lowerCondition.contentEquals( "partly cloudy" ) )
		{
			if ( isNight )
			{
				resID = R.drawable.appwidget_weather_condition_partlycloudy_night;
			}
			else
			{
				resID = R.drawable.appwidget_weather_condition_partlycloudy;
			}
		}
		else if ( lowerCondition.contentEquals( "cloudy" ) )
		{
			if ( isNight )
			{
				resID = R.drawable.appwidget_weather_condition_mostlycloudy_night;
			}
			else
			{
				resID = R.drawable.appwidget_weather_condition_mostlycloudy;
			}
		}
		else if ( lowerCondition.contentEquals( "snow" ) )
		{
			resID = R.drawable.appwidget_weather_condition_snow;
		}
		else if ( lowerCondition.contentEquals( "icy" ) )
		{
			resID = R.drawable.appwidget_weather_condition_icy;
		}
		else if ( lowerCondition.contentEquals( "storm" ) )
		{
			if ( isNight )
			{
				resID = R.drawable.appwidget_weather_condition_storm_night;
			}
			else
			{
				resID = R.drawable.appwidget_weather_condition_storm;
			}
		}
		else if ( lowerCondition.contentEquals( "thunderstorm" ) )
		{
			resID = R.drawable.appwidget_weather_condition_thunderstorm;
		}
		else if ( lowerCondition.contentEquals( "mist" ) )
		{
			resID = R.drawable.appwidget_weather_condition_fog;
		}
		return resID;
	}

	/** Launches the widget configuration activity */
	protected PendingIntent getWidgetConfigurationLaunchPendingIntent()
	{
		// Each of these getters wraps one action string through getAppWidgetClickIntent. The
		// strings must match the ones tested in handleSingleClick and handleDoubleClick, or taps
		// are ignored.
		return getAppWidgetClickIntent( "syvavo.football.appwidget.ACTION_APPWIDGET_CLOCK_CONFIG_CLICK" );
	}

	/** Launches the system alarm clock activity for Android */
	protected PendingIntent getWidgetAlarmLaunchPendingIntent()
	{
		return getAppWidgetClickIntent( "syvavo.football.appwidget.ACTION_APPWIDGET_CLOCK_CLOCK_CLICK" );
	}

	/** Click intent for the weather views */
	protected PendingIntent getWidgetWeatherPendingIntent()
	{
		return getAppWidgetClickIntent( "syvavo.football.appwidget.ACTION_APPWIDGET_CLOCK_WEATHER_CLICK" );
	}

	protected PendingIntent getWidgetUnlockPendingIntent()
	{
		return getAppWidgetClickIntent( "syvavo.football.ACTION_APPWIDGET_CLOCK_UNLOCK" );
	}
	
	protected PendingIntent getWidgetScoreClickPendingIntent()
	{
		return getAppWidgetClickIntent( "syvavo.football.appwidget.ACTION_APPWIDGET_CLOCK_SCORE_CLICK" );
	}	
}
