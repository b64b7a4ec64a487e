/*
 * Shows a travel's places on a map as round photo markers, for either the current day or all days,
 * with optional saved POIs and a grey "ghost track" overlaid. onResume decides between one day and
 * all days from the activity's current day index and calls drawPlacesOnMap. That method clears the
 * old markers and starts BitmapWorkerTask, which loads places from DbManager in the background,
 * builds each icon and posts every marker to the UI thread. mMarkersList and mMarkedPlacesList
 * stay aligned by index, as do mMapPoiMarkers and mPoiList, and the info window adapter and click
 * listener use that alignment to find what a tapped marker stands for. setUpMap must run before
 * any drawing because it assigns mGoogleMap and mClusterManager.
 */
package smart.travel.notes.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import smart.travel.notes.FlickrViewer;
import smart.travel.notes.GooglePlaceViewer;
import smart.travel.notes.PlaceView;
import smart.travel.notes.TravelControlPanel;
import smart.travel.notes.UserPoiViewer;
import smart.travel.notes.WikipediaBrowser;
import smart.travel.notes.model.Day;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.GhostTrackLocation;
import smart.travel.notes.model.MarkerClusterItem;
import smart.travel.notes.model.POI;
import smart.travel.notes.model.Picture;
import smart.travel.notes.model.Place;
import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class DaysMapFragment extends MapFragment{
	
	/**
	 * Suffix added to a picture path to form the memory-cache key, so the map-sized thumbnail gets
	 * a key that differs from the bare path.
	 */
	private final String MAP = "MAP";
	
	private Resources mRes;
	/**
	 * Filled on the BitmapWorkerTask background thread and read in onPostExecute for the
	 * place-count label.
	 */
	private List<Place> mPlacesList;
	private TextView mPlacesNumByDayTv;
	
	private GoogleMap mGoogleMap;
	/**
	 * Flags passed to drawPlacesOnMap: ALL_DAYS loads every place of the travel, and ONE_DAY loads
	 * only the current day.
	 */
	public static final boolean ALL_DAYS = true;
	public static final boolean ONE_DAY = false;
	/**
	 * Markers are added only by runnables that BitmapWorkerTask posts to the UI thread, and
	 * drawPlacesOnMap removes all of them before each new load.
	 */
	private List<Marker> mMarkersList;
	// the place of each marker of mMarkersList, at the same index
	private List<Place> mMarkedPlacesList;
	private TravelControlPanel mActivity;
	
	private final int THUMB_WIDTH = 64;
	private final int THUMB_HEIGHT = 64;
	
	private DbManager mDbManager;
	
	/**
	 * These two lists are aligned by index (marker i shows POI i). Both are null until the POI
	 * checkbox is first checked.
	 */
	private List<Marker> mMapPoiMarkers = null;
	private List<POI> mPoiList = null;
	/**
	 * Created lazily when the first ghost-track polyline arrives. removeGhostTrackFromMap empties
	 * it without setting it back to null.
	 */
	private List<Polyline> mGhostTrack = null;
	/**
	 * True between onResume and onPause. While it is false, both tasks drop their map updates, so
	 * nothing is added to a map that is not on screen.
	 */
	private boolean mIsResumed;
	
	/**
	 * Zoom level used when exactly one place marker exists. It is set to 15 in onCreate.
	 */
	private float mZoom;
	private CheckBox mShowGhostTrackCb;
	private BitmapWorkerTask mBitmapWorkerTask;
	
	/**
	 * Groups the ghost-track points into clusters. mItemsList holds the items currently given to
	 * it, and mClickedItem remembers the last tapped item so the info window can show its title.
	 */
	private ClusterManager<MarkerClusterItem> mClusterManager;
	private List<MarkerClusterItem> mItemsList;
	private MarkerClusterItem mClickedItem;
	
	/**
	 * Returns the same object as createInstance, typed as the base MapFragment.
	 */
	public static MapFragment newInstance() {
		return DaysMapFragment.createInstance();
	}
	
	public static DaysMapFragment createInstance() {
		Log.d("DaysMapFragment", "newInstance()");
		DaysMapFragment newFragment = new DaysMapFragment();
		return newFragment;
    }

	/**
	 * The host activity is cast to TravelControlPanel, so this fragment can only be attached to
	 * that activity. The database is opened here because both tasks and the POI loading use
	 * mDbManager.
	 */
	@Override
	 public void onCreate(Bundle savedInstanceState){
		 super.onCreate(savedInstanceState);
		 mRes = getResources();
		 mMarkersList = new ArrayList<Marker>();
		 mMarkedPlacesList = new ArrayList<Place>();
		 mZoom = 15;
		 mActivity = (TravelControlPanel) getActivity();
		 mDbManager = DbManager.getInstance(mActivity);
		 mDbManager.openDb();
	 }
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    Log.d("DaysMapFragment", "onCreateView()");
	    
	    // The map view from the superclass is wrapped in a RelativeLayout so the button,
	    // checkboxes and label can float over it.
	    View mapView = super.onCreateView(inflater, container, savedInstanceState);
	    
	    /********************************************\
	     * Creazione del controllo x il cambio mappa
	    \********************************************/
	    RelativeLayout view = new RelativeLayout(getActivity());
	    Button mapTypeBtn = new Button(mActivity,null,android.R.attr.buttonStyleSmall);
	    mapTypeBtn.setBackgroundResource(R.drawable.map_type_button);
	    
	    mapTypeBtn.setOnClickListener(new ChangeMapOnClickListner());
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    lp.addRule(RelativeLayout.LEFT_OF);
	    
	    /********************************************\
	     * checkbox x la visualizzazione delle POI
	    \********************************************/
	    LinearLayout cbLayout = new LinearLayout(mActivity);
	    cbLayout.setOrientation(LinearLayout.VERTICAL);
	    RelativeLayout.LayoutParams cbLayoutLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    cbLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    cbLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    cbLayoutLp.setMargins(10, 10, 10, 10);
	    
	    // Starts unchecked, so saved POIs appear only after the user checks the box, which calls
	    // displaySavedPOIs.
	    CheckBox poiCb = new CheckBox(mActivity);
	    poiCb.setText(mRes.getString(R.string.show_pois));
	    poiCb.setChecked(false);
	    poiCb.setTextColor(Color.BLACK);
	    poiCb.setShadowLayer(1, 1, 1, Color.BLACK);
	    poiCb.setOnCheckedChangeListener(mOnCheckedChangeListener);
	    
	    // Kept in a field because showGhostTrack and hideGhostTrack change its state from code.
	    mShowGhostTrackCb = new CheckBox(mActivity);
	    mShowGhostTrackCb.setText(mRes.getString(R.string.show_ghost_track));
	    mShowGhostTrackCb.setChecked(false);
	    mShowGhostTrackCb.setTextColor(Color.BLACK);
	    mShowGhostTrackCb.setShadowLayer(1, 1, 1, Color.BLACK);
	    mShowGhostTrackCb.setOnCheckedChangeListener(mGhostTrackOnCheckedChangeListener);
	    
	    
	    cbLayout.addView(poiCb);
	    cbLayout.addView(mShowGhostTrackCb);
	    
	    // Holds the place-count text written by BitmapWorkerTask.onPostExecute.
	    mPlacesNumByDayTv = new TextView(mActivity);
	    mPlacesNumByDayTv.setTextColor(Color.BLACK);
	    mPlacesNumByDayTv.setShadowLayer(1, 1, 1, Color.BLACK);
	    mPlacesNumByDayTv.setBackgroundColor(Color.TRANSPARENT);
	    mPlacesNumByDayTv.setPadding(5, 5, 5, 5);
	    RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    tvLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    tvLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    
	    
	    
	    
	    // The map is added first so that the controls added after it are drawn on top of it.
	    view.addView(mapView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	    view.addView(mapTypeBtn,lp);
	    view.addView(cbLayout,cbLayoutLp);
	    view.addView(mPlacesNumByDayTv,tvLp);
	    return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The fragment's view already exists at this point, so getMap in setUpMap can return the
		// map.
		setUpMap();
		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mIsResumed = true;
		Log.d("DaysMapFragment", "onResume()");
		
		// An index equal to the number of days means "all days". For example, with 3 days, indices
		// 0 to 2 pick a single day and 3 picks all of them.
		if( mActivity.getCurrentDayIndex()== mActivity.getDaysList().size() )
			drawPlacesOnMap(ALL_DAYS);
		else
			drawPlacesOnMap(ONE_DAY);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		mIsResumed = false;
		Log.d("DaysMapFragment", "onPause()");
	}

	@Override
	public void onStop() {
		super.onStop();
		
		Log.d("DaysMapFragment", "onStop()");
	}

	/**
	 * When getMap returns null, only a log line is written. mGoogleMap stays null and no listener
	 * or cluster manager is set up.
	 */
	private void setUpMap() {
		mGoogleMap = getMap();
		// check if map is created successfully or not
	    if (mGoogleMap == null) 
	        Log.d("TrackMapFragment", "setUpMap()--> map vale null!!");
	    else {
	    	
	    	try {
				MapsInitializer.initialize(getActivity().getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	
	    	// The map type comes from the stored preference. A stored value that matches no case
	    	// leaves the map's default type.
	    	int mapType = Utils.getMapType(getActivity().getApplicationContext());
	    	
	    	// stored map type codes: 2001 hybrid, 2002 normal, 2003 satellite, 2004 terrain
	    	switch(mapType) {
	    	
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
	    	}	
	    	mGoogleMap.getUiSettings().setCompassEnabled(true);
	    	mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
	    	mGoogleMap.setMyLocationEnabled(true);
	    	
	    	/**************************\
	    	 * setting up the cluster
	    	\**************************/
	    	mClusterManager = new ClusterManager<MarkerClusterItem>(mActivity, mGoogleMap);
	    	mItemsList = new ArrayList<MarkerClusterItem>();
	    	mGoogleMap.setOnCameraChangeListener(mClusterManager);
	    	
	    	// The same adapter class serves both the map's own markers and the cluster manager's
	    	// marker collection, so every info window goes through getInfoContents.
	    	mGoogleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
	    	mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new CustomInfoWindowAdapter());
	    	
	        mGoogleMap.setOnMarkerClickListener(mClusterManager);
			mClusterManager.setOnClusterItemClickListener(mOnClusterItemClickListener);
			mClusterManager.setOnClusterClickListener(mOnClusterClickListener);
			//end of cluster setup
	    	
	    	// lance clic dans la InfoWindow
	    	mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				// Place markers are searched first and POI markers second. A marker matching
				// neither list, such as a ghost-track item, only reaches the log line at the end.
				@Override
				public void onInfoWindowClick(Marker marker) {
					// A click on a place marker opens PlaceView with the place found at the same
					// index in mMarkedPlacesList.
					for(int j=0; j<mMarkersList.size(); j++) {
						if( marker.equals(mMarkersList.get(j)) ){
							
							Intent intent = new Intent(getActivity(), PlaceView.class);
							intent.putExtra("place", (Serializable)mMarkedPlacesList.get(j));
							startActivity(intent);
							
							return;
						}
					}
					
					if(mMapPoiMarkers != null) {
						
						// Marker i matches POI i. Each type opens its own viewer through the
						// activity with request code 209, so the result goes to the activity
						// rather than to this fragment. Type 4 sends the POI under "gplaces_poi",
						// and the other types send it under "user_poi".
						for(int i=0; i<mMapPoiMarkers.size(); i++) {
							if(marker.equals(mMapPoiMarkers.get(i))) {
								POI poi = mPoiList.get(i);
								
								// POI types: 1 user, 2 wikipedia, 3 flickr, 4 google places
								switch(poi.mType) {
									case 1:
										Intent intent = new Intent(getActivity(), UserPoiViewer.class);
										intent.putExtra("user_poi", poi);
										intent.putExtra("travel_id", mActivity.getTravel().mId);
										intent.putExtra("fromDaysMapFragment", true);
										mActivity.startActivityForResult(intent, 209);
										break;
									case 2:
										Intent intent1 = new Intent(getActivity(), WikipediaBrowser.class);
										intent1.putExtra("user_poi", poi);
										intent1.putExtra("travel_id", mActivity.getTravel().mId);
										intent1.putExtra("fromDaysMapFragment", true);
										mActivity.startActivityForResult(intent1, 209);
										break;
									case 3:
										Intent intent2 = new Intent(getActivity(), FlickrViewer.class);
										intent2.putExtra("user_poi", poi);
										intent2.putExtra("travel_id", mActivity.getTravel().mId);
										intent2.putExtra("fromDaysMapFragment", true);
										mActivity.startActivityForResult(intent2, 209);
										break;
									case 4:
										Intent intent3 = new Intent(getActivity(), GooglePlaceViewer.class);
										intent3.putExtra("gplaces_poi", poi);
										intent3.putExtra("travel_id", mActivity.getTravel().mId);
										intent3.putExtra("fromDaysMapFragment", true);
										mActivity.startActivityForResult(intent3, 209);
										break;
								}
								// Stops the search after the first match. Execution then falls
								// through to the log line, which also runs after a POI click.
								break;
							}
						}
					}
					
					Log.d("OnInfoWindowClickListener", "onInfoWindowClick()--> click su GHOST POINT");
				}
	    		
			});
	    	
	    	mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

				@Override
				public void onMapClick(LatLng latLng) {
				}
	    		
			});
	    }
	}
	
	/**
	 * Place markers are removed from the map and from both lists before a new load starts, which
	 * keeps the two lists aligned. In all-days mode the travel id is read from the first day, so
	 * the days list must not be empty.
	 */
	public void drawPlacesOnMap(boolean allDays) {
		
		Log.d("DaysMapFragment", "drawPlacesOnMap()");
		if(mMarkersList != null) {
			// Each marker is taken off the list and also removed from the map itself.
			while(mMarkersList.size() > 0) {
				Marker m = mMarkersList.remove(0);
				m.remove();
			}
			mMarkedPlacesList.clear();
		}
		// A load still running for the previous choice is stopped, so its markers don't join these
		if(mBitmapWorkerTask != null)
			mBitmapWorkerTask.cancel(false);
		// The id is boxed as a Double because BitmapWorkerTask's parameter type is Double. In
		// one-day mode it is the current day's id, and in all-days mode it is the travel id.
		if(!allDays) {
			(mBitmapWorkerTask = new BitmapWorkerTask(THUMB_WIDTH, THUMB_HEIGHT, allDays)).execute(new Double[] { Double.valueOf(((Day)(mActivity.getDaysList()
					.get(mActivity.getCurrentDayIndex()))).mId) });
		}
		else {
			(mBitmapWorkerTask = new BitmapWorkerTask(THUMB_WIDTH, THUMB_HEIGHT, allDays)).execute(new Double[] { Double.valueOf(((Day)(mActivity.getDaysList()
					.get(0))).mTravelId) });
		}
		
	}
	
	/**
	 * Cycles hybrid → normal → satellite → terrain → hybrid. Each click applies the next type and
	 * stores it, so setUpMap restores it later. A stored value outside these four does nothing.
	 */
	private class ChangeMapOnClickListner implements View.OnClickListener {

		public void onClick(View v) {
			int mapType = Utils.getMapType(mActivity);
			Log.d("ChangeMapOnClickListner", "onClick()--> mapType: " + mapType);
			switch(mapType) {
				case Constants.MAP_TYPE_HYBRID:
					changeMapType(GoogleMap.MAP_TYPE_NORMAL);
					Utils.setMapType(Constants.MAP_TYPE_NORMAL, mActivity);
	    			break;
				case Constants.MAP_TYPE_NORMAL:
					changeMapType(GoogleMap.MAP_TYPE_SATELLITE);
					Utils.setMapType(Constants.MAP_TYPE_SATELLITE, mActivity);
	    			break;
				case Constants.MAP_TYPE_SATELLITE:
					changeMapType(GoogleMap.MAP_TYPE_TERRAIN);
					Utils.setMapType(Constants.MAP_TYPE_TERRAIN, mActivity);
	    			break;
				case Constants.MAP_TYPE_TERRAIN:
					changeMapType(GoogleMap.MAP_TYPE_HYBRID);
					Utils.setMapType(Constants.MAP_TYPE_HYBRID, mActivity);
	    			break;
			}
		}
	}
	
	/**
	 * Expects a GoogleMap type constant, not the stored preference code.
	 */
	public void changeMapType(int type) {
		mGoogleMap.setMapType(type);
	}

	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked) {
				displaySavedPOIs();
			}else {
				hideSavedPOIs();
			}
			
		}
	};
	
	private CompoundButton.OnCheckedChangeListener mGhostTrackOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked) {
				Log.d("GhostTrackOnCheckedChangeListener", "onCheckedChanged()--> disegno ghost track");
				drawGhostTrack();
			}
			else {
				Log.d("GhostTrackOnCheckedChangeListener", "onCheckedChanged()--> rimuovo ghost track dalla mappa");
				removeGhostTrackFromMap();
			}
		}
	};
	
	/**
	 * Acts only when the database reports a ghost track for this travel. setChecked fires the
	 * listener only when the state actually changes, so an already checked box needs
	 * drawGhostTrack to be called directly.
	 */
	public void showGhostTrack() {
		if( mDbManager.hasTravelGhostTrack(mActivity.getTravel().mId) ) {
			if(mShowGhostTrackCb.isChecked()) {
				drawGhostTrack();
			}
			else {
				mShowGhostTrackCb.setChecked(true);
			}
		}
	}
	
	/**
	 * Mirrors showGhostTrack. An unchecked box would not fire the listener again, so the track is
	 * removed directly. Otherwise unchecking the box triggers the removal.
	 */
	public void hideGhostTrack() {
		if(!mShowGhostTrackCb.isChecked()) {
			removeGhostTrackFromMap();
		}
		else {
			mShowGhostTrackCb.setChecked(false);
		}
	}
	
	private void drawGhostTrack() {
		// The old track is removed first, so drawing again does not put a second copy on top.
		removeGhostTrackFromMap();
		new GhostTrackTask().execute(new Double[] { Double.valueOf(mActivity.getTravel().mId) } );
	}
	
	/**
	 * Clearing the items and calling cluster() removes the clustered point markers from the map.
	 * mItemsList is emptied so GhostTrackTask does not add old points a second time, and each
	 * polyline is removed from the map.
	 */
	private void removeGhostTrackFromMap() {
		if(mClusterManager != null) {
			mClusterManager.clearItems();
			mClusterManager.cluster();
		}
		if(mItemsList != null) {
			while(mItemsList.size() > 0) {
				mItemsList.remove(0);
			}
		}
		if(mGhostTrack != null) {
			for(int i=0; i<mGhostTrack.size(); i++) {
				mGhostTrack.get(i).remove();
			}
			mGhostTrack.clear();
		}
	}
	
	/**
	 * Returning null from getInfoWindow keeps the default window frame, with getInfoContents
	 * supplying its inside.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		private LayoutInflater mInflater;
		private View mContainer;
		public CustomInfoWindowAdapter() {
			// Uso di un layout personalizzato nella InfoWindow
			mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			// A fresh layout is inflated on every call. Place markers are matched first, then POI
			// markers, then the last tapped cluster item.
			mContainer = mInflater.inflate(R.layout.custom_info_contents, null);
			Log.d("CustomInfoWindowAdapter", "getInfoContents()");
			
			for(int i=0; i<mMarkersList.size(); i++) {
				if( marker.equals(mMarkersList.get(i)) ){
					
					// prendiamo il place corrispondente al marker
					Place place = (Place) mMarkedPlacesList.get(i);
					Picture pic = mActivity.getDbManager().loadOnePicture(place.mId);
					
					Bitmap bmp = null;
					if(pic!=null) {
						
						// The bitmap cache is used only while the fragment is attached to an
						// activity.
						if (getActivity() != null) {
							bmp = mActivity.getBitmapFromMemCache(pic.getPicPath()+MAP);
						}
						if (bmp == null) {
							int width = 64;
							int height = 64;
							// On a cache miss, the photo is decoded sampled to about 64×64 and
							// then cached under the same path+MAP key used by BitmapWorkerTask.
							bmp = Utils.decodeSampledBitmapFromPath(pic.getPicPath(), width, height);
							if (getActivity() != null) {
								mActivity.addBitmapToMemoryCache(pic.getPicPath()+MAP, bmp);
							}
						}
						
						if(bmp != null)
							((ImageView)mContainer.findViewById(R.id.badge)).setImageBitmap(bmp);
						
					}
					
					// The compass image is used when the place has no picture or its file could
					// not be decoded.
					if( (pic == null) || (bmp == null) ) {
						((ImageView)mContainer.findViewById(R.id.badge)).setImageResource(R.drawable.compass);
					}
				
					String title = marker.getTitle();
					TextView titleTv = (TextView) mContainer.findViewById(R.id.titleTv);
					
					if (title != null) {
						SpannableString titleText = new SpannableString(title);
						titleText.setSpan(new ForegroundColorSpan(Color.RED), 0, titleText.length(), 0);
						titleTv.setText(titleText);
						Log.d("CustomInfoWindowAdapter", "getInfoContents()--> title: "
								+ titleText);
					} else {
						titleTv.setText("");
					}
					
					// Builds a snippet of the form "<on> <date with weekday> <at> <hour>" from the
					// place's date and creation timestamp, formatted with the Italian-locale flag.
					String snippet = mRes.getString(R.string.place_creation_on) + " "
							+ Utils.getFormattedDateWidthDayWeek(place.mDate, getActivity().getApplicationContext(), Utils.mIsItalianLocale) + " "
							+ mRes.getString(R.string.place_creation_at)
							+ " " + Utils.getFormattedHourFromTs(place.mCreationTs,
							Utils.mIsItalianLocale);
					
					String address = place.mAddress + " " + place.mLocality;
					
					TextView snippetTv = (TextView) mContainer.findViewById(R.id.snippetTv);
					snippetTv.setVisibility(View.VISIBLE);
					snippetTv.setText(snippet);
					TextView addressTv = (TextView) mContainer.findViewById(R.id.addressTv);
					addressTv.setVisibility(View.VISIBLE);
					addressTv.setText(address);
					return mContainer;
			    }
			}
			
			if(mMapPoiMarkers != null) {
				
				for(int i=0; i<mMapPoiMarkers.size(); i++) {
					if(marker.equals(mMapPoiMarkers.get(i))) {
						POI poi = mPoiList.get(i);
						
						String title = marker.getTitle();
						TextView titleTv = (TextView) mContainer.findViewById(R.id.titleTv);
						titleTv.setText(title);
						
						TextView snippetTv = (TextView) mContainer.findViewById(R.id.snippetTv);
						snippetTv.setVisibility(View.VISIBLE);
						snippetTv.setText(marker.getSnippet());
						
						// The badge is chosen from POI types 1 to 4. Any other type keeps the
						// layout's default badge.
						if(poi.mType == 1)
							((ImageView)mContainer.findViewById(R.id.badge)).setImageResource(R.drawable.user_icon);
						else if(poi.mType == 3)
							((ImageView)mContainer.findViewById(R.id.badge)).setImageResource(R.drawable.flickr_icon);
						else if(poi.mType == 2)
							((ImageView)mContainer.findViewById(R.id.badge)).setImageResource(R.drawable.wiki_icon);
						else if(poi.mType == 4)
							((ImageView)mContainer.findViewById(R.id.badge)).setImageResource(R.drawable.gplaces_icon);
						
						return mContainer;
					}
				}
			}
			
			// Used for ghost-track points. The snippet is hidden because only a title is stored.
			// If no item was tapped, the bare inflated layout is returned.
			if(mClickedItem != null) {
				TextView titleTv = (TextView) mContainer.findViewById(R.id.titleTv);
				titleTv.setText(mClickedItem.getTitle());
				TextView snippetTv = (TextView) mContainer.findViewById(R.id.snippetTv);
				snippetTv.setVisibility(View.GONE);
				
				((ImageView)mContainer.findViewById(R.id.badge)).setImageResource(R.drawable.marker);
				
			}
			
			return mContainer;
		}
	}
	
	/**
	 * param[0] is a day id when mAllDays is false and a travel id when it is true. Places are
	 * loaded, each gets a round photo icon, and each marker is handed to onProgressUpdate as soon
	 * as it is built.
	 */
	private class BitmapWorkerTask extends AsyncTask<Double, MarkerOptions, Void> {
		private int mReqWidth;
		private int mReqHeight;
		private boolean mAllDays;
		private Place mMarkerPlace;
		public BitmapWorkerTask(int reqWidth, int reqHeight, boolean allDays) {
			mReqWidth = reqWidth;
			mReqHeight = reqHeight;
			mAllDays = allDays;
		}

		@Override
		protected Void doInBackground(Double... param) {
			if(!mAllDays) {
				mPlacesList = mActivity.getDbManager().loadPlaces(param[0], false);
			}
			else {
				mPlacesList = mActivity.getDbManager().loadAllPlaces(param[0], false);
			}
			
			Bitmap bmp = null;
			
			for(int i=0; i<mPlacesList.size(); i++) {
				Place actualPlace = mPlacesList.get(i);
				// A latitude of exactly 0 counts as "no location", so the place gets no marker. It
				// is still counted in the label because onPostExecute uses mPlacesList's size.
				if(actualPlace.mLat == 0)
					continue;
				// Set before the marker is published so that onProgressUpdate can pair the marker
				// with this place.
				mMarkerPlace = actualPlace;
				Picture pic = mActivity.getDbManager().loadOnePicture(actualPlace.mId);
				
				if(pic!=null) {
					if (getActivity() != null) {
				    	bmp = mActivity.getBitmapFromMemCache(pic.getPicPath()+MAP);
					}
				    if(bmp==null) {
				    	//marker
						Bitmap markerBitmap = BitmapFactory.decodeResource(mRes, R.drawable.place_marker_round);
						markerBitmap = markerBitmap.copy(Bitmap.Config.ARGB_8888, true);
						
						int actualWidth = markerBitmap.getWidth();
					    int actualHeight = markerBitmap.getHeight();
					    
					    // The photo is decoded at about the size of the marker drawable, so the
					    // clipped circle fills the icon.
					    bmp = Utils.decodeSampledBitmapFromPath(pic.getPicPath(), actualWidth , actualHeight);
					    if (bmp != null)
					    	Log.d("", "doInBackground()--> bmp w x h: " + bmp.getWidth() + ", "+ bmp.getHeight());
					    if (getActivity() != null) {
					    	mActivity.addBitmapToMemoryCache(pic.getPicPath()+MAP, bmp);
					    }
				    }
					
					if(bmp != null) {
						//marker
						Bitmap markerBitmap = BitmapFactory.decodeResource(mRes, R.drawable.place_marker_round);
						markerBitmap = markerBitmap.copy(Bitmap.Config.ARGB_8888, true);
						
						int actualWidth = markerBitmap.getWidth();
				        int actualHeight = markerBitmap.getHeight();
						
						// The photo is clipped to a circle of radius width/2 centred at (width/2,
						// width/2), and the marker frame is drawn over it without clipping. For an
						// 80×100 marker, the circle has radius 40 and centre (40, 40), at the top
						// of the icon.
						Bitmap output = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
						
					    Path path = new Path();
					    path.addCircle(actualWidth/2, actualWidth/2, actualWidth/2,Path.Direction.CCW);
						Canvas canvas = new Canvas(output);
					    canvas.clipPath(path);
					    canvas.drawBitmap(bmp, 0, 0, null);
					    
					    Canvas mapCanvas = new Canvas(output);
					    mapCanvas.drawBitmap(markerBitmap, 0, 0, null);
					    
						// Anchor (0.5, 1) puts the icon's bottom centre on the place's
						// coordinates. This call runs on the background thread, and
						// onProgressUpdate itself posts the work to the UI thread.
						onProgressUpdate(new MarkerOptions()
						.position(new LatLng(actualPlace.mLat, actualPlace.mLon)).title(actualPlace.mName)
						.anchor(0.5f, 1).icon(BitmapDescriptorFactory.fromBitmap(output)));
					}
					
				}
				else {
					//marker
					Bitmap markerBitmap = BitmapFactory.decodeResource(mRes, R.drawable.place_marker_round);
					markerBitmap = markerBitmap.copy(Bitmap.Config.ARGB_8888, true);
					int actualWidth = markerBitmap.getWidth();
				    int actualHeight = markerBitmap.getHeight();
				    
					// A place without a picture gets the compass drawable inside the round frame.
					bmp = Utils.decodeSampledBitmapFromResource(mActivity.getResources(), R.drawable.compass, actualWidth, actualHeight);
					
					if(bmp!=null) {
						
						Bitmap output = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
					    Path path = new Path();
					    path.addCircle(actualWidth/2, actualWidth/2, actualWidth/2,Path.Direction.CCW);
						Canvas canvas = new Canvas(output);
					    canvas.clipPath(path);
					    canvas.drawBitmap(bmp, 0, 0, null);
					    
					    Canvas mapCanvas = new Canvas(output);
					    mapCanvas.drawBitmap(markerBitmap, 0, 0, null);
					    
						onProgressUpdate(new MarkerOptions()
					    .position(new LatLng(actualPlace.mLat, actualPlace.mLon)).title(actualPlace.mName)
					    .anchor(0.5f, 1).icon(BitmapDescriptorFactory.fromBitmap(output)));
					}
				}

			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(final MarkerOptions... markerOptions) {
			// Updates are dropped while the fragment is paused or the activity is gone or
			// finishing. The next onResume calls drawPlacesOnMap again, which rebuilds every
			// marker.
			if (!mIsResumed || getActivity() == null
					|| getActivity().isFinishing()) {
				return;
			} else {
				// Copied into a final local now, because mMarkerPlace is overwritten by the next
				// place before the posted runnable runs.
				final Place place = mMarkerPlace;
				// Must call on UI thread (runOnUIThread is used for this)
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Map objects may only be changed on the UI thread, so the marker is added
						// from a posted runnable, unless a newer load has replaced this one.
						if (isCancelled())
							return;
						// The marker and its place are appended together so that index i still
						// matches in both lists.
						mMarkersList.add( mGoogleMap.addMarker(markerOptions[0]));
						mMarkedPlacesList.add(place);
					}
				});
			}
		}

		/**
		 * Runs on the UI thread and moves the camera to fit the markers added so far. Two or more
		 * markers are fitted with 100 px padding, one marker is centred at mZoom, and with none
		 * the camera stays where it is.
		 */
		@Override
		protected void onPostExecute(Void param) {
			try{
				if(mMarkersList!=null) {
					
					if(mMarkersList.size() > 1) {
						LatLngBounds.Builder builder = new LatLngBounds.Builder();
						for (Marker marker : mMarkersList) {
							builder.include(marker.getPosition());
						}
						LatLngBounds bounds = builder.build();
						
						mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
					}
					else if(mMarkersList.size() == 1) {
	        		   mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mMarkersList.get(0).getPosition(), mZoom));
					}
				}
			}catch(NullPointerException e) {
				e.printStackTrace();
			}
			
			// The label counts every loaded place, including those skipped for having no
			// coordinates.
			if(mPlacesList.size()==0) {
				mPlacesNumByDayTv.setText( mActivity.getResources().getString(R.string.no_places_label));
			}
			else if(mPlacesList.size()==1) {
				mPlacesNumByDayTv.setText( mActivity.getResources().getString(R.string.one_places_label) );
			}
			else if(mPlacesList.size()>1) {
				mPlacesNumByDayTv.setText(mPlacesList.size() +" "+ mActivity.getResources().getString(R.string.more_places_label) );
			}
		}
		
	}
	
	/**
	 * Loads two sets of ghost-track locations for a travel: those read with second argument 1 are
	 * drawn as grey polylines, and those read with 0 become clustered markers in onPostExecute.
	 */
	private class GhostTrackTask extends AsyncTask<Double, LatLng, Void> {

		private int mColor;
		private List<GhostTrackLocation> mTrackLocations = null;
		private List<GhostTrackLocation> mTrackPoints = null;
		
		@Override
		protected Void doInBackground(Double... travelId) {
			mColor = Color.GRAY;
			
			mTrackLocations = mDbManager.loadGhostTrackLocations(travelId[0], 1);
			mTrackPoints = mDbManager.loadGhostTrackLocations(travelId[0], 0);
			
			Log.d("GhostTrackTask", "doInBackground()--> # track locations: " + mTrackLocations.size() + " # points: " + mTrackPoints.size());
			LatLng trackLoc;
			// Locations are drawn in chunks of 100 per polyline, each after the first starting at
			// the last point of the one before. For 250 locations this gives polylines of 100, 101 and 51.
			LatLng []latLngArray = new LatLng[100];
			LatLng prevLast = null;
			for (int i = 0; i < mTrackLocations.size(); i++) {
				GhostTrackLocation loc = mTrackLocations.get(i);
				trackLoc = new LatLng(loc.mLat, loc.mLon);
				
				latLngArray[i%100] = trackLoc;
				// The batch is copied before it is sent, because the array is reused and cleared while
				// the UI thread may still be reading the earlier copy.
				if( (i + 1) % 100 == 0) {
					// draw a polyline every 100 track locations
					List<LatLng> batch = new ArrayList<LatLng>(Arrays.asList(latLngArray));
					if(prevLast != null)
						batch.add(0, prevLast);
					onProgressUpdate(batch.toArray(new LatLng[batch.size()]));
					// The last point of this chunk starts the next polyline, so consecutive chunks
					// join without a gap.
					prevLast = latLngArray[99];
					for(int k=0; k<latLngArray.length; k++) {
						latLngArray[k] = null;
					}
				}
			}
			// Collects the points left after the last full chunk. For a count that is zero or an
			// exact multiple of 100, restList is empty and an empty array is published.
			List<LatLng> restList = new ArrayList<LatLng>();
			for(int z=0; z< latLngArray.length; z++) {
				if(latLngArray[z] != null)
					restList.add(latLngArray[z]);
			}
			// The join point is prepended only when leftover points exist.
			if(prevLast != null && restList.size() > 0)
				restList.add(0, prevLast);
			onProgressUpdate(restList.toArray(new LatLng [restList.size()]));
			return null;
		}
		
		@Override
        protected void onProgressUpdate(final LatLng... latLngArray) {
            super.onProgressUpdate(latLngArray);
     
            // ensure active activity available on screen
            if (!mIsResumed || getActivity() == null
					|| getActivity().isFinishing()) {
            	return;
            }
            else {
            	//Must call on UI thread (runOnUIThread is used for this)
            	getActivity().runOnUiThread(new Runnable() {
            		@Override
            		public void run() {
            			if(latLngArray != null) {
							if(mGhostTrack == null) {
								mGhostTrack = new ArrayList<Polyline>();
							}
							// Each published array becomes one polyline, 5 px wide, in the colour
							// set at the start of doInBackground.
							mGhostTrack.add(mGoogleMap.addPolyline(new PolylineOptions().add(latLngArray).width(5).color(mColor)));
            			}
            		}
            	});
            }
        }

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
		    // Each point becomes a titled cluster item. drawGhostTrack emptied mItemsList
		    // beforehand, so only this run's points are added, and cluster() renders them.
		    if(mTrackPoints != null) {
				BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker);
				for (GhostTrackLocation point : mTrackPoints) {
				    MarkerClusterItem item = new MarkerClusterItem(point.mLat, point.mLon);
			    	item.setTitle(point.mName);
			    	mItemsList.add(item);
				}
				mClusterManager.addItems(mItemsList);
				mClusterManager.cluster();
		    }
		}
	}

    /**
     * Remembers the tapped item for getInfoContents. Returning false leaves the click unconsumed,
     * so the default handling still opens the info window.
     */
    @SuppressWarnings("rawtypes")
	private ClusterManager.OnClusterItemClickListener<MarkerClusterItem> mOnClusterItemClickListener = new ClusterManager.OnClusterItemClickListener<MarkerClusterItem>() {

		@SuppressWarnings("deprecation")
		@Override
		public boolean onClusterItemClick(MarkerClusterItem item) {
			Log.d("OnClusterItemClickListener", "onClusterItemClick()");
			mClickedItem = item;
			return false;
		}
    	
    };
    
    /**
     * Zooms in one level at once, for example from 12.0 to 13.0, so the cluster starts to split.
     * Returning false leaves the click unconsumed.
     */
    private ClusterManager.OnClusterClickListener<MarkerClusterItem> mOnClusterClickListener = new ClusterManager.OnClusterClickListener<MarkerClusterItem>() {

		@Override
		public boolean onClusterClick(Cluster<MarkerClusterItem> cluster) {
			float f = mGoogleMap.getCameraPosition().zoom;
			Log.d("OnClusterClickListener", "onClusterClick()--> zoom attuale: " + f);
			f+=1;
			mGoogleMap.moveCamera(CameraUpdateFactory.zoomTo(f));
			
			return false;
		}
    	
    };
    
    
    
    
    /********************************\
     * 						    	*
     * POI SALVATI NEI PERCORSI 	*
     * 							    *
    \********************************/
	public void displaySavedPOIs() {
		// Reloads this travel's POIs and adds one marker per POI, appending to mMapPoiMarkers in
		// the same order so index i matches. The marker list is not cleared here, so it relies on
		// hideSavedPOIs having emptied it when the box was unchecked.
		if(mPoiList != null) {
			mPoiList.clear();
		}
		mPoiList = mDbManager.loadPOIs(mActivity.getTravel().mId);
		
		if(mMapPoiMarkers == null)
			mMapPoiMarkers = new ArrayList<Marker>();
		
		// Declared outside the loop, so a POI whose type is not 1 to 4 reuses the previous POI's
		// icon, or gets none if it comes first.
		BitmapDescriptor icon = null;
		for(int i=0; i<mPoiList.size(); i++) {
	    	
	    	POI poi = mPoiList.get(i);
	    	
	    	String snippet = "";
	    	
	    	// POI types: 1 user, 2 wikipedia, 3 flickr, 4 google places
	    	if(poi.mType == 1) {
	    		snippet = poi.mDescription;
	    		icon = BitmapDescriptorFactory.fromBitmap(getSavedMarker(R.drawable.user_icon));
	    	}
	    	else if(poi.mType == 2) {
	    		snippet = poi.mDescription;
	    		icon = BitmapDescriptorFactory.fromBitmap(getSavedMarker(R.drawable.wiki_icon));
	    	}
	    	else if(poi.mType == 3) {
	    		// Builds a snippet from address, locality and altitude. The altitude is added
	    		// unless it equals -999, cast to int, so 152.8 is shown as "152".
	    		if(poi.mAddress != null)
	    			snippet = " " + poi.mAddress;
	    		if(poi.mLocality != null)
					snippet += " " + poi.mLocality;
				if(poi.mAltitude != -999)
					snippet += " " + (int)poi.mAltitude + " " + getResources().getString(R.string.above_sea_level_label);
	    		icon = BitmapDescriptorFactory.fromBitmap(getSavedMarker(R.drawable.flickr_icon));
	    	}
	    	else if(poi.mType == 4) {
	    		snippet = poi.mAddress;
	    		if(poi.mAltitude != -999)
					snippet += " " + (int)poi.mAltitude + " " + getResources().getString(R.string.above_sea_level_label);
	    		
	    		// The thumbnail path is only logged. The icon comes from the bundled drawable.
	    		File thumbFile = new File(Utils.getPOIDir(), poi.mThumbName);
                String thumbUrl = thumbFile.getAbsolutePath();
                Log.d("TravelPlannerMap", "displaySavedPOIs()--> thumb url: " + thumbUrl);
                
	    		icon = BitmapDescriptorFactory.fromBitmap(getSavedMarker(R.drawable.gplaces_icon));
	    	}
	    	
	    	mMapPoiMarkers.add(mGoogleMap.addMarker(new MarkerOptions()
			.position(new LatLng(poi.mLat, poi.mLon)).title(poi.mTitle).snippet(snippet).icon(icon)));
	    	
	    }
	}
	
	/**
	 * Clears the POI list and removes each marker from the map. Both lists stay non-null, so the
	 * next displaySavedPOIs reuses them.
	 */
	public void hideSavedPOIs() {
		if(mPoiList != null) {
			mPoiList.clear();
		}
		if(mMapPoiMarkers!= null) {
			while(mMapPoiMarkers.size() > 0) {
				Marker mark = mMapPoiMarkers.remove(0);
				mark.remove();
			}
		}
	}
    
    /**
     * Shrinks the type icon to 80% and draws a square save badge in its top-right corner, inset 10
     * px, with both images at alpha 120 of 255. For a 100×120 icon and a 64 px-wide badge, the
     * result is 80×96 with a 25×25 badge at (45, 10).
     */
    private Bitmap getSavedMarker(int source_id) {
    	
    	float scale = 0.8f;
    	
    	Paint alphaPaint = new Paint();  
    	alphaPaint.setAlpha(120);
		
		Bitmap userPoiMarkerBmp = BitmapFactory.decodeResource(getResources(), source_id);
		userPoiMarkerBmp = Bitmap.createScaledBitmap(userPoiMarkerBmp, (int)(userPoiMarkerBmp.getWidth() * scale), (int)(userPoiMarkerBmp.getHeight() * scale), true);
	    Bitmap saveBmp = BitmapFactory.decodeResource(getResources(), R.drawable.save);
	    saveBmp = Bitmap.createScaledBitmap(saveBmp, (int)((saveBmp.getWidth()/2) * scale), (int)((saveBmp.getWidth()/2) * scale), true);
		
		int w = userPoiMarkerBmp.getWidth();
		int h = userPoiMarkerBmp.getHeight();
		    
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(userPoiMarkerBmp, 0, 0, alphaPaint);
		canvas.drawBitmap(saveBmp, (w - saveBmp.getWidth()) - 10, 10, alphaPaint);
		
		// The intermediate bitmaps are recycled because their pixels have already been drawn into
		// result.
		userPoiMarkerBmp.recycle();
		saveBmp.recycle();
		
		return result;
    }
}
