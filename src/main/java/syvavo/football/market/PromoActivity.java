/*
 * Shows a swipeable store of promo pages, one per purchasable feature, and closes itself once the
 * caller's feature is bought or nothing is left to sell. onCreate registers with the shared
 * Market, reads the launch mode and payload from the intent, builds the pager adapter and jumps to
 * the page the launch mode names. The adapter switches an entry off when its feature is already
 * owned. Restore and purchase callbacks refresh MarketInfo, re-run invalidateAll and redraw the
 * header and page indicator. Purchases are first sent to SyvavoCheckBilling on a worker thread and
 * only then applied on the UI thread.
 */
package syvavo.football.market;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import syvavo.dortmund.R;
import syvavo.football.DortmundMediaPlayer;
import syvavo.football.VersionDefinition;

import com.talbedor.lib.checkbilling.SyvavoCheckBilling;
import com.talbedor.lib.checkbilling.PurchaseCheckResults;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import valrarix._syvavo.tracking.PurchaseTracker;
import valrarix._syvavo.tracking.Tracking;
import valrarix._engine30.AppContext;
import valrarix._engine30.Utility;
import valrarix._market.ExtendedMarketListener;
import valrarix._market.Market;
import valrarix._market.Purchase;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The activity is the listener passed to Market.register and Market.purchase, and also the dismiss
 * listener of the restore progress dialog, so all of these callbacks land on this one object.
 */
public class PromoActivity extends FragmentActivity implements ExtendedMarketListener, DialogInterface.OnDismissListener
{
	public static final int INTENT_REQUEST_CODE = 4001;

	/**
	 * Intent extra key for the launch mode. In onCreate it picks the start page, and in
	 * onPurchaseStateChanged it decides which purchased items close the store. NONE and SETTINGS
	 * keep the first visible page.
	 */
	public static final String INTENT_EXTRA_LAUNCH_MODE = "promoactivitylaunchmode";
	public static final int INTENT_EXTRA_LAUNCH_MODE_NONE = 0;
	public static final int INTENT_EXTRA_LAUNCH_MODE_SETTINGS = 1;
	public static final int INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_CLOCK = 2;
	public static final int INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_SOUNDS_AND_NOTIFICATIONS = 3;
	public static final int INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_SOCIAL = 4;
	public static final int INTENT_EXTRA_LAUNCH_MODE_KEYBOARD = 5;
	public static final int INTENT_EXTRA_LAUNCH_MODE_SOUNDS = 6;
	
	/**
	 * Extra key for a string handed to purchaseTracker.init; the tracker's state is carried across
	 * recreation by onSaveInstanceState.
	 */
	public static final String INTENT_EXTRA_PAYLOAD = "promoactivitypayload";
	
	/**
	 * Result extra set on every exit: NONE by default from onCreate, SUCCESS once any purchase
	 * completes.
	 */
	public static final String INTENT_EXTRA_RESULT = "promoactivityresult";
	public static final int INTENT_EXTRA_RESULT_NONE = 0;
	public static final int INTENT_EXTRA_RESULT_SUCCESS = 1;
	
	protected ViewPager pager;
	protected PromoPagerAdapter pagerAdapter;
	
	/**
	 * Non-null only while the restore progress dialog is showing; it is cleared by onDismiss,
	 * onDestroy and the restore callbacks.
	 */
	protected Dialog restoreDialog = null;
	protected boolean marketSupported = false;
	/**
	 * Set by the first restore response, so that only that response may close an empty store.
	 */
	protected boolean firstRestoreTransactionsComplete = false;
	protected int launchMode = INTENT_EXTRA_LAUNCH_MODE_NONE;
	
	protected DortmundMediaPlayer player = null;	
	/**
	 * Page count last drawn by updatePageIndicator; it starts at -1 so that no real count equals
	 * it.
	 */
	protected int pageCount = -1;
	/**
	 * An arrow click sets this just before setCurrentItem so that onPageSelected logs the arrow
	 * event and not also a swipe. onPageSelected always clears it again.
	 */
	protected boolean arrowPagingInProgress = false;
	/**
	 * Previous pager position; onPageSelected compares it with the new one to tell a left swipe
	 * from a right one.
	 */
	protected int lastPage = 0;
	
	/**
	 * Size in pixels of the header label bitmap drawn by setPageHeaders. The scale constants below
	 * are starting text sizes in pixels, which drawCustomBitmap may shrink.
	 */
	private final int HEADER_BITMAP_WIDTH = 400;
	private final int HEADER_BITMAP_HEIGHT = 115;
	private final float UNLOCKALL_BITMAP_SCALE = 45;
	private final float CLOCK_BITMAP_SCALE = 45;
	private final float SOCIAL_BITMAP_SCALE = 45;
	private final float KEYBOARD_BITMAP_SCALE = 45;
	private final float SOUNDS_BITMAP_SCALE = 45;
  
  private Tracker tracker = null;
  protected PurchaseTracker purchaseTracker = new PurchaseTracker();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set first because AppContext.getResourceString and AppContext.getContext are used later
		// in onCreate and by the adapter.
		AppContext.setContext(this);
		
    // Hide the window title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Setup some game-specific market options
		Market.setSimulationMode(false);
		Market.setLogLevel(VersionDefinition.MARKET_LOG_LEVEL);
		
		super.onCreate(savedInstanceState);
		
    tracker = GoogleAnalytics.getInstance(getApplicationContext()).newTracker("NULL");

    Tracking.initializeSyvavoSecret("SYVAVO_SECRET_PLACEHOLDER");
    
    // Initialize SyvavoCheckBilling
    try {
    	// A failure here is only logged, so the store still opens.
    	SyvavoCheckBilling.initLib(this);
    } catch (Exception e) {
    	Log.e("Dortmund", "Failed to initialize Syvavo Check Billing! [" + e.getMessage() + "]");
    }

    // Register activity with the shared market singleton instance
		Market.register(this, this, "BASE64_PUBLIC_KEY_PLACEHOLDER");
    // Get shared MarketInfo instance
		MarketInfo.initialize(this);
		
		
		// Get launch mode
		Intent launchIntent = getIntent();
		// Without an intent the launch mode stays NONE and purchaseTracker.init is not called.
		if (launchIntent != null)
		{
			launchMode = launchIntent.getIntExtra(INTENT_EXTRA_LAUNCH_MODE, INTENT_EXTRA_LAUNCH_MODE_NONE);
			purchaseTracker.init(launchIntent.getStringExtra(INTENT_EXTRA_PAYLOAD));
		}
		
		// Fill out result
		Intent resultIntent = new Intent();
		// Default result: a caller whose store closes without a purchase gets RESULT_OK with
		// INTENT_EXTRA_RESULT_NONE. onPurchaseStateChanged overwrites it with SUCCESS.
		resultIntent.putExtra(INTENT_EXTRA_RESULT, INTENT_EXTRA_RESULT_NONE);
		setResult(Activity.RESULT_OK, resultIntent);
		
    // Instantiate a player
    player = new DortmundMediaPlayer(this);
    
    // Track first run
    Tracking.trackFirstRun(AppContext.getContext(), tracker, null);
    
    // Set layout
		setContentView(R.layout.promo_pager_layout);
		
		// Initialize pager
		pager = (ViewPager)findViewById(R.id.promo_pager);
		// Each add computes the entry's active flag at once from MarketInfo, so this relies on
		// MarketInfo having been initialized above. The order of the adds fixes the entry indices
		// 0 to 5 that setPageHeaders and the launch mode switch use.
		pagerAdapter = new PromoPagerAdapter(getSupportFragmentManager());
		
		pagerAdapter.add(PromoPageFragment.Type.UnlockAll);
		pagerAdapter.add(PromoPageFragment.Type.ClockAppWidget);
		pagerAdapter.add(PromoPageFragment.Type.SocialAppWidget);
		pagerAdapter.add(PromoPageFragment.Type.Keyboard);
		pagerAdapter.add(PromoPageFragment.Type.SoundsAppWidgetAndNotifications);
		pagerAdapter.add(PromoPageFragment.Type.Sounds);
		
    pager.setAdapter(pagerAdapter);
        
    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) { }

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }

			@Override
			public void onPageSelected(int position) {
				// Every page change redraws the indicator and arrows and the header for the new
				// visible position.
				updatePageIndicator();
				setPageHeaders(position);
				// Only changes not caused by an arrow click count as swipes; equal positions log
				// nothing.
				if(!arrowPagingInProgress) {
					if(position < lastPage) {
						trackEvent("Swipe Left","goto left item");
					} else if(position > lastPage) {
						trackEvent("Swipe Right","goto right item");
					}
				}
				arrowPagingInProgress = false;
				lastPage = position;
			}
    	
    });

    // Draws the header for the starting page, because the listener reports only changes of page.
    setPageHeaders(pager.getCurrentItem());
   
		// Launch modes name an entry index, and getActualPosition turns it into a visible
		// position. Example: if UnlockAll is already bought, entry 1 (ClockAppWidget) is visible
		// position 0. If the clock entry itself is inactive, the default count-1 opens the last
		// visible page.
		switch (launchMode)
		{
		  case INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_CLOCK:
		  	pager.setCurrentItem(pagerAdapter.getActualPosition(1, pagerAdapter.getCount()-1));
		  	break;
		  case INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_SOUNDS_AND_NOTIFICATIONS:
		  	pager.setCurrentItem(pagerAdapter.getActualPosition(4, pagerAdapter.getCount()-1));
		  	break;
		  case INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_SOCIAL:
		  	pager.setCurrentItem(pagerAdapter.getActualPosition(2, pagerAdapter.getCount()-1));
		  	break;
		  case INTENT_EXTRA_LAUNCH_MODE_KEYBOARD:
		  	pager.setCurrentItem(pagerAdapter.getActualPosition(3, pagerAdapter.getCount()-1));
		  	break;
		  case INTENT_EXTRA_LAUNCH_MODE_SOUNDS:
		  	pager.setCurrentItem(pagerAdapter.getActualPosition(5, pagerAdapter.getCount()-1));
		  	break;
		}
		
		// Draws the page indicator and the arrows for whichever page is now current.
		updatePageIndicator();
	}
	
	/**
	 * Renders text centred in yellow into a new width-by-height bitmap and sets it on the
	 * ImageView viewID; scale is the text size in pixels. With rescaleOnOverflow the size drops by
	 * 2 while the measured text is wider than the bitmap and the size is above 10. From 45 it can
	 * therefore end at 9 (45, 43, … 11, 9), even if the text still overflows.
	 */
	private void drawCustomBitmap(String text, int width, int height, float scale, int viewID, boolean rotate, boolean rescaleOnOverflow) {
		Typeface fontBold = null;	
		try {
			// If the asset cannot be loaded, the typeface stays null and Paint falls back to the
			// default typeface.
			fontBold = Typeface.createFromAsset(getAssets(), "fonts/DINBd___.ttf");
		} catch(Exception e) {}
		
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xffffe100);
		paint.setTextSize(scale);
		paint.setTypeface(fontBold);
		if(rescaleOnOverflow ) {
			boolean textFits = false;
			Rect textBounds = new Rect();
			while(!textFits && scale>10) {
				paint.getTextBounds(text, 0, text.length(), textBounds);
				if(textBounds.width()>width) {
					scale-=2;
					paint.setTextSize(scale);
				} else {
					textFits = true;
				}
			}
		}
		paint.setTextAlign(Paint.Align.CENTER);
		// Rotated headers tilt 7.5 degrees anticlockwise about the centre, with the baseline at
		// 75% of the height (86.25 px for 115). Unrotated text sits at 82% (45.1 px for the 55 px
		// paginator).
		if(rotate) {
			canvas.rotate(-7.5f, width*.5f, height*.5f);
			canvas.drawText(text, width*.5f, height*.75f, paint);
		} else {
			canvas.drawText(text, width*.5f, height*0.82f, paint);
		}
		
		ImageView iv = (ImageView)findViewById(viewID);
		iv.setImageBitmap(bitmap);
	}
	
	/**
	 * Maps a visible pager position to its entry index with getPosition and draws that entry's
	 * title into the shared header label. Example: with UnlockAll inactive, visible position 0
	 * maps to entry 1 and shows the clock title.
	 */
	private void setPageHeaders(int item) {
		if(pagerAdapter.getPosition(item)==0) {
			drawCustomBitmap(AppContext.getResourceString(R.string.promo_unlock_all), HEADER_BITMAP_WIDTH, HEADER_BITMAP_HEIGHT, UNLOCKALL_BITMAP_SCALE, R.id.promo_store_label, true, true);
		} else if(pagerAdapter.getPosition(item)==1) {
			drawCustomBitmap(AppContext.getResourceString(R.string.promo_clock), HEADER_BITMAP_WIDTH, HEADER_BITMAP_HEIGHT, CLOCK_BITMAP_SCALE, R.id.promo_store_label, true, true);
		} else if(pagerAdapter.getPosition(item)==2) {
			drawCustomBitmap(AppContext.getResourceString(R.string.promo_social), HEADER_BITMAP_WIDTH, HEADER_BITMAP_HEIGHT, SOCIAL_BITMAP_SCALE, R.id.promo_store_label, true, true);
		} else if(pagerAdapter.getPosition(item)==3) {
			drawCustomBitmap(AppContext.getResourceString(R.string.promo_keyboard), HEADER_BITMAP_WIDTH, HEADER_BITMAP_HEIGHT, KEYBOARD_BITMAP_SCALE, R.id.promo_store_label, true, true);
		} else if(pagerAdapter.getPosition(item)==4) {
			drawCustomBitmap(AppContext.getResourceString(R.string.promo_notifications), HEADER_BITMAP_WIDTH, HEADER_BITMAP_HEIGHT, SOCIAL_BITMAP_SCALE, R.id.promo_store_label, true, true);
		} else if(pagerAdapter.getPosition(item)==5) {
			drawCustomBitmap(AppContext.getResourceString(R.string.promo_sounds), HEADER_BITMAP_WIDTH, HEADER_BITMAP_HEIGHT, SOUNDS_BITMAP_SCALE, R.id.promo_store_label, true, true);
		}
	}

  @Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Asks the market to refresh inventory on every resume, not only when the activity is
		// created.
		Market.refreshInventory(this);
	}
	
	@Override
	public void onDestroy()
	{ 
    super.onDestroy();
    
    // Stops and drops the player, unregisters from the Market singleton and dismisses any restore
    // dialog still showing.
    if (player != null)
    {
      player.stop();
      player = null;
    }
		
		// Unregister activity with shared market singleton instance
		Market.unregister(this);
		
		if (restoreDialog != null)
		{
			restoreDialog.dismiss();
			restoreDialog = null;
		}
	}
	
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    
    // Keeps purchaseTracker state across recreation, because onCreate only re-inits it from the
    // launch intent.
    purchaseTracker.saveInstanceState(outState);
  }
	
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    
    purchaseTracker.restoreInstanceState(savedInstanceState);
  }
  
	public void playUpsell()
	{
    // Does nothing once onDestroy has cleared the player.
    if (player != null)
    {
      player.playRandomUpsell(Calendar.getInstance());
    }
	}
	
	public synchronized void attemptPurchase(String itemID)
	{
		// Does nothing when Market reports that purchases are not allowed; otherwise this activity
		// is passed as the listener for the purchase.
		if (Market.arePurchasesAllowed(this))
			Market.purchase(this, this, itemID);
	}
	
	/**
	 * A page is active while its feature is still for sale. It becomes inactive once the matching
	 * MarketInfo flag is set, or, for Keyboard, once the package named by the resource is
	 * installed. Unknown types fall through to the UnlockAll rule. Sounds and
	 * SoundsAppWidgetAndNotifications share one flag, so one purchase hides both pages.
	 */
	public boolean getFragmentIsActive(PromoPageFragment.Type type)
	{
		boolean active = true;
		
		switch(type)
		{
		  case UnlockAll:
		  default:
		  	if (MarketInfo.getUnlockAllPurchased())
		  		active = false;
		  	break;
		  case ClockAppWidget:
		  	if (MarketInfo.getAppWidgetClockPurchased())
		  		active = false;
		  	break;
		  case SoundsAppWidgetAndNotifications:
			case Sounds:
		  	if (MarketInfo.getAppWidgetSoundsAndNotificationsPurchased())
		  		active = false;
		  	break;
		  case SocialAppWidget:
		  	if (MarketInfo.getAppWidgetSocialPurchased())
		  		active = false;
		  	break;
		  case Keyboard:
		    String pname = AppContext.getResourceString("market_keyboard_package_name");
		    if (Utility.isPackageInstalled(this, pname))
		      active = false;
		    break;
		}
    
		return active;
	}
	
  @Override
  protected synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Market gets the first chance at every activity result before the base class sees it.
    if (!Market.handleActivityResult(this, requestCode, resultCode, data))
    {
    
    }
    
    super.onActivityResult(requestCode, resultCode, data);
  }

	
	protected void updatePageIndicator()
	{
		// Posted with runOnUiThread, so the views are touched on the UI thread whichever thread
		// calls this method.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final int newPageCount = pagerAdapter.getCount();
				final int currentItem = pager.getCurrentItem();
				
				if (newPageCount != pageCount)
				{
          pageCount = newPageCount;
				}
				
				// Example: currentItem 2 with 6 visible pages draws "PAGE 3/6" at a fixed size of
				// 33, with no shrinking.
				drawCustomBitmap("PAGE "+(currentItem+1)+"/"+pageCount, 160, 55, 33, R.id.promo_store_paginator, false, false);
				
				// Setup left arrow
				final ImageView arrow_left = (ImageView)findViewById(R.id.promo_arrow_left);
				// The arrow listeners capture currentItem as it was when drawn. This stays correct
				// because every page change runs updatePageIndicator again.
				if(currentItem>0) {
					arrow_left.setVisibility(View.VISIBLE);
					arrow_left.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							trackEvent("Click Left Arrow","goto left item");
							arrowPagingInProgress = true;
							pager.setCurrentItem(currentItem-1);
						}
					});
				} else {
					arrow_left.setVisibility(View.INVISIBLE);
					arrow_left.setOnClickListener(null);
				}
				
				// Setup right arrow
				switch(pageCount)
				{
					// Each case hides the right arrow on the last visible page (currentItem at
					// least pageCount-1) and otherwise steps one page right. A count of 0 or above
					// 6 matches no case and leaves the right arrow as it was.
					case 1: {
						ImageView arrow_right = (ImageView)findViewById(R.id.promo_arrow_right);
						arrow_right.setVisibility(View.INVISIBLE);
						arrow_right.setOnClickListener(null);
						break;
					}
					case 2: {
						ImageView arrow_right = (ImageView)findViewById(R.id.promo_arrow_right);
						if(currentItem>=1) {
							arrow_right.setVisibility(View.INVISIBLE);
							arrow_right.setOnClickListener(null);
						} else {
							arrow_right.setVisibility(View.VISIBLE);
							arrow_right.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									trackEvent("Click Right Arrow","goto right item");
									arrowPagingInProgress = true;
									pager.setCurrentItem(currentItem+1);
								}
							});
						}
						break;
					}
					case 3: {
						ImageView arrow_right = (ImageView)findViewById(R.id.promo_arrow_right);
						if(currentItem>=2) {
							arrow_right.setVisibility(View.INVISIBLE);
							arrow_right.setOnClickListener(null);
						} else {
							arrow_right.setVisibility(View.VISIBLE);
							arrow_right.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									trackEvent("Click Right Arrow","goto right item");
									arrowPagingInProgress = true;
									pager.setCurrentItem(currentItem+1);
								}
							});
						}
						break;
					}
					case 4: {
						ImageView arrow_right = (ImageView)findViewById(R.id.promo_arrow_right);
						if(currentItem>=3) {
							arrow_right.setVisibility(View.INVISIBLE);
							arrow_right.setOnClickListener(null);
						} else {
							arrow_right.setVisibility(View.VISIBLE);
							arrow_right.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									trackEvent("Click Right Arrow","goto right item");
									arrowPagingInProgress = true;
									pager.setCurrentItem(currentItem+1);
								}
							});
						}
						break;
					}
					case 5: {
						ImageView arrow_right = (ImageView)findViewById(R.id.promo_arrow_right);
						if(currentItem>=4) {
							arrow_right.setVisibility(View.INVISIBLE);
							arrow_right.setOnClickListener(null);
						} else {
							arrow_right.setVisibility(View.VISIBLE);
							arrow_right.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									trackEvent("Click Right Arrow","goto right item");
									arrowPagingInProgress = true;
									pager.setCurrentItem(currentItem+1);
								}
							});
						}
						break;
					}
					case 6: {
						ImageView arrow_right = (ImageView)findViewById(R.id.promo_arrow_right);
						if(currentItem>=5) {
							arrow_right.setVisibility(View.INVISIBLE);
							arrow_right.setOnClickListener(null);
						} else {
							arrow_right.setVisibility(View.VISIBLE);
							arrow_right.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									trackEvent("Click Right Arrow","goto right item");
									arrowPagingInProgress = true;
									pager.setCurrentItem(currentItem+1);
								}
							});
						}
						break;
					}
				}
			}
		});
	}
	
	/**
	 * Clears the field only for the restore dialog, so later dismiss calls in the restore
	 * callbacks or onDestroy never reach a dialog that is already gone.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		if (dialog != null)
		{
			if (dialog == restoreDialog)
			{
				restoreDialog = null;
			}
		}
	}

	@Override
	public synchronized void onBillingSupportedResponse(boolean supported)
	{
		marketSupported = supported;
	}

	@Override
	public void onPurchaseStateChanged(String itemID, final boolean purchased)
	{
    
	}

  /**
   * Checks the purchase with SyvavoCheckBilling on a new thread, off the UI thread, then records
   * it with purchaseTracker. The screen changes are posted back to the UI thread. A failed check
   * is only logged; the purchase is still applied. A null purchase is ignored.
   */
  @Override
  public void onPurchaseStateChanged(final Purchase purchase, final boolean purchased)
  {
    if (purchase != null)
    { 


      new Thread(new Runnable()
      {
        public void run()
        {
          PurchaseCheckResults result = SyvavoCheckBilling.sendTransaction(purchase.getOriginalJson(), purchase.getSignature(), Tracking.getSyvavoUserID(PromoActivity.this));
          if (result != null && result.getPurchaseInfo().isSucces()) {
            Log.d("Dortmund", "SyvavoCheckBilling success!");
          } else {
            Log.e("Dortmund", "Error tracking purchase with SyvavoCheckBilling");
          }
          
          final String itemID = purchase.getSku();
          
          purchaseTracker.trackPurchase(PromoActivity.this, itemID, purchased);
          runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              // A state of not purchased changes nothing on screen.
              if (purchased)
              {
                MarketInfo.updatePurchaseState(PromoActivity.this, PromoActivity.this);
                pagerAdapter.invalidateAll();
                updatePageIndicator();
                setPageHeaders(pager.getCurrentItem());
                // Report success back to the caller
                Intent resultIntent = new Intent();
                resultIntent.putExtra(INTENT_EXTRA_RESULT, INTENT_EXTRA_RESULT_SUCCESS);
                setResult(Activity.RESULT_OK, resultIntent);
                
                // Closes the store when the bought item covers the feature the caller came for:
                // that feature's own item or the unlock-all item. For SETTINGS only unlock-all
                // counts. Example: launched in clock widget mode, buying the sounds item keeps the
                // store open on the remaining pages.
                if((launchMode==INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_CLOCK&&
                    (TextUtils.equals(itemID, "lwpdortmund_gwallet_clock_widget")||
                     TextUtils.equals(itemID, "lwpdortmund_gwallet_unlock_all"))) ||
                   (launchMode==INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_SOUNDS_AND_NOTIFICATIONS&&
                    (TextUtils.equals(itemID, "lwpdortmund_gwallet_sounds")||
                     TextUtils.equals(itemID, "lwpdortmund_gwallet_unlock_all"))) ||
                    (launchMode==INTENT_EXTRA_LAUNCH_MODE_SOUNDS&&
                     (TextUtils.equals(itemID, "lwpdortmund_gwallet_sounds")||
                      TextUtils.equals(itemID, "lwpdortmund_gwallet_unlock_all"))) ||
                   (launchMode==INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_SOCIAL&&
                       (TextUtils.equals(itemID, "lwpdortmund_gwallet_social_networks")||
                        TextUtils.equals(itemID, "lwpdortmund_gwallet_unlock_all"))) ||
                   (launchMode==INTENT_EXTRA_LAUNCH_MODE_SETTINGS&&
                       TextUtils.equals(itemID, "lwpdortmund_gwallet_unlock_all")))
                  finish();
                // Also closes the store when every page has become inactive.
                if(pagerAdapter.getCount()==0)
                  finish(); 
              }
            }
          });

        }
      }).start();
    }
  }

	/**
	 * Shows an indeterminate progress dialog while the first restore runs and replaces any earlier
	 * one. If showing fails, the field stays null and the response finds no dialog to dismiss.
	 */
	@Override
	public synchronized void onFirstRestoreTransactions()
	{
		if (restoreDialog != null)
		{
			restoreDialog.dismiss();
			restoreDialog = null;
		}
		
		try
		{
			restoreDialog = ProgressDialog.show(this, "", AppContext.getResources().getString(R.string.restoring_transactions), true);
			restoreDialog.setOnDismissListener(this);
		}
		catch (Exception e)
		{
			// failed to show dialog
			restoreDialog = null;
		}
	}

	@Override
	public synchronized void onRestoreTransactionsResponse(boolean success)
	{
		// Read before the flag is set below, so only the first restore response can close an empty
		// store.
		boolean firstTime = firstRestoreTransactionsComplete ? false : true;
		
		if (restoreDialog != null)
		{
			restoreDialog.dismiss();
			restoreDialog = null;
		}
		
		firstRestoreTransactionsComplete = true;
		
		// A failed restore leaves the pages as they are.
		if (success)
		{
			MarketInfo.updatePurchaseState(this, this);
			pagerAdapter.invalidateAll();
      updatePageIndicator();
		}
		
		if (firstTime)
		{
			if (pagerAdapter.getCount() == 0)
				finish();
		}
	}

	@Override 
	public void onPurchasesAllowed(boolean purchasesAllowed)
	{
		// nothing required
	}
	
	/**
	 * One adapter slot: a page type and whether it is shown. It defaults to type None and hidden.
	 */
	protected class PromoFragmentEntry
	{
		public PromoFragmentEntry()
		{
		}
		
		public PromoFragmentEntry(PromoPageFragment.Type type, boolean active)
		{
			this.type = type;
			this.active = active;
		}
		
		public PromoPageFragment.Type type = PromoPageFragment.Type.None;
		public boolean active = false;
	}
	
	/**
	 * Keeps every entry in the order added but exposes only the active ones to the pager. The
	 * pager works in visible positions. instantiateItem and destroyItem translate to entry indices
	 * before calling the base class, so FragmentStatePagerAdapter stores fragment state by entry
	 * index.
	 */
	protected class PromoPagerAdapter extends FragmentStatePagerAdapter
	{
		protected ArrayList<PromoFragmentEntry> fragmentEntries = new ArrayList<PromoFragmentEntry>();
		
		public PromoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}
		
		public void add(PromoPageFragment.Type type)
		{
			// The active flag is computed once here; later purchases change it only through
			// invalidateAll.
			fragmentEntries.add(new PromoFragmentEntry(type, getFragmentIsActive(type)));
			notifyDataSetChanged();
		}
		
		public void invalidateAll()
		{
			for (PromoFragmentEntry entry : fragmentEntries)
			{
				entry.active = getFragmentIsActive(entry.type);
			}
			
			// notifyDataSetChanged makes the pager call getItemPosition, which returns
			// POSITION_NONE for the fragments of entries that are now inactive, so those fragments
			// are removed.
			notifyDataSetChanged();
		}
		
		/**
		 * Example: with entry 0 inactive, visible position 0 is passed on as index 1, so the base
		 * class asks getItem(1) and caches the fragment under index 1.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// Same as base class, but masks position so we know where valid sub-pages are held
			return super.instantiateItem(container, getPosition(position));
		}
    
    /**
     * Finds the entry index by matching the fragment's class. If no entry type matches, the index
     * ends at fragmentEntries.size().
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
    	int index = 0;
    	
      for (index = 0; index < fragmentEntries.size(); ++index)
      {
      	Class<? extends PromoPageFragment> promoPageFragmentClass = PromoPageFragment.getClassForType(fragmentEntries.get(index).type);
      	if (promoPageFragmentClass.isInstance(object))
      		break;
      }
      
      super.destroyItem(container, index, object);
    }
		
		/**
		 * Converts a visible position to an entry index by counting active entries. Example: with
		 * active flags F,T,T,F,T,T, visible position 2 gives index 4. A position past the last
		 * active entry returns 0.
		 */
		public int getPosition(int actualPosition)
		{
			int position = 0;
			int activeCounter = 0;
			for (int i = 0; i < fragmentEntries.size(); ++i)
			{
				final PromoFragmentEntry entry = fragmentEntries.get(i);
				if (entry == null || !entry.active)
					continue;
				
				if (activeCounter == actualPosition)
				{
					position = i;
					break;
				}
				
				++activeCounter;
			}
			
			return position;
		}
		
		/**
		 * The inverse of getPosition: converts an entry index to a visible position. With the same
		 * flags, index 4 gives 2. An inactive or out-of-range index returns defaultValue.
		 */
		public int getActualPosition(int position, int defaultValue)
		{
			int actualPosition = defaultValue;
			int activeCounter = 0;
			for (int i = 0; i < fragmentEntries.size(); ++i)
			{
				final PromoFragmentEntry entry = fragmentEntries.get(i);
				if (entry == null || !entry.active)
					continue;
				
				if (position == i)
				{
					actualPosition = activeCounter;
					break;
				}
				
				++activeCounter;
			}
			
			return actualPosition;
		}
		
		@Override
		public Fragment getItem(int position)
		{
			// Receives an entry index, as translated in instantiateItem, not a visible position.
			return PromoPageFragment.createPromoPageFragment(PromoActivity.this, fragmentEntries.get(position).type);
		}
		
		/**
		 * Returns the visible position of the first active entry whose fragment class the object
		 * is an instance of. If there is none it returns POSITION_NONE, which tells the pager to
		 * drop that fragment.
		 */
		@Override
		public int getItemPosition(Object object)
		{
			int position = POSITION_NONE;
			
			if (object != null)
			{
				int activeCounter = 0;
				for (int i = 0; i < fragmentEntries.size(); ++i)
				{
					final PromoFragmentEntry entry = fragmentEntries.get(i);
					if (entry == null || !entry.active)
						continue;
					
					Class<? extends PromoPageFragment> promoPageFragmentClass = PromoPageFragment.getClassForType(entry.type);
					
					if (promoPageFragmentClass.isInstance(object))
					{
						position = activeCounter;
						break;
					}
					
					++activeCounter;
				}
			}
			
			return position;
		}
		
		@Override
		public int getCount()
		{
			// Only active entries count. A result of 0 makes the purchase and restore handlers
			// finish the activity.
			int count = 0;
			
			for (PromoFragmentEntry entry : fragmentEntries)
			{
				if (entry.active)
					++count;
			}
			
			return count;
		}
	}
	
	/**
	 * Sends a STORE_INTERACTION event with value 0; does nothing if no tracker was created.
	 */
	public void trackEvent(String action,String label) {
		if(tracker!=null) {
			Tracking.trackEvent(tracker,"STORE_INTERACTION",action,label,0L);
		}
	}
}
