// Stand-in for Google Play services' GoogleApiClient: connecting always succeeds.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

	private final List<Api> mApis;
	private final List<Scope> mScopes;
	private final List<ConnectionCallbacks> mConnectionCallbacks;
	private final List<OnConnectionFailedListener> mConnectionFailedListeners;
	private boolean mConnected = false;

	private GoogleApiClient(Builder builder) {
		mApis = new ArrayList<Api>(builder.mApis);
		mScopes = new ArrayList<Scope>(builder.mScopes);
		mConnectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.mConnectionCallbacks);
		mConnectionFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.mConnectionFailedListeners);
	}

	/**
	 * Connects and posts onConnected to the callbacks. Does nothing while connected.
	 */
	public void connect() {
		if (mConnected)
			return;
		mConnected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (ConnectionCallbacks callbacks : mConnectionCallbacks)
					callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public List<Api> getApis() {
		return mApis;
	}

	public List<Scope> getScopes() {
		return mScopes;
	}

	/** The listeners, which the stand-in never calls: connecting does not fail. */
	public List<OnConnectionFailedListener> getOnConnectionFailedListeners() {
		return mConnectionFailedListeners;
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {

		private final List<Api> mApis = new ArrayList<Api>();
		private final List<Scope> mScopes = new ArrayList<Scope>();
		private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> mConnectionFailedListeners = new ArrayList<OnConnectionFailedListener>();

		/**
		 * The context is ignored in this stub; the Play services builder keeps it for connecting.
		 */
		public Builder(Context context) {
		}

		public Builder addApi(Api api) {
			mApis.add(api);
			return this;
		}

		public Builder addScope(Scope scope) {
			mScopes.add(scope);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mConnectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mConnectionFailedListeners.add(listener);
			return this;
		}

		/**
		 * Builds even with no API added; the Play services builder refuses that with an
		 * IllegalArgumentException.
		 */
		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
