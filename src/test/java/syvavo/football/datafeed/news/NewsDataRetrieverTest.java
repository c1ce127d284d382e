/*
 * Tests NewsDataRetriever in two ways: doesFeedMatch, on retrievers given a subscription Bundle
 * through the Subscribed subclass, and getData, against StandInServer serving files from a
 * temporary folder. getData is run first with broken feeds, then with Facebook photos whose image
 * lists come in either order. getData returns a JSON string keyed by lowercase network name, or
 * null, and each retriever is destroyed after use.
 */
package syvavo.football.datafeed.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import valrarix._engine30.AppContext;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NewsDataRetrieverTest {
	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	/** Subscribed with feedInfo, as DataFeed does. */
	static class Subscribed extends NewsDataRetriever {
		Subscribed(Bundle subscription) {
			feedInfo = subscription;
		}
	}

	private static Bundle team(String name) {
		Bundle bundle = new Bundle();
		bundle.putString("team", name);
		return bundle;
	}

	@Test
	public void feedMatchesSameTypeAndTeam() {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		Subscribed nba = new Subscribed(team("nba"));
		Subscribed none = new Subscribed(null);
		Subscribed noTeam = new Subscribed(new Bundle());

		// A match needs the same feed type, 3 here, and equal team strings; a missing bundle
		// matches only another missing one, and an empty bundle matches an empty one but not one
		// with a team.
		assertTrue(nba.doesFeedMatch(3, team("nba")));
		assertFalse(nba.doesFeedMatch(4, team("nba")));
		assertFalse(nba.doesFeedMatch(3, team("bvb")));
		assertFalse(nba.doesFeedMatch(3, new Bundle()));
		assertFalse(nba.doesFeedMatch(3, null));
		assertTrue(none.doesFeedMatch(3, null));
		assertTrue(noTeam.doesFeedMatch(3, new Bundle()));

		nba.destroy();
		none.destroy();
		noTeam.destroy();
	}

	private void put(String path, String text) throws Exception {
		File file = new File(data.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.replace('\'', '"').getBytes("UTF-8"));
	}

	@Test
	public void networkErrorsGiveNoData() throws Exception {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		NewsDataRetriever retriever = new NewsDataRetriever();
		StandInServer server = StandInServer.start(data.getRoot());
		try {
			// Before any file is written the index request fails, and getData returns null.
			assertNull(retriever.getData());

			put("socialfeeds.json", "{'Twitter':[{'url':'https://feeds.example/news/twitter.json'}],"
					+ "'Instagram':[{'url':'https://feeds.example/news/instagram.json'}],'FB':[{'url':'https://feeds.example/news/facebook.json'}]}");
			// Twitter's file is never written and Facebook answers with HTML; only the Instagram
			// feed parses, and only it appears in the result.
			put("news/facebook.json", "<html>");
			put("news/instagram.json", "[{'id':'9'}]");
			JSONObject feeds = new JSONObject(retriever.getData());
			assertFalse(feeds.has("twitter") || feeds.has("facebook"));
			assertEquals("9", feeds.getJSONArray("instagram").getJSONObject(0).getString("id"));
		} finally {
			server.stop();
			retriever.destroy();
		}
	}

	@Test
	public void aFacebookPhotoTakesItsLargestImageWithinTheOptimalSizeInEitherOrder() throws Exception {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		NewsDataRetriever retriever = new NewsDataRetriever();
		StandInServer server = StandInServer.start(data.getRoot());
		try {
			put("socialfeeds.json", "{'FB':[{'url':'https://feeds.example/news/facebook.json'}]}");
			put("news/facebook.json", "[{'type':'photo','object_id':'1'},{'type':'photo','object_id':'2'}]");
			// Three sizes: 720x540, 600x450 and 480x360. The two photos list them in opposite
			// orders and both must pick the 600-wide one, so the choice depends on size, not on
			// position.
			String big = "{'source':'big','width':720,'height':540}", best = "{'source':'best','width':600,'height':450}",
					small = "{'source':'small','width':480,'height':360}";
			put("1", "{'images':[" + big + "," + best + "," + small + "]}");
			put("2", "{'images':[" + small + "," + best + "," + big + "]}");
			JSONArray posts = new JSONObject(retriever.getData()).getJSONArray("facebook");
			assertEquals("best", posts.getJSONObject(0).getString("image_url"));
			assertEquals("best", posts.getJSONObject(1).getString("image_url"));
		} finally {
			server.stop();
			retriever.destroy();
		}
	}
}
