// Stand-in for the Maps utility library's ClusterManager: one marker per item (no grouping).
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
		GoogleMap.OnMarkerClickListener {

	private final MarkerManager mMarkerManager;
	private final MarkerManager.Collection mMarkers;
	private final List<T> mItems = new ArrayList<T>();
	/** The marker each item is shown with since the last cluster(). */
	private final Map<T, Marker> mItemMarkers = new LinkedHashMap<T, Marker>();

	private OnClusterClickListener<T> mOnClusterClickListener;
	private OnClusterItemClickListener<T> mOnClusterItemClickListener;

	public ClusterManager(Context context, GoogleMap map) {
		mMarkerManager = new MarkerManager(map);
		mMarkers = mMarkerManager.newCollection();
	}

	public MarkerManager getMarkerManager() {
		return mMarkerManager;
	}

	/** The collection holding the items' markers. */
	public MarkerManager.Collection getMarkerCollection() {
		return mMarkers;
	}

	/** The items show on the map at the next cluster(). */
	public void addItems(Collection<T> items) {
		mItems.addAll(items);
	}

	/** The items' markers leave the map at the next cluster(). */
	public void clearItems() {
		mItems.clear();
	}

	/** Brings the map's markers in line with the items: one marker per item. */
	public void cluster() {
		Iterator<Map.Entry<T, Marker>> shown = mItemMarkers.entrySet().iterator();
		while (shown.hasNext()) {
			Map.Entry<T, Marker> entry = shown.next();
			if (!mItems.contains(entry.getKey())) {
				mMarkers.remove(entry.getValue());
				shown.remove();
			}
		}
		for (T item : mItems) {
			if (!mItemMarkers.containsKey(item))
				mItemMarkers.put(item, mMarkers.addMarker(new MarkerOptions().position(item.getPosition())));
		}
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		cluster();
	}

	/** A click on an item's marker goes to the item click listener. */
	@Override
	public boolean onMarkerClick(Marker marker) {
		for (Map.Entry<T, Marker> entry : mItemMarkers.entrySet()) {
			if (entry.getValue() == marker)
				return mOnClusterItemClickListener != null && mOnClusterItemClickListener.onClusterItemClick(entry.getKey());
		}
		return false;
	}

	public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
		mOnClusterClickListener = listener;
	}

	public OnClusterClickListener<T> getOnClusterClickListener() {
		return mOnClusterClickListener;
	}

	public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
		mOnClusterItemClickListener = listener;
	}

	public OnClusterItemClickListener<T> getOnClusterItemClickListener() {
		return mOnClusterItemClickListener;
	}

	public interface OnClusterClickListener<T extends ClusterItem> {
		boolean onClusterClick(Cluster<T> cluster);
	}

	public interface OnClusterItemClickListener<T extends ClusterItem> {
		boolean onClusterItemClick(T item);
	}
}
