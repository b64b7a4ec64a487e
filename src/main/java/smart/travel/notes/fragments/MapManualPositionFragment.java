package smart.travel.notes.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import smart.travel.notes.MapManualPosition;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Place;
import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class MapManualPositionFragment extends SupportMapFragment {

	private GoogleMap mGoogleMap;
	private DbManager mDbManager;
	private Button mMapTypeBtn;

	private MapManualPosition mActivity;

	// center of the map
	private LatLng mLatLngCenter;

	private float mZoom;

	private Place mPlace;
	private List<Place> mPlacesList;
	private List<Marker> mMarkersList;

	/**
	 * Default zoom of 15 for the first camera move; moveMapTo later replaces it with the user's
	 * current zoom.
	 */
	public MapManualPositionFragment() {

		// init variables
		mZoom = 15;
	}

	/**
	 * Opens the database and creates the marker list before onActivityCreated, which draws into
	 * that list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDbManager = DbManager.getInstance(getActivity().getApplicationContext());
		mDbManager.openDb();

		// init markers list
		mMarkersList = new ArrayList<Marker>();
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		//inflate the main layout
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.map_fragment_layout, container, false);

		// get the map type button
		mMapTypeBtn = (Button) rootView.findViewById(R.id.mapTypeBtn);

		// the map goes under the map type button
		rootView.addView(super.onCreateView(inflater, rootView, savedInstanceState), 0);

		return rootView;
	}


	/**
	 * Order matters: the map must exist before places are drawn, and places must be drawn before
	 * the center is chosen, since a new place centers on the last drawn marker. mPlace must
	 * already be set through setArguments(Place).
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// save reference to the activity
		mActivity = (MapManualPosition) getActivity();

		// init the Google Map
		setUpMap();

		// mark all the place of the charged day
		drawPlacesOnMap();

		// without a map there is nothing to show or center
		if (mGoogleMap == null)
			return;

		// A latitude of exactly 0 is taken to mean the place has no coordinates yet.
		if (mPlace.mLat != 0) {

			// I just have to show an old place which already has the coordinates
			mLatLngCenter = new LatLng(mPlace.mLat, mPlace.mLon);
			mGoogleMap.addMarker(new MarkerOptions()
					.position(mLatLngCenter)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.old_place_marker)));

			// animate camera
			CameraPosition cameraPosition = new CameraPosition.Builder().target(mLatLngCenter).zoom(mZoom).build();
			mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			mActivity.updateUI(mLatLngCenter);

		} else { // mLat = 0 --> new place

			// This branch does not call updateUI itself; the camera animation fires the
			// camera-change listener, which reports the new center.
			if (mMarkersList != null && mMarkersList.size() > 0) {	

				// animate the camera on the last place
				mLatLngCenter = mMarkersList.get(mMarkersList.size() - 1).getPosition();
				CameraPosition cameraPosition = new CameraPosition.Builder().target(mLatLngCenter).zoom(mZoom).build();
				mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

			} else {

				// set the center on the current position
				mLatLngCenter = mGoogleMap.getCameraPosition().target;
				// With no markers and no camera move, the listener would not fire, so the current
				// target is reported here.
				mActivity.updateUI(mLatLngCenter);

			}
		}
	}

	/**
	 * Used to set up variables from the activity.
	 * @param place
	 */
	public void setArguments(Place place) {

		Log.d("MapManualPositionFragment", "setArguments()");

		// store the place to show
		mPlace = place;
	}

	/**
	 * Peform the Google Map setup.
	 */
	private void setUpMap() {

		Log.d("MapManualPositionFragment", "setUpMap()");

		// When no map is returned, drawPlacesOnMap draws nothing.
		mGoogleMap = getMap();

		if(mGoogleMap == null)
			Log.d("MapManualPositionFragment", "setUpMap()--> map vale null!!");

		// Check if we were successful in obtaining the map.
		else {

			// The Map is verified. It is now safe to manipulate the map.
			try { 
				// The Maps factories used for markers and camera updates need this initialization
				// first, so it runs before any of them.
				MapsInitializer.initialize(getActivity().getApplicationContext()); 
			} catch (Exception e) { e.printStackTrace(); }

			int mapType = Utils.getMapType(getActivity().getApplicationContext());

			// translate the stored map type preference into the Google Map type
			switch (mapType) {
			// Stored preference codes 2001 to 2004 map to the four map types; any other value
			// leaves the map's default type.
			case Constants.MAP_TYPE_HYBRID:

				mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;	

			case Constants.MAP_TYPE_NORMAL:

				mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;

			case Constants.MAP_TYPE_SATELLITE:

				mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				break;

			case Constants.MAP_TYPE_TERRAIN:

				mGoogleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				break;

			default:
				break;
			}

			//Enable some controllers
			mGoogleMap.getUiSettings().setCompassEnabled(true);	    
			mGoogleMap.getUiSettings().setZoomControlsEnabled(true);

			//Enable location layer
			mGoogleMap.setMyLocationEnabled(true);

			// update the UI at every change of the map camera
			mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition position) {

					// Keeps mLatLngCenter equal to the camera target, so every pan, zoom or
					// animation reports the new center to the activity.
					mLatLngCenter = position.target;
					mActivity.updateUI(mLatLngCenter);

				}
			});
		}
	}

	/**
	 * Draw all the relative day places on the map.
	 */
	public void drawPlacesOnMap() {

		// Without a map nothing is drawn and mMarkersList stays empty.
		if (mGoogleMap != null) {

			// get the places of the day to which the place is bound
			mPlacesList = mDbManager.loadPlaces(mPlace.mDayId, false);

			// If no list is returned, no markers are added.
			if (mPlacesList != null) {

				for (int i = 0; i < mPlacesList.size(); i++) {

					Place actualPlace = mPlacesList.get(i);

					// if the place has coordinates and is not the same place --> add marker
					if (actualPlace.mLat != 0 && 
							(actualPlace.mLat != mPlace.mLat || actualPlace.mLon != mPlace.mLon)) {
						// Markers are added in list order, so the last one here is the one
						// onActivityCreated centers on.
						mMarkersList.add(mGoogleMap.addMarker(new MarkerOptions()
						.position(new LatLng(actualPlace.mLat, actualPlace.mLon))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.place_marker))));
					}
				}
			}
		}
	}


	/**
	 * Used to change the map type.
	 * @param mapType The chosen map type.
	 */
	public void changeMapType(int mapType) {

		// Takes a GoogleMap.MAP_TYPE_* constant directly, not the 2001 to 2004 preference codes
		// used in setUpMap.
		mGoogleMap.setMapType(mapType);
	}

	/**
	 * Move the camera to the given location.
	 * @param latLng
	 */
	public void moveMapTo(LatLng latLng) {

		// change the map center coordinates
		mLatLngCenter = latLng;

		// get zoom
		mZoom = mGoogleMap.getCameraPosition().zoom;

		// animate the camera on the place
		CameraPosition cameraPosition = new CameraPosition.Builder().target(mLatLngCenter)
				.zoom(mZoom).build();
		// The zoom was read from the camera just before, so moving keeps the user's current zoom
		// instead of going back to 15.
		mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}
}
