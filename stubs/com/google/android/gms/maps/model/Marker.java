// Stand-in for Google Play services' Marker: a marker the map holds, with the options it was added with.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final String mId;
	private final MarkerOptions mOptions;
	private final List<Marker> mOwner;

	/**
	 * @param owner the map's marker list, which remove() takes this marker out of.
	 */
	public Marker(String id, MarkerOptions options, List<Marker> owner) {
		mId = id;
		mOptions = options;
		mOwner = owner;
	}

	public String getId() {
		return mId;
	}

	public LatLng getPosition() {
		return mOptions.getPosition();
	}

	public String getTitle() {
		return mOptions.getTitle();
	}

	public String getSnippet() {
		return mOptions.getSnippet();
	}

	/** The icon the marker was added with; null is the default marker. */
	public BitmapDescriptor getIcon() {
		return mOptions.getIcon();
	}

	public void remove() {
		mOwner.remove(this);
	}
}
