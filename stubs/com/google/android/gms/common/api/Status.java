// Stand-in for Google Play services' Status: an API call's status code; 0 and below is success.
package com.google.android.gms.common.api;

public final class Status implements Result {

	public static final int SUCCESS = 0;
	public static final int INTERNAL_ERROR = 8;

	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public boolean isSuccess() {
		return mStatusCode <= 0;
	}

	@Override
	public Status getStatus() {
		return this;
	}
}
