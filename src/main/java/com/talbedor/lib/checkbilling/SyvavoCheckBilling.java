/*
 * Offers the library's public entry points: initLib sets up the token library and the debug flag,
 * and sendTransaction hands a purchase to RestFetcher for checking on the server. initLib must run
 * first, since the request path reads Defines.DEBUG as a boolean.
 */
package com.talbedor.lib.checkbilling;

import android.content.Context;

import com.talbedor.lib.checkbilling.utils.Defines;
import com.talbedor.lib.checkbilling.utils.RestFetcher;
import com.talbedor.lib.token.SyvavoToken;
import com.talbedor.lib.token.utils.Funcs;

public class SyvavoCheckBilling {
		
	
	public static PurchaseCheckResults sendTransaction(String originalJson, String signature, String userId){
		return sendTransaction(originalJson, signature, userId, null);	
	}
	
	public static PurchaseCheckResults sendTransaction(String originalJson, String signature, String userId, String visitToken){
		PurchaseCheckResults purchaseCheckResults = null;
		// Any failure, including a non-2xx reply turned into an IOException, is logged and
		// swallowed, so callers get null instead of an exception.
		try{
			purchaseCheckResults = RestFetcher.sendTransaction(originalJson, signature, userId,
					visitToken);
		}catch(Exception e){
			Funcs.d("Exception while sending transaction check : "+ e.getMessage());
			e.printStackTrace();
		}
		return purchaseCheckResults;
		
	}
	
	public static void initLib(Context pContext) throws Exception{
		// DEBUG stays null until setup finishes, so later calls do nothing; a throw from
		// SyvavoToken.initLib leaves it null and lets a later call retry.
		if(Defines.DEBUG == null){
			SyvavoToken.initLib(pContext);
			Defines.initDebugValue(pContext);
			if(Defines.DEBUG)
				Funcs.d("SyvavoCheckBillingLib initialization - Version "+Defines.LIB_VERSION);
		}
	}
}
