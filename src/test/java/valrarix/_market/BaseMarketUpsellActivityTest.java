/*
 * Checks that a BaseMarketUpsellActivity subclass shows its description, bullet and button texts.
 * With no billing service present, a "not supported" dialog appears at start and appears again
 * when upgrade is pressed. Upsell is also used by MarketTest, which reads the lists it records.
 */
package valrarix._market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import syvavo.dortmund.R;

@RunWith(RobolectricTestRunner.class)
public class BaseMarketUpsellActivityTest {

	/** A caller's upsell screen, as the library expects callers to write one. */
	public static class Upsell extends BaseMarketUpsellActivity {
		/**
		 * One entry per onFullVersionPurchased call, holding its argument.
		 */
		final List<Boolean> fullVersionPurchased = new ArrayList<Boolean>();
		final List<String> purchaseStates = new ArrayList<String>();
		{
			// Set in the instance initializer so the values are in place before onCreate fills the
			// views.
			description = "All match sounds";
			bullet1 = "Fan chants";
		}

		@Override
		protected String getFullVersionItemID() {
			return "lwpdortmund_gwallet_unlock_all";
		}

		@Override
		protected void onFullVersionPurchased(boolean wasNowPurchased) {
			fullVersionPurchased.add(wasNowPurchased);
		}

		@Override
		public void onPurchaseStateChanged(String itemID, boolean purchased) {
			purchaseStates.add(itemID + "=" + purchased);
			// Records first, then calls super so the base class still handles the change.
			super.onPurchaseStateChanged(itemID, purchased);
		}
	}

	@Test
	public void showsItsTextsAndButtonsAndWithoutBillingUpgradeShowsNotSupported() {
		ActivityController<Upsell> controller = Robolectric.buildActivity(Upsell.class).setup();
		Upsell activity = controller.get();
		// Delivers the billing results that were posted during startup.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("All match sounds", ((TextView)activity.findViewById(R.id.upsell_desc)).getText().toString());
		assertEquals("Fan chants", ((TextView)activity.findViewById(R.id.upsell_bullet1)).getText().toString());
		assertEquals(activity.getString(R.string.market_upsell_unlockfull), ((Button)activity.findViewById(R.id.button_upgrade)).getText().toString());
		assertEquals(activity.getString(R.string.market_upsell_buyfull), ((Button)activity.findViewById(R.id.button_buy)).getText().toString());

		// billing unsupported was reported at start; the upgrade button says so again
		AlertDialog atStart = ShadowAlertDialog.getLatestAlertDialog();
		// Dismissed so a second dialog can be told apart from the first.
		atStart.dismiss();
		activity.findViewById(R.id.button_upgrade).performClick();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// A different dialog object shows that the click opened a new dialog.
		assertNotSame(atStart, shown);
		assertTrue(shown.isShowing());
		assertEquals(activity.getString(R.string.market_billing_not_supported_title), shadowOf(shown).getTitle().toString());
		// Destroying the activity ends its lifecycle so it does not outlive the test.
		controller.destroy();
	}
}
