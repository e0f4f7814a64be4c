// Replacement of the Google Drive v3 REST service, which can't be had here: a loopback HTTP server
// answering the calls the app makes through google-api-services-drive (list a folder's children,
// download, resumable upload, rename, delete) on a local folder. The Drive client reaches it through
// its root-URL setting (AppSettings "drive_root_url" = rootUrl()).
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class DriveServer extends LocalServer {
	private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
	private final Map<String, File> files = new HashMap<>();
	private final Map<String, JsonObject> uploads = new HashMap<>();
	private int lastId = 0;

	public DriveServer(File folder) throws IOException {
		super(folder);
		files.put("root", folder);
		start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
	}

	/** The Drive client's root URL. */
	public String rootUrl() {
		return "http://" + address() + "/";
	}

	private synchronized String idOf(File file) {
		for (Map.Entry<String, File> entry : files.entrySet()) {
			if (entry.getValue().equals(file)) {
				return entry.getKey();
			}
		}
		String id = "id" + (++lastId);
		files.put(id, file);
		return id;
	}

	/**
	 * The stub always sends this same set of fields and ignores the request's fields parameter,
	 * whereas Drive returns only the fields asked for.
	 */
	private JsonObject describe(File file) {
		JsonObject item = new JsonObject();
		item.addProperty("id", idOf(file));
		item.addProperty("name", file.getName());
		String type = URLConnection.guessContentTypeFromName(file.getName());
		item.addProperty("mimeType", file.isDirectory() ? FOLDER_TYPE : type == null ? "application/octet-stream" : type);
		if (file.isFile()) {
			item.addProperty("size", String.valueOf(file.length()));
		}
		item.addProperty("modifiedTime", time(file.lastModified(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
		item.addProperty("isAppAuthorized", true);
		return item;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> values = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		if (override != null) {
			method = override;
		}
		Map<String, String> query = query(exchange);
		if (path.equals("/upload/drive/v3/files")) {
			upload(exchange, method, query);
			return;
		}
		if (path.equals("/drive/v3/files") && method.equals("GET")) {
			// q: "'<parent id>' in parents and trashed = false"
			String q = query.getOrDefault("q", "");
			String parentId = q.substring(q.indexOf('\'') + 1, q.indexOf('\'', q.indexOf('\'') + 1));
			File parent = files.get(parentId);
			if (parent == null || !parent.isDirectory()) {
				send(exchange, 404, null, new byte[0]);
				return;
			}
			// Every child comes back in one response with no nextPageToken, and pageToken and
			// pageSize are ignored, whereas Drive splits long listings into pages.
			JsonArray list = new JsonArray();
			File[] children = parent.listFiles();
			if (children != null) {
				for (File child : children) {
					list.add(describe(child));
				}
			}
			JsonObject page = new JsonObject();
			page.add("files", list);
			sendJson(exchange, 200, page);
			return;
		}
		// media downloads come under "download/"
		if (path.startsWith("/download/")) {
			path = path.substring("/download".length());
		}
		if (!path.startsWith("/drive/v3/files/")) {
			send(exchange, 404, null, new byte[0]);
			return;
		}
		File file = files.get(path.substring("/drive/v3/files/".length()));
		if (file == null || !file.exists()) {
			send(exchange, 404, null, new byte[0]);
			return;
		}
		switch (method) {
			case "GET" -> {
				if ("media".equals(query.get("alt"))) {
					send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
				} else {
					sendJson(exchange, 200, describe(file));
				}
			}
			// Only a name change is carried out; the addParents and removeParents parameters are
			// ignored, so a move leaves the file in place, unlike Drive.
			case "PATCH" -> {
				JsonObject change = json(body(exchange));
				if (change.has("name")) {
					File renamed = new File(file.getParentFile(), change.get("name").getAsString());
					if (!file.renameTo(renamed)) {
						send(exchange, 409, null, new byte[0]);
						return;
					}
					files.put(idOf(file), renamed);
					file = renamed;
				}
				sendJson(exchange, 200, describe(file));
			}
			case "DELETE" -> {
				deleteTree(file);
				send(exchange, 204, null, new byte[0]);
			}
			default -> send(exchange, 405, null, new byte[0]);
		}
	}

	/** Resumable upload: the metadata first (answered with the session's address), then the content. */
	private void upload(HttpExchange exchange, String method, Map<String, String> query) throws IOException {
		if (method.equals("POST")) {
			String session = String.valueOf(uploads.size() + 1);
			uploads.put(session, json(body(exchange)));
			exchange.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + session);
			send(exchange, 200, null, new byte[0]);
			return;
		}
		JsonObject metadata = uploads.remove(query.getOrDefault("upload_id", ""));
		if (metadata == null) {
			send(exchange, 404, null, new byte[0]);
			return;
		}
		File parent = folder;
		if (metadata.has("parents")) {
			parent = files.getOrDefault(metadata.getAsJsonArray("parents").get(0).getAsString(), folder);
		}
		File file = new File(parent, metadata.get("name").getAsString());
		write(file, body(exchange));
		sendJson(exchange, 200, describe(file));
	}
}
