/*
 * Fetches a small index JSON listing Twitter, Facebook and Instagram feed URLs, then downloads
 * each listed feed as a JSON array and packs the arrays into one JSON string. For Facebook posts
 * of type "photo", it asks the Graph API for the post's image sizes and attaches one chosen image
 * URL. All requests run one after another on the calling thread. The constructor registers a
 * broadcast receiver for FORCE_REFRESH_INTENT, and destroy() unregisters it. A received broadcast
 * calls forceRefresh(), which clears the last retrieval time and calls update(). doesFeedMatch()
 * compares the feed type and the "team" setting against the ones this instance holds.
 */
package syvavo.football.datafeed.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import valrarix._syvavo.datafeed.CredentialsCheckResponseHandler;
import valrarix._datafeed.DataRetriever;
import valrarix._engine30.JsonUtils;
import valrarix._engine30.SysLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsDataRetriever extends DataRetriever
{	
	public static final String FORCE_REFRESH_INTENT = "syvavo.football.appwidget.FORCE_NEWS_REFRESH";
	
    /**
     * Images wider or taller than this are never chosen by getFacebookImageUrl().
     */
    private static final int MAXIMUM_IMAGE_SIZE = 1024;		// Width or height
    /**
     * getFacebookImageUrl() prefers images within this size on both sides.
     */
    private static final int OPTIMAL_IMAGE_SIZE = 600;
    
    /**
     * 60 minutes converted to milliseconds, which is 3,600,000.
     */
    private static final long INTERVAL_MILLIS = TimeUnit.MILLISECONDS.convert( 60, TimeUnit.MINUTES );
	    
    /**
     * Created with the instance, so the constructor can register it and destroy() can unregister
     * the same object.
     */
    private final RefreshIntentReceiver refreshIntentReceiver = new RefreshIntentReceiver();
    
	public NewsDataRetriever()
	{
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction( FORCE_REFRESH_INTENT );
	    // Needs getContext() to be usable while the constructor runs, before any subclass state
	    // exists.
	    getContext().registerReceiver( refreshIntentReceiver, intentFilter );
	}
	
	@Override
	public synchronized void destroy()
	{
	    if( refreshIntentReceiver != null )
	    {
	        // Releases the registration made in the constructor before delegating to
	        // super.destroy().
	        getContext().unregisterReceiver( refreshIntentReceiver );
	    }

	    super.destroy();
	}

	@Override
	public boolean doesFeedMatch( int feedType, Bundle feedInfo )
	{
	    // Starts true and narrows through each check, so any failed check leaves it false.
	    boolean matches = true;
	    
        if( matches )
        {
            // Feeds of another type never match, whatever their settings.
            matches = (feedType == getFeedType());
        }
	        	    
	    // Check if settings differ (if either is null, nothing to check)
        if( matches )
        {	    
    	    if( (feedInfo != null) && (this.feedInfo != null) )
    	    {
    	        String newTeam = feedInfo.getString( "team" );
    	        String currentTeam = this.feedInfo.getString( "team" );
    	        
    	        // Traced: "A" against "A" matches, "A" against null does not, and null against
    	        // null matches, because the second clause exempts the case where both teams are
    	        // null.
    	        if( ((newTeam == null) || (currentTeam == null) || !newTeam.contentEquals( currentTeam )) && 
                    !((newTeam == null) && (currentTeam == null))
                )
    	        {
    	            matches = false;
    	        }
    	    }
   
    	    else if( (feedInfo == null) && (this.feedInfo == null) )
    	    {
    	        // No settings are specified for either one -> match
    	    }
    	    
    	    else
    	    {
                // One has settings and the other not -> no match
                matches = false;
    	    }  
        }
	    
	    return matches; 
	}
	
	public void forceRefresh()
	{
	    // Does nothing while dataRetrievalTask is set, so a forced refresh never starts a second
	    // retrieval alongside a running one.
	    if( dataRetrievalTask == null )
	    {
	        // Clears the last retrieval time before calling update().
	        lastRetrievalTime_ms = 0;
	        update();
	    }
	}
	
	@Override
	public String getData()
	{
		// Gets only the keys "twitter", "facebook" and "instagram" whose feed was fetched and
		// parsed; if none succeed it serializes as an empty object.
		JSONObject data = new JSONObject();
		
		String twitterUrl = null;
		String instagramUrl = null;
		String facebookUrl = null;
		
		URI uri = null; 

		try												 
		{
			uri = new URI( "https", null, 
					       "socialfeed.example", -1, "/socialfeeds.json", null, null );
		}
		
		catch( URISyntaxException e )
		{
		}
        
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet( uri );
		ResponseHandler<String> responseHandler = new CredentialsCheckResponseHandler();
    	
    	String urlResponse;
    	
    	try
    	{
    		// A failure here aborts the whole call with null and flags a network error; the
    		// individual feeds below are never tried.
    		urlResponse = client.execute( get, responseHandler );
    	}
        
    	catch( Exception e )
        {
        	SysLog.writeW( "NewsDataRetriever: Exception retrieving URL JSON: " + e.getMessage() );
        	setNetworkError( true );
            return null;
        } 
    	
        JSONObject urlJson = JsonUtils.create( urlResponse );
        
        if( urlJson != null )
        {
        	// Each service entry is an array, and only its first element's "url" is used; a
        	// missing key, empty array or missing "url" leaves that service's URL null and skips
        	// it.
        	JSONArray twitterUrlArray = JsonUtils.getJSONArray( urlJson, "Twitter" );
        
	        if( twitterUrlArray != null )
	        {
	        	if( twitterUrlArray.length() > 0 )
	        	{
	        		JSONObject twitterUrlJson = JsonUtils.getArrayJSONObject( twitterUrlArray, 0, null );
	        		
	        		if( twitterUrlJson != null )
	        		{
	        			twitterUrl = JsonUtils.getString( twitterUrlJson, "url", null );
	        		}
	        	}
	        }	
	        
        	JSONArray instagramUrlArray = JsonUtils.getJSONArray( urlJson, "Instagram" );
        
	        if( instagramUrlArray != null )
	        {
	        	if( instagramUrlArray.length() > 0 )
	        	{
	        		JSONObject instagramUrlJson = JsonUtils.getArrayJSONObject( instagramUrlArray, 0, null );
	        		
	        		if( instagramUrlJson != null )
	        		{
	        			instagramUrl = JsonUtils.getString( instagramUrlJson, "url", null );
	        		}
	        	}
	        }
	        
        	JSONArray facebookUrlArray = JsonUtils.getJSONArray( urlJson, "FB" );
            
	        if( facebookUrlArray != null )
	        {
	        	if( facebookUrlArray.length() > 0 )
	        	{
	        		JSONObject facebookUrlJson = JsonUtils.getArrayJSONObject( facebookUrlArray, 0, null );
	        		
	        		if( facebookUrlJson != null )
	        		{
	        			facebookUrl = JsonUtils.getString( facebookUrlJson, "url", null );
	        		}
	        	}
	        }
        }
        
        // Twitter data
        if( twitterUrl != null )
        {
        	URI twitterUri = null; 
    	    try
    	    {
    	    	// An unparseable URL leaves the URI null, which getJsonArrayData() logs and
    	    	// answers with null, so that service is simply left out.
    	    	twitterUri = new URI( twitterUrl );
    	    }
    	    catch( URISyntaxException e )
    	    {
    	    }
    	    
    	    JSONArray twitterJsonArray = getJsonArrayData( twitterUri );
	    	if( twitterJsonArray != null )
	    	{
        		try
        		{
		    	    data.put( "twitter", twitterJsonArray );
        		}
        		catch( JSONException e )
        		{
    				SysLog.writeW( "NewsDataRetriever: getData: Exception adding " +
	    				           "Twitter data to JSON Object: " + e.getMessage() );		    			
        		}    
	    	}
        }
        
        // Facebook data
        if( facebookUrl != null )
        {
        	URI facebookUri = null; 
    	    try
    	    {
    	    	facebookUri = new URI( facebookUrl );
    	    }
    	    catch( URISyntaxException e )
    	    {
    	    }
    	    
    	    JSONArray facebookJsonArray = getJsonArrayData( facebookUri );
	    	if( facebookJsonArray != null )
	    	{
	    	    // Modifies the fetched post objects in place, so the "facebook" array added below
	    	    // already carries each "image_url".
	    	    for( int index = 0; index < facebookJsonArray.length(); ++index )
		    	{
	    	    	JSONObject postJson = JsonUtils.getArrayJSONObject( facebookJsonArray, index );
	    	    	String type = JsonUtils.getString( postJson, "type", null );
	    	    	if( TextUtils.equals( type, "photo" ) )
	    	    	{
	    	    		// Find the image URL
	    	    		String objectId = JsonUtils.getString( postJson, "object_id", null );
	    	    		// Costs one extra HTTP request per photo post, made one after another.
	    	    		String imageUrl = getFacebookImageUrl( objectId );
	    	    		
	    	    		// getFacebookImageUrl() returns null when the post has no "object_id" or
	    	    		// when its lookup fails.
	    	    		JsonUtils.put( postJson, "image_url", imageUrl );
	    	    	}
		    	}
	    	    
        		try
        		{
		    	    data.put( "facebook", facebookJsonArray );
        		}
        		catch( JSONException e )
        		{
    				SysLog.writeW( "NewsDataRetriever: getData: Exception adding " +
	    				           "Facebook data to JSON Object: " + e.getMessage() );		    			
        		}
	    	}
        }
        
        // Instagram data
        if( instagramUrl != null )
        {
        	URI instagramUri = null; 
    	    try
    	    {
    	    	instagramUri = new URI( instagramUrl );
    	    }
    	    catch( URISyntaxException e )
    	    {
    	    }
    	    
    	    JSONArray instagramJsonArray = getJsonArrayData( instagramUri );
	    	if( instagramJsonArray != null )
	    	{
        		try
        		{
		    	    data.put( "instagram", instagramJsonArray );
        		}
        		catch( JSONException e )
        		{
    				SysLog.writeW( "NewsDataRetriever: getData: Exception adding " +
	    				           "Instagram data to JSON Object: " + e.getMessage() );		    			
        		}
	    	}
        }
             
        return data.toString();
	}

	@Override
	protected int getFeedType()
	{
		// doesFeedMatch() compares a requested feed type against this value.
		return 3;
	}
		
	@Override
	protected long getIntervalMillis()
	{
		return INTERVAL_MILLIS;		
	}
	
	/**
	 * Returns the response body parsed as a JSON array, or null when the URI is null, the request
	 * fails or the body is not an array. The last two cases also flag a network error.
	 */
	private JSONArray getJsonArrayData( URI uri )
	{
		JSONArray array = null;
		
        HttpClient client;
        HttpGet get;
        ResponseHandler<String> responseHandler;
    	
    	if( uri == null )
    	{
    		SysLog.writeV( "NewsDataRetriever: getJsonArrayData ( uri = <null> )" );
    	}
    	
    	else
    	{
            client = new DefaultHttpClient();

            get = new HttpGet( uri );
            responseHandler = new CredentialsCheckResponseHandler();
        	
        	String responseBody;
        	
        	try
        	{
        		responseBody = client.execute( get, responseHandler );
        	}
            
        	catch( Exception e )
            {
            	SysLog.writeW( "NewsDataRetriever: getJsonArrayData: Exception executing HTTP GET: " + e.getMessage() );
            	setNetworkError( true );
                
        		responseBody = null;	
            } 
        	// Runs after both success and failure, since the catch above does not return, so each
        	// request's connections are released.
        	client.getConnectionManager().shutdown();
    
        	if( (responseBody != null) )
        	{
                try
                {
    	    	    array = new JSONArray( responseBody );
                }
    			    
    			catch( JSONException e )
    			{
    				SysLog.writeW( "NewsDataRetriever: getJsonArrayData: Exception converting response " +
    					           "to JSON: " + e.getMessage() );
    				
    				array = null;
    				setNetworkError( true );
    			}
        	}
    	}
    	
    	return array;
	}
	
	private String getFacebookImageUrl( String objectId )
	{
		String imageUrl;
		
		if( objectId == null )
		{
			imageUrl = null;
		}
		else
		{
			URI uri;
			
	        try
	        {
	        	// Queries the Graph object with the query "type=normal".
	        	uri = new URI( "https", null, "graph.facebook.com", -1, "/" + objectId, "type=normal", null );
	        }
	        catch( URISyntaxException e )
	        {
	            SysLog.writeW( "NewsDataParser: parse: Error creating Facebook image info URI" );
	            return null;
	        }
	        
	        HttpClient client = new DefaultHttpClient();
	        HttpGet get = new HttpGet( uri );
	        // Unlike the feed requests, this uses BasicResponseHandler, and failures here return
	        // null without flagging a network error.
	        ResponseHandler<String> responseHandler = new BasicResponseHandler();
	    	
	    	String responseBody;
	    	
	    	try
	    	{
	    		responseBody = client.execute( get, responseHandler );
	    	}
	        
	    	catch( Exception e )
	        {
	        	SysLog.writeW( "NewsDataParser: parse: Exception retrieving Facebook image info: " + e.getMessage() );
	        	
	            return null;
	        } 
	    	finally
	    	{
	    		client.getConnectionManager().shutdown();
	    	}
	    	
	    	JSONObject json = JsonUtils.create( responseBody );
    	    JSONArray imageArray = JsonUtils.getJSONArray( json, "images" );
    	    
    	    imageUrl = null;
    	    if( imageArray != null )
			{    	    
        	    // Size of the image picked so far; 0 x 0 means nothing has been picked yet.
        	    int sourceWidth = 0;
        	    int sourceHeight = 0;
        	    for( int index = 0; index < imageArray.length(); ++index )
        	    {
        	    	JSONObject imageInfoJson = JsonUtils.getArrayJSONObject( imageArray, index );
        	    	
        	    	if( imageInfoJson != null )
        	    	{
        	    		int width = JsonUtils.getInt( imageInfoJson, "width", 0 );
        	    		int height = JsonUtils.getInt( imageInfoJson, "height", 0 );
        	    		
        	    		// Candidates need a width from 1 to 1024 and a height from 0 to 1024; any
        	    		// other image is skipped.
        	    		if( (width > 0) && (width <= MAXIMUM_IMAGE_SIZE) &&
        	    			(height >= 0) && (height <= MAXIMUM_IMAGE_SIZE)
        	    		  )
        	    		{
        	    			// Given 720x540 then 480x360, the first is taken as a fallback and the
        	    			// second replaces it, because the fallback is above 600. In the reverse
        	    			// order, 480x360 is kept, because it is within 600 on both sides.
        	    			if( (width <= OPTIMAL_IMAGE_SIZE) && (height <= OPTIMAL_IMAGE_SIZE)  )
        	    			{
        	    				// A small image replaces the current pick only if it is larger in
        	    				// both width and height, or if the current pick is oversized.
        	    				// Example: holding 480x360, a 500x300 is skipped because its
        	    				// height is not larger.
        	    				if( ((width > sourceWidth) && (height > sourceHeight)) ||
        	    					(sourceWidth > OPTIMAL_IMAGE_SIZE) || (sourceHeight > OPTIMAL_IMAGE_SIZE) )
        	    				{
        	    					// First preference is to find the largest source no bigger than the optimal size
                    	    		imageUrl = JsonUtils.getString( imageInfoJson, "source", null );
                    	    		sourceWidth = width;
                    	    		sourceHeight = height;
        	    				}
        	    			}
        	    			else
        	    			{
        	    				// An oversized candidate is taken only when nothing within 600 on
        	    				// both sides is held yet. Among oversized images, the later one in
        	    				// the array replaces the earlier one.
        	    				if( ((sourceWidth > 0) && (sourceHeight > 0)) &&
        	    					((sourceWidth <= OPTIMAL_IMAGE_SIZE) && (sourceHeight <= OPTIMAL_IMAGE_SIZE))
        	    				  )
        	    				{
        	    					// Second preference is to keep what we've got already if it is within the optimal size 
        	    				}
        	    				else
        	    				{
        	    					// Finally, settle for anything...
                    	    		imageUrl = JsonUtils.getString( imageInfoJson, "source", null );
                    	    		sourceWidth = width;
                    	    		sourceHeight = height;     	    					
        	    				}
        	    			}
                	    }
        	    	}
        	    }
            
        	    // Logs the size of the chosen image, or 0 x 0 if no entry qualified, in which case
        	    // null is returned.
        	    SysLog.writeV( "Facebook: Returning " + sourceWidth + " x " + sourceHeight  );
			}
		}
    	    
		return imageUrl;
	}
	
    /**
     * Inner class, so onReceive can call forceRefresh() on the owning retriever.
     */
    private class RefreshIntentReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            if( intent != null )
            {
                String action = intent.getAction();
                
                // Rechecks the action even though the filter admits only FORCE_REFRESH_INTENT, and
                // ignores a null intent.
                if( TextUtils.equals( action, FORCE_REFRESH_INTENT ) )
                {
                    forceRefresh();
                }
            }        
        }       
    }
}
