/*
 * Drives PromoActivity under Robolectric and checks several paths. It checks which store pages
 * appear for each launch mode and for the purchases already stored. It checks how the arrows, a
 * swipe and the page indicator move together, and how a buy button goes through the billing
 * request and a canceled result. It also checks that a verified purchase is posted to the check
 * server before the activity finishes with a success result, and how the restore dialog ends.
 * Every test opens the activity through open, which destroys the previous controller so only one
 * instance is live. Purchases are set by writing MarketInfo's preference flags directly.
 */
package syvavo.football.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import syvavo.dortmund.R;
import syvavo.football.market.PromoPageFragment.Type;
import valrarix._market.Market;
import valrarix._market.PlayHost;
import valrarix._market.Purchase;

@RunWith(RobolectricTestRunner.class)
public class PromoActivityTest {

	/**
	 * JUnit creates this directory before each test and deletes it after. Its root is handed to
	 * StandInServer.start.
	 */
	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<PromoActivity> controller;

	@After
	public void tearDown() {
		// Ends the last activity opened. The earlier ones were already destroyed by open.
		if (controller != null)
			controller.destroy();
	}

	/**
	 * Builds PromoActivity with the launch-mode extra and takes it through setup. It then idles
	 * the main looper, so work posted during startup has run before the caller asserts.
	 */
	private PromoActivity open(int launchMode) {
		if (controller != null)
			controller.destroy();
		Intent intent = new Intent(app, PromoActivity.class).putExtra(PromoActivity.INTENT_EXTRA_LAUNCH_MODE, launchMode);
		controller = Robolectric.buildActivity(PromoActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private SharedPreferences.Editor flags() {
		return app.getSharedPreferences(MarketInfo.PREFS_NAME, 0).edit();
	}

	/**
	 * Passes the pager's current item through the adapter's getPosition to get an index into
	 * fragmentEntries. Tests can then compare page types rather than raw indexes.
	 */
	private static Type shown(PromoActivity a) {
		return a.pagerAdapter.fragmentEntries.get(a.pagerAdapter.getPosition(a.pager.getCurrentItem())).type;
	}

	/**
	 * Returns the bitmap shown by the paginator image view. A different object after a page change
	 * shows the indicator was redrawn.
	 */
	private static Bitmap indicator(PromoActivity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.promo_store_paginator)).getDrawable()).getBitmap();
	}

	/**
	 * Returns the result extra the activity set, or -1 when the result intent carries none.
	 */
	private static int result(PromoActivity a) {
		return shadowOf(a).getResultIntent().getIntExtra(PromoActivity.INTENT_EXTRA_RESULT, -1);
	}

	@Test
	public void eachLaunchModeOpensItsPageAndOwnedItemsArePassedOver() {
		// The two arrays run in parallel, so mode i must show page pages[i]. Both none and
		// settings land on UnlockAll.
		int[] modes = {PromoActivity.INTENT_EXTRA_LAUNCH_MODE_NONE, PromoActivity.INTENT_EXTRA_LAUNCH_MODE_SETTINGS,
				PromoActivity.INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_CLOCK, PromoActivity.INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_SOCIAL,
				PromoActivity.INTENT_EXTRA_LAUNCH_MODE_KEYBOARD, PromoActivity.INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_SOUNDS_AND_NOTIFICATIONS,
				PromoActivity.INTENT_EXTRA_LAUNCH_MODE_SOUNDS};
		Type[] pages = {Type.UnlockAll, Type.UnlockAll, Type.ClockAppWidget, Type.SocialAppWidget, Type.Keyboard,
				Type.SoundsAppWidgetAndNotifications, Type.Sounds};
		for (int i = 0; i < modes.length; i++) {
			PromoActivity a = open(modes[i]);
			// With nothing owned, all six pages are present whatever the mode.
			assertEquals(6, a.pagerAdapter.getCount());
			assertEquals(pages[i], shown(a));
		}

		// Owned items are dropped from the pager, which shifts the index of the requested page.
		// With these two items owned, three pages remain and the social page is at pager index 1.
		flags().putBoolean(MarketInfo.PREF_APPWIDGET_CLOCK_PURCHASED, true)
				.putBoolean(MarketInfo.PREF_APPWIDGET_SOUNDS_AND_NOTIFICATIONS_PURCHASED, true).commit();
		PromoActivity a = open(PromoActivity.INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_SOCIAL);
		assertEquals(3, a.pagerAdapter.getCount());
		assertEquals(1, a.pager.getCurrentItem());
		assertEquals(Type.SocialAppWidget, shown(a));

		// With unlock-all owned only the keyboard page stays, and settings mode falls back to it.
		// Its button opens a store URL rather than selling anything here.
		flags().putBoolean(MarketInfo.PREF_UNLOCK_ALL_PURCHASED, true).commit();
		a = open(PromoActivity.INTENT_EXTRA_LAUNCH_MODE_SETTINGS);
		assertEquals(1, a.pagerAdapter.getCount());
		assertEquals(Type.Keyboard, shown(a));
	}

	@Test
	public void arrowsAndASwipeMoveBetweenPagesAndTheIndicatorFollows() {
		PromoActivity a = open(PromoActivity.INTENT_EXTRA_LAUNCH_MODE_SETTINGS);
		View left = a.findViewById(R.id.promo_arrow_left);
		View right = a.findViewById(R.id.promo_arrow_right);
		// On page 0 the left arrow is hidden. It becomes visible as soon as the pager leaves that
		// page.
		assertEquals(View.INVISIBLE, left.getVisibility());

		// the indicator is redrawn (a new bitmap; legacy graphics keep no text) with the arrows
		Bitmap drawn = indicator(a);
		right.performClick();
		assertEquals(1, a.pager.getCurrentItem());
		assertEquals(View.VISIBLE, left.getVisibility());
		assertNotSame(drawn, drawn = indicator(a));
		left.performClick();
		assertEquals(0, a.pager.getCurrentItem());
		assertEquals(View.INVISIBLE, left.getVisibility());
		assertNotSame(drawn, drawn = indicator(a));

		// a swipe from right to left
		a.pager.beginFakeDrag();
		// Drags left by 60% of the pager's width, more than half a page, so the pager settles on
		// the next page. The idle lets the settle and the page-change handling run.
		a.pager.fakeDragBy(-0.6f * a.pager.getWidth());
		a.pager.endFakeDrag();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, a.pager.getCurrentItem());
		assertEquals(View.VISIBLE, left.getVisibility());
		assertNotSame(drawn, indicator(a));

		// Four more clicks from index 1 reach index 5, the last of six pages, where the right
		// arrow hides.
		for (int i = 0; i < 4; i++)
			right.performClick();
		assertEquals(Type.Sounds, shown(a));
		assertEquals(View.INVISIBLE, right.getVisibility());
	}

	@Test
	public void aBuyButtonAsksTheStoreAndUnpaidNothingUnlocks() {
		// billing unavailable: the button asks nothing and nothing unlocks
		PromoActivity a = open(PromoActivity.INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_CLOCK);
		// No store is bound yet, so the click makes no intent-sender request.
		a.findViewById(R.id.purchase_clock_widget).performClick();
		assertNull(shadowOf(a).getLastIntentSenderRequest());

		// Once the store is bound, the buy button sends a request under
		// Market.PURCHASE_REQUEST_CODE. Sending it starts an activity whose sku extra names the
		// product.
		PlayHost.bindStore(app);
		a = open(PromoActivity.INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_SOUNDS_AND_NOTIFICATIONS);
		a.findViewById(R.id.purchase_notifications).performClick();
		ShadowActivity.IntentSenderRequest buy = shadowOf(a).getLastIntentSenderRequest();
		assertEquals(Market.PURCHASE_REQUEST_CODE, buy.requestCode);
		buy.send();
		assertEquals("lwpdortmund_gwallet_sounds", shadowOf(app).getNextStartedActivity().getStringExtra("sku"));
		// the host part: Play's purchase screen ends unpaid
		shadowOf(a).callOnActivityResult(buy.requestCode, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		// A canceled purchase leaves everything as it was: the activity stays open, the result
		// stays at none, all six pages remain and the flag stays unset.
		assertFalse(a.isFinishing());
		assertEquals(PromoActivity.INTENT_EXTRA_RESULT_NONE, result(a));
		assertEquals(6, a.pagerAdapter.getCount());
		assertFalse(MarketInfo.getAppWidgetSoundsAndNotificationsPurchased());

		// the keyboard page sells nothing: it opens the keyboard's store page
		a = open(PromoActivity.INTENT_EXTRA_LAUNCH_MODE_KEYBOARD);
		a.findViewById(R.id.purchase_keyboard).performClick();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(a.getString(R.string.market_keyboard_url), store.getDataString());
	}

	@Test
	public void aStandingPurchaseGoesToTheCheckServerThenUnlocksAndFinishes() throws Exception {
		// The finally block stops the server even when an assertion fails.
		StandInServer server = StandInServer.start(data.getRoot());
		try {
			PromoActivity a = open(PromoActivity.INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_CLOCK);
			// behind the billing check: the purchase verified and its stored flag is written
			flags().putBoolean(MarketInfo.PREF_APPWIDGET_CLOCK_PURCHASED, true).commit();
			String order = "{\"orderId\":\"GPA.7\",\"productId\":\"lwpdortmund_gwallet_clock_widget\"}";
			// Reports the purchase as done. The check finishes asynchronously, so the loop sleeps
			// and idles the main looper until the activity finishes or 20 s of wall time pass.
			a.onPurchaseStateChanged(new Purchase(order, "c2lnbmF0dXJl"), true);
			for (long end = System.currentTimeMillis() + 20000; !a.isFinishing() && System.currentTimeMillis() < end; ) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}

			// The first recorded check must carry the purchase JSON, its signature and a non-empty
			// token.
			Map<String, String> sent = server.checks.get(0);
			assertEquals(order, sent.get("order"));
			assertEquals("c2lnbmF0dXJl", sent.get("signature"));
			assertFalse(sent.get("token").isEmpty());
			assertTrue(a.isFinishing());
			assertEquals(PromoActivity.INTENT_EXTRA_RESULT_SUCCESS, result(a));
			// The clock page is gone after the unlock, so six pages minus one leaves five.
			assertEquals(5, a.pagerAdapter.getCount());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aRestoreShowsItsProgressAndDismissesIt() {
		// Opening in settings mode starts a restore, and open's idle lets it complete. By then the
		// progress dialog has been shown with its message, dismissed, and the activity's reference
		// to it cleared.
		PromoActivity a = open(PromoActivity.INTENT_EXTRA_LAUNCH_MODE_SETTINGS);
		ProgressDialog shownDialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.restoring_transactions), shadowOf(shownDialog).getMessage().toString());
		assertFalse(shownDialog.isShowing());
		assertNull(a.restoreDialog);
		assertFalse(a.isFinishing());
	}
}
