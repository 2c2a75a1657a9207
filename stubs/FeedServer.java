// Stand-in for the feed server at feeds.example, which can't be had here. Serves the setup feeds in
// stubs/feeds over HTTPS on 127.0.0.1:443 with the key in stubs/feeds.jks.
// Start it from the project folder: java stubs/FeedServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FeedServer {
	public static void main(String[] args) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(new FileInputStream("stubs/feeds.jks"), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/v3/setup/", FeedServer::serveSetup);
		server.start();
	}

	/**
	 * GET /v3/setup/KEY answers with stubs/feeds/KEY.json, 404 for an unknown key, and 304 when
	 * If-Modified-Since is not older than the file.
	 */
	static void serveSetup(HttpExchange exchange) throws IOException {
		String key = exchange.getRequestURI().getPath().substring("/v3/setup/".length());
		File file = new File("stubs/feeds", key + ".json");
		int status = 404;
		byte[] body = new byte[0];

		if (file.isFile()) {
			long modified = file.lastModified() / 1000;
			String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
			DateTimeFormatter format = DateTimeFormatter.RFC_1123_DATE_TIME;
			exchange.getResponseHeaders().set("Last-Modified", format.format(Instant.ofEpochSecond(modified).atZone(ZoneOffset.UTC)));

			if (since != null && ZonedDateTime.parse(since, format).toEpochSecond() >= modified) {
				status = 304;
			} else {
				status = 200;
				body = Files.readAllBytes(file.toPath());
			}
		}

		exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
