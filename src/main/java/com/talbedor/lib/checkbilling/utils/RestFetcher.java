/*
 * Sends a purchase check to the server as a form-encoded POST and parses the JSON reply.
 * buildBaseParams gathers the token, app identity and version fields. The four-argument
 * sendTransaction adds the order JSON, the signature and an optional visit token, and the
 * map-based overload encodes, posts and decodes. Callers must have run SyvavoCheckBilling.initLib
 * first, because each step reads Defines.DEBUG as a boolean.
 */
package com.talbedor.lib.checkbilling.utils;

import com.talbedor.lib.checkbilling.PurchaseCheckResults;
import com.talbedor.lib.token.SyvavoToken;
import com.talbedor.lib.token.utils.RestUtils;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class RestFetcher extends RestUtils{

	/**
	 * Every request carries these seven fields; "vt" holds the token library's version, and
	 * Defines.PARAMS_LIB_VERSION holds this library's version.
	 */
	public static HashMap<String, String> buildBaseParams(String userId) 
			throws NoSuchAlgorithmException, IOException, SyvavoToken.SyvavoLibException{
		
		// May fetch a token over the network and fail with SyvavoLibException.
		String token = SyvavoToken.getOrFetchToken();
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("token", token);
		params.put("packageName", com.talbedor.lib.token.utils.Defines.APP_PACKAGE);
		params.put("appVersion", com.talbedor.lib.token.utils.Defines.APP_VERSION.toString());
		params.put("locale", com.talbedor.lib.token.utils.Defines.APP_LOCALE);
		params.put(Defines.PARAMS_USER_IDENTIFIER, userId);
		params.put("vt", com.talbedor.lib.token.utils.Defines.LIB_VERSION.toString());
		params.put(Defines.PARAMS_LIB_VERSION, Defines.LIB_VERSION.toString());

		return params;
	}
	
	public static PurchaseCheckResults sendTransaction(String originalJson, String signature, String userId, String visitToken) 
		throws NoSuchAlgorithmException, IOException, SyvavoToken.SyvavoLibException{
		HashMap<String, String> params = buildBaseParams(userId);
		
		params.put(Defines.PARAMS_ORIGINAL_JSON, originalJson);
		params.put(Defines.PARAMS_SIGNATURE, signature);
		// A null visit token is left out of the body rather than sent empty.
		if(visitToken != null)
			params.put(Defines.PARAMS_VISIT_TOKEN, visitToken);
		
		return sendTransaction(params, Defines.TRANSACTIONS_CHECKER_RESOURCE_URL);
	}

	
	public static PurchaseCheckResults sendTransaction(Map<String, String> params, String checkTransactionServiceUrl) 
			throws IOException, NoSuchAlgorithmException, SyvavoToken.SyvavoLibException{
		
		if(Defines.DEBUG)
			Funcs.d("Sending transactions on "+ checkTransactionServiceUrl);

		Gson gson = new Gson();
		HttpURLConnection httpConnection = null;
		// Build PostContent
	    String postContent = "";
	    // Keys are written as they are and only values are URL-encoded in UTF-8, so {order: "a
	    // b&c"} becomes "order=a+b%26c". HashMap gives no fixed order, so the order of fields in
	    // the body can vary.
	    for (Map.Entry<String, String> param : params.entrySet()) {
	        if (postContent != "") {
	        	postContent += "&";
	        }
	        postContent += param.getKey() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
	        
	    }
	    

		if(Defines.DEBUG)
			Funcs.d("with postcontent  : "+postContent);
		
	    OutputStreamWriter writer = null;
	    BufferedReader reader = null;
	    
	    try{
			URL url = new URL(checkTransactionServiceUrl);
	        httpConnection = (HttpURLConnection) url.openConnection();
	        httpConnection.setRequestMethod("POST");
	        httpConnection.setDoInput(true);
	        httpConnection.setDoOutput(true);
	        httpConnection.setUseCaches(false);
	
	        // Encoded values are plain ASCII, so the writer's default charset leaves them
	        // unchanged; getOutputStream also opens the connection.
	        writer = new OutputStreamWriter(httpConnection.getOutputStream());
	        writer.write(postContent);
	        writer.flush();
	        			
			// Compute response
			reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line = "";
			// Each line gets a trailing newline, so the text passed to Gson ends with one extra
			// newline.
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			
			String response = sb.toString();

			if(Defines.DEBUG)
				Funcs.d("sendTransaction Raw response : "+response);
			
			// Integer division keeps only the status class: 200 or 201 give 2 and pass, while 404
			// gives 4 and takes the error branch. There the body is read as a SyvavoRestError, and
			// its text becomes the IOException message.
			if((httpConnection.getResponseCode()/100) != 2){
				if(Defines.DEBUG)
					Funcs.d("sendTransaction fails errorCode : "+httpConnection.getResponseCode());
				
				SyvavoRestError serviceError = gson.fromJson(response, SyvavoRestError.class);
				throw new IOException(serviceError.toString());
			}
			
			PurchaseCheckResults output  = gson.fromJson(response, PurchaseCheckResults.class);
			return output;
			
	    } finally {
	    	if(httpConnection!=null)
	    		httpConnection.disconnect();
	    	
		    try{
		    	if(writer != null)
		    		writer.close();
		    	if(reader != null)
		    		reader.close();
		    }catch (Exception e) {}
	    	
	    }
	}
}
