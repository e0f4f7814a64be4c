// Stand-in for com.dropbox.core.android.Auth (dropbox-core-sdk), the Dropbox OAuth screen: a sign-in
// service that is not rebuilt. It signs in one local account without a network or a screen: the
// credential is ready as soon as the flow starts, and the app picks it up when it resumes.
package com.dropbox.core.android;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;

import java.util.Collection;

public final class Auth {
	private static DbxCredential result;

	private Auth() {
	}

	public static void startOAuth2PKCE(Context context, String appKey, DbxRequestConfig config, Collection<String> scopes) {
		result = new DbxCredential("local-token");
	}

	/** The credential of the last finished sign-in, or null. */
	public static DbxCredential getDbxCredential() {
		return result;
	}
}
