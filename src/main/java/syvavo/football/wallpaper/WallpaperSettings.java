/*
 * Builds the live-wallpaper settings screen from preference resources stored in the
 * "WallpaperPrefs" file, logs analytics events for toggles and clicks, and gates the notification
 * and sound checkboxes behind an in-app purchase. onCreate registers with Market, wires the
 * listeners, syncs preference state, and may open the promo screen. onResume refreshes the
 * inventory, and the Market callbacks (onPurchaseStateChanged, onRestoreTransactionsResponse)
 * re-read the purchase state through MarketInfo and refresh the gated checkboxes. Several places
 * open the promo screen with request code 4001, and a result of 1 arms checkingNewPurchase so the
 * next restore response can tick newly unlocked boxes. Flags saved in the instance state keep the
 * automatic promo screen and rate reminder from reopening after the activity is recreated.
 */
package syvavo.football.wallpaper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import syvavo.dortmund.R;
import syvavo.football.TutorialActivity;
import syvavo.football.VersionDefinition;
import syvavo.football.market.MarketInfo;
import syvavo.football.market.PromoActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import valrarix._syvavo.preference.OnDisabledPreferenceClickListener;
import valrarix._syvavo.preference.UpsellCheckBoxPreference;
import valrarix._syvavo.tracking.Tracking;
import valrarix._engine30.AppContext;
import valrarix._engine30.BaseWallpaperSettingsActivity;
import valrarix._engine30.RateAppReminder;
import valrarix._market.Market;
import valrarix._market.MarketListener;

/**
 * Receives purchase callbacks as a MarketListener and preference-file changes as a
 * SharedPreferences listener, both registered in onCreate.
 */
public class WallpaperSettings extends BaseWallpaperSettingsActivity implements MarketListener, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Bundle keys for the two one-time launch flags written in onSaveInstanceState and read back
	 * in onCreate.
	 */
	protected static final String SAVE_LAUNCHED_RATE_APP_REMINDER = "save_launched_rate_app_reminder";
	protected static final String SAVE_LAUNCHED_PROMO_ACITIVTY = "save_launched_promo_activity";
	
	/**
	 * Intent extras another component can set to make this screen open the promo activity as soon
	 * as it is created.
	 */
	public static final String INTENT_EXTRA_LAUNCH_PROMO_ACTIVITY = "wallpapersettingslaunchpromoactivity";
	public static final String INTENT_EXTRA_LAUNCH_PROMO_ACTIVITY_PAYLOAD = "wallpapersettingslaunchpromoactivitypayload";
	
	public static final String PREF_UPSELL_LAUNCHED = "pref_upsell_launched";
	public static final String PREF_TUTORIAL_LAUNCHED = "pref_tutorial_launched";

	/**
	 * Set once the rate-reminder step has run on the first restore response, even if no dialog was
	 * shown, so it runs at most once per activity instance and its recreations.
	 */
	protected boolean launchedRateAppReminder = false;
	/**
	 * Set whenever the promo screen is opened automatically, from the launch intent or the first
	 * restore response, so neither path opens it twice.
	 */
	protected boolean launchedPromoActivity = false;
	
	/**
	 * Holds whether RateAppReminder actually showed its dialog; checked before the automatic promo
	 * launch.
	 */
	protected boolean rateAppReminderDisplayed = false;
	/**
	 * When true, blocks both the automatic promo screen and the rate reminder.
	 */
	protected boolean launchedTutorial = false;
	
	/**
	 * Cached purchase state, compared before and after each update to detect a false-to-true
	 * transition.
	 */
	protected boolean notificationsPurchased = false;
	
	/**
	 * True only between a promo result of 1 and the next restore response; only then does an
	 * unlock count as a fresh purchase whose boxes get ticked.
	 */
	protected boolean checkingNewPurchase = false;
	
	/**
	 * True until the first onRestoreTransactionsResponse; while true, the paid checkboxes appear
	 * disabled even if already bought, and the one-time popups are still eligible.
	 */
	protected boolean initialTransactionRestore = true;
	
	/**
	 * Created in onCreate and shared by every listener below for event logging.
	 */
	private Tracker tracker = null;
	
	@Override
	protected void onCreate(Bundle icicle) {
        // A window feature must be requested before any content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		super.onCreate(icicle);
		
		// Set up tracking
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(getApplicationContext());
		
        tracker = analytics.newTracker("NULL");
		Tracking.trackView(tracker, "Settings");
	
		// Market is configured and registered before onResume triggers refreshInventory; the
		// registration is undone in onDestroy.
		Market.setSimulationMode(false);
		Market.setLogLevel(VersionDefinition.MARKET_LOG_LEVEL);
		Market.register(this, this, "YOUR_LICENSE_PUBLIC_KEY");
		MarketInfo.initialize(this);
		
		// Restoring the flags only on recreation keeps a rotation from reopening the promo screen
		// or the reminder.
		if (icicle != null)
		{
			launchedRateAppReminder = icicle.getBoolean(SAVE_LAUNCHED_RATE_APP_REMINDER, false);
			launchedPromoActivity = icicle.getBoolean(SAVE_LAUNCHED_PROMO_ACITIVTY, false);
		}
		
		Intent launchIntent = getIntent();
		boolean launchPromoActivity = false;
		String launchPromoActivityPayload = "";

		if (launchIntent != null)
		{
			launchPromoActivity = launchIntent.getBooleanExtra(INTENT_EXTRA_LAUNCH_PROMO_ACTIVITY, false);
			// getStringExtra can return null here; the later TextUtils.isEmpty check covers both
			// null and empty.
			launchPromoActivityPayload = launchIntent.getStringExtra(INTENT_EXTRA_LAUNCH_PROMO_ACTIVITY_PAYLOAD);
		}

		// Track this run
		Tracking.trackFirstRun(AppContext.getContext(), tracker, null);
        
        setTheme(R.style.settingsTheme);
        
        ListView lv = getListView();
        Drawable drawable = lv.getDivider();
        // Tints the list dividers using a SCREEN blend so they match the settings theme.
        drawable.setColorFilter(0xFF262600, PorterDuff.Mode.SCREEN);
        
        setContentView(R.layout.settings_layout);
        
        // Must be set before addPreferencesFromResource so the inflated preferences read and write
        // the same file that getGlobalPrefs opens.
        getPreferenceManager().setSharedPreferencesName("WallpaperPrefs");
        
        addPreferencesFromResource(R.xml.settings);
        
        PreferenceCategory category = (PreferenceCategory)getPreferenceScreen().findPreference("cat_appearance");
        
        OnDisabledPreferenceClickListener disabledPreferenceClickListener = new DisabledPreferenceClickListener();
        
        category = (PreferenceCategory)getPreferenceScreen().findPreference("cat_notifications");
        
        NotificationsDisabledPreferenceClickListener notifDisabledPreferenceClickListener = new NotificationsDisabledPreferenceClickListener();
        
        UpsellCheckBoxPreference cbp;
        
        // Tapping a checkbox while it appears disabled opens the promo screen in
        // sounds-and-notifications mode; the change listener logs the new on/off value and returns
        // true so the value is stored.
        cbp = (UpsellCheckBoxPreference)category.findPreference("pref_sms");
        cbp.setOnDisabledPreferenceClickListener(notifDisabledPreferenceClickListener);
        cbp.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Tracking.trackEvent(tracker, 
						"SETTINGS_INTERACTION", 
						"Notification settings", 
						"sms notification+on/off: " + ( ((Boolean)newValue) ? "on" : "off"), 
						0L);
				return true;
			}

        });
        // On devices without telephony the SMS entry is removed, so later lookups of pref_sms
        // return null, which is why the update code null-checks it.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
        {
        	category.removePreference(cbp);
        }
        
        // Gmail stays on every device, so the update code looks it up without a null check.
        cbp = (UpsellCheckBoxPreference)category.findPreference("pref_gmail");
        cbp.setOnDisabledPreferenceClickListener(notifDisabledPreferenceClickListener);
        cbp.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Tracking.trackEvent(tracker, 
						"SETTINGS_INTERACTION", 
						"Notification settings", 
						"gmail notification+on/off: " + ( ((Boolean)newValue) ? "on" : "off"), 
						0L);
				return true;
			}

        });
        
        cbp = (UpsellCheckBoxPreference)category.findPreference("pref_missedcall");
        cbp.setOnDisabledPreferenceClickListener(notifDisabledPreferenceClickListener);
        cbp.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Tracking.trackEvent(tracker, 
						"SETTINGS_INTERACTION", 
						"Notification settings", 
						"missedcall notification+on/off: " + ( ((Boolean)newValue) ? "on" : "off"), 
						0L);
				return true;
			}

        });
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
        {
        	category.removePreference(cbp);
        }
        
        category = (PreferenceCategory)getPreferenceScreen().findPreference("cat_general");
        
        // Share builds a plain-text ACTION_SEND intent shown through a chooser; returning false
        // leaves the click unconsumed, so the preference's default click handling still runs.
        Preference p = category.findPreference("pref_share");
        p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
		        Resources res = getResources();
		        String subject = res.getString(R.string.share_sharesubject);
		        String body = res.getString(R.string.share_sharebody);
	
		        Intent intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		        intent.putExtra(Intent.EXTRA_TEXT, body);
		        startActivity(Intent.createChooser(intent, getString(R.string.share_selectservice)));
		        
		        Tracking.trackEvent(tracker, 
						"SETTINGS_INTERACTION", 
						"Share Click", 
						"share", 
						0L);
		        
		        return false;
			}
		});
        
        PreferenceCategory socialCategory = (PreferenceCategory)getPreferenceScreen().findPreference("cat_social");
        
        // The social entries only log the click; returning false lets the preference's own default
        // handling proceed.
        p = socialCategory.findPreference("pref_bvb_facebook");
        p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Tracking.trackEvent(tracker, 
						"SETTINGS_INTERACTION", 
						"Facebook Click", 
						"share", 
						0L);
		        
		        return false;
			}
		});
        
        p = socialCategory.findPreference("pref_bvb_twitter");
        p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Tracking.trackEvent(tracker, 
						"SETTINGS_INTERACTION", 
						"Twitter Click", 
						"share", 
						0L);
		        
		        return false;
			}
		});
        
        p = socialCategory.findPreference("pref_bvb_instagram");
        p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Tracking.trackEvent(tracker, 
						"SETTINGS_INTERACTION", 
						"Instagram Click", 
						"share", 
						0L);
		        
		        return false;
			}
		});
        
        PreferenceCategory extrasCategory = (PreferenceCategory)getPreferenceScreen().findPreference("cat_extras");
        
        p = extrasCategory.findPreference("pref_howto_soundfx");
        // Each how-to entry opens TutorialActivity with a mode number passed under the key
        // "tutorialactivitylaunchmode".
        p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent tutorialActivityIntent = new Intent(WallpaperSettings.this, TutorialActivity.class);
				tutorialActivityIntent.putExtra("tutorialactivitylaunchmode", 4);
				startActivity(tutorialActivityIntent);
				return false;
			}
		});
        
        p = extrasCategory.findPreference("pref_howto_clock_widget");
        p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent tutorialActivityIntent = new Intent(WallpaperSettings.this, TutorialActivity.class);
				tutorialActivityIntent.putExtra("tutorialactivitylaunchmode", 1);
				startActivity(tutorialActivityIntent);
				return false;
			}
		});
        
        p = extrasCategory.findPreference("pref_howto_keyboard");
        p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			// Opens the store page whose URL comes from the market_keyboard_url string resource.
			@Override
			public boolean onPreferenceClick(Preference preference) {
		        Intent storeIntent = new Intent(Intent.ACTION_VIEW, 
		        		Uri.parse(getResources().getString(R.string.market_keyboard_url))
		        );

		        startActivity(storeIntent);
				return false;
			}
		});
        
        p = extrasCategory.findPreference("pref_howto_searchbar");
        p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent tutorialActivityIntent = new Intent(WallpaperSettings.this, TutorialActivity.class);
				tutorialActivityIntent.putExtra("tutorialactivitylaunchmode", 3);
				startActivity(tutorialActivityIntent);
				return false;
			}
		});
        
        cbp = (UpsellCheckBoxPreference)extrasCategory.findPreference("pref_soundfx");
        // The sound checkbox shares the notifications click listener, so tapping it while locked
        // opens the same promo mode as the notification toggles.
        cbp.setOnDisabledPreferenceClickListener(notifDisabledPreferenceClickListener);
        cbp.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Tracking.trackEvent(tracker, 
						"SETTINGS_INTERACTION", 
						"Sound settings", 
						"stadium sounds+on/off: " + ( ((Boolean)newValue) ? "on" : "off"), 
						0L);
				return true;
			}

        });
        
        SharedPreferences sharedPreferences = getGlobalPrefs();
        // Listens on the same file the preference screen writes, so every toggle change comes back
        // through onSharedPreferenceChanged.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        
        // Cached before the first inventory refresh so the callbacks can detect a change against
        // it.
        notificationsPurchased = MarketInfo.getAppWidgetSoundsAndNotificationsPurchased();
        
        // A null key takes the full-refresh branch of onSharedPreferenceChanged.
        onSharedPreferenceChanged(sharedPreferences, null);
        
        // initialTransactionRestore is still true here, so every paid checkbox appears disabled
        // until the first restore response arrives.
        updatePreferencesState();
        
        // Opens the promo screen only when the intent asks for it and a saved state has not
        // already recorded a launch. The launch mode is forwarded from the intent, defaulting to
        // settings mode, and the payload is added only when it is non-empty.
        if (!launchedPromoActivity && launchPromoActivity)
        {
        	launchedPromoActivity = true;
        	
        	Intent promoActivityIntent = new Intent(WallpaperSettings.this, PromoActivity.class);
        	promoActivityIntent.putExtra(PromoActivity.INTENT_EXTRA_LAUNCH_MODE, launchIntent.getIntExtra(PromoActivity.INTENT_EXTRA_LAUNCH_MODE, PromoActivity.INTENT_EXTRA_LAUNCH_MODE_SETTINGS));
        	
        	if (!TextUtils.isEmpty(launchPromoActivityPayload))
        	{
        		promoActivityIntent.putExtra("promoactivitypayload", launchPromoActivityPayload);
        	}
        	
        	startActivityForResult(promoActivityIntent, 4001);
        }	
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 4001 is always consumed here; any other code is offered to Market first and only
		// reaches super if Market does not handle it.
		boolean handled = false;
		
		if (requestCode == 4001)
		{
			handled = true;
			
			if (resultCode == RESULT_OK)
			{
				if (data != null)
				{
					// A missing extra reads as 0 and is ignored; only 1 arms checkingNewPurchase
					// and refreshes the inventory so the restore response can tick the newly
					// bought boxes. A cancelled result or null data does nothing.
					int result = data.getIntExtra("promoactivityresult", 0);
					
					if (result == 1)
					{
						checkingNewPurchase = true;
						
						Market.refreshInventory(this);
					}
				}
			}
		}
		else
		{
			handled = Market.handleActivityResult(this, requestCode, resultCode, data);
		}
		
		if (!handled)
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Refreshes on every resume; results arrive asynchronously through the MarketListener
		// callbacks below.
		Market.refreshInventory(this);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// Pairs with Market.register in onCreate.
		Market.unregister(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean(SAVE_LAUNCHED_RATE_APP_REMINDER, launchedRateAppReminder);
		outState.putBoolean(SAVE_LAUNCHED_PROMO_ACITIVTY, launchedPromoActivity);
	}

	
	
	@Override
	protected SharedPreferences getGlobalPrefs()
	{
		// Opens the same file name used in onCreate, so listener registration and reads target the
		// preference screen's storage.
		return getSharedPreferences("WallpaperPrefs", VersionDefinition.SHARED_PREFS_MODE);
	}

	/**
	 * Opens the promo screen in settings mode, with the result routed to the 4001 branch of
	 * onActivityResult.
	 */
	protected class DisabledPreferenceClickListener implements OnDisabledPreferenceClickListener
	{
		@Override
		public void onDisabledPreferenceClick(Preference p)
		{
			Intent intent = new Intent(WallpaperSettings.this, PromoActivity.class);
			intent.putExtra(PromoActivity.INTENT_EXTRA_LAUNCH_MODE, PromoActivity.INTENT_EXTRA_LAUNCH_MODE_SETTINGS);
			startActivityForResult(intent, 4001);
		}
	}
	
	/**
	 * Same as above, but opens the promo in sounds-and-notifications mode, matching the purchase
	 * that unlocks these checkboxes.
	 */
	protected class NotificationsDisabledPreferenceClickListener implements OnDisabledPreferenceClickListener
	{
		@Override
		public void onDisabledPreferenceClick(Preference p) {
			Intent intent = new Intent(WallpaperSettings.this, PromoActivity.class);
			intent.putExtra(PromoActivity.INTENT_EXTRA_LAUNCH_MODE, PromoActivity.INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_SOUNDS_AND_NOTIFICATIONS);
			startActivityForResult(intent, 4001);
		}
	}
	
	/**
	 * Overrides the promo launch with a short toast, so a click shows a message instead of an
	 * upsell.
	 */
	protected class NotificationsDependentDisabledClickListener extends DisabledPreferenceClickListener
	{
		@Override
		public void onDisabledPreferenceClick(Preference p)
		{
			// show a toast message here
			Toast toast = Toast.makeText(AppContext.getContext(), R.string.pref_notifications_dependent_disable_message, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	protected void updatePreferencesState()
	{
		// Refreshes only the enabled look, without ticking any checkboxes.
		updatePreferencesState(false);
	}
	
	protected void updatePreferencesState(final boolean newNotificationsPurchase)
	{
		// runOnUiThread runs at once when already on the UI thread and otherwise posts, so this is
		// callable from the Market callbacks on any thread.
		runOnUiThread(new Runnable() {
			public void run()
			{
				PreferenceCategory cat;
				UpsellCheckBoxPreference cbp;
				
				cat = (PreferenceCategory)getPreferenceScreen().findPreference("cat_notifications");
				cbp = (UpsellCheckBoxPreference)cat.findPreference("pref_sms");
				// Null when the entry was removed on a device without telephony.
				if (cbp != null)
				{
					// Appears disabled while the first restore is pending or the item is not
					// bought. For example, bought but not yet restored gives true, while bought
					// and restored gives false.
					cbp.setAppearDisabled(initialTransactionRestore ||  !MarketInfo.getAppWidgetSoundsAndNotificationsPurchased());
					
					// Ticks the box only on a fresh purchase, so a user who bought earlier and
					// unticked it keeps their choice.
					if (newNotificationsPurchase)
					{
						cbp.setChecked(true);
					}
				}
				
				cbp = (UpsellCheckBoxPreference)cat.findPreference("pref_gmail");
				cbp.setAppearDisabled(initialTransactionRestore ||  !MarketInfo.getAppWidgetSoundsAndNotificationsPurchased());
				
				if (newNotificationsPurchase)
				{
					cbp.setChecked(true);
				}
				
				cbp = (UpsellCheckBoxPreference)cat.findPreference("pref_missedcall");
				if (cbp != null)
				{
					cbp.setAppearDisabled(initialTransactionRestore ||  !MarketInfo.getAppWidgetSoundsAndNotificationsPurchased());
					if (newNotificationsPurchase)
					{
						cbp.setChecked(true);
					}
				}
				
				cat = (PreferenceCategory)getPreferenceScreen().findPreference("cat_extras");
				cbp = (UpsellCheckBoxPreference)cat.findPreference("pref_soundfx");
				if (cbp != null)
				{
					cbp.setAppearDisabled(initialTransactionRestore ||  !MarketInfo.getAppWidgetSoundsAndNotificationsPurchased());
					if (newNotificationsPurchase)
					{
						cbp.setChecked(true);
					}
				}
			}
		});
	}
	
	@Override
	public void onBillingSupportedResponse(boolean billingSupported) {
	}

	@Override
	public void onPurchaseStateChanged(String itemId, boolean purchased) {
		// Compares old and new state so only a false-to-true change ticks the boxes. For example,
		// old false and new true calls updatePreferencesState(true), while true and true passes
		// false.
		boolean oldNotificationsPurchased = notificationsPurchased;
		
		MarketInfo.updatePurchaseState(this, this);
		
		notificationsPurchased = MarketInfo.getAppWidgetSoundsAndNotificationsPurchased();
		
		updatePreferencesState(notificationsPurchased && !oldNotificationsPurchased);
		
		// Re-runs the full preference sync with a null key now that notificationsPurchased may
		// have changed.
		onSharedPreferenceChanged(getGlobalPrefs(), null);
	}

	@Override
	public void onFirstRestoreTransactions() {
	}

	@Override
	public void onRestoreTransactionsResponse(boolean result) {
		boolean newNotificationPurchase = false;
		
		if (result)
		{
			boolean oldNotificationsPurchased = notificationsPurchased;
			
			MarketInfo.updatePurchaseState(this, this);
			
			notificationsPurchased = MarketInfo.getAppWidgetSoundsAndNotificationsPurchased();
			
			// Counts as new only after a promo result armed checkingNewPurchase. A startup restore
			// that finds an earlier purchase just enables the boxes without ticking them.
			if (checkingNewPurchase && notificationsPurchased && !oldNotificationsPurchased)
			{
				newNotificationPurchase = true;
			}
			else
			{
				newNotificationPurchase = false;
			}
			
			// On the first successful response, the promo screen opens in mode 1 unless a promo
			// has already launched, the reminder was shown, or the tutorial flag is set.
			if (initialTransactionRestore && !launchedPromoActivity && !rateAppReminderDisplayed && !launchedTutorial)
			{
				launchedPromoActivity = true;
				
				Intent promoActivityIntent = new Intent(WallpaperSettings.this, PromoActivity.class);
				promoActivityIntent.putExtra("promoactivitylaunchmode", 1);
				startActivityForResult(promoActivityIntent, 4001);
			}
		}
		
		// Runs on the first response whether or not it succeeded, and the flag is set before the
		// check so the reminder is considered only once.
		if (initialTransactionRestore && !launchedRateAppReminder)
		{
			launchedRateAppReminder = true;
			
			// If the promo screen was just opened above, the reminder is skipped for good. For
			// example, a first successful response with all flags false launches the promo, sets
			// launchedPromoActivity, and then this branch is skipped while launchedRateAppReminder
			// is already true.
			if (!launchedPromoActivity && !launchedTutorial)
			{
				// Handler for all the button clicks
				RateAppReminder.ButtonPressListener bpListener = new RateAppReminder.ButtonPressListener() {
					public void onRemindButtonPressed()
					{
						Tracking.trackEvent(
								tracker, 
								"SETTINGS_INTERACTION", 
								"Rate",
								"remind later", 
								0L);
					}
					public void onRateButtonPressed()
					{
						Tracking.trackEvent(
								tracker, 
								"SETTINGS_INTERACTION", 
								"Rate",
								"rate", 
								0L);
					}
					public void onDontShowButtonPressed()
					{
						Tracking.trackEvent(
								tracker, 
								"SETTINGS_INTERACTION", 
								"Rate",
								"no thanks", 
								0L);
					}
				};

				// Returns whether the dialog was actually shown; the listener logs which button
				// the user pressed.
				rateAppReminderDisplayed = RateAppReminder.app_launched(this, getString(R.string.app_name_paid), 0, 4, bpListener);

				// just keep track on how often this pop up was shown
				if (rateAppReminderDisplayed)
				{
					Tracking.trackEvent(
							tracker, 
							"SETTINGS_INTERACTION", 
							"Misc Settings",
							"pop up rate window initiated", 
							0L);
				}
			}
		}
		
		// Cleared after every response, so a failed first restore leaves the boxes appearing
		// disabled until a later purchase-state callback or successful response refreshes them.
		initialTransactionRestore = false;
		checkingNewPurchase = false;
		
		if (result)
		{
			updatePreferencesState(newNotificationPurchase);
			onSharedPreferenceChanged(getGlobalPrefs(), null);
		}
	}

	@Override
	public void onPurchasesAllowed(boolean purchasesAllowed) {
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		// A null or empty key means a full refresh, as used by onCreate and the purchase
		// callbacks.
		boolean updateAll = TextUtils.isEmpty(key);
		
		// Acts only once the purchase is known and reads each toggle with a default of true when
		// unset; the SMS and missed-call lookups are null-checked because those entries are
		// removed without telephony.
		if ((updateAll || TextUtils.equals(key, "pref_sms") || TextUtils.equals(key, "pref_gmail") || TextUtils.equals(key, "pref_missedcall")) && notificationsPurchased)
		{
			UpsellCheckBoxPreference cbp = (UpsellCheckBoxPreference)getPreferenceScreen().findPreference("pref_sms");
			if (cbp != null)
			{
				boolean on = sharedPreferences.getBoolean("pref_sms", true);
			}
			
			cbp = (UpsellCheckBoxPreference)getPreferenceScreen().findPreference("pref_gmail");
			boolean on = sharedPreferences.getBoolean("pref_gmail", true);
			
			cbp = (UpsellCheckBoxPreference)getPreferenceScreen().findPreference("pref_missedcall");
			if (cbp != null)
			{
				on = sharedPreferences.getBoolean("pref_missedcall", true);
			}
		}
	}

}
