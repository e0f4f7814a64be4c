// Stand-in for Sardine's SardineImpl (com.github.sardine.impl.SardineImpl), named davimpl.DavClientImpl by the app; see
// dav.DavClient for why Sardine itself is not used. A WebDAV client over java.net.HttpURLConnection.
package davimpl;

import android.util.Base64;

import dav.DavClient;
import dav.DavResource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * DavClient over java.net.HttpURLConnection. The WebDAV methods that HttpURLConnection does not
 * accept by name (PROPFIND, MKCOL, MOVE, LOCK, UNLOCK) are set on the connection's protected
 * "method" field; on a desktop JVM that needs "--add-opens java.base/java.net=ALL-UNNAMED".
 */
public class DavClientImpl implements DavClient {
    private static final String DAV = "DAV:";
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    private String authorization = null;
    /** Lock tokens held by this client, by URL, sent back in the If header. */
    private final Map<String, String> locks = new HashMap<>();

    @Override
    public void login(String username, String password) {
        if (username == null || username.isEmpty()) {
            authorization = null;
            return;
        }
        String pair = username + ":" + (password == null ? "" : password);
        // Credentials go out in an Authorization header on every request from now on, without
        // waiting for a challenge, whereas Sardine's login answers only a 401 challenge unless
        // preemptive authentication is turned on.
        authorization = "Basic " + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Override
    public List<DavResource> list(String url) throws IOException {
        HttpURLConnection conn = open(url, "PROPFIND");
        conn.setRequestProperty("Depth", "1");
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:resourcetype/><D:getcontentlength/>"
                + "<D:getlastmodified/><D:creationdate/></D:prop></D:propfind>").getBytes(StandardCharsets.UTF_8);
        send(conn, body, "application/xml; charset=utf-8");
        int status = conn.getResponseCode();
        if (status != 207) {
            fail(conn, "PROPFIND", url, status);
        }
        byte[] xml;
        try (InputStream in = conn.getInputStream()) {
            xml = readAll(in);
        }
        List<DavResource> result = parseMultistatus(xml);
        // The collection itself goes first, whatever order the server used.
        String self = trimSlash(URI.create(url).getRawPath());
        // Sardine returns the entries in the order the server sent them; this stub moves the
        // collection's own entry to the front.
        for (int i = 0; i < result.size(); i++) {
            if (trimSlash(pathOf(result.get(i).getHref())).equals(self)) {
                result.add(0, result.remove(i));
                break;
            }
        }
        return result;
    }

    @Override
    public InputStream get(String url) throws IOException {
        final HttpURLConnection conn = open(url, "GET");
        int status = conn.getResponseCode();
        if (status != 200) {
            fail(conn, "GET", url, status);
        }
        return new FilterInputStream(conn.getInputStream()) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    conn.disconnect();
                }
            }
        };
    }

    @Override
    public void put(String url, File file, String contentType) throws IOException {
        HttpURLConnection conn = open(url, "PUT");
        addIf(conn, url);
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(file.length());
        if (contentType != null) {
            conn.setRequestProperty("Content-Type", contentType);
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        }
        expect(conn, "PUT", url, 200, 201, 204);
    }

    @Override
    public void delete(String url) throws IOException {
        HttpURLConnection conn = open(url, "DELETE");
        addIf(conn, url);
        expect(conn, "DELETE", url, 200, 202, 204);
    }

    @Override
    public void move(String sourceUrl, String destinationUrl, boolean overwrite) throws IOException {
        HttpURLConnection conn = open(sourceUrl, "MOVE");
        addIf(conn, sourceUrl);
        conn.setRequestProperty("Destination", destinationUrl);
        conn.setRequestProperty("Overwrite", overwrite ? "T" : "F");
        expect(conn, "MOVE", sourceUrl, 201, 204);
    }

    @Override
    public void makeDirectory(String url) throws IOException {
        HttpURLConnection conn = open(url, "MKCOL");
        expect(conn, "MKCOL", url, 201);
    }

    @Override
    public String lock(String url) throws IOException {
        HttpURLConnection conn = open(url, "LOCK");
        conn.setRequestProperty("Depth", "infinity");
        conn.setRequestProperty("Timeout", "Second-60");
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope>"
                + "<D:locktype><D:write/></D:locktype></D:lockinfo>").getBytes(StandardCharsets.UTF_8);
        send(conn, body, "application/xml; charset=utf-8");
        int status = conn.getResponseCode();
        // A server without locking refuses the method; the caller then goes on without a lock.
        if (status == 405 || status == 501) {
            // Here a 405 or 501 answer gives null, whereas Sardine's lock throws its
            // SardineException for any answer outside 200 to 299.
            conn.disconnect();
            return null;
        }
        if (status != 200 && status != 201) {
            fail(conn, "LOCK", url, status);
        }
        String token = conn.getHeaderField("Lock-Token");
        drain(conn);
        if (token == null) {
            return null;
        }
        token = token.trim();
        if (token.startsWith("<") && token.endsWith(">")) {
            token = token.substring(1, token.length() - 1);
        }
        // Sardine keeps no lock tokens, so its callers hand a token to the request themselves;
        // this stub remembers the token by URL, and put, delete and move then send it in an If
        // header.
        locks.put(url, token);
        return token;
    }

    @Override
    public void unlock(String url, String token) throws IOException {
        locks.remove(url);
        HttpURLConnection conn = open(url, "UNLOCK");
        conn.setRequestProperty("Lock-Token", "<" + token + ">");
        expect(conn, "UNLOCK", url, 200, 204);
    }

    //------------------------------------------------------------------

    private HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        setMethod(conn, method);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        // Redirects are not followed here, so a 3xx answer ends in an IOException from expect or
        // fail, whereas Sardine's redirect strategy follows them, PROPFIND included.
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);
        if (authorization != null) {
            conn.setRequestProperty("Authorization", authorization);
        }
        return conn;
    }

    private static void setMethod(HttpURLConnection conn, String method) throws IOException {
        try {
            conn.setRequestMethod(method);
            return;
        } catch (ProtocolException notStandard) {
            // set below
        }
        try {
            Field field = HttpURLConnection.class.getDeclaredField("method");
            field.setAccessible(true);
            field.set(conn, method);
            // HTTPS connections may wrap the connection that does the work.
            for (Class<?> c = conn.getClass(); c != null && c != HttpURLConnection.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (HttpURLConnection.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        Object inner = f.get(conn);
                        if (inner != null) {
                            field.set(inner, method);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IOException("HTTP method " + method + " cannot be set: " + e, e);
        }
    }

    private void addIf(HttpURLConnection conn, String url) {
        String token = locks.get(url);
        if (token != null) {
            conn.setRequestProperty("If", "(<" + token + ">)");
        }
    }

    private static void send(HttpURLConnection conn, byte[] body, String contentType) throws IOException {
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(body.length);
        conn.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
    }

    private static void expect(HttpURLConnection conn, String method, String url, int... statuses) throws IOException {
        int status = conn.getResponseCode();
        // Only the listed codes pass, so MKCOL accepts 201 alone and GET accepts 200 alone,
        // whereas Sardine's response handlers accept any status from 200 to 299.
        for (int ok : statuses) {
            if (status == ok) {
                drain(conn);
                return;
            }
        }
        fail(conn, method, url, status);
    }

    private static void fail(HttpURLConnection conn, String method, String url, int status) throws IOException {
        String reason = conn.getResponseMessage();
        drain(conn);
        throw new IOException(method + " " + url + " failed: " + status + (reason == null ? "" : " " + reason));
    }

    private static void drain(HttpURLConnection conn) {
        try {
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                readAll(in);
                in.close();
            }
        } catch (Exception ignored) {
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String trimSlash(String path) {
        if (path == null) {
            return "";
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /** The raw path of an href, which may be a full URL or an absolute path. */
    private static String pathOf(String href) {
        try {
            String path = URI.create(href).getRawPath();
            return path == null ? href : path;
        } catch (Exception e) {
            return href;
        }
    }

    private static List<DavResource> parseMultistatus(byte[] xml) throws IOException {
        List<DavResource> result = new ArrayList<>();
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new IOException("Bad PROPFIND answer: " + e.getMessage(), e);
        }
        NodeList responses = doc.getElementsByTagNameNS(DAV, "response");
        for (int i = 0; i < responses.getLength(); i++) {
            Element response = (Element) responses.item(i);
            String href = text(first(response, "href"));
            if (href == null || href.isEmpty()) {
                continue;
            }
            boolean directory = false;
            long size = 0;
            Date modified = null;
            Date created = null;
            NodeList propstats = response.getElementsByTagNameNS(DAV, "propstat");
            for (int j = 0; j < propstats.getLength(); j++) {
                Element propstat = (Element) propstats.item(j);
                String status = text(first(propstat, "status"));
                if (status != null && !status.contains(" 200")) {
                    continue;
                }
                Element type = first(propstat, "resourcetype");
                if (type != null && first(type, "collection") != null) {
                    directory = true;
                }
                String length = text(first(propstat, "getcontentlength"));
                if (length != null && !length.isEmpty()) {
                    try {
                        size = Long.parseLong(length.trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
                Date date = parseHttpDate(text(first(propstat, "getlastmodified")));
                if (date != null) {
                    modified = date;
                }
                date = parseIsoDate(text(first(propstat, "creationdate")));
                if (date != null) {
                    created = date;
                }
            }
            result.add(new DavResource(href.trim(), directory, size, modified != null ? modified : created));
        }
        return result;
    }

    private static Element first(Element parent, String localName) {
        if (parent == null) {
            return null;
        }
        NodeList list = parent.getElementsByTagNameNS(DAV, localName);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    private static String text(Node node) {
        return node == null ? null : node.getTextContent();
    }

    private static Date parseHttpDate(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static Date parseIsoDate(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String v = value.trim();
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ssXXX"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                return format.parse(v);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }
}
