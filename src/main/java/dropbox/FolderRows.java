package dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.dropbox.core.android.Auth;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.users.FullAccount;

import java.util.List;

/**
 * Dropbox sign-in and credentials: OAuth with PKCE through the SDK's Auth, one stored credential
 * per account (keyed by its email), and the session check that reports the account to the
 * listener.
 */
public class FolderRows {
    private static final String PREFS_NAME = "dropbox_credentials";
    private static final String KEY_PREFIX = "credential_";

    private DbxAuth.Callback listener;
    private DbxCredential credential;
    private String credentialKey = "";

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean hasAccountListener() {
        return listener != null;
    }

    public void setAccountListener(DbxAuth.Callback callback) {
        listener = callback;
    }

    /** Makes the request config ready before any client is built. */
    public void prepare(Context context) {
        DbxClients.initialize();
    }

    /** Loads the credential stored for the account, or none. */
    public void loadCredential(Context context, String account) {
        credential = null;
        credentialKey = (account == null) ? "" : account;
        String json = preferences(context).getString(KEY_PREFIX + credentialKey, null);
        if (json == null) {
            return;
        }
        try {
            credential = DbxCredential.Reader.readFully(json);
        } catch (JsonReadException ignored) {
        }
    }

    /** Forgets the credential in use, in memory and in storage, and drops the client. */
    public void clearCredential(Context context) {
        preferences(context).edit().remove(KEY_PREFIX + credentialKey).commit();
        credential = null;
        DbxClients.setCredential(null);
    }

    /**
     * Builds the client from a credential. With fromAuth, the credential is the one the OAuth flow
     * just returned; the account it belongs to is then fetched, the credential stored under its
     * email and the account reported through onAccount. Otherwise the stored credential is used
     * and only a failing check of it is reported (onError). Returns false when there is no
     * credential to use.
     */
    public boolean restoreSession(final Context context, final String account, final boolean fromAuth) {
        final DbxCredential use = fromAuth ? Auth.getDbxCredential() : credential;
        if (use == null) {
            return false;
        }
        credential = use;
        DbxClients.setCredential(use);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                final FullAccount info = DbxClients.getClient().users().getCurrentAccount();
                if (!fromAuth) {
                    return;
                }
                String email = info.getEmail();
                credentialKey = (email == null) ? "" : email;
                preferences(context).edit()
                        .putString(KEY_PREFIX + credentialKey, DbxCredential.Writer.writeToString(use))
                        .commit();
                main.post(() -> {
                    if (listener != null) listener.onAccount(info);
                });
            } catch (final Exception ex) {
                main.post(() -> {
                    if (listener != null) listener.onError(ex);
                });
            }
        }).start();
        return true;
    }

    /** Starts the Dropbox OAuth (PKCE) screen; its result is read by restoreSession(..., true). */
    public static void startOAuth(Context context, String appKey, List<String> scopes) {
        Auth.startOAuth2PKCE(context, appKey, DbxClients.getConfig(), scopes);
    }
}
