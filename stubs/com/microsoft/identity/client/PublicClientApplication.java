// Stand-in for MSAL for Android (com.microsoft.identity.client, not on Maven Central): only the members this app calls.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.exception.MsalException;

/**
 * The single-account MSAL application, from its JSON config resource. MSAL is a sign-in service
 * that is not rebuilt: this one signs in one local account without a network, and keeps it signed
 * in until signOut.
 */
public class PublicClientApplication implements ISingleAccountPublicClientApplication {
    /** The local account's user name. */
    public static final String LOCAL_ACCOUNT = "me@localhost";
    private static IAccount signedIn;

    public static void createSingleAccountPublicClientApplication(
            Context context, int configFileResourceId,
            IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        if (listener != null) {
            listener.onCreated(new PublicClientApplication());
        }
    }

    private static IAuthenticationResult result(final IAccount account) {
        return () -> account;
    }

    @Override
    public ICurrentAccountResult getCurrentAccount() {
        final IAccount account = signedIn;
        return new ICurrentAccountResult() {
            @Override
            public IAccount getPriorAccount() {
                return null;
            }

            @Override
            public IAccount getCurrentAccount() {
                return account;
            }
        };
    }

    @Override
    public void getCurrentAccountAsync(CurrentAccountCallback callback) {
        callback.onAccountLoaded(signedIn);
    }

    @Override
    public IAuthenticationResult acquireTokenSilent(String[] scopes, String authority) throws MsalException {
        if (signedIn == null) {
            throw new MsalException("no_account_found", "No account is signed in.");
        }
        return result(signedIn);
    }

    @Override
    public void acquireTokenSilentAsync(String[] scopes, String authority, SilentAuthenticationCallback callback) {
        try {
            callback.onSuccess(acquireTokenSilent(scopes, authority));
        } catch (MsalException ex) {
            callback.onError(ex);
        }
    }

    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
        if (signedIn != null) {
            callback.onError(new MsalException("invalid_parameter", "An account is already signed in."));
            return;
        }
        signedIn = new IAccount() {
            @Override
            public String getAuthority() {
                return "https://login.microsoftonline.com/common";
            }

            @Override
            public String getUsername() {
                return LOCAL_ACCOUNT;
            }
        };
        callback.onSuccess(result(signedIn));
    }

    @Override
    public void signOut(SignOutCallback callback) {
        signedIn = null;
        callback.onSignOut();
    }
}
