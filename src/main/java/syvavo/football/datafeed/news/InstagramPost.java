/*
 * Supplies the Instagram icon and the "ig_" prefix that LinkedNewsPost puts before hashed cache
 * names.
 */
package syvavo.football.datafeed.news;

import syvavo.dortmund.R;

/**
 * An Instagram post; link is the post's page.
 */
public class InstagramPost extends LinkedNewsPost
{
	@Override
	public int getIconResource()
	{
		return R.drawable.instagram_icon;
	}

	@Override
	protected String getCachePrefix()
	{
		return "ig_";
	}
}
