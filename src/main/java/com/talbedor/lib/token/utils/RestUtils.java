/*
 * Holds the JSON shape of a REST error body, which Gson maps from the keys code and message.
 */
package com.talbedor.lib.token.utils;

import com.google.gson.annotations.SerializedName;

public class RestUtils {

	/** Error body of the REST services */
	public static class SyvavoRestError {
		@SerializedName (value = "code")
		private Integer mCode;
		@SerializedName (value = "message")
		private String mMessage;

		@Override
		public String toString(){
			// A field absent from the body prints as null, e.g. "Rest error null : Not found";
			// with both set: "Rest error 404 : Not found".
			return "Rest error " + mCode + " : " + mMessage;
		}
	}
}
