/*
 * Shows the instructions screen for enabling the live wallpaper. It picks a layout from device
 * support and orientation, and it wires buttons according to the free/paid flags that subclasses
 * provide through protected fields. The main button builds a toast message and calls
 * setWallpaperForVersionSeparated. On API 16+ that method asks the system to apply this package's
 * wallpaper service directly, and it falls back to the generic live wallpaper chooser if that is
 * unavailable or fails. Static helpers test intent availability, find a running service and launch
 * the screen from another context.
 */
package valrarix._engine30;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class HowToActivity extends Activity {

	/**
	 * These protected fields are read inside onCreate, so a subclass must have them assigned by
	 * the time onCreate runs.
	 */
	protected String FULL_VERSION_PACKAGE;
	protected int APP_NAME = R.string.howto_namedefault;
	protected boolean IS_FREE_VERSION;
	protected boolean IS_UPGRADABLE = false;
	
	/**
	 * Used by the upgrade button as its target, and by the buy button as an on/off switch.
	 */
	protected Class<? extends Activity> upsellActivityClass = null;
	
	ButtonTakeMeListener takeMeListener;
	ButtonProductsListener productsListener;
	ButtonUpgradeListener upgradeListener;
	ButtonBuyListener buyListener;

	Context context;
	
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// Set before any content view is inflated so the dialog theme applies.
			setTheme(android.R.style.Theme_Holo_Dialog);
		}
		
		PackageManager packageManager = getPackageManager();
		boolean hasWallpaperFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER);
		
		// Either signal counts as support: the declared system feature or a resolvable chooser
		// activity.
		if (isIntentAvailable(this, WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)) {
		    hasWallpaperFeature = true;
		}
		
		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature( android.view.Window.FEATURE_NO_TITLE );
		
		if( hasWallpaperFeature ) {
			
			final int cfgOrientation = this.getResources().getConfiguration().orientation;
			if( cfgOrientation == Configuration.ORIENTATION_LANDSCAPE ) {
				
				setContentView(R.layout.howto_landscape);
			} else {
				
				setContentView(R.layout.howto);
			}
			
			Button button;
			
			button = (Button)this.findViewById(R.id.button_takeme);
			takeMeListener = new ButtonTakeMeListener();
			button.setOnClickListener(takeMeListener);			
			
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
		    	SysLog.writeV("Detected SDK16+");
		    	// On API 16+ the click applies the wallpaper directly instead of only opening the
		    	// chooser, so the label changes to match.
		    	button.setText(R.string.howto_setforme);
		    }			

			button = (Button)this.findViewById(R.id.button_otherproducts);
			productsListener = new ButtonProductsListener();
			button.setOnClickListener(productsListener);			
			
			button = (Button)this.findViewById(R.id.button_upgrade);
			// Paid builds hide the button. Free builds get the upgrade screen if upgradable, and
			// the store page otherwise.
			if( IS_FREE_VERSION ) {
				if( IS_UPGRADABLE ) {

					upgradeListener = new ButtonUpgradeListener();
					button.setOnClickListener(upgradeListener);	
				} else {
					
					buyListener = new ButtonBuyListener();
					button.setOnClickListener(buyListener);
				}
			} else {
				
				button.setVisibility(View.GONE);
			}
			
			final TextView tv = (TextView)findViewById(R.id.howto_description);
			if( IS_FREE_VERSION ) {
				
				tv.setText(R.string.howto_text1);
			}
			else {

				tv.setText(R.string.howto_text1_paid);
			}
		} else {
			
			setContentView(R.layout.howto_nosupport);
		}
		
		// Stored for the listeners, which read it on click, after onCreate has completed.
		context = this.getBaseContext();
	}
	
	//NOTE: Override this to return a different wallpaper service class name if necessary
	public String wallpaperServiceName() {
		
		// This is appended to the wallpaper's package, giving "syvavo.football.wallpaper.WallpaperService".
		return ".WallpaperService";
	}
	
	public static boolean isIntentAvailable(Context context, String action) {
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    List<ResolveInfo> list =
	            packageManager.queryIntentActivities(intent,
	                    PackageManager.MATCH_DEFAULT_ONLY);
	    
	    // True when at least one activity can handle the action with the default category.
	    return list.size() > 0;
	}
	
	public static void setWallpaperForVersion(Context c, String packageName, String serviceName, String toastText) {
		
		// Plain concatenation, so serviceName must already carry any leading dot.
		String wallpaperServiceComponentName = packageName + serviceName;
		
		HowToActivity.setWallpaperForVersionSeparated(c, packageName, wallpaperServiceComponentName, toastText);
	}
	
	@SuppressLint("InlinedApi")
	public static void setWallpaperForVersionSeparated(Context c, String packageName, String serviceComponentName, String toastText) {
	    
	    boolean useOldSetMethod = true;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	    {
	        try {
	        	final ComponentName cn = new ComponentName(packageName, serviceComponentName);
	 	        final Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
	 	        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cn);
	 	        // NEW_TASK lets callers pass a non-Activity context.
	 	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	 	        c.startActivity(intent);
	 	        // Reached only if startActivity did not throw; any exception leaves
	 	        // useOldSetMethod true and the fallback runs.
	 	        useOldSetMethod = false;
	        } catch(Exception ex) {}
	    }
	    
	    // Fall back to the generic live wallpaper chooser
	    if( useOldSetMethod ) {
	    	
	    	if( toastText != null ) {
	    		
	    		final Toast msg = Toast.makeText(c, toastText, Toast.LENGTH_LONG);
	    		// Centers the toast, halves its default x offset and moves it 200 px down from the
	    		// center.
	    		msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, 200);
	    		msg.show();
	    	}
	        
	    	final Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        c.startActivity(intent);
	    }
	}
	
	//Nonstatic member classes
	private class ButtonBuyListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			
			if( upsellActivityClass != null ) {
				
				// Opens the full version's store listing by package id. Runs only when
				// upsellActivityClass is set, although it does not use that class.
				String browserURL = "http://market.android.com/details?id=" + FULL_VERSION_PACKAGE;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserURL));
				startActivity(intent);
			}
		}
		
	}
	
	private class ButtonProductsListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			
			// Opens the publisher's store page in whatever app handles the view action.
			String browserURL = "https://play.google.com/store/apps/developer?id=Sample+Studio";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserURL));
			startActivity(intent);			
		}
		
	}
	
	private class ButtonTakeMeListener implements OnClickListener {
		
		@Override
		public void onClick(View v) {
			
			final Resources res = context.getResources();
			// Message is two fixed strings around the app name resource, joined with spaces.
			final String toastText = res.getString(R.string.howto_toast1) + " " + res.getString(APP_NAME)  + " " + res.getString(R.string.howto_toast2);
			
			// The target package is this app's own, and the service class is a fixed prefix plus
			// wallpaperServiceName(), which subclasses may override.
			HowToActivity.setWallpaperForVersionSeparated(context, getPackageName(), "syvavo.football.wallpaper" + wallpaperServiceName(), toastText);		
		}
	}
	
	private class ButtonUpgradeListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			
			// Attached only for free, upgradable builds; upsellActivityClass must be non-null by
			// then.
			Intent upsellIntent = new Intent(context, upsellActivityClass);
			startActivity(upsellIntent);
		}
		
	}
	
	
	public static boolean checkServiceRunning(Context c, String packageName, String serviceClassName) {
		
		final ActivityManager activityManager = (ActivityManager)c.getSystemService(ACTIVITY_SERVICE);
		// Scans at most 100 running services.
		final List<ActivityManager.RunningServiceInfo> rsiList = activityManager.getRunningServices(100);
		
		for(ActivityManager.RunningServiceInfo rsi : rsiList)
		{
			// Matches on the process name, which equals the package name unless the service
			// declares its own process.
			if( packageName.contentEquals(rsi.process) )
			{
				if( rsi.service.getClassName().contentEquals(serviceClassName))
				{
					//Found!
					SysLog.writeV("checkServiceRunning: Found running wallpaper service!");
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Starts the given activity by explicit component with MAIN/INFO, in a new task so any context
	 * can call it.
	 */
	public static void testLaunchHowToActivity(Context context, String targetPackageName, String howToActivityClassName) {
	    final Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_INFO);
	    ComponentName cn = new ComponentName(targetPackageName, howToActivityClassName);
	    intent.setComponent(cn);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(intent);
	}
}
