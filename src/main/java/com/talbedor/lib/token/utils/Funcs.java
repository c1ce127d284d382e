/*
 * Writes the token library's debug messages to the Android log under the tag SyvavoToken.
 */
package com.talbedor.lib.token.utils;

import android.util.Log;

public class Funcs {
	public static void d(String pMessage){
		Log.d("SyvavoToken", pMessage);
	}
}
