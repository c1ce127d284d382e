/*
 * Stand-in for the ads SDK's calls (com.syvavo.ads): it keeps what it is told and sends nothing.
 */
package com.syvavo.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class InAppAction {
	private static final List<String> actions = new ArrayList<String>();
	private static int notificationIconResId;

	/** Called by Tracking.initializeAds with the icon ads notifications would show. */
	public static synchronized void initialize(Context context, int iconResId) {
		notificationIconResId = iconResId;
	}

	public static synchronized void registerUserAction(Context context, String action) {
		actions.add(action);
	}

	public static synchronized List<String> getUserActions() {
		return new ArrayList<String>(actions);
	}

	public static synchronized int getNotificationIconResId() {
		return notificationIconResId;
	}
}
