// Stand-in for MSAL for Android (com.microsoft.identity.client, not on Maven Central): only the members this app calls.
package com.microsoft.identity.client;

/** The result of an interactive sign-in. */
public interface AuthenticationCallback extends SilentAuthenticationCallback {
    void onCancel();
}
