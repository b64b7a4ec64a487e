// Stand-in for Google Play services' AdListener: told about an ad's life; the stand-in never loads one.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
