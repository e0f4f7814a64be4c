package dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the one Dropbox client of the app, built from the credential FolderRows restored.
 */
public class DbxClients {
    private static DbxRequestConfig config;
    private static DbxClientV2 client;

    public static synchronized void initialize() {
        if (config == null) {
            config = DbxRequestConfig.newBuilder("easyview").build();
        }
    }

    public static synchronized DbxRequestConfig getConfig() {
        initialize();
        return config;
    }

    static synchronized void setCredential(DbxCredential credential) {
        client = (credential == null) ? null : new DbxClientV2(getConfig(), credential);
    }

    /** The client of the restored session; throws when nobody is signed in. */
    public static synchronized DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Dropbox client is not initialized");
        }
        return client;
    }
}
