// Stand-in for the old OneDrive Android SDK (com.onedrive.sdk, not on Maven Central): only the members this app calls.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.ADALAuthenticator;
import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;
import com.onedrive.sdk.logger.LoggerLevel;

/** A config holding the personal-account (MSA) authenticator; executors and HTTP are absent. */
public abstract class DefaultClientConfig implements IClientConfig {
    public static IClientConfig createWithAuthenticators(final MSAAuthenticator msaAuthenticator,
                                                         final ADALAuthenticator adalAuthenticator) {
        final ILogger logger = new ILogger() {
            private LoggerLevel level = LoggerLevel.Error;

            @Override
            public void setLoggingLevel(LoggerLevel level) {
                this.level = level;
            }
        };
        return new DefaultClientConfig() {
            @Override
            public IAuthenticator getAuthenticator() {
                return msaAuthenticator;
            }

            @Override
            public IExecutors getExecutors() {
                return null;
            }

            @Override
            public IHttpProvider getHttpProvider() {
                return null;
            }

            @Override
            public ILogger getLogger() {
                return logger;
            }
        };
    }
}
