/*
 * Drives the click handling of RemoteViewsAppWidgetService with a minimal service and widget that
 * only record what reaches them. Each click is a start command carrying an action and widget id 1,
 * followed by a stretch of main-looper time. A click action with a single-click form waits out a
 * window: it becomes a double click if a second click arrives inside the window, and a single
 * click in its single form if not. A canvas shadow also records paint colours, so the alpha
 * handling of CustomTextBitmap can be checked.
 */
package syvavo.football.appwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.RemoteViewsService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import syvavo.football.appwidget.fanchant.FanChantAppWidgetProvider;

@RunWith(RobolectricTestRunner.class)
// the widgets read the wall clock: instrumented, they read the host's clock, which the looper moves
@Config(instrumentedPackages = "syvavo.football.appwidget")
public class RemoteViewsAppWidgetTest {

	/** A widget service whose "CLICK" has the single-click form "SINGLE"; "TAP" has none. */
	public static class ClickService extends RemoteViewsAppWidgetService {
		/**
		 * The other overrides return null or do nothing; the tests put the widget into appWidgets
		 * themselves, so no widget is ever created from an intent.
		 */
		protected Class<? extends RemoteViewsAppWidgetProvider> getAppWidgetProviderClass() { return FanChantAppWidgetProvider.class; }
		/**
		 * Both actions count as clicks, but only "CLICK" maps to a single-click form below, which
		 * makes "TAP" the case handled without a window.
		 */
		protected boolean isClickAction(String action) { return TextUtils.equals(action, "CLICK") || TextUtils.equals(action, "TAP"); }
		protected boolean isSingleClickAction(String action) { return TextUtils.equals(action, "SINGLE"); }
		protected RemoteViewsAppWidget createAppWidget(int widgetID) { return null; }
		protected RemoteViewsAppWidget createAppWidgetFromIntent(int widgetID, Intent intent) { return null; }
		protected void updateAppWidgetFromIntent(RemoteViewsAppWidget appWidget, Intent intent) {}
		protected void deleteAppWidget(RemoteViewsAppWidget appWidget) {}
		public String getSingleClickActionForClickAction(String action) { return TextUtils.equals(action, "CLICK") ? "SINGLE" : null; }
		public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) { return null; }
	}

	static class ClickWidget extends RemoteViewsAppWidget {
		/**
		 * Actions received as single clicks, in order; doubles holds the actions received as
		 * double clicks.
		 */
		final List<String> singles = new ArrayList<String>();
		final List<String> doubles = new ArrayList<String>();
		/**
		 * Widget id 1 matches the id each click puts in "appWidgetId" and the key used in
		 * appWidgets.
		 */
		ClickWidget() { super(1); }
		public void update(RemoteViewsAppWidgetService service, long currentTimeMS) {}
		public void updateView(RemoteViewsAppWidgetService service, long currentTimeMS) {}
		protected Class<? extends RemoteViewsAppWidgetConfigurationActivity> getAppWidgetConfigurationActivityClass() { return null; }
		protected void handleDoubleClick(String action) { doubles.add(action); }
		protected void handleSingleClick(String action) { singles.add(action); }
		protected void setAppWidgetValuesForConfigurationActivity(Intent intent) {}
		protected Class<? extends RemoteViewsAppWidgetService> getAppWidgetServiceClass() { return ClickService.class; }
	}

	/** Keeps the colour each text is drawn with. */
	@Implements(Canvas.class)
	public static class ColorCanvas extends ShadowLegacyCanvas {
		/**
		 * Static because Robolectric creates the shadow instances, so the test reads the list
		 * through the class; only the test that installs this shadow adds to it.
		 */
		static final List<Integer> colors = new ArrayList<Integer>();

		@Implementation
		@Override
		protected void drawText(String text, float x, float y, Paint paint) {
			// Only the colour is kept; nothing is drawn.
			colors.add(paint.getColor());
		}
	}

	private ClickService service;
	private final ClickWidget widget = new ClickWidget();

	@Before
	public void placeTheWidget() {
		service = Robolectric.buildService(ClickService.class).create().get();
		// Registers the widget under id 1 directly, skipping the provider and the host.
		service.appWidgets.put(1, widget);
		// the host's clock starts near 0, a device's wall clock far from it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	/**
	 * Sends one click and then lets thenWaitMS of looper time pass, which is when pending single
	 * clicks fire.
	 */
	private void click(String action, long thenWaitMS) {
		service.onStartCommand(new Intent(action).putExtra("appWidgetId", 1), 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(thenWaitMS));
	}

	@Test
	public void aSecondClickWithinTheWindowIsADoubleClickAndNoSingleClickFollows() {
		// The second click comes 400 ms after the first, inside the window, so the pair is one
		// double click carrying the action as sent.
		click("CLICK", 400);
		click("CLICK", 1000);
		assertEquals(Collections.singletonList("CLICK"), widget.doubles);
		// The first click's pending single click is dropped once the double click is taken; the
		// 1000 ms wait shows no late single.
		assertEquals(Collections.emptyList(), widget.singles);
	}

	@Test
	public void clicksFartherApartAreEachASingleClickWhenTheWindowEnds() {
		// At 499 ms no single has fired, and after 101 ms more (600 ms in all) it has, so the
		// window ends between 499 and 600 ms.
		click("CLICK", 499);
		assertEquals(Collections.emptyList(), widget.singles);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(101));
		click("CLICK", 1000);
		// Each click fired on its own, in its single-click form, and never as a double.
		assertEquals(Arrays.asList("SINGLE", "SINGLE"), widget.singles);
		assertEquals(Collections.emptyList(), widget.doubles);
	}

	@Test
	public void anActionWithoutASingleFormRunsAtOnceAndDropsThePendingSingleClick() {
		click("CLICK", 100);
		// "TAP" has no single form, so it is handled at once as a single click with its own
		// action, and the CLICK pending from 100 ms earlier is cancelled.
		click("TAP", 0);
		assertEquals(Collections.singletonList("TAP"), widget.singles);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// A further second confirms that the cancelled CLICK never fires.
		assertEquals(Collections.singletonList("TAP"), widget.singles);
	}

	@Test
	public void disablingDropsThePendingSingleClick() {
		click("CLICK", 100);
		// Disabling the service 100 ms into the window cancels the scheduled single click.
		service.disable();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(Collections.emptyList(), widget.singles);
	}

	@Test
	@Config(shadows = ColorCanvas.class)
	public void textDrawnWithAnAlphaTakesThatAlpha() {
		// The last argument, 0x80, replaces white's alpha: 0xFFFFFFFF keeps its RGB and becomes
		// 0x80FFFFFF.
		widget.new CustomTextBitmap(40, 20, false).drawText("1", 20, 15, Color.WHITE, 20, Paint.Align.CENTER, null, 0x80);
		assertEquals(Collections.singletonList(0x80FFFFFF), ColorCanvas.colors);
	}
}
