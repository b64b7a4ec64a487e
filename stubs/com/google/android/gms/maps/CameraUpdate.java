// Stand-in for Google Play services' CameraUpdate: a camera move, applied by GoogleMap to its camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;

	/** Tile size in dp at zoom 0, where the whole world is one tile. */
	private static final double WORLD_DP = 256;

	private final LatLng mTarget;
	private final float mZoom;
	private final LatLngBounds mBounds;
	private final int mPadding;

	/**
	 * @param target null keeps the current target.
	 * @param zoom NaN keeps the current zoom.
	 * @param bounds when not null, the camera is centred on it at the largest zoom that shows it
	 *        whole inside the map, less padding px on each side.
	 */
	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		mTarget = target;
		mZoom = zoom;
		mBounds = bounds;
		mPadding = padding;
	}

	/**
	 * Returns the camera after this move, for a map of width x height px.
	 */
	CameraPosition apply(CameraPosition current, int width, int height, float density) {
		LatLng target = mTarget != null ? mTarget : current.target;
		float zoom = Float.isNaN(mZoom) ? current.zoom : mZoom;
		if (mBounds != null) {
			target = mBounds.getCenter();
			double lngFraction = (mBounds.northeast.longitude - mBounds.southwest.longitude) / 360;
			double latFraction = (mercatorY(mBounds.northeast.latitude) - mercatorY(mBounds.southwest.latitude)) / (2 * Math.PI);
			double widthDp = Math.max(1, width - 2 * mPadding) / density;
			double heightDp = Math.max(1, height - 2 * mPadding) / density;
			zoom = (float) Math.min(log2(widthDp / (WORLD_DP * lngFraction)), log2(heightDp / (WORLD_DP * latFraction)));
		}
		return new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
	}

	private static double mercatorY(double latitude) {
		double lat = Math.toRadians(Math.max(-85, Math.min(85, latitude)));
		return Math.log(Math.tan(Math.PI / 4 + lat / 2));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
