/*
 * Gives linked posts their link as URL and builds cache filenames from a network prefix and the
 * hex hash of an image URL.
 */
package syvavo.football.datafeed.news;

/**
 * A post whose web address is its page's link, as Facebook and Instagram posts have. Cache names
 * are the network's prefix and the URL's hash.
 */
public abstract class LinkedNewsPost extends NewsPost
{
	public String link = "";

	protected abstract String getCachePrefix();

	@Override
	public String getUrl()
	{
		return link;
	}

	@Override
	public String getProfileImageFilename()
	{
		// toHexString treats the hash as unsigned, so a hash of -1 gives "ffffffff", e.g.
		// "fb_ffffffff"; two URLs with equal hashes share a name.
		return getCachePrefix() + Integer.toHexString( userProfileImageUrl.hashCode() );
	}

	@Override
	public String getImageUrl()
	{
		// Null for a null or empty list; otherwise only the first URL is used.
		return ((imageUrls != null) && (imageUrls.size() > 0)) ? imageUrls.get( 0 ) : null;
	}

	@Override
	public String getImageFilename()
	{
		String url = getImageUrl();
		return (url != null) ? getCachePrefix() + Integer.toHexString( url.hashCode() ) : null;
	}
}
