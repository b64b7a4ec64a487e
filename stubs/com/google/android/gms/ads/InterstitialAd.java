// Stand-in for Google Play services' InterstitialAd: a full-screen ad that never loads.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

	private String mAdUnitId;
	private AdListener mAdListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return mAdUnitId;
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public AdListener getAdListener() {
		return mAdListener;
	}

	/** No ad is served, so none loads and the listener hears nothing. */
	public void loadAd(AdRequest adRequest) {
	}

	/** Always false: no ad ever loads. */
	public boolean isLoaded() {
		return false;
	}

	/** Shows nothing: there is no loaded ad. */
	public void show() {
	}
}
