// Stand-in for Google Play services' AdSize: the size asked of a banner.
package com.google.android.gms.ads;

public final class AdSize {

	/** Full screen width, height to suit the screen. */
	public static final AdSize SMART_BANNER = new AdSize(-1, -2);

	private final int mWidth;
	private final int mHeight;

	public AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
