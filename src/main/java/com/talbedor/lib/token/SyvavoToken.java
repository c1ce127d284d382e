/*
 * Obtains an app token from a REST service once per process and keeps it in a static field.
 * initLib must run first: it copies the package name, version code and default locale into
 * Defines, and getOrFetchToken refuses to run while Defines.APP_PACKAGE is null. getOrFetchToken
 * posts those three values form-encoded to Defines.TOKEN_RESOURCE_URL, reads the JSON answer with
 * Gson into TokenResponse and caches its token. The method is synchronized, so concurrent callers
 * wait for one request and then share its result.
 */
package com.talbedor.lib.token;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.talbedor.lib.token.utils.Defines;
import com.talbedor.lib.token.utils.Funcs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class SyvavoToken {

	public static class SyvavoLibException extends Exception {
		public SyvavoLibException(String pMessage){
			super(pMessage);
		}
	}

	private static class TokenResponse {
		/**
		 * Gson fills mToken from the JSON key "token", and other keys in the body are ignored.
		 */
		@SerializedName (value = "token")
		String mToken;
	}

	/**
	 * Stays null until a fetch succeeds, so after a failure the next call tries the network again.
	 */
	private static String sToken = null;

	/** Takes the app's package, version code and locale for the REST calls */
	public static void initLib(Context pContext) throws Exception{
		Defines.APP_PACKAGE = pContext.getPackageName();
		Defines.APP_VERSION = pContext.getPackageManager().getPackageInfo(Defines.APP_PACKAGE, 0).versionCode;
		// Read once here, so a later locale change is never sent.
		Defines.APP_LOCALE = Locale.getDefault().toString();
		Funcs.d("SyvavoTokenLib initialization - Version "+Defines.LIB_VERSION);
	}

	/** The token got from the REST host; it is fetched on the first call and kept */
	public static synchronized String getOrFetchToken() throws IOException, SyvavoLibException{
		if(sToken != null)
			return sToken;
		// APP_PACKAGE serves as the sign that initLib ran, because initLib sets it before anything
		// else.
		if(Defines.APP_PACKAGE == null)
			throw new SyvavoLibException("initLib was not called");

		// Package and locale are URL-encoded, while the version is a number appended as is. For
		// example, package com.example.app, version 12 and locale en_US give
		// packageName=com.example.app&appVersion=12&locale=en_US.
		String postContent = "packageName=" + URLEncoder.encode(Defines.APP_PACKAGE, "UTF-8")
				+ "&appVersion=" + Defines.APP_VERSION + "&locale=" + URLEncoder.encode(Defines.APP_LOCALE, "UTF-8");
		HttpURLConnection httpConnection = (HttpURLConnection) new URL(Defines.TOKEN_RESOURCE_URL).openConnection();
		try{
			httpConnection.setRequestMethod("POST");
			httpConnection.setDoOutput(true);
			httpConnection.setUseCaches(false);
			// The body must be written and the writer closed before getInputStream, which
			// completes the request and reads the answer.
			OutputStreamWriter writer = new OutputStreamWriter(httpConnection.getOutputStream(), "UTF-8");
			writer.write(postContent);
			writer.close();
			// For an error status, HttpURLConnection throws IOException here, so the caller gets
			// it and nothing is cached.
			InputStreamReader reader = new InputStreamReader(httpConnection.getInputStream(), "UTF-8");
			TokenResponse response = new Gson().fromJson(reader, TokenResponse.class);
			reader.close();
			// Both an empty body (fromJson returns null) and a body without "token" end here as
			// SyvavoLibException.
			if(response == null || response.mToken == null)
				throw new SyvavoLibException("No token in the response");
			sToken = response.mToken;
			return sToken;
		} finally {
			// Runs on every path, including the exceptions above, so the connection is released
			// with or without a token.
			httpConnection.disconnect();
		}
	}
}
