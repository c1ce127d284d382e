/*
 * Checks Market with no billing service and then with PlayHost binding StoreStandIn. With no
 * service, register reports every listener event as failed and getPurchasedItems gives null. With
 * the service bound, a restore finds no purchases and a cancelled purchase reports the item as not
 * purchased.
 */
package valrarix._market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import syvavo.dortmund.R;
import syvavo.football.market.MarketInfo;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

	@Test
	public void withoutBillingServiceBillingIsUnavailableAndTheRestoreFails() {
		Application app = RuntimeEnvironment.getApplication();
		final List<String> calls = new ArrayList<String>();
		MarketListener listener = new MarketListener() {
			public void onBillingSupportedResponse(boolean supported) { calls.add("supported=" + supported); }
			public void onPurchasesAllowed(boolean allowed) { calls.add("allowed=" + allowed); }
			public void onFirstRestoreTransactions() { calls.add("first restore"); }
			public void onRestoreTransactionsResponse(boolean success) { calls.add("restored=" + success); }
			public void onPurchaseStateChanged(String itemID, boolean purchased) { calls.add(itemID + "=" + purchased); }
		};
		// Nothing answers the billing bind, so every result arrives once the main looper is idled.
		Market.register(app, listener, "YOUR_MARKET_PUBLIC_KEY");
		shadowOf(Looper.getMainLooper()).idle();

		// The events must come in this order: supported, allowed, first restore, restore result.
		assertEquals(Arrays.asList("supported=false", "allowed=false", "first restore", "restored=false"), calls);
		assertFalse(Market.arePurchasesAllowed(app));
		// Null, not an empty list, when billing never connected.
		assertNull(Market.getPurchasedItems(app));
		// Removes the listener so later Market events in the same process do not reach it.
		Market.unregister(listener);
	}

	@Test
	public void withTheStoreStandInARestoreOwnsNothingAndAPurchaseEndsUnpaid() {
		Application app = RuntimeEnvironment.getApplication();
		// Bound before the activity exists, so the billing bind made during setup resolves.
		PlayHost.bindStore(app);

		ActivityController<BaseMarketUpsellActivityTest.Upsell> controller = Robolectric.buildActivity(BaseMarketUpsellActivityTest.Upsell.class).setup();
		BaseMarketUpsellActivityTest.Upsell activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();

		// After the restore the full version is reported once as not purchased.
		assertEquals(Collections.singletonList(false), activity.fullVersionPurchased);
		// An empty list here, unlike the null with no service, means billing connected and found
		// no purchases.
		assertEquals(Collections.emptyList(), Market.getPurchasedItems(activity));
		MarketInfo.initialize(activity);
		// MarketInfo reads the purchase state through the activity; all four flags must stay
		// false.
		MarketInfo.updatePurchaseState(activity, activity);
		assertFalse(MarketInfo.getUnlockAllPurchased() || MarketInfo.getAppWidgetClockPurchased()
				|| MarketInfo.getAppWidgetSocialPurchased() || MarketInfo.getAppWidgetSoundsAndNotificationsPurchased());

		activity.findViewById(R.id.button_upgrade).performClick();
		// The upgrade click starts an intent sender, and its request code routes the result back.
		ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
		// the host part: Play's purchase screen ends unpaid
		shadowOf(activity).callOnActivityResult(buy.requestCode, Activity.RESULT_CANCELED, null);

		// The cancelled purchase reports the full-version item once as not purchased.
		assertEquals(Collections.singletonList("lwpdortmund_gwallet_unlock_all=false"), activity.purchaseStates);
		// A failed purchase leaves the upsell screen open.
		assertFalse(activity.isFinishing());
		assertEquals(Collections.emptyList(), Market.getPurchasedItems(activity));
		controller.destroy();
	}
}
