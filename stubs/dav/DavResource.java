// Stand-in for Sardine's DavResource (com.github.sardine.DavResource), named dav.DavResource by the app; see
// dav.DavClient for why Sardine itself is not used. Only the members the app calls.
package dav;

import java.net.URLDecoder;
import java.util.Date;

/**
 * One entry of a PROPFIND answer.
 */
public class DavResource {
    private final String href;
    private final boolean directory;
    private final long size;
    private final Date modified;

    public DavResource(String href, boolean directory, long size, Date modified) {
        this.href = href;
        this.directory = directory;
        this.size = size;
        this.modified = modified;
    }

    /** The href as the server sent it (a percent-encoded path or URL). */
    public String getHref() {
        return href;
    }

    /** The last path segment of the href, percent-decoded, without a trailing slash. */
    public String getName() {
        String path = href;
        while (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            return URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return name;
        }
    }

    public boolean isDirectory() {
        return directory;
    }

    /** getcontentlength, 0 when the server gives none (as for collections). */
    public long getSize() {
        return size;
    }

    /** getlastmodified, else creationdate, else null. */
    public Date getModified() {
        return modified;
    }
}
