// Stand-in for GoogleAccountCredential (google-api-client-android), the token side of Google sign-in,
// which needs Google Play services: it holds the signed-in account and authorizes the Drive requests
// with a local token for it, without a network.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
	private String accountName;

	public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
		return new GoogleAccountCredential();
	}

	public GoogleAccountCredential setSelectedAccount(Account account) {
		accountName = account == null ? null : account.name;
		return this;
	}

	public GoogleAccountCredential setSelectedAccountName(String name) {
		accountName = name;
		return this;
	}

	public String getSelectedAccountName() {
		return accountName;
	}

	/** The device's Google accounts: the one signed in. */
	public Account[] getAllAccounts() {
		return accountName == null ? new Account[0] : new Account[] {new Account(accountName, "com.google")};
	}

	@Override
	public void initialize(HttpRequest request) {
		request.getHeaders().setAuthorization("Bearer local-" + accountName);
	}
}
