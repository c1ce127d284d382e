/*
 * Collects the library's constants: the POST parameter names, the check service URL built on the
 * token library's domain, and a DEBUG flag loaded once from the app manifest meta-data.
 */
package com.talbedor.lib.checkbilling.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Defines {
	
	public static final Integer LIB_VERSION = 1;
	
	private static final String METADATA_PREFIXE = "SyvavoCheckBillingLib:";
	/**
	 * The flag is read from the application meta-data key "SyvavoCheckBillingLib:debug".
	 */
	private static final String METADATA_DEBUG= METADATA_PREFIXE+"debug";

	
	public static final String PARAMS_LIB_VERSION= "gb";
	public static final String PARAMS_SIGNATURE = "signature";
	public static final String PARAMS_USER_IDENTIFIER = "userKey";
	public static final String PARAMS_ORIGINAL_JSON= "order";
	public static final String PARAMS_VISIT_TOKEN= "visitToken";


	private static final String ROOT_REST_RESOURCE_URL = com.talbedor.lib.token.utils.Defines.REST_RESOURCES_DOMAIN + "/Services/Rest/server/service/Googlewallet/";
	
	public static final String TRANSACTIONS_CHECKER_RESOURCE_URL = ROOT_REST_RESOURCE_URL +"method/checktransaction";

	/**
	 * Null means not loaded yet; initDebugValue and SyvavoCheckBilling.initLib both use this as
	 * their run-once guard, and any code that tests it as a boolean before setup unboxes null.
	 */
	public static Boolean DEBUG = null;

	/** Sets the DEBUG value from the application meta-data, once */
	public static void initDebugValue(Context pContext){
		if(DEBUG==null){
			DEBUG = getDebug(pContext, METADATA_DEBUG);
			if(DEBUG)
				Funcs.d("Debug started - LibVersion : "+LIB_VERSION);
		}
	}

	/** Reads the given boolean meta-data entry, false if absent or unreadable */
	public static boolean getDebug(Context pContext, String pMetaDataDebugName){
		boolean debug = false;
		try {
			// getApplicationInfo throws NameNotFoundException for an unknown package; the catch
			// handles that and any other failure by keeping false.
			Bundle metaDatas = pContext.getPackageManager()
				    .getApplicationInfo(pContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if(metaDatas!=null)
				debug = metaDatas.getBoolean(pMetaDataDebugName, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return debug;
	}
}
