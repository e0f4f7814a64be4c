// Shared part of the loopback replacements of the cloud servers (Google Drive, Dropbox), which can't be
// had here: an HTTP(S) server on 127.0.0.1 that keeps its files in a local folder. Started and stopped
// by the start or a test.
package cloud;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

public abstract class LocalServer implements AutoCloseable {
	protected static final Gson GSON = new Gson();
	/** The folder the server's files are kept in. */
	protected final File folder;
	private HttpServer server;

	protected LocalServer(File folder) {
		this.folder = folder;
	}

	/** Starts listening on a free loopback port. */
	protected void start(HttpServer created) {
		server = created;
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception ex) {
				send(exchange, 500, "text/plain", String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	/** "127.0.0.1:port". */
	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	protected abstract void handle(HttpExchange exchange) throws IOException;

	protected static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	protected static JsonObject json(byte[] bytes) {
		com.google.gson.JsonElement element = GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), com.google.gson.JsonElement.class);
		return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
	}

	protected static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	protected static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
		send(exchange, status, "application/json", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
	}

	protected static void write(File file, byte[] bytes) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	protected static boolean deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		return file.delete();
	}

	/** A time in UTC, in the pattern given (RFC 3339 style). */
	protected static String time(long millis, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}
}
