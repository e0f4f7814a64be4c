// Stand-in for MSAL for Android (com.microsoft.identity.client, not on Maven Central): only the members this app calls.
package com.microsoft.identity.client;

public interface ICurrentAccountResult {
    IAccount getPriorAccount();

    IAccount getCurrentAccount();
}
