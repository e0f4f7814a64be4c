// Stand-in for Sardine's client interface (com.github.sardine.Sardine), which the app names dav.DavClient: Sardine 5.12
// is served but cannot run on the app's host here (under Robolectric SardineImpl fails with NoSuchFieldError: INSTANCE,
// android-all carrying an older org.apache.http.conn.ssl than its httpclient 4.5). Only the members the app calls.
package dav;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A WebDAV client. Every url is an absolute, percent-encoded http or https URL. A request the
 * server refuses throws an IOException whose message holds the HTTP status.
 */
public interface DavClient {
    /** Sends these credentials (HTTP basic) with every later request. */
    void login(String username, String password);

    /** PROPFIND depth 1: the collection itself first, then its members. */
    List<DavResource> list(String url) throws IOException;

    /** GET: the body stream, to be closed by the caller. */
    InputStream get(String url) throws IOException;

    /** PUT of the file's bytes. */
    void put(String url, File file, String contentType) throws IOException;

    /** DELETE of a file or a whole collection. */
    void delete(String url) throws IOException;

    /** MOVE to destinationUrl on the same server. */
    void move(String sourceUrl, String destinationUrl, boolean overwrite) throws IOException;

    /** MKCOL. */
    void makeDirectory(String url) throws IOException;

    /** LOCK (exclusive write): the lock token, or null when the server does not lock. */
    String lock(String url) throws IOException;

    /** UNLOCK of a token that lock returned. */
    void unlock(String url, String token) throws IOException;
}
