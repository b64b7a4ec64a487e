// Stand-in for Google Play services' GoogleMap: keeps what the app sets; draws nothing.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	private View mView;
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private int mNextMarkerId = 0;
	private int mMapType = MAP_TYPE_NORMAL;
	/** Starts on the whole world. */
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);

	private boolean mMyLocationEnabled = false;
	private LocationSource mLocationSource;
	private boolean mLocationSourceActive = false;
	private Location mMyLocation;

	private InfoWindowAdapter mInfoWindowAdapter;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnMapClickListener mOnMapClickListener;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMyLocationChangeListener mOnMyLocationChangeListener;

	/** Fixes from the location source go to the my-location layer and its listener. */
	private final LocationSource.OnLocationChangedListener mMyLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			mMyLocation = location;
			if (mOnMyLocationChangeListener != null)
				mOnMyLocationChangeListener.onMyLocationChange(location);
		}
	};

	GoogleMap(View view) {
		mView = view;
	}

	/** The view the map fills, whose size camera moves to bounds are fitted to. */
	void setView(View view) {
		mView = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + mNextMarkerId++, options, mMarkers);
		mMarkers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, mPolylines);
		mPolylines.add(polyline);
		return polyline;
	}

	/** Removes every marker and line. */
	public void clear() {
		// Google Play services also removes circles, polygons and overlays here; this stub holds
		// only markers and lines.
		mMarkers.clear();
		mPolylines.clear();
	}

	/** The markers on the map, oldest first. */
	public List<Marker> getMarkers() {
		// Google Play services' GoogleMap has no such getter; this stub keeps its markers and
		// lines so they can be read back.
		return Collections.unmodifiableList(new ArrayList<Marker>(mMarkers));
	}

	/** The lines on the map, oldest first. */
	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(new ArrayList<Polyline>(mPolylines));
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public int getMapType() {
		return mMapType;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	/** Moves the camera, then tells the camera change listener. */
	public void moveCamera(CameraUpdate update) {
		int width = mView.getWidth();
		int height = mView.getHeight();
		DisplayMetrics metrics = mView.getResources().getDisplayMetrics();
		// Before layout the map is taken to fill the screen.
		if (width == 0 || height == 0) {
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}
		mCameraPosition = update.apply(mCameraPosition, width, height, metrics.density);
		if (mOnCameraChangeListener != null)
			mOnCameraChangeListener.onCameraChange(mCameraPosition);
	}

	/** As moveCamera: the stand-in does not animate. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/**
	 * With my-location on, the location source is activated and its fixes become the map's
	 * location.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		updateLocationSource();
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	public void setLocationSource(LocationSource source) {
		if (mLocationSourceActive) {
			mLocationSource.deactivate();
			mLocationSourceActive = false;
		}
		mLocationSource = source;
		updateLocationSource();
	}

	private void updateLocationSource() {
		// Without a source this stub never gets a fix, whereas Google Play services falls back to
		// its built-in location provider.
		if (mLocationSource == null)
			return;
		if (mMyLocationEnabled && !mLocationSourceActive) {
			mLocationSourceActive = true;
			mLocationSource.activate(mMyLocationListener);
		}
		else if (!mMyLocationEnabled && mLocationSourceActive) {
			mLocationSourceActive = false;
			mLocationSource.deactivate();
		}
	}

	/** The last fix from the location source, or null. */
	public Location getMyLocation() {
		return mMyLocation;
	}

	/**
	 * Hands a blank picture of the map's size to the callback on the main thread.
	 */
	public void snapshot(final SnapshotReadyCallback callback) {
		int width = mView.getWidth();
		int height = mView.getHeight();
		if (width == 0 || height == 0) {
			width = mView.getResources().getDisplayMetrics().widthPixels;
			height = mView.getResources().getDisplayMetrics().heightPixels;
		}
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSnapshotReady(bitmap);
			}
		});
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	/**
	 * The Play services GoogleMap has no getters for its adapter or listeners; they exist only in
	 * this stub.
	 */
	public InfoWindowAdapter getInfoWindowAdapter() {
		return mInfoWindowAdapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return mOnInfoWindowClickListener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return mOnMarkerClickListener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public OnMapClickListener getOnMapClickListener() {
		return mOnMapClickListener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public OnCameraChangeListener getOnCameraChangeListener() {
		return mOnCameraChangeListener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		mOnMyLocationChangeListener = listener;
	}

	public OnMyLocationChangeListener getOnMyLocationChangeListener() {
		return mOnMyLocationChangeListener;
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}
}
