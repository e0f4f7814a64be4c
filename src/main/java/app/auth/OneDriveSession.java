package app.auth;

import android.app.Activity;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IDriveRequestBuilder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;

/**
 * One OneDrive SDK session: a builder that holds the client config and signs in, and the client.
 * Until the sign-in succeeds, getClient gives a client that only offers the config's
 * authenticator (to look for an account that is still signed in); its drive refuses requests.
 */
public class OneDriveSession {
    private final Builder builder = new Builder();
    private IOneDriveClient client;

    public Builder getBuilder() {
        return builder;
    }

    public IOneDriveClient getClient() {
        if (client != null) {
            return client;
        }
        final IClientConfig config = builder.config;
        return new IOneDriveClient() {
            @Override
            public IDriveRequestBuilder getDrive() {
                throw new ClientException("OneDrive client is not signed in", null);
            }

            @Override
            public IAuthenticator getAuthenticator() {
                return (config == null) ? null : config.getAuthenticator();
            }
        };
    }

    public class Builder {
        private IClientConfig config;

        public Builder setConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        /** Signs in; on success the built client becomes the session's client. */
        public void connect(Activity activity, final ICallback<IOneDriveClient> callback) {
            new OneDriveClient.Builder().fromConfig(config).loginAndBuildClient(activity, new ICallback<IOneDriveClient>() {
                @Override
                public void success(IOneDriveClient result) {
                    client = result;
                    if (callback != null) callback.success(result);
                }

                @Override
                public void failure(ClientException ex) {
                    if (callback != null) callback.failure(ex);
                }
            });
        }
    }
}
