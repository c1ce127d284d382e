package syvavo.football.datafeed.news;

import syvavo.dortmund.R;

/**
 * A Facebook post; link is the post's page. Cache names are "fb_" and the URL's hash.
 */
public class FacebookPost extends NewsPost
{
	public String link = "";

	@Override
	public int getIconResource()
	{
		return R.drawable.facebook_icon;
	}

	@Override
	public String getUrl()
	{
		return link;
	}

	@Override
	public String getProfileImageFilename()
	{
		return "fb_" + Integer.toHexString( userProfileImageUrl.hashCode() );
	}

	@Override
	public String getImageUrl()
	{
		return ((imageUrls != null) && (imageUrls.size() > 0)) ? imageUrls.get( 0 ) : null;
	}

	@Override
	public String getImageFilename()
	{
		String url = getImageUrl();
		return (url != null) ? "fb_" + Integer.toHexString( url.hashCode() ) : null;
	}
}
