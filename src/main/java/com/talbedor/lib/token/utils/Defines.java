/*
 * Shared constants and process-wide state of the token library: the endpoint URL built from the
 * domain, and the three app values that SyvavoToken.initLib writes and getOrFetchToken reads.
 */
package com.talbedor.lib.token.utils;

public class Defines {

	public static final Integer LIB_VERSION = 1;

	/** Scheme and host of the REST services, no trailing slash */
	public static final String REST_RESOURCES_DOMAIN = "https://rest.example";

	public static final String TOKEN_RESOURCE_URL = REST_RESOURCES_DOMAIN + "/Services/Rest/server/service/Token/method/gettoken";

	/** Filled from the app by SyvavoToken.initLib */
	public static String APP_PACKAGE = null;
	public static Integer APP_VERSION = null;
	public static String APP_LOCALE = null;
}
