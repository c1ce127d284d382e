package standin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The document rule the data feeds' cached-data branches rest on, through the app's HTTP client */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	private static HttpResponse get(String url, String since) throws Exception {
		HttpGet get = new HttpGet(url);
		get.addHeader("If-Modified-Since", since);
		return new DefaultHttpClient().execute(get);
	}

	@Test
	public void answersDocumentsNotModifiedOrMissing() throws Exception {
		File doc = new File(data.newFolder("api"), "clubs");
		Files.write(doc.toPath(), "[1]".getBytes("UTF-8"));
		doc.setLastModified(1600000000000L);
		StandInServer server = StandInServer.start(data.getRoot());
		try {
			HttpResponse ok = get("https://feeds.example/api/clubs?auth_token=x", "Tue, 11 Dec 2012 10:10:24 GMT");
			assertEquals(200, ok.getStatusLine().getStatusCode());
			assertEquals("[1]", EntityUtils.toString(ok.getEntity()));
			String modified = ok.getFirstHeader("Last-Modified").getValue();
			assertEquals(304, get("https://feeds.example/api/clubs", modified).getStatusLine().getStatusCode());
			assertEquals(404, get("https://feeds.example/api/none", modified).getStatusLine().getStatusCode());
		} finally {
			server.stop();
		}
	}
}
