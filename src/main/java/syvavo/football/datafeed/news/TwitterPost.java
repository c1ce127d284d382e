/*
 * Twitter form of NewsPost: it supplies the Twitter icon and a status link built from the screen
 * name and id. It derives local file names from the profile image URL and from the first entry of
 * imageUrls.
 */
package syvavo.football.datafeed.news;

import syvavo.dortmund.R;

import java.net.URL;

public class TwitterPost extends NewsPost
{
	@Override
	public int getIconResource()
	{
		return R.drawable.twitter_icon;
	}
	
	@Override
	public String getUrl()
	{
		return "http://twitter.com/" + userScreenName + "/status/" + id;
	}

	@Override
	public String getProfileImageFilename()
	{
		String filename = "";
		
		try
		{
			URL imageUrl = new URL( userProfileImageUrl ); 
			String urlFile = imageUrl.getFile();
			// Keeps the text after the last '/' of the URL's file part, so ".../img/pic.jpg"
			// becomes "tw_pic.jpg"; a query string stays in the name. Any parse failure returns
			// "".
			filename = "tw_" + urlFile.substring( urlFile.lastIndexOf( '/' ) + 1 );
		}
		catch( Exception e )
		{				
		}
		
		return filename;
	}

	@Override
	public String getImageUrl()
	{
		// Only the first image is used, as in getImageFilename().
		return ((imageUrls != null) && (imageUrls.size() > 0)) ? imageUrls.get( 0 ) : null;
	}

	@Override
	public String getImageFilename()
	{
		String filename = null;
		
		try
		{
			if( (imageUrls != null) && (imageUrls.size() > 0) )
			{
				String urlString = imageUrls.get( 0 );
				URL imageUrl = new URL( urlString ); 
				String urlFile = imageUrl.getFile();
				// Same naming as the profile image, but returns null when there is no image or the
				// URL cannot be parsed.
				filename = "tw_" + urlFile.substring( urlFile.lastIndexOf( '/' ) + 1 );
			}
		}
		catch( Exception e )
		{				
		}
		
		return filename;
	}
}
