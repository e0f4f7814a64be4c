// Stand-in for Google Sign-In (play-services-auth, com.google.android.gms.auth.api.signin): a sign-in
// service that is not rebuilt. It signs in one local account without a network: the sign-in screen's
// intent names the account, and the screen answers with that same intent (RESULT_OK).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
	/** The extra of the sign-in intent (and of its result) that names the account. */
	static final String EXTRA_ACCOUNT = "googleSignInAccount";
	private static GoogleSignInAccount lastSignedIn;

	private GoogleSignIn() {
	}

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
		return new GoogleSignInClient(options);
	}

	/** The account that the result of the sign-in screen names; it is then the signed-in one. */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
		if (email == null) {
			return Tasks.forException(new IllegalStateException("sign-in cancelled"));
		}
		lastSignedIn = new GoogleSignInAccount(email);
		return Tasks.forResult(lastSignedIn);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		return lastSignedIn;
	}

	static void signOut() {
		lastSignedIn = null;
	}
}
