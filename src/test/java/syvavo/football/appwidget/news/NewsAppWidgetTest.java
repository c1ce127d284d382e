/*
 * Robolectric tests of the news widget from feed to screen: setUp writes the feed index, the three
 * network feeds, a photo's image list and a JPEG into a temporary folder and starts StandInServer
 * on it, so the retriever's requests get those files back. Each test places widget 1 and binds the
 * row factory; awaitDelivery then waits for the feed, reloads the rows and replays the service
 * intents the app started, as a host would. Rows are checked by reading the actions stored in
 * their RemoteViews. tearDown destroys the service and every DataRetriever still registered.
 */
package syvavo.football.appwidget.news;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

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
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;
import syvavo.dortmund.R;
import syvavo.football.appwidget.RemoteViewsAppWidgetRemoteViewsFactory;
import syvavo.football.appwidget.WidgetHost;
import syvavo.football.market.PromoActivity;
import valrarix._datafeed.DataFeed;
import valrarix._datafeed.DataRetriever;

@RunWith(RobolectricTestRunner.class)
public class NewsAppWidgetTest {
	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	private Application app;
	private ShadowAppWidgetManager widgets;
	private StandInServer server;
	private ServiceController<NewsAppWidgetService> controller;
	private NewsAppWidgetService service;
	private int startId = 1;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// socialfeeds.json is the index: each network key lists a feed URL whose path matches one
		// of the files written below.
		put("socialfeeds.json", "{'Twitter':[{'url':'https://feeds.example/news/twitter.json'}],"
				+ "'Instagram':[{'url':'https://feeds.example/news/instagram.json'}],'FB':[{'url':'https://feeds.example/news/facebook.json'}]}");
		put("news/twitter.json", "[" + tweet("5", "Kick-off", "Sat Aug 10 12:00:00 +0000 2013") + "]");
		put("news/facebook.json", "[{'id':'1_2','message':'Photo','created_time':'2013-08-11T12:00:00+0000','type':'photo','object_id':'77',"
				+ "'link':'https://fb.example/1_2','from':{'name':'BVB FB','picture':'https://feeds.example/p/fb.png'}}]");
		// The file named 77 answers the Facebook post's object_id lookup; its single image points
		// at photo.jpg, which is written next.
		put("77", "{'images':[{'source':'https://graph.facebook.com/photo.jpg','width':400,'height':300}]}");
		put("news/instagram.json", "[{'id':'9','created_time':'1376000000','caption':{'text':'Training'},'link':'instagram://media?id=9',"
				+ "'user':{'username':'bvb09','full_name':'BVB IG','profile_picture':'https://feeds.example/p/ig.png'}}]");
		// A 40 by 30 JPEG; the listing test decodes the downloaded copy and expects its height of
		// 30.
		FileOutputStream photo = new FileOutputStream(new File(data.getRoot(), "photo.jpg"));
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		photo.close();
		server = StandInServer.start(data.getRoot());
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
		// Robolectric's list host (ShadowRemoteViewsAdapter) makes a service of its own for the list and never
		// destroys it; its feed subscription ends here, so each test starts with no retriever.
		List<DataRetriever> running = ReflectionHelpers.getStaticField(DataFeed.class, "retrievers");
		for (DataRetriever retriever : running) {
			retriever.destroy();
		}
		running.clear();
		server.stop();
	}

	private static String tweet(String id, String text, String time) {
		return "{'id_str':'" + id + "','text':'" + text + "','created_at':'" + time
				+ "','user':{'name':'BVB','screen_name':'bvb','profile_image_url':'https://feeds.example/p/tw.png'}}";
	}

	private void put(String path, String text) throws Exception {
		File file = new File(data.getRoot(), path);
		file.getParentFile().mkdirs();
		// Single quotes are swapped for double quotes so the JSON can be written inline without
		// escapes, and parent folders such as news are created first.
		Files.write(file.toPath(), text.replace('\'', '"').getBytes("UTF-8"));
	}

	private void purchase(boolean purchased) {
		// The widget reads this flag from the WallpaperPrefs file to choose between the list and
		// the promo.
		app.getSharedPreferences("WallpaperPrefs", 0).edit().putBoolean("pref_appwidgetsocial_purchased", purchased).commit();
	}

	private static void idle() {
		// Runs the tasks queued on the paused main looper, so work posted by the service is done
		// before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Binds widget 1, sends the provider the update broadcast and starts the service it asks for, as Android does. */
	private void place() {
		controller = WidgetHost.place(NewsAppWidgetProvider.class, NewsAppWidgetService.class, 1);
		service = controller.get();
	}

	/** The host part: each service intent the app started reaches the service. */
	private void deliverStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			deliver(intent);
		}
	}

	private void deliver(Intent intent) {
		// Each call gets a new start id, counting up from 1, as successive commands would.
		service.onStartCommand(intent, 0, startId++);
		idle();
	}

	/** The row factory the widget's list binds to */
	private RemoteViewsAppWidgetRemoteViewsFactory factory() {
		RemoteViewsAppWidgetRemoteViewsFactory factory = (RemoteViewsAppWidgetRemoteViewsFactory) service.onGetViewFactory(
				new Intent(app, NewsAppWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
		// The factory needs onCreate before any count or row is read, as a list host would call
		// it.
		factory.onCreate();
		return factory;
	}

	/** Waits (bounded) for a feed delivery, then does the host's part: the list reloads, the update intents arrive. */
	private void awaitDelivery(RemoteViewsAppWidgetRemoteViewsFactory factory) throws Exception {
		Intent update = null;
		// Polls every 10 ms for at most 1000 rounds, about 10 seconds. The feed arrives while the
		// test sleeps, and its result reaches the service through the main looper, so each round
		// idles the looper before looking for the update intent.
		for (int i = 0; i < 1000 && update == null; i++) {
			Thread.sleep(10);
			idle();
			update = shadowOf(app).getNextStartedService();
		}
		assertNotNull("the feed was delivered", update);
		// The list is reloaded first so that rows read afterwards show the new feed; then the
		// update intent, and anything it starts, is delivered.
		factory.onDataSetChanged();
		deliver(update);
		deliverStartedServices();
	}

	/**
	 * The last action of that kind (a method name for reflection actions) the views hold for a view: what the host
	 * applies. Rows are read, not applied: Robolectric's legacy graphics can't decode a file image on SDK 35.
	 */
	private static Object action(RemoteViews views, int viewId, String kind) {
		Object found = null;
		// mActions holds the views' actions in the order they were added; a reflection action is
		// named by the setter it calls, any other by its class name.
		for (Object action : (List<?>) ReflectionHelpers.getField(views, "mActions")) {
			String name = action.getClass().getSimpleName();
			if (name.equals("ReflectionAction")) {
				name = ReflectionHelpers.getField(action, "mMethodName");
			}
			if ((Integer) ReflectionHelpers.getField(action, "mViewId") == viewId && name.equals(kind)) {
				// There is no break: when the views are applied, a later action of the same kind
				// overrides an earlier one, so the last match is the one kept.
				found = action;
			}
		}
		return found;
	}

	private static Object set(RemoteViews views, int viewId, String method) {
		// mValue is the argument the setter was given, such as the text, resource id, URI or
		// visibility constant that the tests compare.
		return ReflectionHelpers.getField(action(views, viewId, method), "mValue");
	}

	private static String text(RemoteViews row, int viewId) {
		return String.valueOf(set(row, viewId, "setText"));
	}

	private int refreshIcon() {
		ImageView refresh = (ImageView) widgets.getViewFor(1).findViewById(R.id.appwidget_news_refresh);
		// The resource id the refresh button's drawable was created from tells the refreshing icon
		// apart from the idle one.
		return shadowOf(refresh.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsThePostsByTimeWithNamesTextTimeAndImages() throws Exception {
		purchase(true);
		place();
		RemoteViewsAppWidgetRemoteViewsFactory factory = factory();
		awaitDelivery(factory);

		assertNotNull(widgets.getViewFor(1).findViewById(R.id.news_list_view));
		assertEquals(3, factory.getCount());
		// Row 0 is the Facebook post because posts are newest first: it is a day later than the
		// tweet, and the Instagram time in epoch seconds is earlier than both.
		RemoteViews photo = factory.getViewAt(0);
		assertEquals("BVB FB", text(photo, R.id.news_widget_item_name));
		assertEquals("Photo", text(photo, R.id.news_widget_item_text));
		assertEquals(R.drawable.facebook_icon, set(photo, R.id.news_widget_item_source_icon, "setImageResource"));
		Uri image = (Uri) set(photo, R.id.news_widget_item_image, "setImageURI");
		// The row's image URI is a local file; decoding it gives height 30, the JPEG from setUp,
		// so the photo was downloaded and stored.
		assertEquals(30, BitmapFactory.decodeFile(image.getPath()).getHeight());
		assertEquals(View.VISIBLE, set(photo, R.id.news_widget_item_image, "setVisibility"));
		RemoteViews tweet = factory.getViewAt(1);
		assertEquals("bvb", text(tweet, R.id.news_widget_item_screen_name));
		assertEquals("Kick-off", text(tweet, R.id.news_widget_item_text));
		// The timestamp text is Date.toString of the tweet's created_at instant, 1376136000000 ms,
		// so both sides depend on the default time zone in the same way.
		assertEquals(new Date(1376136000000L).toString(), text(tweet, R.id.news_widget_item_timestamp));
		assertEquals(View.GONE, set(tweet, R.id.news_widget_item_image, "setVisibility"));
		assertEquals("Training", text(factory.getViewAt(2), R.id.news_widget_item_text));
	}

	@Test
	public void refreshFetchesAgainAndTheListShowsTheNewPost() throws Exception {
		purchase(true);
		place();
		RemoteViewsAppWidgetRemoteViewsFactory factory = factory();
		awaitDelivery(factory);
		// Rewrites the Twitter feed with a newer tweet first, so the next fetch returns four
		// posts.
		put("news/twitter.json", "[" + tweet("6", "Goal", "Mon Aug 12 12:00:00 +0000 2013") + ","
				+ tweet("5", "Kick-off", "Sat Aug 10 12:00:00 +0000 2013") + "]");

		widgets.getViewFor(1).findViewById(R.id.appwidget_news_refresh).performClick();
		// The refresh click started the refresh intent; delivering it makes the service start a
		// redraw for the ids in appWidgetIDs, here only widget 1.
		deliver(shadowOf(app).getNextStartedService());
		Intent redraw = shadowOf(app).getNextStartedService();
		assertArrayEquals(new int[] { 1 }, redraw.getIntArrayExtra("appWidgetIDs"));
		deliver(redraw);
		// While the fetch runs, the redraw shows the refreshing icon; after the delivery it is
		// back to the plain refresh drawable.
		assertEquals(R.drawable.news_widget_refreshing, refreshIcon());
		awaitDelivery(factory);

		// Two tweets plus the Facebook and Instagram posts make four rows, and the new tweet is
		// the newest, so it is row 0.
		assertEquals(4, factory.getCount());
		assertEquals("Goal", text(factory.getViewAt(0), R.id.news_widget_item_text));
		assertEquals(R.drawable.news_widget_refresh, refreshIcon());
	}

	@Test
	public void rowTapOpensAWebAddressInABrowserAndNothingElse() throws Exception {
		purchase(true);
		place();
		RemoteViewsAppWidgetRemoteViewsFactory factory = factory();
		awaitDelivery(factory);
		ListView list = (ListView) widgets.getViewFor(1).findViewById(R.id.news_list_view);

		// the host: a tap on a row sends the list's template filled with the row's fill-in intent
		PendingIntent template = (PendingIntent) list.getTag();
		// Rows 1 and 2 are the tweet and the Instagram post; each row's fill-in intent is sent
		// through the list's template, as a tap would send it.
		for (int position = 1; position <= 2; position++) {
			Object response = ReflectionHelpers.getField(action(factory.getViewAt(position), R.id.news_widget_item, "SetOnClickResponse"), "mResponse");
			template.send(app, 0, (Intent) ReflectionHelpers.getField(response, "mFillIntent"));
			idle();
		}

		// Only the tweet's web link starts an activity, a browsable VIEW of the status address
		// built from the screen name and id; the Instagram row's non-web link starts nothing,
		// which the final null check proves.
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://twitter.com/bvb/status/5", browser.getDataString());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withoutThePurchaseThePromoTapAsksTheConfigurationToUnlock() throws Exception {
		purchase(false);
		place();
		View promo = widgets.getViewFor(1);
		assertNull(promo.findViewById(R.id.news_list_view));

		promo.findViewById(R.id.appwidget_news_promo_unlock).performClick();
		// The unlock tap goes to the service first; delivering it starts the configuration
		// activity.
		deliverStartedServices();
		Intent configure = shadowOf(app).getNextStartedActivity();
		assertEquals(NewsAppWidgetConfigurationActivity.class.getName(), configure.getComponent().getClassName());
		Robolectric.buildActivity(NewsAppWidgetConfigurationActivity.class, configure).setup();

		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(PromoActivity.class.getName(), store.getComponent().getClassName());
		// The news widget opens the store in mode 4, where the fan chant widget uses mode 3.
		assertEquals(4, store.getIntExtra(PromoActivity.INTENT_EXTRA_LAUNCH_MODE, 0));
	}
}
