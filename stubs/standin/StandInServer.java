// Stand-in for the network servers the app calls (feeds.example, socialfeed.example,
// graph.facebook.com, the weather/score feeds and the token/check-billing REST host).
// One HTTPS server on 127.0.0.1:443. The build maps those names to 127.0.0.1 (jdk.net.hosts.file)
// and makes its key store (system properties standin.keystore / standin.storepass).
// It answers a request path with the file of that path in the data folder, or with the file
// "index" in it when the path names a folder (304 when If-Modified-Since is not older than the
// file, 404 when there is none), gives tokens, and answers every purchase check as not paid,
// keeping the form fields each check was sent.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	private final File dataFolder;
	private final HttpsServer server;
	/** The form fields of each purchase check, in arrival order */
	public final List<Map<String, String>> checks = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private StandInServer(File dataFolder) throws Exception {
		this.dataFolder = dataFolder;
		char[] pass = System.getProperty("standin.storepass").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
	}

	/** Starts the server; it serves the files under dataFolder */
	public static StandInServer start(File dataFolder) throws Exception {
		StandInServer s = new StandInServer(dataFolder);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.endsWith("/method/gettoken")) {
				Map<String, String> form = form(ex);
				if (empty(form.get("packageName")))
					send(ex, 400, "{\"code\":400,\"message\":\"packageName required\"}");
				else
					send(ex, 200, "{\"token\":\"" + UUID.randomUUID() + "\"}");
			} else if (path.endsWith("/method/checktransaction")) {
				Map<String, String> form = form(ex);
				checks.add(form);
				if (empty(form.get("token")) || empty(form.get("order")) || empty(form.get("signature")))
					send(ex, 400, "{\"code\":400,\"message\":\"token, order and signature required\"}");
				else
					send(ex, 200, "{\"purchase\":{\"success\":false}}");
			} else {
				File file = new File(dataFolder, path);
				document(ex, file.isDirectory() ? new File(file, "index") : file);
			}
		} finally {
			ex.close();
		}
	}

	private void document(HttpExchange ex, File file) throws IOException {
		if (!file.isFile()) {
			send(ex, 404, "");
			return;
		}
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		long modified = file.lastModified() / 1000 * 1000;
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null) {
			try {
				if (modified <= http.parse(since).getTime()) {
					ex.sendResponseHeaders(304, -1);
					return;
				}
			} catch (java.text.ParseException e) {
				// an unreadable date asks for the document
			}
		}
		ex.getResponseHeaders().set("Last-Modified", http.format(new Date(modified)));
		ex.getResponseHeaders().set("Content-Type", (file.getName().endsWith(".xml") ? "text/xml" : "application/json") + "; charset=UTF-8");
		byte[] body = Files.readAllBytes(file.toPath());
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; )
			bytes.write(buf, 0, n);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static void send(HttpExchange ex, int code, String json) throws IOException {
		byte[] body = json.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
	}
}
