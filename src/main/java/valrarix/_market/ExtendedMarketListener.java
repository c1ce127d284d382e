package valrarix._market;

/**
 * A marketing listener interface which includes controls for setting a product's purchase state directly.
 */
public interface ExtendedMarketListener extends MarketListener {
   
   /**
    * Called when the state of a particular product's ownership has changed.
    * 
    * @param purchase A value object containing information about the purchased product.
    * @param purchased True when the purchase now stands, that is the product is owned.
    * @see Purchase
    */
   public void onPurchaseStateChanged(Purchase purchase, boolean purchased);
}
