/*
 * Feeds NewsDataParser one JSON object keyed by network and collects what it hands to a
 * NewsDataFeedListener. It checks the merged newest-first order, the dropped undated tweet, and
 * the derived links and file names.
 */
package syvavo.football.datafeed.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import valrarix._datafeed.DataFeedListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsDataParserTest {
	@Test
	public void postsOfEveryNetworkNewestFirstWithoutUndatedOnes() {
		final List<List<NewsPost>> delivered = new ArrayList<List<NewsPost>>();
		ArrayList<DataFeedListener> listeners = new ArrayList<DataFeedListener>();
		listeners.add(new NewsDataFeedListener() {
			public void onNewsDataRetrieved(List<NewsPost> newsPosts) {
				delivered.add(newsPosts);
			}
		});
		// Four entries go in, two tweets, one of them without created_at, a Facebook photo and an
		// Instagram post, and only three come out.
		String data = "{'twitter':[{'id_str':'5','text':'tw','created_at':'Sat Aug 10 12:00:00 +0000 2013',"
				+ "'user':{'screen_name':'bvb','profile_image_url':'https://img.example/p/me.png'}},{'text':'undated'}],"
				+ "'facebook':[{'id':'1_2','message':'fb','created_time':'2013-08-11T12:00:00+0000','type':'photo',"
				+ "'link':'https://fb.example/1_2','image_url':'https://img.example/a.jpg'}],"
				+ "'instagram':[{'id':'9','created_time':'1376000000','caption':{'text':'ig'},'link':'https://ig.example/9'}]}";

		new NewsDataParser().parse(data.replace('\'', '"'), listeners);

		List<NewsPost> posts = delivered.get(0);
		assertEquals(3, posts.size());
		// The Facebook post is the newest, so it leads; its image_url and link pass through
		// unchanged.
		assertEquals("fb", posts.get(0).text);
		assertEquals("https://img.example/a.jpg", posts.get(0).getImageUrl());
		assertEquals("https://fb.example/1_2", posts.get(0).getUrl());
		// The tweet's address is built from screen_name and id_str, and its profile image file
		// name is tw_ plus the last path segment of profile_image_url.
		assertEquals("http://twitter.com/bvb/status/5", posts.get(1).getUrl());
		assertEquals("tw_me.png", posts.get(1).getProfileImageFilename());
		assertTrue(posts.get(2) instanceof InstagramPost);
	}
}
