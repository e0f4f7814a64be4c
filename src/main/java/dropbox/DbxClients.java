package dropbox;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the one Dropbox client of the app, built from the credential FolderRows restored.
 */
public class DbxClients {
    private static DbxRequestConfig config;
    private static DbxClientV2 client;
    private static DbxHost host = DbxHost.DEFAULT;

    public static synchronized void initialize() {
        if (config == null) {
            config = DbxRequestConfig.newBuilder("easyview").build();
        }
    }

    public static synchronized DbxRequestConfig getConfig() {
        initialize();
        return config;
    }

    /** The Dropbox servers to use and the requestor that reaches them: the SDK's own unless set. */
    public static synchronized void setServer(DbxHost server, HttpRequestor requestor) {
        host = server;
        config = DbxRequestConfig.newBuilder("easyview").withHttpRequestor(requestor).build();
    }

    static synchronized void setCredential(DbxCredential credential) {
        if (credential == null) {
            client = null;
        } else if (host.equals(DbxHost.DEFAULT)) {
            client = new DbxClientV2(getConfig(), credential);
        } else {
            // the SDK takes other servers only with a plain access token
            client = new DbxClientV2(getConfig(), credential.getAccessToken(), host, null);
        }
    }

    /** The client of the restored session; throws when nobody is signed in. */
    public static synchronized DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Dropbox client is not initialized");
        }
        return client;
    }
}
