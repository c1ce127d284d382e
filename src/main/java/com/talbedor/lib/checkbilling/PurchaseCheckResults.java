/*
 * Holds the parsed reply of a purchase check: Gson fills each private field from the JSON key
 * named in its @SerializedName, so the reply's top-level "purchase" object lands in PurchaseInfo.
 * The setters let code build or change the same data by hand. DeliveryInfo maps a separate object
 * of authorization, product id and link in the same way.
 */
package com.talbedor.lib.checkbilling;

import com.google.gson.annotations.SerializedName;

/**
 * Results of purchase check query
 */
public class PurchaseCheckResults {

	/**
	 * Null when the reply has no "purchase" key, so callers must check it before reading any
	 * purchase field.
	 */
	@SerializedName (value = "purchase")
	private PurchaseInfo mPurchaseInfo;
	
	public PurchaseInfo getPurchaseInfo(){
		return mPurchaseInfo;
	}
	public void setPurchaseInfo(PurchaseInfo purchaseInfo){
		mPurchaseInfo = purchaseInfo;
	}
	
	public class PurchaseInfo{
			
		/**
		 * Boxed types keep a missing JSON key apart from false or zero: an absent "success" leaves
		 * null, and isSucces then returns null rather than false.
		 */
		@SerializedName (value = "success")
		private Boolean mSuccess;
		
		@SerializedName (value = "state")
		private String mState;
		
		@SerializedName (value = "googleOrderId")
		private String mOrderId;
		@SerializedName (value = "googleBillingOfferId")
		private String mGoogleItemId;			
		@SerializedName (value = "syvavoPrice")
		private Double mSyvavoPrice;
		/**
		 * "syvavoBillingOfferId" feeds getOfferId.
		 */
		@SerializedName (value = "syvavoBillingOfferId")
		private Integer mOfferId;			
		@SerializedName (value = "silent")
		private Boolean mSilent;		

		
		public Boolean isSucces(){
			return mSuccess;
		}
		public void setSuccess(Boolean pSuccess){
			mSuccess = pSuccess;
		}
		
		public String getState(){
			return mState;
		}
		
		public void setState(String pState){
			mState = pState;
		}
		
		public String getOrderId(){
			return mOrderId;
		}
		
		public void setOrderId(String pOrderId){
			mOrderId = pOrderId;
		}
		
		public String getGoogleItemId(){
			return mGoogleItemId;
		}
		
		public void setGoogleItemId(String pGoogleItemId){
			mGoogleItemId = pGoogleItemId;
		}
		
		
		public Double getSyvavoPrice(){
			return mSyvavoPrice;
		}
		
		public void setSyvavoPrice(Double pSyvavoPrice){
			mSyvavoPrice = pSyvavoPrice;
		}
		
		public Integer getOfferId(){
			return mOfferId;
		}
		
		public void setOfferId(Integer pOfferId){
			mOfferId = pOfferId;
		}
		
		/**
		 * Inverts the "silent" flag and defaults to true: null or false gives true, and true gives
		 * false.
		 */
		public Boolean mustConsume(){
			if(mSilent!=null)
				return !mSilent;
			return true;
		}

		public void setSilent(Boolean pSilent){
			mSilent = pSilent;
		}
	}
	
	
	public class DeliveryInfo{
			
		/**
		 * The JSON key is spelled "autorised", so a reply that uses any other spelling leaves this
		 * field null.
		 */
		@SerializedName (value = "autorised")
		private Boolean mAuthorized;
		@SerializedName (value = "mediaDbProductId")
		private Integer mProductId;		
		@SerializedName (value = "link")
		private String mUrl;
		
		public Integer getProductId(){
			return mProductId;
		}
		public void setProductId(Integer pProductId){
			mProductId = pProductId;
		}
		
		public Boolean isAuthorized(){
			return mAuthorized;
		}
		public void setAuthorized(Boolean pAuthorized){
			mAuthorized = pAuthorized;
		}
		
		public String getUrl(){
			return mUrl;
		}
		
		public void setUrl(String pUrl){
			mUrl = pUrl;
		}
	}
}
