// Stand-in for Google Play services' AdRequest: a request for an ad; the stand-in serves none.
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
