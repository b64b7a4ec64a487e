// Stand-in for the Dropbox Android SDK's AndroidAuthSession: sign-in grants at once with a local token.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession extends AbstractSession {

	/** The token granted by the last sign-in, until finishAuthentication takes it. */
	private AccessTokenPair mGrantedToken;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		super(appKeyPair, type);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		super(appKeyPair, type, accessTokenPair);
	}

	/**
	 * Signs in: the stand-in grants at once with a newly made token. No activity is started, so
	 * the caller's onResume, where it finishes authentication, runs when the app next resumes.
	 */
	public void startOAuth2Authentication(Context context) {
		mGrantedToken = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
	}

	public boolean authenticationSuccessful() {
		return mGrantedToken != null;
	}

	/**
	 * Takes the granted token as the session's token, which signs its requests.
	 *
	 * @throws IllegalStateException when no sign-in succeeded.
	 */
	public void finishAuthentication() {
		if (mGrantedToken == null)
			throw new IllegalStateException("authentication not successful");
		setAccessTokenPair(mGrantedToken);
		mGrantedToken = null;
	}
}
