// Stand-in for MSAL for Android (com.microsoft.identity.client, not on Maven Central): only the members this app calls.
package com.microsoft.identity.client;

import android.content.Context;

import com.microsoft.identity.client.exception.MsalException;

/**
 * Creates the MSAL application from its JSON config resource. The stand-in has no MSAL: creation
 * always fails through the listener's onError, so nobody is ever signed in.
 */
public class PublicClientApplication {
    public static void createSingleAccountPublicClientApplication(
            Context context, int configFileResourceId,
            IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        if (listener != null) {
            listener.onError(new MsalException("msal_unavailable", "MSAL is not available in this build"));
        }
    }
}
