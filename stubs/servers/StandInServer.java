/*
 * Each exchange maps the absolute request URI to a file under content and narrows get-ads answers
 * by their updated query value; a path that resolves outside content gets a 404, as a missing file
 * does.
 */
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the servers the app calls and that can't be had here: the editor's app server
 * (ads, ad pages, asset pages, news feed), its grammar server, YouTube's video feed and
 * thumbnails, and the files their answers name. The app reaches it through Java's
 * http.proxyHost and http.proxyPort settings, which start() points at it: it answers each
 * absolute-URI request from the file content/<host>/<path>, and 404 when there is none.
 * api/get-ads/<xid>?updated=T answers only the ads whose "updated" is greater than T.
 */
public class StandInServer {

	private final File content;
	private HttpServer server;

	public StandInServer(File content) {
		this.content = content;
	}

	/**
	 * Listens on a free port of 127.0.0.1 and points the app's HTTP requests at it.
	 */
	public StandInServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		File file = new File(new File(content, String.valueOf(uri.getHost())), uri.getPath());
		byte[] body = null;
		if (file.isFile() && file.getCanonicalPath().startsWith(content.getCanonicalPath() + File.separator)) {
			body = Files.readAllBytes(file.toPath());
			String updated = queryValue(uri, "updated");
			if (uri.getPath().startsWith("/api/get-ads/") && updated != null) {
				body = adsUpdatedAfter(new String(body, StandardCharsets.UTF_8), Long.parseLong(updated));
			}
		}
		// Served as plain bytes: for an image type, the JVM's URL.getContent() would hand the app an
		// image object where Android hands it the stream.
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		// A length of -1 tells HttpServer that the response has no body.
		exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) out.write(body);
		}
	}

	private static byte[] adsUpdatedAfter(String json, long updated) {
		JsonArray newer = new JsonArray();
		for (JsonElement ad : JsonParser.parseString(json).getAsJsonArray()) {
			if (ad.getAsJsonObject().get("updated").getAsLong() > updated) newer.add(ad);
		}
		return newer.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String queryValue(URI uri, String name) {
		if (uri.getQuery() == null) return null;
		for (String pair : uri.getQuery().split("&")) {
			if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
		}
		return null;
	}
}
