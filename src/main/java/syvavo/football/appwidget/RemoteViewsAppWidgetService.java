/*
 * Keeps a set of home-screen widgets refreshed while the screen is on and routes their intents.
 * onCreate builds a widget object for every id the AppWidgetManager reports for the provider
 * class, registers a screen on/off receiver and starts the periodic loop if the screen is on.
 * enable and disable start and stop both that loop and each widget, and the enabled flag keeps
 * either from running twice. Every start command, including each loop tick, first lets all widgets
 * update their state and then handles the intent's action: redraw, remove, click, single click, or
 * create or refresh one widget from its extras.
 */
package syvavo.football.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.SparseArray;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import valrarix._engine30.AppContext;
import valrarix._engine30.SysLog;

import java.util.HashMap;

public abstract class RemoteViewsAppWidgetService extends RemoteViewsService {	
	/**
	 * Default period of the refresh loop, and also the grid that enable aligns the first tick to;
	 * subclasses can change it through getUpdateIntervalMS.
	 */
	private static final long UPDATE_INTERVAL_MS = 5000;
	
	/**
	 * Static, so cached factories outlive a single service instance; keyed by filter equality, so
	 * two intents that differ only in their extras share one factory.
	 */
	private static final HashMap<Intent.FilterComparison, RemoteViewsService.RemoteViewsFactory> sRemoteViewFactories = new HashMap<Intent.FilterComparison, RemoteViewsService.RemoteViewsFactory>();
	
	protected RemoteViewsAppWidgetScreenStateReceiver screenStateReceiver = null;
	
	/**
	 * Widget objects by app widget id; every update, redraw and click looks them up here, and ids
	 * with no entry are skipped.
	 */
	protected final SparseArray<RemoteViewsAppWidget> appWidgets = new SparseArray<RemoteViewsAppWidget>();
	protected final AppWidgetServiceUpdater appWidgetServiceUpdater = new AppWidgetServiceUpdater();
	/**
	 * Whether the refresh loop and the widgets are currently running; guards enable and disable so
	 * repeated screen events do nothing extra.
	 */
	protected boolean enabled = false;
	protected Handler updateHandler = null;	
	protected PowerManager powerManager = null;	
	/**
	 * Intent the loop feeds back into onStartCommand; it has no widget id extras, so each tick
	 * redraws every id the manager reports.
	 */
	protected Intent widgetUpdateIntent = null;
	
	protected AppWidgetManager appWidgetManager = null;
	
	protected abstract Class<? extends RemoteViewsAppWidgetProvider> getAppWidgetProviderClass();
	protected abstract boolean isClickAction(String action);
	protected abstract boolean isSingleClickAction(String action);
	protected abstract RemoteViewsAppWidget createAppWidget(int widgetID);
	protected abstract RemoteViewsAppWidget createAppWidgetFromIntent(int widgetID, Intent intent);
	protected abstract void updateAppWidgetFromIntent(RemoteViewsAppWidget appWidget, Intent intent);
	protected abstract void deleteAppWidget(RemoteViewsAppWidget appWidget);
	public abstract String getSingleClickActionForClickAction(String action);
	
	public RemoteViewsAppWidgetService() {
		
	}
	
	protected long getUpdateIntervalMS() {
		return UPDATE_INTERVAL_MS;
	}

	@Override
	public IBinder onBind(Intent intent) {
		SysLog.writeV("RemoteViewAppWidgetService.onBind(): intent = " + intent.toString());
		SysLog.writeV("RemoteViewAppWidgetService.onBind(): intent extras = " + String.valueOf(intent.getExtras()));
		SysLog.writeV("RemoteViewAppWidgetService.onBind(): intent data = " + intent.getDataString());
		// A factory is created and its onCreate is called only the first time a matching intent
		// binds; later binds reuse the cached one.
		Intent.FilterComparison fc = new Intent.FilterComparison(intent);
		if(!sRemoteViewFactories.containsKey(fc)) {
			SysLog.writeV("RemoteViewAppWidgetService.onBind(): intent filter comparison not found");
	        RemoteViewsService.RemoteViewsFactory factory = onGetViewFactory(intent);
	        sRemoteViewFactories.put(fc, factory);
	        factory.onCreate();
	        
	    } else {
	    	SysLog.writeV("RemoteViewAppWidgetService.onBind(): intent filter comparison found");
	    	
	    }
		return super.onBind(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		AppContext.setContext(this);
		// Handler on the main looper, so loop ticks and delayed tasks run on the main thread.
		updateHandler = new Handler(this.getMainLooper());
		powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
		
		widgetUpdateIntent = new Intent(AppContext.getContext(), this.getClass());
		widgetUpdateIntent.setAction("valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE");
		
		appWidgetManager = AppWidgetManager.getInstance(this);
		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(AppContext.getContext(), this.getAppWidgetProviderClass()));
		for(int i = 0; i < ids.length; i++) {
			RemoteViewsAppWidget appWidget = this.createAppWidget(ids[i]);			
			appWidgets.put(ids[i], appWidget);
		}
		screenStateReceiver = new RemoteViewsAppWidgetScreenStateReceiver(this);
		IntentFilter screenStateIntentFilter = new IntentFilter();		
		screenStateIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenStateIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		this.registerReceiver(screenStateReceiver, screenStateIntentFilter);
		// Without a PowerManager the screen state can't be read, so the loop starts
		// unconditionally.
		if(powerManager != null) {
			if(powerManager.isScreenOn()) {
				this.enable();
			}
		} else {
			this.enable();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the loop and the widgets before the receiver is removed, so no tick is left posted
		// on the handler.
		this.disable();
		this.unregisterReceiver(screenStateReceiver);
	}
	
	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		// One timestamp is taken and shared by the state update and every redraw in this call.
		long currentTimeMS = System.currentTimeMillis();
		// Re-syncs enabled with the real screen state on every command, not only on screen
		// broadcasts.
		if(powerManager != null) { 
			if(enabled) {
				if(!powerManager.isScreenOn()) {
					this.disable();
				}				
			} else {
				if(powerManager.isScreenOn()) {
					this.enable();
				}
			}		
		}

		this.update(currentTimeMS);		
		if(intent != null) {			
			String action = intent.getAction();
			// A missing appWidgetId extra reads as 0, which this method treats as no widget.
			int intentWidgetID = intent.getIntExtra("appWidgetId", 0);
			int[] intentWidgetIDs = intent.getIntArrayExtra("appWidgetIDs");
			
			// Target order: a single id if present, else the id array, else every id registered
			// for the provider.
			if(TextUtils.equals(action, "valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE")) {
				if(intentWidgetID != 0) {
					int[] ids = {
						intentWidgetID	
					};
					updateWidgetViews(ids, currentTimeMS);
				} else {
					if(intentWidgetIDs != null) {						
						updateWidgetViews(intentWidgetIDs, currentTimeMS);
					} else {
						int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(AppContext.getContext(), this.getAppWidgetProviderClass()));
						updateWidgetViews(ids, currentTimeMS);
					}					
				}
			} else if(TextUtils.equals(action, "valrarix._engine30.appwidget.ACTION_REMOVE_APPWIDGETS")) {
				// Each id is dropped from the map before deleteAppWidget runs; ids with no widget
				// are ignored.
				int[] ids = intent.getIntArrayExtra("appWidgetIDs");
				if(ids != null) {
					for(int i = 0; i < ids.length; i++) {
						RemoteViewsAppWidget appWidget = appWidgets.get(ids[i]);
						if(appWidget != null) {
							this.appWidgets.remove(ids[i]);
							deleteAppWidget(appWidget);														
						}
					}
				}
			} else if(this.isClickAction(action)) {
				RemoteViewsAppWidget appWidget =  appWidgets.get(intentWidgetID);
				if(appWidget != null) {
					appWidget.processClick(this, action);		
				}				
			} else if(this.isSingleClickAction(action)) {
				RemoteViewsAppWidget appWidget =  appWidgets.get(intentWidgetID);
				if(appWidget != null) {
					appWidget.processSingleClick(this, action);		
				}
			} else if(intentWidgetID != 0) {			
				int[] ids = {
					intentWidgetID	
				};
				
				RemoteViewsAppWidget appWidget = appWidgets.get(intentWidgetID);						
				if(appWidget == null) {				
					appWidget = this.createAppWidgetFromIntent(intentWidgetID, intent);							
				} else {
					this.updateAppWidgetFromIntent(appWidget, intent);
				}				
				appWidgets.put(intentWidgetID, appWidget);							
				updateWidgetViews(ids, currentTimeMS);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	public void sendDelayedTask(Runnable task, long delayMS) {
		if(updateHandler != null) {
			updateHandler.postDelayed(task, delayMS);
		}
	}
	
	public void cancelDelayedTask(Runnable task) {
		if(updateHandler != null) {
			updateHandler.removeCallbacks(task);
		}
	}
	
	public synchronized void enable() {
		if(!enabled) {
			// Aligns the first tick to wall-clock seconds: with 5000 ms and the clock at second
			// 13, mod is 13000 % 5000 = 3000, so the tick is posted in 2000 ms, landing at second
			// 15.
			long updateIntervalMS = this.getUpdateIntervalMS();
			if(updateIntervalMS >= 0) {
				Time now = new Time();
				now.setToNow();
				long mod = (now.second * 1000) % updateIntervalMS;
				if(updateHandler != null) {				
					updateHandler.postDelayed(appWidgetServiceUpdater, updateIntervalMS - mod);
				}				
			}									
			for(int i = 0; i < appWidgets.size(); i++) {
				RemoteViewsAppWidget appWidget = appWidgets.valueAt(i);
				if(appWidget != null) {
					appWidget.enable(this);
				}
			}
			enabled = true;
		}		
	}
	
	public synchronized void disable() {
		if(enabled) {
			// Removing the updater stops the loop, because each tick only continues by reposting
			// itself.
			if(updateHandler != null) {
				updateHandler.removeCallbacks(appWidgetServiceUpdater);
			}				
			for(int i = 0; i < appWidgets.size(); i++) {
				RemoteViewsAppWidget appWidget = appWidgets.valueAt(i);
				if(appWidget != null) {
					appWidget.disable(this);
				}
			}
			enabled = false;
		}		
	}
	
	public void updateAppWidget(int widgetID, RemoteViews views) {
		// Id 0 is skipped, matching the 0-means-none default used in onStartCommand.
		if(this.appWidgetManager != null && widgetID != 0) {
			this.appWidgetManager.updateAppWidget(widgetID, views);	
		}		
	}
	
	protected void update(long currentTimeMS) {
		for(int i = 0; i < appWidgets.size(); i++) {
			RemoteViewsAppWidget appWidget = appWidgets.valueAt(i);
			if(appWidget != null) {
				appWidget.update(this, currentTimeMS);
			}
		}
	}
	
	protected void updateWidgetViews(int[] ids, long currentTimeMS) {
		for(int i = 0; i < ids.length; i++) {
			RemoteViewsAppWidget appWidget = appWidgets.get(ids[i]);
			if(appWidget != null) {
				appWidget.updateView(this, currentTimeMS);
			}
		}	
	}
	
	private class AppWidgetServiceUpdater implements Runnable {
		@Override
		public void run() {
			// Reposts itself before running the command so the next tick is already queued;
			// disable ends the loop by removing this runnable.
			updateHandler.postDelayed(this, RemoteViewsAppWidgetService.this.getUpdateIntervalMS());
			// Calls onStartCommand directly on the main thread with flags and startId 0.
			RemoteViewsAppWidgetService.this.onStartCommand(widgetUpdateIntent, 0, 0);	
		}		
	}
	
	protected class RemoteViewsAppWidgetScreenStateReceiver extends BroadcastReceiver {
		
		protected final RemoteViewsAppWidgetService service;
		
		public RemoteViewsAppWidgetScreenStateReceiver(RemoteViewsAppWidgetService service) {
			this.service = service;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen off stops the loop and widgets, screen on restarts them; other actions are
			// ignored.
			if(TextUtils.equals(Intent.ACTION_SCREEN_OFF, intent.getAction())) {
				this.service.disable();
			} else if(TextUtils.equals(Intent.ACTION_SCREEN_ON, intent.getAction())) {
				this.service.enable();
			}
		}
	}
}
