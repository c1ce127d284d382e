package syvavo.football.appwidget.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.ImageView;

import syvavo.dortmund.R;

import standin.StandInServer;

import valrarix._engine30.AppContext;
import syvavo.football.datafeed.SoccerDataFeed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowView;

/** The clock widget as a home screen shows it, fed by the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ClockAppWidgetTest.TextCanvas.class, ClockAppWidgetTest.UriImageView.class })
public class ClockAppWidgetTest {

	/** Keeps the text drawn into a bitmap in that bitmap's description, as "[text]". */
	@Implements(Canvas.class)
	public static class TextCanvas extends ShadowLegacyCanvas {
		@Implementation
		@Override
		protected void drawText(String text, float x, float y, Paint paint) {
			// The super call keeps the legacy canvas behaviour; the appended text is what text()
			// reads back.
			super.drawText(text, x, y, paint);
			appendDescription("[" + text + "]");
		}
	}

	/** Keeps the URI an image view is given; the host's file decoding is not there. */
	@Implements(ImageView.class)
	public static class UriImageView extends ShadowView {
		/**
		 * The last URI given; the emblem test compares it with the saved icon file.
		 */
		Uri uri;

		@Implementation
		protected void setImageURI(Uri uri) {
			this.uri = uri;
		}
	}

	private static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;

	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	private Application app;
	private StandInServer server;
	private ServiceController<ClockAppWidgetService> service;
	private int widgetId;
	// Kept so tearDown can restore it, since setUp replaces the JVM-wide default.
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppContext.setContext(app);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(51.49);
		fix.setLongitude(7.45);
		fix.setTime(System.currentTimeMillis());
		// The network provider is enabled with a last known position, so a position is available
		// without waiting for location updates.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		// Local time is in the 15 o'clock hour, so 12- and 24-hour forms differ.
		int hour = (15 - Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
		// Offsets above 14 hours become negative, which keeps the offset within -9..+14: 19
		// becomes -5, so GMT 20 plus -5 is local 15, and 6 stays, so GMT 9 plus 6 is local 15.
		TimeZone.setDefault(new SimpleTimeZone((hour > 14 ? hour - 24 : hour) * (int)HOUR, "Test"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		if (server != null) {
			server.stop();
		}
		// Lets queued main-looper work finish before the feed subscription is removed and the
		// service destroyed.
		idle();
		if (service != null) {
			SoccerDataFeed.unsubscribeFeed(service.get(), 5, null);
			service.destroy();
		}
	}

	private void write(String path, String json) throws Exception {
		File file = new File(data.getRoot(), path);
		file.getParentFile().mkdirs();
		// Single quotes are turned into double quotes, so the JSON can be written in Java strings
		// without escapes; a value therefore cannot contain an apostrophe.
		Files.write(file.toPath(), json.replace('\'', '"').getBytes("UTF-8"));
	}

	private static String team(int club, String name, String alignment) {
		// The team id is the club id plus 100, for example 107 for club 7; the medium emblem URL
		// ends in emblems/<club>.png, a file the emblem test writes into the served folder.
		return "{'id':" + (club + 100) + ",'name':'" + name + "','alignment':'" + alignment + "','club':{'id':" + club
				+ ",'emblem':{'medium':'https://feeds.example/emblems/" + club + ".png','small':'s.png','mini':'x.png'}}}";
	}

	/** A Dortmund home match against club 7, starting at the given time. */
	private void schedule(int matchId, long start) throws Exception {
		// The Z pattern writes the numeric offset, so the start instant is exact whatever default
		// zone setUp chose.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		// The schedule is always for club 2, with club 2 at home against club 7.
		write("api/clubs/2/current_seasons/schedule", "{'data':[{'id':" + matchId + ",'tournament':{'id':1},"
				+ "'site':{'city':'Dortmund','name':'Stadion'},'start_date_time':'" + format.format(new Date(start))
				+ "','teams':[" + team(2, "Borussia Dortmund", "home") + "," + team(7, "Mainz", "away") + "]}]}");
	}

	private void score(int matchId, String status, int home, int away, int minute) throws Exception {
		write("api/matches/" + matchId + "/score", "{'match_id':" + matchId + ",'event_status':'" + status
				+ "','home_score':" + home + ",'away_score':" + away + ",'minutes_elapsed':" + minute + "}");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		// Up to 1000 rounds of idling plus 10 ms of real sleep, about ten seconds in all, because
		// the feed results come in off the main thread and reach the main looper only as it idles.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		// Fails with the condition's final value if it never became true.
		assertTrue(condition.getAsBoolean());
	}

	/** Binds a widget, sends the update broadcast and starts the service the provider asked for. */
	private void startWidget(boolean purchased) throws Exception {
		// The purchase flag is set before the broadcast, so the first render already chooses
		// between the promo and the clock.
		app.getSharedPreferences("WallpaperPrefs", 0).edit().putBoolean("pref_appwidgetclock_purchased", purchased).commit();
		write("api/weather", "{'condition':'sunny','is_night':false,'temperature_c':21,'temperature_f':70}");
		// Started only after the files it serves are written: the weather file here, and the match
		// files before this method is called.
		server = StandInServer.start(data.getRoot());
		// The host starts with the promo layout, which the service's updates replace.
		widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ClockAppWidgetProvider.class, R.layout.appwidget_clock_promo_layout);
		// setClass aims the broadcast at this provider only.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, ClockAppWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId }));
		idle();
		// The first started service is the one the provider asked for; it gets start id 1, and
		// later deliveries get id 2.
		service = Robolectric.buildService(ClockAppWidgetService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		deliver();
	}

	/** Hands the service the start intents sent to it since, as Android does. */
	private void deliver() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// Calls onStartCommand directly; intents started during the call are picked up by this
			// same loop.
			service.get().onStartCommand(intent, 0, 2);
		}
	}

	/** Waits for the feeds, then lets the service's 5 s loop redraw the widget. */
	private void feedsArrived() throws Exception {
		// Both the weather and a non-empty schedule must be in before the tick, or the redraw
		// would still lack data.
		waitFor(() -> service.get().getWeather() != null && !service.get().getMatchSchedules().isEmpty());
		tick();
	}

	private void tick() {
		// Five seconds of looper time is one turn of the service's redraw loop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	private View view(int id) {
		// Looks up the host's current view, so it returns null when the drawn layout lacks that
		// id.
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(id);
	}

	/** The texts drawn into the image view's bitmap, each as "[text]". */
	private String text(int id) {
		Drawable drawable = ((ImageView)view(id)).getDrawable();
		return shadowOf(((BitmapDrawable)drawable).getBitmap()).getDescription();
	}

	private static String local(String pattern, long time) {
		// Uses the default zone set in setUp and the US locale, bracketed the same way the canvas
		// description is.
		return "[" + new SimpleDateFormat(pattern, Locale.US).format(new Date(time)) + "]";
	}

	@Test
	public void showsTimeDateWeatherTeamsAndCountdown() throws Exception {
		File emblem = new File(data.getRoot(), "emblems/7.png");
		emblem.getParentFile().mkdirs();
		// A 4x4 PNG at the path named by club 7's emblem URL, so the download has a file to fetch.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", emblem);
		// The start is 2 days, 3 hours, 20 minutes and 30 seconds ahead, cut to whole seconds
		// because the schedule format has none finer. The extra 30 s keeps the countdown at 02,
		// 03, 21 though a few seconds pass first, with the partial minute counted as a whole one.
		schedule(1001, (System.currentTimeMillis() + 2 * DAY + 3 * HOUR + 20 * MIN + 30000) / 1000 * 1000);
		// Maps club 7 to its handle, which appears in the team abbreviation line.
		write("api/clubs/index", "{'data':[{'id':7,'handle':'MAI'}]}");
		AtomicBoolean emblemsTold = new AtomicBoolean();
		TeamLogos.registerListener(() -> emblemsTold.set(true));
		startWidget(true);
		// before and after bracket the render, so the time check passes even if a minute turns
		// over meanwhile.
		long before = System.currentTimeMillis();
		feedsArrived();
		long after = System.currentTimeMillis();

		String time = text(R.id.appwidget_clock_time);
		assertTrue(time, time.contains(local("H:mm", before)) || time.contains(local("H:mm", after)));
		// In 24-hour mode the am/pm text is drawn empty.
		assertTrue(text(R.id.appwidget_clock_ampm).contains("[]"));
		String date = text(R.id.appwidget_clock_date);
		assertTrue(date, date.contains(local("EEE d.M.yy", before)) || date.contains(local("EEE d.M.yy", after)));
		// 21 comes from temperature_c in the weather file.
		assertTrue(text(R.id.appwidget_clock_weather_temperature).contains("[21\u00b0C]"));
		assertTrue(text(R.id.appwidget_clock_team_abbrv).contains("[BVB - MAI]"));
		assertEquals(View.VISIBLE, view(R.id.appwidget_next_layout).getVisibility());
		assertTrue(text(R.id.appwidget_next_game_days).contains("[02]"));
		assertTrue(text(R.id.appwidget_next_game_hours).contains("[03]"));
		assertTrue(text(R.id.appwidget_next_game_mins).contains("[21]"));

		// The opponent's emblem, once fetched, stays through later redraws and a rebuilt host view.
		waitFor(() -> TeamLogos.getTeamEmblem(7) != null && TeamLogos.getTeamEmblem(7).downloaded);
		assertTrue(emblemsTold.get());
		tick();
		tick();
		shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
		// The emblem is stored as icon_7 in the app's files and given to the image view by URI,
		// and this holds even after the host view is rebuilt.
		assertEquals(Uri.fromFile(new File(app.getFilesDir(), "icon_7")), ((UriImageView)Shadow.extract(view(R.id.appwidget_clock_away_icon))).uri);
	}

	/** Taps a view of the widget; the host starts the service the tap's PendingIntent names. */
	private void tap(int id) {
		// The click fires the view's PendingIntent, which queues a service start.
		view(id).performClick();
		deliver();
		service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
	}

	@Test
	public void liveMatchShowsScoreAndMinute() throws Exception {
		// The match started 40 minutes ago, but the score feed says 67 minutes, and the widget
		// shows the feed's 67 rather than the elapsed time.
		schedule(1002, System.currentTimeMillis() - 40 * MIN);
		score(1002, "mid-event", 2, 1, 67);
		startWidget(true);
		feedsArrived();
		waitFor(() -> service.get().getMatchScore(1002) != null);
		tick();

		assertEquals(View.VISIBLE, view(R.id.appwidget_live_layout).getVisibility());
		assertTrue(text(R.id.appwidget_clock_dortmund_score).contains("[2]"));
		assertTrue(text(R.id.appwidget_clock_opponent_score).contains("[1]"));
		assertTrue(text(R.id.appwidget_live_game_mins).contains("[67]"));
	}

	@Test
	public void finishedMatchShowsLastGame() throws Exception {
		// Three hours after the start, with a post-event status, the match counts as the last
		// game.
		schedule(1003, System.currentTimeMillis() - 3 * HOUR);
		score(1003, "post-event", 0, 3, 90);
		startWidget(true);
		feedsArrived();
		waitFor(() -> service.get().getMatchScore(1003) != null);
		tick();

		assertEquals(View.VISIBLE, view(R.id.appwidget_last_layout).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.appwidget_live_layout).getVisibility());
		assertTrue(text(R.id.appwidget_last_game_label).contains("[LAST GAME]"));
		// 3 is the away score, and club 7 plays away, so it is the opponent's.
		assertTrue(text(R.id.appwidget_clock_opponent_score).contains("[3]"));
	}

	@Test
	public void noMatchDataShowsErrorStrip() throws Exception {
		// The match started an hour ago but no score file is written, so no score arrives and the
		// error strip replaces the countdown.
		schedule(1004, System.currentTimeMillis() - HOUR);
		startWidget(true);
		feedsArrived();

		assertEquals(View.VISIBLE, view(R.id.appwidget_error_layout).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.appwidget_next_layout).getVisibility());
		assertTrue(text(R.id.appwidget_error_label).contains("[No match data available]"));
	}

	@Test
	public void withoutPurchaseShowsPromo() throws Exception {
		schedule(1005, System.currentTimeMillis() + DAY);
		startWidget(false);
		feedsArrived();

		// The promo is drawn as two strings, one per line.
		assertTrue(text(R.id.appwidget_promo_text).contains("[TAP TO][UNLOCK]"));
		// The promo layout has no time view at all.
		assertEquals(null, view(R.id.appwidget_clock_time));
		tap(R.id.appwidget_promo_text);
		Intent configuration = shadowOf(app).getNextStartedActivity();
		assertEquals(ClockAppWidgetConfigurationActivity.class.getName(), configuration.getComponent().getClassName());
		assertTrue(configuration.getBooleanExtra("appwidgetclockrequestunlock", false));
	}

	@Test
	public void doubleTapOnTimeOpensAlarmClock() throws Exception {
		schedule(1006, System.currentTimeMillis() + DAY);
		startWidget(true);
		feedsArrived();

		// Two clicks with no looper time between them fall within one double-click window.
		view(R.id.appwidget_clock_time).performClick();
		view(R.id.appwidget_clock_time).performClick();
		deliver();
		assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void tapOnScoreOpensOfficialAppUrl() throws Exception {
		schedule(1007, System.currentTimeMillis() + DAY);
		startWidget(true);
		feedsArrived();

		tap(R.id.appwidget_clock_scores_layout);
		Intent browse = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(app.getString(R.string.official_app_url), browse.getDataString());
	}

	@Test
	public void configurationChoicesReachWidget() throws Exception {
		schedule(1008, System.currentTimeMillis() + DAY);
		startWidget(true);
		feedsArrived();

		// Tapping the background opens the configuration activity, which is then built from that
		// same intent.
		tap(R.id.appwidget_clock_background);
		ClockAppWidgetConfigurationActivity settings = Robolectric.buildActivity(ClockAppWidgetConfigurationActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		((CheckBoxPreference)settings.findPreference("appwidgetclock24hour")).setChecked(false);
		((CheckBoxPreference)settings.findPreference("appwidgetclockusecelsius")).setChecked(false);
		long before = System.currentTimeMillis();
		// OK sends the choices to the service, and deliver hands them over, so the widget redraws
		// without waiting for a tick.
		settings.findViewById(R.id.baseappwidget_configurationactivity_ok_button).performClick();
		deliver();
		long after = System.currentTimeMillis();

		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		String time = text(R.id.appwidget_clock_time);
		assertTrue(time, time.contains(local("h:mm", before)) || time.contains(local("h:mm", after)));
		// PM, because setUp made the local hour 15.
		assertTrue(text(R.id.appwidget_clock_ampm).contains("[PM]"));
		// 70 comes from temperature_f in the weather file.
		assertTrue(text(R.id.appwidget_clock_weather_temperature).contains("[70°F]"));
	}
}
