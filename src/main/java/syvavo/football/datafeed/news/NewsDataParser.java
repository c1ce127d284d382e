/*
 * Builds one list of NewsPost objects from three arrays of a JSON document, one loop per network,
 * each mapping fields onto a TwitterPost, FacebookPost or InstagramPost. Times come from two
 * SimpleDateFormat patterns, and for Instagram from epoch seconds. add keeps only posts whose time
 * was read. The list is then sorted in reverse and the same list object is passed to every
 * NewsDataFeedListener.
 */
package syvavo.football.datafeed.news;

import valrarix._datafeed.DataFeedListener;
import valrarix._datafeed.DataParser;
import valrarix._engine30.JsonUtils;
import valrarix._engine30.SysLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns what NewsDataRetriever.getData() builds into posts, newest first, and hands the list to
 * each NewsDataFeedListener. Items of the three arrays:
 * "twitter":   {"id_str", "text", "created_at": "Wed Aug 27 13:08:45 +0000 2013",
 *               "user": {"name", "screen_name", "profile_image_url"}, "entities": {"media": [{"media_url"}]}}
 * "facebook":  {"id", "message", "created_time": "2013-08-10T15:30:00+0000", "link",
 *               "from": {"name", "picture"}, "image_url" (photos)}
 * "instagram": {"id", "link", "created_time": "<unix seconds>", "caption": {"text"},
 *               "user": {"username", "full_name", "profile_picture"}, "images": {"standard_resolution": {"url"}}}
 * A post without a readable time is dropped. A null or malformed document reaches no listener.
 */
public class NewsDataParser extends DataParser
{
	/**
	 * These are instance fields: SimpleDateFormat keeps parse state and is not thread-safe, so
	 * each parser owns its own pair.
	 */
	private final SimpleDateFormat twitterDateFormat = new SimpleDateFormat( "EEE MMM dd HH:mm:ss Z yyyy", Locale.US );
	/**
	 * Z accepts offsets written like +0000, the form both the Twitter and Facebook times use.
	 */
	private final SimpleDateFormat facebookDateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US );

	@Override
	public void parse( String data, ArrayList<DataFeedListener> listeners )
	{
		JSONObject json = JsonUtils.create( data );
		if( json == null )
		{
			SysLog.writeW( "NewsDataParser: parse: no data" );
			return;
		}

		ArrayList<NewsPost> posts = new ArrayList<NewsPost>();
		JSONArray twitter = JsonUtils.getJSONArray( json, "twitter" );
		// A missing array gives null and the loop runs zero times; that is why the null test sits
		// in the loop condition.
		for( int index = 0; (twitter != null) && (index < twitter.length()); ++index )
		{
			JSONObject item = JsonUtils.getArrayJSONObject( twitter, index );
			JSONObject user = JsonUtils.getJSONObject( item, "user" );
			TwitterPost post = new TwitterPost();
			post.time = parseDate( twitterDateFormat, JsonUtils.getString( item, "created_at" ) );
			post.id = JsonUtils.getString( item, "id_str", "" );
			post.text = JsonUtils.getString( item, "text", "" );
			post.userName = JsonUtils.getString( user, "name", "" );
			post.userScreenName = JsonUtils.getString( user, "screen_name", "" );
			post.userProfileImageUrl = JsonUtils.getString( user, "profile_image_url", "" );
			// Only the first media entry is used, and its media_url becomes a one-element list.
			JSONObject media = JsonUtils.getArrayJSONObject( JsonUtils.getJSONArray( JsonUtils.getJSONObject( item, "entities" ), "media" ), 0 );
			post.imageUrls = imageUrls( JsonUtils.getString( media, "media_url" ) );
			add( posts, post );
		}

		JSONArray facebook = JsonUtils.getJSONArray( json, "facebook" );
		for( int index = 0; (facebook != null) && (index < facebook.length()); ++index )
		{
			JSONObject item = JsonUtils.getArrayJSONObject( facebook, index );
			JSONObject from = JsonUtils.getJSONObject( item, "from" );
			FacebookPost post = new FacebookPost();
			post.time = parseDate( facebookDateFormat, JsonUtils.getString( item, "created_time" ) );
			post.id = JsonUtils.getString( item, "id", "" );
			post.text = JsonUtils.getString( item, "message", "" );
			post.link = JsonUtils.getString( item, "link", "" );
			post.userName = JsonUtils.getString( from, "name", "" );
			post.userProfileImageUrl = JsonUtils.getString( from, "picture", "" );
			post.imageUrls = imageUrls( JsonUtils.getString( item, "image_url" ) );
			add( posts, post );
		}

		JSONArray instagram = JsonUtils.getJSONArray( json, "instagram" );
		for( int index = 0; (instagram != null) && (index < instagram.length()); ++index )
		{
			JSONObject item = JsonUtils.getArrayJSONObject( instagram, index );
			JSONObject user = JsonUtils.getJSONObject( item, "user" );
			InstagramPost post = new InstagramPost();
			// Instagram times are Unix seconds, e.g. "120" becomes 120000 ms.
			String seconds = JsonUtils.getString( item, "created_time" );
			try
			{
				// Long.parseLong throws NumberFormatException for null as well as for non-numeric
				// text, so both end as a null time and the post is dropped.
				post.time = new Date( Long.parseLong( seconds ) * 1000L );
			}
			catch( NumberFormatException e )
			{
				post.time = null;
			}
			post.id = JsonUtils.getString( item, "id", "" );
			post.text = JsonUtils.getString( JsonUtils.getJSONObject( item, "caption" ), "text", "" );
			post.link = JsonUtils.getString( item, "link", "" );
			post.userName = JsonUtils.getString( user, "full_name", "" );
			post.userScreenName = JsonUtils.getString( user, "username", "" );
			post.userProfileImageUrl = JsonUtils.getString( user, "profile_picture", "" );
			JSONObject image = JsonUtils.getJSONObject( JsonUtils.getJSONObject( item, "images" ), "standard_resolution" );
			post.imageUrls = imageUrls( JsonUtils.getString( image, "url" ) );
			add( posts, post );
		}

		// reverseOrder inverts NewsPost's own comparison, which interleaves the three networks
		// instead of keeping them in network order.
		Collections.sort( posts, Collections.reverseOrder() );

		// Listeners are called even when no post survived, with an empty list.
		for( DataFeedListener listener : listeners )
		{
			if( listener instanceof NewsDataFeedListener )
			{
				((NewsDataFeedListener)listener).onNewsDataRetrieved( posts );
			}
		}
	}

	private static void add( ArrayList<NewsPost> posts, NewsPost post )
	{
		if( post.time != null )
		{
			posts.add( post );
		}
	}

	private static ArrayList<String> imageUrls( String url )
	{
		// A missing URL gives a null list rather than an empty one; LinkedNewsPost.getImageUrl
		// handles both.
		if( url == null )
		{
			return null;
		}
		ArrayList<String> urls = new ArrayList<String>();
		urls.add( url );
		return urls;
	}

	private static Date parseDate( SimpleDateFormat format, String date )
	{
		try
		{
			// A null string skips parsing; text that does not match the pattern throws
			// ParseException and also gives null.
			return (date != null) ? format.parse( date ) : null;
		}
		catch( ParseException e )
		{
			return null;
		}
	}
}
