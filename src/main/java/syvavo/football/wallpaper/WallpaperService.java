/*
 * Runs the live wallpaper. It builds the renderer with an analytics tracker, registers with the
 * market, and starts SMS, mail and missed-call check tasks whose listener is the renderer.
 * Preference changes go through onSharedPreferenceChanged, and so does a full reread made by
 * passing a null key; that method enables or disables the three tasks. Once the first
 * restore-transactions response has arrived, an unpurchased state forces all three off. Each
 * engine feeds touches and rotation-corrected accelerometer readings to the shared renderer and
 * reports visibility to tracking, and non-preview engines schedule a one-time upsell screen.
 */
package syvavo.football.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import syvavo.dortmund.R;
import syvavo.football.VersionDefinition;
import syvavo.football.market.MarketInfo;
import syvavo.football.market.UpsellActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import valrarix._syvavo.GMailCheckTask;
import valrarix._syvavo.MissedCallCheckTask;
import valrarix._syvavo.SMSCheckTask;
import valrarix._syvavo.tracking.Tracking;
import valrarix._engine30.AppContext;
import valrarix._engine30.BaseWallpaperService;
import valrarix._engine30.Utility;
import valrarix._market.Market;
import valrarix._market.MarketListener;

public final class WallpaperService extends BaseWallpaperService<IsolatedRenderer> implements SharedPreferences.OnSharedPreferenceChangeListener, MarketListener 
{
	private Display display;
	
	private Context context = null;

	private final Handler handler = new Handler();

	private SMSCheckTask smsCheckTask = null;
	private GMailCheckTask gmailCheckTask = null;
	private MissedCallCheckTask missedCallCheckTask = null;

	private boolean notificationsPurchased = false;
	/**
	 * Stays true until onRestoreTransactionsResponse first runs; while it is true, stored
	 * notification preferences are honoured even if no purchase is recorded yet.
	 */
	private boolean initialTransactionRestore = true;
	
	private boolean pref_sms = false;
	private boolean pref_gmail = false;
	private boolean pref_missedcall = false;
	
	private boolean upsellLaunched = false;
	
	private boolean firstTimeTracked = false;
	
	private Tracker tracker = null;
	
	/**
	 * Set when a non-preview engine becomes visible; zero means it has never been shown, so hiding
	 * reports no display time.
	 */
	private long visibleStartTimeMs = 0;
	
	@Override public void onCreate() 
	{
		// Assigned first so that it is already set when createRenderer passes it to the renderer.
		tracker = GoogleAnalytics.getInstance(getApplicationContext()).newTracker("NULL");
		super.onCreate();
		
		Tracking.initializeAds(this, R.drawable.icon);
		Tracking.trackFirstRun(AppContext.getContext(), tracker, null);
		
		Market.setSimulationMode(false);
		Market.setLogLevel(VersionDefinition.MARKET_LOG_LEVEL);
		
		Market.register(this, this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		
		MarketInfo.initialize(this);
		// Read here so that the full reread below starts from the stored state and does not count
		// it as a new purchase.
		notificationsPurchased = MarketInfo.getAppWidgetSoundsAndNotificationsPurchased();
		
		smsCheckTask = new SMSCheckTask(this, handler);
		gmailCheckTask = new GMailCheckTask(this, handler);
		missedCallCheckTask = new MissedCallCheckTask(this, handler);
		
		// The renderer exists after super.onCreate and receives the results of all three checks.
		smsCheckTask.setSMSCheckListener(renderer);
		gmailCheckTask.setGMailCheckListener(renderer);
		missedCallCheckTask.setMissedCallCheckListener(renderer);
		
		SharedPreferences prefs = this.getSharedPreferences("WallpaperPrefs", VersionDefinition.SHARED_PREFS_MODE);
		prefs.registerOnSharedPreferenceChangeListener(this);
	
		// A null key makes every branch run, which loads all stored values and enables or disables
		// the tasks before they start checking.
		this.onSharedPreferenceChanged(prefs, null);
		
		smsCheckTask.startChecking();
		gmailCheckTask.startChecking();
		missedCallCheckTask.startChecking();
	}
	
	@Override public void onDestroy() 
	{
		super.onDestroy();
		
		Market.unregister(this);

		smsCheckTask.stopChecking();
		gmailCheckTask.stopChecking();
		missedCallCheckTask.stopChecking();
	}

	@Override protected IsolatedRenderer createRenderer() 
	{
		return new IsolatedRenderer(tracker);
	}

	@Override public android.service.wallpaper.WallpaperService.Engine onCreateEngine() 
	{
		return new WallpaperEngine(this);
	}

	@Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		// A null or empty key means a full reread. Otherwise only the branch for the changed key
		// runs, except the purchase gate below, which is evaluated on every call.
		boolean updateAll = TextUtils.isEmpty(key);
		
		if (updateAll || TextUtils.equals(key, "pref_appwidgetsounds_and_notifications_purchased"))
		{
			boolean oldNotificationsPurchased = notificationsPurchased;
			notificationsPurchased = MarketInfo.getAppWidgetSoundsAndNotificationsPurchased();
			
			// Only a false-to-true change refreshes the inventory. For example, a stored false
			// followed by a purchase that writes true triggers one refresh, while rereading an
			// unchanged true does not.
			if (notificationsPurchased == true && notificationsPurchased != oldNotificationsPurchased)
			{
				// The notifications have just become purchased, so refresh the inventory.
				Market.refreshInventory(this);
			}
		}
		if (updateAll || TextUtils.equals(key, "pref_upsell_launched"))
		{
			upsellLaunched = sharedPreferences.getBoolean("pref_upsell_launched", false);
		}
		
		if (updateAll || TextUtils.equals(key, "firsttimetracked"))
		{
			firstTimeTracked = sharedPreferences.getBoolean("firsttimetracked", false);
		}
		
		// After the first restore response, an unpurchased state overrides whatever the user
		// stored and switches all three checks off. Before that response, or when purchased, the
		// stored values apply, falling back to the resource defaults.
		if (initialTransactionRestore == false && notificationsPurchased == false)
		{
			pref_sms = false;
			pref_gmail = false;
			pref_missedcall = false;
		
			smsCheckTask.setEnabled(pref_sms);
			gmailCheckTask.setEnabled(pref_gmail);
			missedCallCheckTask.setEnabled(pref_missedcall);
		}
		else
		{
    		if (updateAll || TextUtils.equals(key, "pref_sms")) 
    		{
    			// The resource default is used only when this preference has never been written.
    			boolean def = AppContext.getResourceBoolean("pref_sms_def");
    			
    			pref_sms = sharedPreferences.getBoolean("pref_sms", def);
    			
    			smsCheckTask.setEnabled(pref_sms);
    		}
    		
    		if (updateAll || TextUtils.equals(key, "pref_gmail")) 
    		{
    			boolean def = AppContext.getResourceBoolean("pref_gmail_def");
    			
    			pref_gmail = sharedPreferences.getBoolean("pref_gmail", def);
    			
    			gmailCheckTask.setEnabled(pref_gmail);
    		}
    		
    		if (updateAll || TextUtils.equals(key, "pref_missedcall")) 
    		{
    			boolean def = AppContext.getResourceBoolean("pref_missedcall_def");
    			
    			pref_missedcall = sharedPreferences.getBoolean("pref_missedcall", def);
    			
    			missedCallCheckTask.setEnabled(pref_missedcall);
    		}
		}
	}

	private final class WallpaperEngine extends BaseWallpaperService<IsolatedRenderer>.BaseWallpaperEngine implements SensorEventListener 
	{
		WallpaperEngine(Context c) 
		{
			super();
			// Stores the context in the outer service field, which the sensor and display lookups
			// below read.
			context = c;
		}

		/**
		 * Counts accelerometer registrations so that setAccelerometer registers the listener at
		 * most once and unregisters it only after a registration.
		 */
		private int accelerometerState = 0;
				
		@Override public void onCreate(SurfaceHolder surfaceHolder) 
		{
			super.onCreate(surfaceHolder);

			setTouchEventsEnabled(true);
			setAccelerometerEventsEnabled(true);
			setOrientationEventsEnabled(true);

			setAccelerometer(true);
			
			// Marks the first real (non-preview) use and persists it; the commit also reaches
			// onSharedPreferenceChanged, which rereads the same true value.
			if (isPreview() == false && firstTimeTracked == false)
			{
				firstTimeTracked = true;
				
				SharedPreferences prefs = WallpaperService.this.getSharedPreferences("WallpaperPrefs", VersionDefinition.SHARED_PREFS_MODE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("firsttimetracked", true);
				editor.commit();
			}
			
			// Preview engines never schedule the upsell, and onDestroy removes the pending launch
			// if the engine is destroyed within the delay.
			if (isPreview() == false)
			{
				upsellLauncher = new UpsellLauncher();
				handler.postDelayed(upsellLauncher, UPSELL_LAUNCH_DELAY_MS);
			}
			
			// The default display is kept so that onSensorChanged can read the current screen
			// rotation.
			WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			display = w.getDefaultDisplay();
		}
		
		private UpsellLauncher upsellLauncher = null;
		
		@Override public void onDestroy() 
		{
			super.onDestroy();
			setAccelerometer(false);
	
			if (upsellLauncher != null)
			{
				handler.removeCallbacks(upsellLauncher);
			}
		}
		
		@Override public void onVisibilityChanged(boolean visible) 
		{
			super.onVisibilityChanged(visible);	
			
			if (visible == true)
			{
				if (isPreview() == false)
				{
					// The start time is recorded so that the next hide can report how long the
					// wallpaper stayed on screen.
					visibleStartTimeMs = System.currentTimeMillis();
					
					if (tracker != null)
					{
						Tracking.trackView(tracker, "Live Wallpaper Shown");
					}
					
					Tracking.trackDailyUsage(WallpaperService.this, tracker, "LWP_INTERACTION", "Daily Wallpapers set", "", 0);
				}
			}
			else
			{
				if (isPreview() == false)
				{
					// Example: shown at 10000 ms and hidden at 70000 ms reports a duration of
					// 60000 ms.
					if (visibleStartTimeMs > 0)
					{
						long durationMs = System.currentTimeMillis() - visibleStartTimeMs;
						Tracking.trackTiming(tracker, "LWP display time", durationMs, "", "");
					}
				}
			}
		}

		@Override public void onTouchEvent(MotionEvent event) 
		{
			// The renderer sees the event before the base engine handles it.
			renderer.onTouch(event);		
			super.onTouchEvent(event);
		}
		
		@Override public void onSensorChanged(SensorEvent event) 
		{
			if (event != null) 
			{
				// Readings from any other sensor, or with fewer than three values, are ignored.
				SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
				Sensor sensorAcceleration = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

				if ((event.sensor == sensorAcceleration) && (event.values != null) && (event.values.length > 2)) 
				{				
					if (renderer != null) 
					{
						float x = event.values[0];
						float y = event.values[1];
						float z = event.values[2];

						// Device axes are remapped to screen axes according to the rotation, and z
						// is negated in every case. For example, at ROTATION_90 a raw reading of
						// (1, 2, 9.8) reaches the renderer as (2, -1, -9.8). Any other rotation
						// value sends nothing.
						int screen_rotation = Utility.getDisplayRotation(display);
						
						if (screen_rotation == Surface.ROTATION_0) 
						{
							renderer.onAccelerationChanged(- x, - y, - z);
						} 
						else if (screen_rotation == Surface.ROTATION_90) 
						{
							renderer.onAccelerationChanged(+ y, - x, - z);
						} 
						else if (screen_rotation == Surface.ROTATION_180) 
						{
							renderer.onAccelerationChanged(+ x, + y, - z);
						} 
						else if (screen_rotation == Surface.ROTATION_270) 
						{
							renderer.onAccelerationChanged(- y, x, - z);
						}
					}
				}
			}
		}

		@Override public void onAccuracyChanged(Sensor sensor, int accuracy) 
		{
			;
		}

		void setAccelerometer(boolean enabled) 
		{
			SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			Sensor sensorAcceleration = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

			// Enabling registers only when nothing is registered, and disabling unregisters only
			// after a registration, so repeated calls with the same argument do nothing.
			if (enabled && accelerometerState <= 0) 
			{
				accelerometerState++;
				manager.registerListener(this, sensorAcceleration, SensorManager.SENSOR_DELAY_NORMAL);
			}
			else if (!enabled && accelerometerState > 0)
			{
				accelerometerState--;
				manager.unregisterListener(this);
			}
		}
	}

	@Override public void onBillingSupportedResponse(boolean billingSupported) 
	{
	}

	@Override public void onPurchaseStateChanged(String itemId, boolean purchaseState)
	{
	}

	@Override public void onFirstRestoreTransactions() 
	{
	}	
	
	/**
	 * The first response ends the initial grace period. After a successful restore the purchase
	 * state is updated, and a full reread then applies the purchase gate to the notification
	 * checks.
	 */
	@Override public void onRestoreTransactionsResponse(boolean restoreTransactionsSuccess) 
	{
		initialTransactionRestore = false;
		
		if (restoreTransactionsSuccess == true)
		{
			MarketInfo.updatePurchaseState(WallpaperService.this, WallpaperService.this);
		}
		
		SharedPreferences prefs = this.getSharedPreferences("WallpaperPrefs", VersionDefinition.SHARED_PREFS_MODE);
		this.onSharedPreferenceChanged(prefs, null);
	}
	
    /**
     * Posted by non-preview engines after UPSELL_LAUNCH_DELAY_MS. It opens the upsell screen only
     * if it has not been launched before, then persists the flag so that later engines and
     * restarts skip it.
     */
    private class UpsellLauncher implements Runnable 
    {
    	public UpsellLauncher() 
    	{
    		;
		}
		
		public void run() 
		{
    		if (upsellLaunched == false)
    		{
			    Intent intent = new Intent(WallpaperService.this, UpsellActivity.class);
			    // The new-task flag is needed because the activity is started from a service
			    // context rather than from an activity.
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    startActivity(intent);
			    
			    upsellLaunched = true;
			    
			    SharedPreferences prefs = getSharedPreferences("WallpaperPrefs", VersionDefinition.SHARED_PREFS_MODE);
			    SharedPreferences.Editor editor = prefs.edit();
			    editor.putBoolean("pref_upsell_launched", upsellLaunched);
			    editor.commit();
    		}
		}
	};

	@Override public void onPurchasesAllowed(boolean purchasesAllowed) 
	{
	}

	/**
	 * Delay in milliseconds between a non-preview engine's creation and the upsell launch.
	 */
	private static final long UPSELL_LAUNCH_DELAY_MS = 1000;
}
