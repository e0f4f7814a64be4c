// Stand-in for Google Sign-In (play-services-auth): the signed-in account, by its email.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
	private final String email;

	GoogleSignInAccount(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public Account getAccount() {
		return new Account(email, "com.google");
	}
}
