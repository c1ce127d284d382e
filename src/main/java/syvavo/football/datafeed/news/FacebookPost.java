/*
 * Supplies the Facebook icon and the "fb_" prefix that LinkedNewsPost puts before hashed cache
 * names.
 */
package syvavo.football.datafeed.news;

import syvavo.dortmund.R;

/**
 * A Facebook post; link is the post's page.
 */
public class FacebookPost extends LinkedNewsPost
{
	@Override
	public int getIconResource()
	{
		return R.drawable.facebook_icon;
	}

	@Override
	protected String getCachePrefix()
	{
		return "fb_";
	}
}
