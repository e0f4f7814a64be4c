// Replacement of the Dropbox API v2 servers, which can't be had here: a loopback HTTPS server (the SDK
// only speaks https) answering the calls the app makes through dropbox-core-sdk (the account, list a
// folder in pages, download, upload, delete, move/rename) on a local folder. Its certificate is made for
// 127.0.0.1 when it starts; host() and requestor() are the SDK's own host and requestor settings that
// reach it (dropbox.DbxClients.setServer).
package cloud;

import com.dropbox.core.DbxHost;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class DropboxServer extends LocalServer {
	/** The one account signed in. */
	public static final String EMAIL = "me@localhost";
	private static final String TIME = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	/** The entries of one listing page; a larger folder goes on through list_folder/continue, as on Dropbox. */
	private static final int PAGE = 2;
	private final SSLContext tls;

	public DropboxServer(File folder, File work) throws IOException, GeneralSecurityException, InterruptedException {
		super(folder);
		File keys = new File(work, "loopback.p12");
		char[] password = "loopback".toCharArray();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-alias", "loopback",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", keys.getPath(), "-storepass", "loopback", "-keypass", "loopback").inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			store.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, password);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(store);
		tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		start(server);
	}

	/** The API, content, web and notify hosts: all this machine (the SDK takes no port here). */
	public DbxHost host() {
		return new DbxHost("127.0.0.1", "127.0.0.1", "127.0.0.1", "127.0.0.1");
	}

	/** The SDK's requestor: it adds this server's port and trusts its certificate. */
	public HttpRequestor requestor() {
		return new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
			@Override
			protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
				return super.prepRequest(url.replaceFirst("^https://127\\.0\\.0\\.1/", "https://" + address() + "/"), headers, streaming);
			}

			@Override
			protected void configureConnection(HttpsURLConnection connection) {
				connection.setSSLSocketFactory(tls.getSocketFactory());
			}
		};
	}

	private File file(String path) {
		return new File(folder, path.startsWith("/") ? path.substring(1) : path);
	}

	private JsonObject metadata(File file) {
		String path = "/" + folder.toPath().relativize(file.toPath()).toString().replace('\\', '/');
		JsonObject item = new JsonObject();
		item.addProperty(".tag", file.isDirectory() ? "folder" : "file");
		item.addProperty("name", file.getName());
		// The id comes from a hash of the path, so it changes when the entry is moved or renamed,
		// whereas Dropbox keeps an id across moves.
		item.addProperty("id", "id:" + Integer.toHexString(path.hashCode()));
		item.addProperty("path_lower", path.toLowerCase());
		item.addProperty("path_display", path);
		if (file.isFile()) {
			item.addProperty("client_modified", time(file.lastModified(), TIME));
			item.addProperty("server_modified", time(file.lastModified(), TIME));
			item.addProperty("rev", String.format("%016x", file.lastModified()));
			item.addProperty("size", file.length());
		}
		return item;
	}

	private static JsonObject account() {
		JsonObject name = new JsonObject();
		for (String key : new String[] {"given_name", "surname", "familiar_name", "display_name", "abbreviated_name"}) {
			name.addProperty(key, "me");
		}
		JsonObject type = new JsonObject();
		type.addProperty(".tag", "basic");
		JsonObject root = new JsonObject();
		root.addProperty(".tag", "user");
		root.addProperty("root_namespace_id", "1");
		root.addProperty("home_namespace_id", "1");
		JsonObject account = new JsonObject();
		account.addProperty("account_id", "dbid:" + "0".repeat(35));
		account.add("name", name);
		account.addProperty("email", EMAIL);
		account.addProperty("email_verified", true);
		account.addProperty("disabled", false);
		account.addProperty("locale", "en");
		account.addProperty("referral_link", "https://" + "127.0.0.1/referral");
		account.addProperty("is_paired", false);
		account.add("account_type", type);
		account.add("root_info", root);
		return account;
	}

	/** A Dropbox route error: 409 with the error's tag. */
	private static void notFound(HttpExchange exchange) throws IOException {
		JsonObject error = new JsonObject();
		JsonObject lookup = new JsonObject();
		lookup.addProperty(".tag", "not_found");
		JsonObject path = new JsonObject();
		path.addProperty(".tag", "path");
		path.add("path", lookup);
		error.add("error", path);
		error.addProperty("error_summary", "path/not_found/");
		sendJson(exchange, 409, error);
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		String route = exchange.getRequestURI().getPath();
		String apiArg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
		JsonObject arg = json(apiArg != null ? apiArg.getBytes(java.nio.charset.StandardCharsets.UTF_8) : body(exchange));
		switch (route) {
			case "/2/users/get_current_account" -> sendJson(exchange, 200, account());
			case "/2/files/list_folder", "/2/files/list_folder/continue" -> {
				// The cursor is the index of the next entry and the folder's path: "2:/Books".
				String cursor = arg.has("cursor") ? arg.get("cursor").getAsString() : "0:" + arg.get("path").getAsString();
				int start = Integer.parseInt(cursor.substring(0, cursor.indexOf(':')));
				String path = cursor.substring(cursor.indexOf(':') + 1);
				File[] children = file(path).listFiles();
				if (children == null) {
					notFound(exchange);
					return;
				}
				Arrays.sort(children);
				JsonArray entries = new JsonArray();
				for (int i = start; i < Math.min(children.length, start + PAGE); i++) {
					entries.add(metadata(children[i]));
				}
				JsonObject result = new JsonObject();
				result.add("entries", entries);
				result.addProperty("cursor", (start + PAGE) + ":" + path);
				result.addProperty("has_more", start + PAGE < children.length);
				sendJson(exchange, 200, result);
			}
			case "/2/files/download" -> {
				File file = file(arg.get("path").getAsString());
				if (!file.isFile()) {
					notFound(exchange);
					return;
				}
				exchange.getResponseHeaders().set("Dropbox-API-Result", GSON.toJson(metadata(file)));
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			}
			case "/2/files/upload" -> {
				File file = file(arg.get("path").getAsString());
				// An existing file is always overwritten and mode and autorename are ignored,
				// whereas Dropbox's default add mode answers a conflict error for a differing
				// file.
				write(file, body(exchange));
				sendJson(exchange, 200, metadata(file));
			}
			case "/2/files/delete" -> {
				File file = file(arg.get("path").getAsString());
				if (!file.exists()) {
					notFound(exchange);
					return;
				}
				JsonObject gone = metadata(file);
				deleteTree(file);
				sendJson(exchange, 200, gone);
			}
			case "/2/files/move" -> {
				File from = file(arg.get("from_path").getAsString());
				File to = file(arg.get("to_path").getAsString());
				// Every failure, an existing target included, is answered as path/not_found,
				// whereas Dropbox reports conflict and lookup errors separately.
				if (!from.exists() || to.exists() || !from.renameTo(to)) {
					notFound(exchange);
					return;
				}
				sendJson(exchange, 200, metadata(to));
			}
			default -> send(exchange, 404, null, new byte[0]);
		}
	}
}
