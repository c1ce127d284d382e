package valrarix._syvavo.tracking;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.syvavo.ads.InAppAction;

import java.util.ArrayList;

/**
 * Reports the store's completed purchases to the ads SDK, each item once, with the payload the store
 * was opened with (the package of the campaign that sent the user, if any).
 */
public class PurchaseTracker {
	private static final String STATE_PAYLOAD = "purchasetrackerpayload";
	private static final String STATE_TRACKED = "purchasetrackertracked";

	private String payload = null;
	private ArrayList<String> tracked = new ArrayList<String>();

	public void init(String payload) {
		this.payload = payload;
	}

	public void saveInstanceState(Bundle outState) {
		outState.putString(STATE_PAYLOAD, payload);
		outState.putStringArrayList(STATE_TRACKED, tracked);
	}

	public void restoreInstanceState(Bundle savedInstanceState) {
		payload = savedInstanceState.getString(STATE_PAYLOAD);
		ArrayList<String> saved = savedInstanceState.getStringArrayList(STATE_TRACKED);
		tracked = saved != null ? saved : new ArrayList<String>();
	}

	public synchronized void trackPurchase(Context context, String itemID, boolean purchased) {
		if (!purchased || itemID == null || tracked.contains(itemID)) {
			return;
		}
		tracked.add(itemID);
		InAppAction.registerUserAction(context, "PURCHASE:" + itemID + (TextUtils.isEmpty(payload) ? "" : ":" + payload));
	}
}
