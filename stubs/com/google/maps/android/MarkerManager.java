// Stand-in for the Maps utility library's MarkerManager: marker collections with their own info windows.
package com.google.maps.android;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

public class MarkerManager implements GoogleMap.InfoWindowAdapter {

	private final GoogleMap mMap;
	private final Map<Marker, Collection> mAllMarkers = new HashMap<Marker, Collection>();

	public MarkerManager(GoogleMap map) {
		mMap = map;
	}

	public Collection newCollection() {
		return new Collection();
	}

	/** Asks the adapter of the marker's collection; null when it has none. */
	@Override
	public View getInfoWindow(Marker marker) {
		Collection collection = mAllMarkers.get(marker);
		if (collection != null && collection.mInfoWindowAdapter != null)
			return collection.mInfoWindowAdapter.getInfoWindow(marker);
		return null;
	}

	/** Asks the adapter of the marker's collection; null when it has none. */
	@Override
	public View getInfoContents(Marker marker) {
		Collection collection = mAllMarkers.get(marker);
		if (collection != null && collection.mInfoWindowAdapter != null)
			return collection.mInfoWindowAdapter.getInfoContents(marker);
		return null;
	}

	public class Collection {

		private GoogleMap.InfoWindowAdapter mInfoWindowAdapter;

		public Marker addMarker(MarkerOptions options) {
			Marker marker = mMap.addMarker(options);
			mAllMarkers.put(marker, this);
			return marker;
		}

		public void remove(Marker marker) {
			if (mAllMarkers.get(marker) == this) {
				mAllMarkers.remove(marker);
				marker.remove();
			}
		}

		public void setOnInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
			mInfoWindowAdapter = adapter;
		}
	}
}
