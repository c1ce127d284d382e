/*
 * Keeps one process-wide billing state in static fields. Registering the first listener binds the
 * billing service. Once it connects, each listener hears on the main thread whether billing is
 * supported and purchases are allowed, and then gets its purchases restored by paging through
 * getPurchases. purchase() starts the buy intent and remembers the item and the listener's key;
 * handleActivityResult() uses that key to verify the returned data before crediting the item and
 * telling every listener. Unregistering the last listener unbinds the service and drops the cached
 * state.
 */
package valrarix._market;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The shared billing front: binds Google Play's billing service and talks In-app Billing v3 with it.
 * Every registered listener hears whether billing is supported and purchases are allowed, then a
 * restore of the owned items; without the billing service billing is unsupported and restores fail.
 * Purchases count only when their signature verifies against the key the listener registered with.
 * Call it from the main thread; listeners are called there.
 */
public class Market {
   /** The request code purchase() starts the buy intent with. */
   public static final int PURCHASE_REQUEST_CODE = 10001;

   private static final String TAG = "Market";
   private static final int API_VERSION = 3;
   private static final String ITEM_TYPE = "inapp";

   /**
    * Maps each listener to its base64 public key. Registration order is kept, so reports go out in
    * that order.
    */
   private static final Map<MarketListener, String> listeners = new LinkedHashMap<MarketListener, String>();
   /**
    * The listeners that have already heard onFirstRestoreTransactions. unregister removes a
    * listener from it, so a listener that registers again hears it again.
    */
   private static final Set<MarketListener> restoredOnce = new HashSet<MarketListener>();
   private static Context appContext = null;
   private static ServiceConnection connection = null;
   /**
    * Set when the connection is made; null before that and after a disconnect.
    */
   private static IInAppBillingService service = null;
   private static boolean billingSupported = false;
   /** The owned items of the last successful restore, or null when none has succeeded. */
   private static List<String> purchasedItems = null;
   /**
    * Only one item and key pair is held. handleActivityResult reads it and clears it.
    */
   private static String pendingSku = null;
   private static String pendingKey = null;
   private static boolean simulationMode = false;
   private static int logLevel = Log.WARN;

   /** In simulation mode no store is asked: restores succeed owning nothing and purchases end unpaid. */
   public static void setSimulationMode(boolean simulation) {
      simulationMode = simulation;
   }

   /** The lowest android.util.Log priority Market writes. */
   public static void setLogLevel(int level) {
      logLevel = level;
   }

   public static void register(Context context, MarketListener listener, String base64PublicKey) {
      // Registering the same listener again replaces its key but keeps its place in the order.
      listeners.put(listener, base64PublicKey);
      // The service is bound only once per set of listeners. In simulation mode no binding
      // happens, so connection stays null and the report below runs at once.
      if(connection == null && !simulationMode) {
         bind(context.getApplicationContext());
      }
      // Reports now when there is no connection to wait for (no service, a failed bind, or
      // simulation) or when the service is already connected. Otherwise onServiceConnected does
      // the report.
      if(connection == null || service != null) {
         report(listener);
      }
      // else the connection reports to every listener once it is made
   }

   public static void unregister(MarketListener listener) {
      listeners.remove(listener);
      restoredOnce.remove(listener);
      // The state is torn down only with the last listener; until then the remaining listeners
      // keep sharing the connection.
      if(listeners.isEmpty()) {
         if(connection != null) {
            try {
               // Unbinding a connection the system no longer holds throws
               // IllegalArgumentException. That is logged, and the teardown continues.
               appContext.unbindService(connection);
            }
            catch(IllegalArgumentException e) {
               log(Log.WARN, "unbind: " + e);
            }
         }
         connection = null;
         service = null;
         billingSupported = false;
         purchasedItems = null;
      }
   }

   /** Restores the owned items again; the listener hears onRestoreTransactionsResponse. */
   public static void refreshInventory(final MarketListener listener) {
      if(connection != null && service == null) {
         return; // still connecting: the connection restores for every listener
      }
      // The restore is posted, so the listener hears the response on the main thread after this
      // call returns.
      post(new Runnable() {
         @Override
         public void run() {
            restore(listener);
         }
      });
   }

   public static boolean arePurchasesAllowed(Context context) {
      // Simulation mode allows purchases without any service.
      return simulationMode || (service != null && billingSupported);
   }

   /** The items owned at the last successful restore or bought since, or null before any restore. */
   public static List<String> getPurchasedItems(Context context) {
      // Returns a copy, so callers cannot change the cached list.
      return purchasedItems == null ? null : new ArrayList<String>(purchasedItems);
   }

   /** Starts the store's buy intent for a result, which handleActivityResult() reads. */
   public static boolean purchase(Activity activity, MarketListener listener, String itemID) {
      if(!simulationMode && service != null) {
         try {
            // The last argument is the developer payload, left empty here.
            Bundle answer = service.getBuyIntent(API_VERSION, activity.getPackageName(), itemID, ITEM_TYPE, "");
            PendingIntent buyIntent = answer == null ? null : (PendingIntent)answer.getParcelable("BUY_INTENT");
            // responseCode reads a missing code as 0. Both that code and a buy intent are needed
            // to go on.
            if(responseCode(answer) == 0 && buyIntent != null) {
               pendingSku = itemID;
               pendingKey = listeners.get(listener);
               // The activity's onActivityResult receives PURCHASE_REQUEST_CODE and must pass the
               // result to handleActivityResult.
               activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
               return true;
            }
            log(Log.WARN, "no buy intent for " + itemID + ", response " + responseCode(answer));
         }
         catch(Exception e) {
            log(Log.WARN, "purchase " + itemID + ": " + e);
         }
      }
      // Simulation, a missing service, or any failure above ends here. Every listener hears that
      // the item is not purchased.
      notifyPurchase(itemID, null);
      return false;
   }

   /** Reads the buy intent's result; returns false when the request code is not Market's. */
   public static boolean handleActivityResult(Context context, int requestCode, int resultCode, Intent data) {
      if(requestCode != PURCHASE_REQUEST_CODE) {
         return false;
      }
      // The pending state is taken and cleared first. A second result for the same request then
      // finds a null key and fails verification.
      String sku = pendingSku;
      String key = pendingKey;
      pendingSku = null;
      pendingKey = null;
      Purchase purchase = null;
      // Verification is tried only when the activity result is OK and the extras carry a response
      // code of zero or none at all.
      if(resultCode == Activity.RESULT_OK && data != null && responseCode(data.getExtras()) == 0) {
         String json = data.getStringExtra("INAPP_PURCHASE_DATA");
         String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
         if(verify(key, json, signature)) {
            try {
               purchase = new Purchase(json, signature);
               // The SKU from the signed data replaces the pending one, so the item credited is
               // the one the signature covers.
               sku = purchase.getSku();
            }
            catch(Exception e) {
               log(Log.WARN, "bad purchase data: " + e);
            }
         }
         else {
            log(Log.WARN, "purchase of " + sku + " does not verify");
         }
      }
      if(purchase != null) {
         if(purchasedItems == null) {
            purchasedItems = new ArrayList<String>();
         }
         // Duplicates are skipped, so buying an item that is already owned leaves a single entry.
         if(!purchasedItems.contains(sku)) {
            purchasedItems.add(sku);
         }
      }
      // Listeners hear the outcome even on a cancel or failure, with purchase null in those cases.
      notifyPurchase(sku, purchase);
      return true;
   }

   private static void bind(Context context) {
      Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
      // queryIntentServices finds no match when the store's billing service is absent. connection
      // then stays null, so register reports billing as unsupported at once.
      if(context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
         log(Log.INFO, "no billing service");
         return;
      }
      // The application context, so the binding is not tied to any one activity.
      appContext = context;
      connection = new ServiceConnection() {
         @Override
         public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IInAppBillingService.Stub.asInterface(binder);
            // The flag is reset before the call, so an exception leaves billing unsupported. A
            // return of 0 is the OK response.
            billingSupported = false;
            try {
               billingSupported = service != null && service.isBillingSupported(API_VERSION, appContext.getPackageName(), ITEM_TYPE) == 0;
            }
            catch(Exception e) {
               log(Log.WARN, "isBillingSupported: " + e);
            }
            // Iterates over a copy of the keys, so the map may change while reports are posted.
            for(MarketListener listener : new ArrayList<MarketListener>(listeners.keySet())) {
               report(listener);
            }
         }

         @Override
         public void onServiceDisconnected(ComponentName name) {
            // connection is kept, so register neither binds again nor reports. A later
            // onServiceConnected reports to every listener again.
            service = null;
            billingSupported = false;
         }
      };
      // When the bind fails, connection is cleared, so register reports at once instead of waiting
      // for a callback that will never come.
      if(!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
         connection = null;
      }
   }

   private static void report(final MarketListener listener) {
      post(new Runnable() {
         @Override
         public void run() {
            // Checked when the runnable runs, because the listener may unregister between posting
            // and running.
            if(listeners.containsKey(listener)) {
               listener.onBillingSupportedResponse(simulationMode || (service != null && billingSupported));
               listener.onPurchasesAllowed(arePurchasesAllowed(appContext));
               restore(listener);
            }
         }
      });
   }

   private static void restore(MarketListener listener) {
      if(!listeners.containsKey(listener)) {
         return;
      }
      // add returns true only the first time, so onFirstRestoreTransactions fires once per
      // registration.
      if(restoredOnce.add(listener)) {
         listener.onFirstRestoreTransactions();
      }
      // true means the restore succeeded; the listener can then read getPurchasedItems.
      listener.onRestoreTransactionsResponse(queryPurchases(listeners.get(listener)));
   }

   private static boolean queryPurchases(String key) {
      if(simulationMode) {
         // In simulation nothing is owned, but the restore still reports success.
         purchasedItems = new ArrayList<String>();
         return true;
      }
      if(service == null || !billingSupported) {
         return false;
      }
      List<String> owned = new ArrayList<String>();
      String token = null;
      try {
         do {
            // A null token asks for the first page. Each answer's continuation token asks for the
            // next page, until the token comes back empty.
            Bundle answer = service.getPurchases(API_VERSION, appContext.getPackageName(), ITEM_TYPE, token);
            if(answer == null || responseCode(answer) != 0) {
               return false;
            }
            List<String> data = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatures = answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signatures are paired by index, and unequal lengths stop at the shorter
            // list. Entries that fail verification are left out.
            for(int i = 0; data != null && signatures != null && i < data.size() && i < signatures.size(); i++) {
               if(verify(key, data.get(i), signatures.get(i))) {
                  owned.add(new Purchase(data.get(i), signatures.get(i)).getSku());
               }
               else {
                  log(Log.WARN, "owned item does not verify");
               }
            }
            token = answer.getString("INAPP_CONTINUATION_TOKEN");
         } while(!TextUtils.isEmpty(token));
      }
      catch(Exception e) {
         log(Log.WARN, "getPurchases: " + e);
         return false;
      }
      // The cache is replaced only after every page succeeds, so a failed page leaves the previous
      // list in place.
      purchasedItems = owned;
      return true;
   }

   private static void notifyPurchase(String sku, Purchase purchase) {
      for(MarketListener listener : new ArrayList<MarketListener>(listeners.keySet())) {
         listener.onPurchaseStateChanged(sku, purchase != null);
         // An ExtendedMarketListener also receives the full Purchase, and only on success.
         if(purchase != null && listener instanceof ExtendedMarketListener) {
            ((ExtendedMarketListener)listener).onPurchaseStateChanged(purchase, true);
         }
      }
   }

   /** True when the signature is the key's SHA1withRSA signature of the data. */
   private static boolean verify(String base64PublicKey, String signedData, String signature) {
      if(TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
         return false;
      }
      try {
         // The key is an X.509 public key in base64. Any decode or key error lands in the catch
         // and counts as not verified.
         PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
         Signature verifier = Signature.getInstance("SHA1withRSA");
         verifier.initVerify(key);
         // The signature covers the exact UTF-8 bytes of the JSON string, so it is verified
         // against the unparsed string.
         verifier.update(signedData.getBytes("UTF-8"));
         return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
      }
      catch(Exception e) {
         log(Log.WARN, "cannot verify: " + e);
         return false;
      }
   }

   /** Play leaves RESPONSE_CODE out when it is 0 (OK), and may send it as a long. */
   private static int responseCode(Bundle bundle) {
      Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
      // An absent or non-numeric code reads as 0. intValue handles Integer and Long alike.
      return code instanceof Number ? ((Number)code).intValue() : 0;
   }

   private static void post(Runnable runnable) {
      // Each post makes a new Handler on the main looper. Runnables then run on the main thread in
      // the order they were posted.
      new Handler(Looper.getMainLooper()).post(runnable);
   }

   private static void log(int priority, String message) {
      // Compares android.util.Log priorities. With the default of WARN, INFO messages are dropped.
      if(priority >= logLevel) {
         Log.println(priority, TAG, message);
      }
   }
}
