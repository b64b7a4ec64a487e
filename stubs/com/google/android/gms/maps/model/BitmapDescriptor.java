// Stand-in for Google Play services' BitmapDescriptor: names a marker image, a resource or a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final int mResourceId;
	private final Bitmap mBitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		mResourceId = resourceId;
		mBitmap = bitmap;
	}

	/** The drawable resource id, or 0 for a bitmap. */
	public int getResourceId() {
		return mResourceId;
	}

	/** The bitmap, or null for a resource. */
	public Bitmap getBitmap() {
		return mBitmap;
	}
}
