package valrarix._market;

/**
 * Receives Market's answers. Market calls every method on the main thread.
 */
public interface MarketListener {

   /** Whether in-app billing can be used on this device; sent after register(). */
   public void onBillingSupportedResponse(boolean supported);

   /** Whether a purchase can be started now; sent after register(). */
   public void onPurchasesAllowed(boolean purchasesAllowed);

   /** Sent before this listener's first restore of owned items. */
   public void onFirstRestoreTransactions();

   /** The end of a restore: on success Market.getPurchasedItems() holds the owned items. */
   public void onRestoreTransactionsResponse(boolean success);

   /** The end of a purchase: purchased is true when the item is now owned. */
   public void onPurchaseStateChanged(String itemID, boolean purchased);
}
