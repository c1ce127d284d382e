package valrarix._market;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its signed purchase data (JSON) and their signature.
 */
public class Purchase {
   private final String originalJson;
   private final String signature;
   private final String sku;

   public Purchase(String originalJson, String signature) throws JSONException {
      this.originalJson = originalJson;
      this.signature = signature;
      this.sku = new JSONObject(originalJson).getString("productId");
   }

   public String getOriginalJson() {
      return originalJson;
   }

   public String getSignature() {
      return signature;
   }

   public String getSku() {
      return sku;
   }
}
