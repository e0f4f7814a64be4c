// Stand-in for Google Sign-In (play-services-auth): the sign-in options; only the account name is used.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

/**
 * Only the account name is kept; the real builder also records the requested scopes and email.
 */
public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);
	final String accountName;

	private GoogleSignInOptions(String accountName) {
		this.accountName = accountName;
	}

	public static final class Builder {
		private String accountName;

		public Builder(GoogleSignInOptions options) {
			accountName = options.accountName;
		}

		public Builder requestScopes(Scope scope, Scope... scopes) {
			return this;
		}

		public Builder requestEmail() {
			return this;
		}

		public Builder setAccountName(String name) {
			accountName = name;
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(accountName);
		}
	}
}
