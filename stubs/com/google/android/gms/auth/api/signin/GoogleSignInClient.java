// Stand-in for Google Sign-In (play-services-auth): the client that makes the sign-in screen's intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
	/** The one local account, when the options name none. */
	static final String LOCAL_ACCOUNT = "me@localhost";
	private final GoogleSignInOptions options;

	GoogleSignInClient(GoogleSignInOptions options) {
		this.options = options;
	}

	/** The sign-in screen; it signs in the account the options name, or the local one. */
	public Intent getSignInIntent() {
		String account = options.accountName == null || options.accountName.isEmpty() ? LOCAL_ACCOUNT : options.accountName;
		return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra(GoogleSignIn.EXTRA_ACCOUNT, account);
	}

	public Task<Void> signOut() {
		GoogleSignIn.signOut();
		return Tasks.forResult(null);
	}
}
