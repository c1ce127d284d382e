package valrarix._market;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * An activity that registers with Market while it lives, hands purchase results to Market and keeps
 * whether billing is supported.
 */
public abstract class MarketActivity extends Activity implements MarketListener {

   /** The public key purchases are verified against; subclasses set their own. */
   protected String MARKET_PUBLIC_KEY = "YOUR_MARKET_PUBLIC_KEY";

   /** The last billing-supported answer. */
   protected boolean marketSupported = false;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Market.register(this, this, MARKET_PUBLIC_KEY);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      Market.unregister(this);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(!Market.handleActivityResult(this, requestCode, resultCode, data)) {
         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   @Override
   public void onBillingSupportedResponse(boolean supported) {
      marketSupported = supported;
   }
}
