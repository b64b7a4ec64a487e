// Stand-in for Google Play services' Polyline: a line the map holds, with the options it was added with.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final PolylineOptions mOptions;
	private final List<Polyline> mOwner;

	/**
	 * @param owner the map's polyline list, which remove() takes this line out of.
	 */
	public Polyline(PolylineOptions options, List<Polyline> owner) {
		mOptions = options;
		mOwner = owner;
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(mOptions.getPoints());
	}

	public float getWidth() {
		return mOptions.getWidth();
	}

	public int getColor() {
		return mOptions.getColor();
	}

	public void remove() {
		mOwner.remove(this);
	}
}
