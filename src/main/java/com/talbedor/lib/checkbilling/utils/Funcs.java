package com.talbedor.lib.checkbilling.utils;

import android.util.Log;

public class Funcs {
	/**
	 * Logs at debug level under the fixed tag "SyvavoCheckBilling".
	 */
	public static void d(String pMessage){
		Log.d("SyvavoCheckBilling", pMessage);
	}
}
