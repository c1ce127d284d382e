package valrarix._market;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

/**
 * This activity displays a trial version upsell window and presents the user the option to upgrade to the full version.
 * The activity also checks to see if the user has already purchased the full version and, if so, will never display an upsell
 * window, immediately finishing instead.
 * <p>
 * When the user taps the button to upgrade, the activity will call Market.purchase() and will either get a purchase or cancel
 * event via implementing the MarketListener interface. If the user completes the purchase, the activity will finish itself by
 * calling finish(). In this case subclasses should implement the onFullVersionPurchased() method, which will be called right before
 * the activity is finished, so perform any UI notification duties there.
 * <p>
 * Subclasses should set the description and bullet fields to provide their own upsell text.
 */
public abstract class BaseMarketUpsellActivity extends MarketActivity implements DialogInterface.OnDismissListener {

   /**
    * When this extra is true in the start intent, a purchase is attempted right after the first
    * successful restore.
    */
   private static final String INTENT_EXTRA_REQUEST_PURCHASE = "MarketUpsellBuy";

   /** Your full version package name. Defaults to valrarix.aquarium. */
   protected String FULL_VERSION_PACKAGE = "valrarix.aquarium";

   /** Marketing description. */
   protected String description = "default description";

   /** Bullet for primary feature of the full version. */
   protected String bullet1 = "default bullet1";

   /** Bullet for second feature. */
   protected String bullet2 = "default bullet2";

   /** Bullet for third feature. */
   protected String bullet3 = "default bullet3";

   /** Bullet for fourth feature. */
   protected String bullet4 = "default bullet4";

   /** Bullet for end feature. */
   protected String bullet5 = "";

   /**
    * Stays true until the first restore response arrives.
    */
   private boolean initialTransactionRestore = true;

   // The dialogs are held as fields so they can be dismissed when the activity is destroyed, and are set to null once
   // no longer in use.
   private Dialog restoreTransactionsDialog = null;
   private Dialog marketNotSupportedDialog = null;

   /** Set to true if we want the activity to immediately attempt to purchase after transactions are restored. */
   private boolean requestPurchase = false;

   @SuppressLint("InlinedApi")
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
         setTheme(android.R.style.Theme_Holo_Dialog);
      }
      // Must come before setContentView, which only happens later in createActivityView.
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      // Only a fresh start reads the extra. A recreated activity keeps requestPurchase false, so
      // it never starts a purchase again.
      if(savedInstanceState == null) {
         // We do not perform this check if the activity was recreated from a saved state.
         final Intent startIntent = this.getIntent();
         if(startIntent != null) {
            requestPurchase = startIntent.getBooleanExtra(INTENT_EXTRA_REQUEST_PURCHASE, false);
         }
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      if(restoreTransactionsDialog != null) {
         restoreTransactionsDialog.dismiss();
      }
      if(marketNotSupportedDialog != null) {
         marketNotSupportedDialog.dismiss();
      }
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      // Clears the matching field so onDestroy does not dismiss a dialog that is already gone.
      if(dialog == restoreTransactionsDialog) {
         restoreTransactionsDialog = null;
      }
      if(dialog == marketNotSupportedDialog) {
         marketNotSupportedDialog = null;
      }
   }

   @Override
   public void onBillingSupportedResponse(boolean supported) {
      super.onBillingSupportedResponse(supported);

      if(!supported) {
         showMarketNotSupportedDialog();
      }
   }

   @Override
   public void onFirstRestoreTransactions() {
      // Show a busy indicator while we wait for the transactions to be restored.
      try {
         // The title is looked up by name in the host app's package. If the lookup or the dialog
         // fails, the exception is absorbed and the restore goes on without the indicator.
         restoreTransactionsDialog = ProgressDialog.show(this, "", this.getString(getResources().getIdentifier("market_restoring_transactions_title", "string", getPackageName())), true);
      }
      catch(Exception e) {
         // Dialog was not able to be displayed. Just go without the busy indicator.
      }
   }

   @Override
   public void onPurchaseStateChanged(String itemID, boolean purchased) {
      // Listen for changes in purchase state so we can finish if a purchase was just completed.
      if(purchased && isFullVersionPurchased()) {
         onFullVersionPurchased(true);
         this.finish();
      }
   }

   @Override
   public void onRestoreTransactionsResponse(boolean success) {
      // Captured before initialTransactionRestore is cleared, so only the first restore response
      // builds the upsell view. A failed first restore still shows it, and later responses never
      // rebuild it.
      boolean showUpsell = initialTransactionRestore;

      if(restoreTransactionsDialog != null) {
         restoreTransactionsDialog.dismiss();
         restoreTransactionsDialog = null;
      }

      if(success) {
         if(isFullVersionPurchased()) {
            // The full version has been purchased. There is no point in us hanging around as we are only here to sell the
            // full version.
            showUpsell = false;
            onFullVersionPurchased(true);
            this.finish();
         }
         else {
            // The full version has not been purchased, but we may want to activate a purchase request.
            onFullVersionPurchased(false);
            if(requestPurchase) {
               // Posted so that the purchase attempt and view creation below run on the UI thread.
               this.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     attemptPurchase();
                  }
               });
            }
         }
      }
      if(initialTransactionRestore) {
         initialTransactionRestore = false;
      }
      // Cleared after every response, even a failed one, so the automatic purchase is tried at
      // most once. It only runs after a successful restore that finds no full version.
      requestPurchase = false;

      if(showUpsell) {
         this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               createActivityView();
            }
         });
      }
   }

   @Override
   public void onPurchasesAllowed(boolean purchasesAllowed) {
      // Nothing to do here; tapping the upgrade button shows the market not supported dialog if needed.
   }

   private void createActivityView() {
      Resources res = getResources();
      String packageName = getPackageName();
      // The layout and every id below are resolved by name in the host package, so the
      // market_upsell layout must contain each of them.
      setContentView(res.getIdentifier("market_upsell", "layout", packageName));

      Button button = (Button)findViewById(res.getIdentifier("button_otherproducts", "id", packageName));
      button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/developer?pub=Example Studio"));
            startActivity(intent);
         }
      });

      button = (Button)findViewById(res.getIdentifier("button_upgrade", "id", packageName));
      button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            attemptPurchase();
         }
      });

      button = (Button)findViewById(res.getIdentifier("button_buy", "id", packageName));
      button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id="+FULL_VERSION_PACKAGE));
            startActivity(intent);
         }
      });

      button = (Button)findViewById(res.getIdentifier("button_web", "id", packageName));
      button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example"));
            startActivity(intent);
         }
      });

      TextView tv = (TextView)findViewById(res.getIdentifier("upsell_desc", "id", packageName));
      tv.setText(description);

      tv = (TextView)findViewById(res.getIdentifier("upsell_bullet1", "id", packageName));
      tv.setText(bullet1);

      tv = (TextView)findViewById(res.getIdentifier("upsell_bullet2", "id", packageName));
      tv.setText(bullet2);

      tv = (TextView)findViewById(res.getIdentifier("upsell_bullet3", "id", packageName));
      tv.setText(bullet3);

      tv = (TextView)findViewById(res.getIdentifier("upsell_bullet4", "id", packageName));
      tv.setText(bullet4);

      tv = (TextView)findViewById(res.getIdentifier("upsell_bullet5", "id", packageName));
      // bullet5 defaults to empty, so this row is blank unless a subclass sets it.
      tv.setText(bullet5);
   }

   private void attemptPurchase() {
      if(Market.arePurchasesAllowed(this)) {
         Market.purchase(this, this, getFullVersionItemID());
      }
      else {
         // When purchases are not allowed but marketSupported is true, tapping upgrade does
         // nothing.
         if(!marketSupported) {
            showMarketNotSupportedDialog();
         }
      }
   }

   private void showMarketNotSupportedDialog() {
      Resources res = getResources();
      String packageName = getPackageName();

      // Dismissing the old dialog first keeps at most one not-supported dialog held in the field.
      if(marketNotSupportedDialog != null) {
         marketNotSupportedDialog.dismiss();
      }
      marketNotSupportedDialog = new AlertDialog.Builder(this)
            .setTitle(res.getIdentifier("market_billing_not_supported_title", "string", packageName))
            .setMessage(res.getIdentifier("market_billing_not_supported_message", "string", packageName)).create();
      marketNotSupportedDialog.show();
   }

   /**
    * A null list counts as not purchased. TextUtils.equals also tolerates null entries.
    */
   private boolean isFullVersionPurchased() {
      boolean purchased = false;
      List<String> ownedItems = Market.getPurchasedItems(this);
      String fullVersion = getFullVersionItemID();
      if(ownedItems != null) {
         for(String item : ownedItems) {
            if(TextUtils.equals(item, fullVersion)) {
               purchased = true;
               break;
            }
         }
      }
      return purchased;
   }

   protected abstract String getFullVersionItemID();
   /**
    * Called with true right before finish when the full version is owned, and with false after a
    * successful restore that finds it is not.
    */
   protected abstract void onFullVersionPurchased(boolean wasNowPurchased);

}
