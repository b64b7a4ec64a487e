/*
 * Hosts a Google Map for one travel. It shows the travel's saved points of interest and search
 * results from Wikipedia, Flickr or Google Places as markers, and lets the user save the map
 * centre as a new point. newInstance stores the Travel in the arguments; onCreateView reads it,
 * opens the database and wraps the map view with a position label, a centre pin and a save button;
 * onActivityCreated then loads the POIs, configures the map and draws them. Each download reads
 * the camera centre and hands it to a data source whose listener draws the results. Every data
 * list is parallel by index to its marker list, and an info-window click maps a marker back to its
 * item through that index.
 */
package smart.travel.notes.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import smart.travel.notes.FlickrViewer;
import smart.travel.notes.GooglePlaceViewer;
import smart.travel.notes.TravelControlPanel;
import smart.travel.notes.UserPoiViewer;
import smart.travel.notes.WikipediaBrowser;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.POI;
import smart.travel.notes.model.Travel;
import smart.travel.notes.searchable.FlickrDataSource;
import smart.travel.notes.searchable.FlickrPhoto;
import smart.travel.notes.searchable.GPlacesDataSource;
import smart.travel.notes.searchable.GooglePlacesItem;
import smart.travel.notes.searchable.PlaceResult;
import smart.travel.notes.searchable.WikiMarker;
import smart.travel.notes.searchable.WikipediaDataSource;
import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class TravelPlannerMapFragment extends MapFragment{
	
	/**
	 * Host activity, cast in onCreateView; used as the context for toasts, dialogs and the data
	 * sources.
	 */
	private TravelControlPanel mActivity;
	private GoogleMap mGoogleMap;
	
	/**
	 * Starts at 17 and is overwritten on every camera change; displaySearchPlaces uses it when
	 * only one place is shown.
	 */
	private float mZoom;
	/**
	 * mLatLngCenter is the last camera target; mPOILatLng is the position a new user POI is saved
	 * at, and is kept equal to the camera centre.
	 */
	private LatLng mLatLngCenter, mPOILatLng;
	private Travel mTravel;
	private DbManager mDbManager;
	/**
	 * The data lists mWikiMarkers, mFlickrPhotos, mGplacesItems and mPoiList stay null until first
	 * filled.
	 */
	private List<WikiMarker> mWikiMarkers = null;
	private List<FlickrPhoto> mFlickrPhotos = null;
	private List<GooglePlacesItem> mGplacesItems = null;
	private List<POI> mPoiList = null;
	/**
	 * Each marker list is parallel to its data list: marker i belongs to item i, and every add or
	 * remove must touch both lists at the same index.
	 */
	private List<Marker> mMapPoiMarkers = null, mMapWikiMarkers = null,
			mMapFlickrPhotoMarkers = null, mMapGplacesMarkers = null;
	/**
	 * First location fix; displaySavedPOIs includes it in the bounds it frames.
	 */
	private Location mInitialUserLocation;
	
	private TextView mPosMsgTv;
	private ImageView mPlaceMarkerIv;
	private Button mSaveBtn;
	private ProgressDialog mIndetProgressDialog, mProgressDialog;
	
	private WikipediaDataSource mWikiSource;
	private WikiProgressListenerClass mWikiListener;
	private FlickrDataSource mFlickrSource;
	private FlickrProgressListenerClass mFlickrListener;
	private GPlacesDataSource mGPlacesSource;
	private GplacesProgressListenerClass mGplacesListener;
	/**
	 * The three download flags are set by the listeners while a request runs; mItalianLocale is
	 * true when the default language is "it" and is passed to the Wikipedia and Flickr sources.
	 */
	private boolean mWikiDownloadOn, mFlickrDownloadOn, mGplacesDownloadOn, mItalianLocale;
	/**
	 * One checked state per Google Places type, edited by PlacesTypesAdapter and written to the
	 * database by the types dialog's OK button.
	 */
	private boolean[] mSelectedTypes;
	private Dialog mTypesDialog = null;
	
	
	/**
	 * The Travel goes into the arguments under "travel", which is where onCreateView reads it, so
	 * the fragment must be created through this method.
	 */
	public static TravelPlannerMapFragment newInstance(Travel tr) {
		TravelPlannerMapFragment travelPlannerMapFragment = new TravelPlannerMapFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("travel", tr);
		travelPlannerMapFragment.setArguments(bundle);
		return travelPlannerMapFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		Log.d("TravelPlannerMap", "onCreateView()");
		
		// Throws ClassCastException if the host activity is not a TravelControlPanel.
		mActivity = (TravelControlPanel) getActivity();
		mItalianLocale = Locale.getDefault().getLanguage().equalsIgnoreCase("it");
		
		mTravel = (Travel) getArguments().getSerializable("travel");
		mDbManager = DbManager.getInstance(getActivity());
		// The database is opened here because onActivityCreated loads POIs from it right after the
		// view is built.
		mDbManager.openDb();
		
		//initialize zoom
		mZoom = 17f;

		// The map view created by the superclass is added first to the RelativeLayout so the
		// label, pin and button are drawn over it.
		View v = super.onCreateView(inflater, parent, savedInstanceState);
		
		//TextView for displaying map position message
		mPosMsgTv = new TextView(getActivity());
		mPosMsgTv.setText("ricerca posizione in corso...");
		mPosMsgTv.setBackgroundColor(getResources().getColor(R.color.pantone_blue_curacao_transp));
		mPosMsgTv.setTextColor(getResources().getColor(R.color.white_solid));
		mPosMsgTv.setGravity(Gravity.LEFT);
		mPosMsgTv.setPadding(20, 20, 10, 10);
		
		// An invisible point centred in the layout; it has an id only so the place marker can be
		// laid out ABOVE it.
		ImageView pointIv = new ImageView(getActivity());
		pointIv.setId(R.id.point_iv_id);
		pointIv.setImageResource(R.drawable.point);
		pointIv.setVisibility(View.INVISIBLE);
		
		mPlaceMarkerIv = new ImageView(getActivity());
		mPlaceMarkerIv.setImageResource(R.drawable.place_marker);
		mPlaceMarkerIv.setVisibility(View.INVISIBLE);
		
		//Save button
		mSaveBtn = new Button(getActivity());
		mSaveBtn.setText(R.string.save_label);
		mSaveBtn.setVisibility(View.INVISIBLE);
		mSaveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmPoiSavingDialog();
			}
		});
		
		RelativeLayout layout = new RelativeLayout(getActivity());
		layout.addView(v, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		RelativeLayout.LayoutParams rlParams0 = 
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlParams0.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		rlParams0.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(pointIv, rlParams0);
		
		RelativeLayout.LayoutParams rlParams1 = 
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Putting the pin just above the centred point makes its bottom tip mark the map centre,
		// which is the position the camera listener records for saving.
		rlParams1.addRule(RelativeLayout.ABOVE, pointIv.getId());
		rlParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(mPlaceMarkerIv, rlParams1);
		
		RelativeLayout.LayoutParams rlParams2 = 
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		layout.addView(mPosMsgTv, rlParams2);
		
		RelativeLayout.LayoutParams rlParams3 = 
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlParams3.setMargins(0, 0, 0, 20);
		rlParams3.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rlParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		layout.addView(mSaveBtn, rlParams3);
		
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Order matters: setUpMap assigns mGoogleMap and displaySavedPOIs both iterates mPoiList
		// and draws on that map.
		mPoiList = mDbManager.loadPOIs(mTravel.mId);
		Log.d("TravelPlannerMap", "onActivityCreated--> # poi: " + mPoiList.size());
		setUpMap();
		displaySavedPOIs();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {

		super.onResume();
	}
	
	@Override
	public void onPause() {

		super.onPause();
	}
	
	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}
	
	/**
	 * Pin and save button always change together; the save handler hides them again after a name
	 * is entered.
	 */
	public void showPlaceMarker(boolean visibility){
		if(visibility){
			mPlaceMarkerIv.setVisibility(View.VISIBLE);
			mSaveBtn.setVisibility(View.VISIBLE);
		}else{
			mPlaceMarkerIv.setVisibility(View.INVISIBLE);
			mSaveBtn.setVisibility(View.INVISIBLE);
		}
	}
	private void updatePos(LatLng pos) {
		mPOILatLng = pos;
	}
	
	/**
	 * getMap can return null; then no map type or listener is installed.
	 */
	private void setUpMap(){
		mGoogleMap = getMap();
		if (mGoogleMap == null) {
			Log.d("TrackMapFragment", "setUpMap()--> map vale null!!");
		} else {
			try {
				// A failure here is only printed; configuration of the map continues.
				MapsInitializer.initialize(getActivity().getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			//change the type of the map
			int typeOfMap = Utils.getMapType(getActivity().getApplicationContext());
			switch (typeOfMap) {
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

			mGoogleMap.getUiSettings().setCompassEnabled(true);
			mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
			mGoogleMap.setMyLocationEnabled(true);
			
			// One-shot listener: it unregisters itself on the first fix. It recentres at zoom 15
			// only when there are no saved POIs, since otherwise displaySavedPOIs frames the POIs
			// instead.
			mGoogleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
				
				@Override
				public void onMyLocationChange(Location location) {
					mGoogleMap.setOnMyLocationChangeListener(null);
					mInitialUserLocation = location;
					if(mPoiList == null || mPoiList.size() == 0){
						mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
								new LatLng(location.getLatitude(), location.getLongitude()), 15f));
					}
					// Truncates to three decimals rather than rounding: 45.46789 becomes 45467 and
					// then 45.467; -7.1239 becomes -7.123.
					double lat = ((int)(location.getLatitude()*1000))/1000d;
					double lon = ((int)(location.getLongitude()*1000))/1000d;
					mPosMsgTv.setText(getResources().getString(R.string.place_gps) + "\n" + lat 
							+ "°" + getResources().getString(R.string.place_lat) + ", "
							+ lon + "°" + getResources().getString(R.string.place_lon));
				}
			});
			
			// Looks for the tapped marker in the Wikipedia, Flickr, Places and saved-POI marker
			// lists in that order; the index found selects the matching data item. The poi_type
			// and poi_position extras later come back to addPoiToMap, which uses them to remove
			// the saved result.
			mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				
				@Override
				public void onInfoWindowClick(Marker marker) {
					int index = 0;
					boolean markFound = false;
					if(mMapWikiMarkers != null){
						while(index < mMapWikiMarkers.size() && !markFound){
							if(marker.equals(mMapWikiMarkers.get(index))){
								markFound = true;
							}else{
								index++;
							}
						}
						if(markFound){
							Intent wikiMarkerIntent = new Intent(getActivity(), WikipediaBrowser.class);
							wikiMarkerIntent.putExtra("wiki_marker", (Serializable)mWikiMarkers.get(index));
							wikiMarkerIntent.putExtra("travel_id", mTravel.mId);
							wikiMarkerIntent.putExtra("poi_type", 2);
							wikiMarkerIntent.putExtra("poi_position", index);
							// Every viewer is started through the activity with request code 209,
							// so the result goes to the activity, not to this fragment.
							getActivity().startActivityForResult(wikiMarkerIntent, 209);
							return;
						}
					}
					
					index = 0;
					markFound = false;
					if(mMapFlickrPhotoMarkers != null){
						while(index < mMapFlickrPhotoMarkers.size() && !markFound){
							if(marker.equals(mMapFlickrPhotoMarkers.get(index))){
								markFound = true;
							}else{
								index++;
							}
						}
						if(markFound){
							Intent flickrViewerIntent = new Intent(getActivity(), FlickrViewer.class);
							FlickrPhoto photo = mFlickrPhotos.get(index);
							if(photo.mThumb != null){
								// The thumbnail is sent as PNG bytes under thumb_data; it is then
								// recycled and nulled before putExtra, so the photo is added
								// without its Bitmap.
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								photo.mThumb.compress(Bitmap.CompressFormat.PNG, 100, stream);
								byte[] thumbBytes = stream.toByteArray();
								Log.d("OnInfoWindowClickListener", "onInfoWindowClick()--> " + photo.mThumbUrl);
								flickrViewerIntent.putExtra("thumb_data", thumbBytes);
							}
							if(photo.mThumb != null){
								photo.mThumb.recycle();
								photo.mThumb = null;
							}
							flickrViewerIntent.putExtra("flickr_photo", photo);
							flickrViewerIntent.putExtra("travel_id", mTravel.mId);
							flickrViewerIntent.putExtra("poi_type", 3);
							flickrViewerIntent.putExtra("poi_position", index);
							getActivity().startActivityForResult(flickrViewerIntent, 209);
							return;
						}
					}
					
					index = 0;
					markFound = false;
					if(mMapGplacesMarkers != null){
						while(index < mMapGplacesMarkers.size() && !markFound){
							if(marker.equals(mMapGplacesMarkers.get(index))){
								markFound = true;
							}else{
								index++;
							}
						}
						if(markFound){
							Intent placeDetailsIntent = new Intent(getActivity(), GooglePlaceViewer.class);
							GooglePlacesItem gplaceItem = mGplacesItems.get(index);
							// Same handling as the Flickr thumbnail: the icon travels only as PNG
							// bytes, and the item is added with mIcon null.
							if(gplaceItem.mIcon != null){
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								gplaceItem.mIcon.compress(Bitmap.CompressFormat.PNG, 100, stream);
								byte[] thumbBytes = stream.toByteArray();
								placeDetailsIntent.putExtra("thumb_data", thumbBytes);
							}
							if(gplaceItem.mIcon != null){
								gplaceItem.mIcon.recycle();
								gplaceItem.mIcon = null;
							}
							placeDetailsIntent.putExtra("gplaces_item", gplaceItem);
							placeDetailsIntent.putExtra("travel_id", mTravel.mId);
							placeDetailsIntent.putExtra("poi_type", 4);
							placeDetailsIntent.putExtra("poi_position", index);
							getActivity().startActivityForResult(placeDetailsIntent, 209);
						}
					}
					
					index = 0;
					markFound = false;
					if(mMapPoiMarkers != null){
						while(index < mMapPoiMarkers.size() && !markFound){
							if(marker.equals(mMapPoiMarkers.get(index))){
								markFound = true;
							}else{
								index++;
							}
						}
						if(markFound){
							POI poi = mPoiList.get(index);
							Intent poiViewerIntent;
							// The type selects the viewer: 1 user POI, 2 Wikipedia, 3 Flickr, each
							// under "user_poi", and 4 Places under "gplaces_poi". Any other type
							// opens nothing.
							switch (poi.mType) {
							case 1:
								poiViewerIntent = new Intent(getActivity(), UserPoiViewer.class);
								poiViewerIntent.putExtra("user_poi", poi);
								poiViewerIntent.putExtra("travel_id", mTravel.mId);
								getActivity().startActivityForResult(poiViewerIntent, 209);
								break;
							case 2:
								poiViewerIntent = new Intent(getActivity(), WikipediaBrowser.class);
								poiViewerIntent.putExtra("user_poi", poi);
								poiViewerIntent.putExtra("travel_id", mTravel.mId);
								getActivity().startActivityForResult(poiViewerIntent, 209);
								break;
							case 3:
								poiViewerIntent = new Intent(getActivity(), FlickrViewer.class);
								poiViewerIntent.putExtra("user_poi", poi);
								poiViewerIntent.putExtra("travel_id", mTravel.mId);
								getActivity().startActivityForResult(poiViewerIntent, 209);
								break;
							case 4:
								poiViewerIntent = new Intent(getActivity(), GooglePlaceViewer.class);
								poiViewerIntent.putExtra("gplaces_poi", poi);
								poiViewerIntent.putExtra("travel_id", mTravel.mId);
								getActivity().startActivityForResult(poiViewerIntent, 209);
								break;
							default:
								break;
							}
						}
					}
				}
			});
			
			mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				
				@Override
				public void onCameraChange(CameraPosition cameraPos) {
					// Every camera move updates the zoom, the centre and, through updatePos, the
					// position a new user POI would be saved at.
					mZoom = cameraPos.zoom;
					mLatLngCenter = cameraPos.target;
					updatePos(mLatLngCenter);
					// Same three-decimal truncation as the first-fix label, e.g. 9.18859 is shown
					// as 9.188.
					mPosMsgTv.setText(getResources().getString(R.string.place_gps) + "\n" 
							+(((int)(mLatLngCenter.latitude*1000))/1000d)+ "° " + getResources().getString(R.string.place_lat)
							+ ", " + (((int)(mLatLngCenter.longitude*1000))/1000d) + "° "
							+ getResources().getString(R.string.place_lon));
				}
			});
		
		}
	}
	
	/**
	 * Display a list of {@link PlaceResult} in marker form on the map.<br>
	 * @param places : a {@link List} of {@link PlaceResult} to display on the map 
	 */
	public void displaySearchPlaces(List<PlaceResult> places){
		// Clears every marker on the map, saved POIs included, before drawing. With more than one
		// place the camera fits all of them with 50 px padding; one place is centred at the
		// current zoom; an empty list leaves the camera unchanged.
		MarkerOptions markOpt;
		PlaceResult place;
		LatLng latLon = null;
		mGoogleMap.clear();
		LatLngBounds.Builder latlngBuilder = new LatLngBounds.Builder();
		for (int i = 0; i < places.size(); i++) {
			place = places.get(i);
			markOpt = new MarkerOptions();
			latLon = new LatLng(place.mLat, place.mLon);
			markOpt.position(latLon);
			markOpt.title(place.mDescription);
			mGoogleMap.addMarker(markOpt);
			latlngBuilder.include(latLon);
		}
		if(latLon != null){
			if(places != null && places.size() > 1){
				LatLngBounds latLngBounds = latlngBuilder.build();
				mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 50));
			}else{
				CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLon, mZoom);
				mGoogleMap.animateCamera(update);
			}
		}
	}
	
	/**
	 * Return an array of doubles representing
	 * the camera position (latitude, longitude) at the time of the request.<br>
	 * This method is used for the data source requests. 
	 */
	public double[] getCameraPosition(){
		// Returns {latitude, longitude} of the current camera target; the download methods send
		// this point as the query location.
		CameraPosition camPosition = mGoogleMap.getCameraPosition();
		double[] pos = new double[2];
		LatLng latLng = camPosition.target;
		pos[0] = latLng.latitude;
		pos[1] = latLng.longitude;
		return pos;
	}
	
	/**
	 * Display a series of markers taken by the function arguments
	 * and belonging to a list of type {@link WikiMarker}.<br>
	 * Each marker is represented by a coordinate and a balloon 
	 * containing a description and a title;
	 * This function is called as a result of downloading 
	 * the data from Wikipedia.
	 */
	public void drawWikiMarkers(List<WikiMarker> wikiMarkers){
		// A null or empty result leaves the previous markers in place. Otherwise clearMapAndArrays
		// drops the results of all three sources, so only one source's results are shown at a
		// time.
		if(wikiMarkers != null && wikiMarkers.size() > 0){
			clearMapAndArrays();
			WikiMarker wikiMark;
			// One descriptor is built and shared by every marker in this batch.
			BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.wiki_icon);
			for (int i = 0; i < wikiMarkers.size(); i++) {
				wikiMark = wikiMarkers.get(i);
				mWikiMarkers.add(wikiMark);
				// The item and its marker are appended together, keeping index i in both lists in
				// step for the info-window lookup.
				mMapWikiMarkers.add(mGoogleMap.addMarker(
						new MarkerOptions().position(new LatLng(wikiMark.mLat, wikiMark.mLon))
						.title(wikiMark.mTitle)
						.snippet(wikiMark.mSummary)
						.icon(icon)));
			}
		}
	}
	
	/**
	 * Display a series of markers taken by the function arguments
	 * and belonging to a list of type {@link FlickrPhoto}.<br>
	 * Each marker is located at some latitude/longitude coordinates;
	 * This function is called as a result of downloading 
	 * the photos from Flickr.
	 */
	public void drawFlickrPhotos(List<FlickrPhoto> flickrPhotos){
		// Same flow as drawWikiMarkers: an empty result keeps the old markers, otherwise every
		// result list is cleared before these are added in parallel.
		if(flickrPhotos != null && flickrPhotos.size() > 0){
			clearMapAndArrays();
			FlickrPhoto flickrPhoto;
			BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.flickr_icon);
			for (int i = 0; i < flickrPhotos.size(); i++) {
				flickrPhoto = flickrPhotos.get(i);
				mFlickrPhotos.add(flickrPhoto);
				mMapFlickrPhotoMarkers.add(mGoogleMap.addMarker(
						new MarkerOptions().position(new LatLng(flickrPhoto.mLat, flickrPhoto.mLon))
						.title(flickrPhoto.mTitle)
						.icon(icon)));
			}
		}
	}
	
	/**
	 * Display a series of markers taken by the function arguments
	 * and belonging to a list of type {@link GooglePlacesItem}.<br>
	 * Each marker is located at some latitude/longitude coordinates;
	 * This function is called as a result of downloading 
	 * the places from Google Places.
	 */
	public void drawGplacesItems(List<GooglePlacesItem> gPlacesItems){
		// Same flow as drawWikiMarkers for Places items, titled with the item name and without a
		// snippet.
		if(gPlacesItems != null && gPlacesItems.size() > 0){
			clearMapAndArrays();
			GooglePlacesItem gPlaceItem;
			BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.gplaces_icon);
			for (int i = 0; i < gPlacesItems.size(); i++) {
				gPlaceItem = gPlacesItems.get(i);
				mGplacesItems.add(gPlaceItem);
				mMapGplacesMarkers.add(mGoogleMap.addMarker(
						new MarkerOptions().position(new LatLng(gPlaceItem.mLat, gPlaceItem.mLon))
						.title(gPlaceItem.mName)
						.icon(icon)));
			}
		}
	}
	
	/**
	 * Display the points of interest defined and saved by the user.<br>
	 */
	public void displaySavedPOIs(){
		// Clears every marker on the map, search results included, then rebuilds the saved-POI
		// markers from mPoiList.
		mGoogleMap.clear();
		
		if(mMapPoiMarkers != null){
			// Empties the list one entry at a time, calling remove on each stored marker so no
			// stale references stay in the list.
			while(mMapPoiMarkers.size() > 0){
				mMapPoiMarkers.remove(0).remove();
			}
		}else{
			mMapPoiMarkers = new ArrayList<Marker>();
		}
		
		String descr;
		POI poi;
		BitmapDescriptor icon = null;
		LatLng latLng;
		LatLngBounds.Builder builder = LatLngBounds.builder();
		for (int i = 0; i < mPoiList.size(); i++) {
			poi = mPoiList.get(i);
			descr = "";
			// Each type gets its own snippet and a base icon overlaid with the save badge. An
			// unknown type keeps the icon from the previous POI, or null for the first one.
			if(poi.mType == 1){
				descr = poi.mDescription;
				icon 
				= BitmapDescriptorFactory.fromBitmap(getSavedMarker(R.drawable.user_icon));
			}else if(poi.mType == 2){
				descr = poi.mDescription;
				icon 
				= BitmapDescriptorFactory.fromBitmap(getSavedMarker(R.drawable.wiki_icon));
			}else if(poi.mType == 3){
				// Type 3 joins the address, the locality and the altitude, each with a leading
				// space. An altitude of -999.0 is left out. For example, address "Main St", no
				// locality and altitude 120.7 give " Main St 120 " followed by the label.
				descr = "";
				if(poi.mAddress != null){
					descr += " " + poi.mAddress;
				}
				if(poi.mLocality != null){
					descr += " " + poi.mLocality;
				}
				if(poi.mAltitude != -999.0){
					descr += " " + (int)poi.mAltitude + " "
							+ getResources().getString(R.string.above_sea_level_label);
				}
				icon 
				= BitmapDescriptorFactory.fromBitmap(getSavedMarker(R.drawable.flickr_icon));
			}else if(poi.mType == 4){
				descr = poi.mAddress;
				if(poi.mAltitude != -999.0){
					descr += " " + (int)poi.mAltitude + " "
							+ getResources().getString(R.string.above_sea_level_label);
				}
				// The thumbnail path is only logged here; the marker uses the Places icon.
				File thumbFile = new File(Utils.getPOIDir(), poi.mThumbName);
				Log.d("TravelPlannerMap", "displaySavedPOIs()--> thumb url: " + thumbFile.getAbsolutePath());
				icon 
				= BitmapDescriptorFactory.fromBitmap(getSavedMarker(R.drawable.gplaces_icon));
			}
			latLng = new LatLng(poi.mLat, poi.mLon);
			mMapPoiMarkers.add(mGoogleMap.addMarker(new MarkerOptions().position(latLng)
					.title(poi.mTitle)
					.snippet(descr)
					.icon(icon)));
			builder.include(latLng);
		}
		// LatLngBounds.Builder.build throws with no points, hence the size check. The first user
		// location is added so both it and the POIs stay in view.
		if(mPoiList.size() > 0){
			if(mInitialUserLocation != null){
				builder.include(new LatLng(mInitialUserLocation.getLatitude(), 
					mInitialUserLocation.getLongitude()));
			}
			final LatLngBounds bounds = builder.build();
			// The move is posted one second later with 100 px padding. newLatLngBounds needs the
			// map view to have a size, which it may lack when this runs from onActivityCreated.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mGoogleMap.animateCamera(
							CameraUpdateFactory.newLatLngBounds(bounds, 100));
				}
			}, 1000);
		}
	}
	
	/**
	 * Finds the POI by id and removes it together with the marker at the same index, which relies
	 * on the two lists being parallel.
	 */
	public void removePoiFromMap(double poiId){
		if(mPoiList != null && mPoiList.size() > 0
				&& mMapPoiMarkers != null && mMapPoiMarkers.size() > 0){
			for (int i = 0; i < mPoiList.size(); i++) {
				if(mPoiList.get(i).mId == poiId){
					mPoiList.remove(i);
					mMapPoiMarkers.remove(i).remove();
				}
			}
		}
	}
	
	//return a saved marker: its icon is overlaid with a semi-transparent "save" icon
	private Bitmap getSavedMarker(int resIdMarker){
		Paint paint = new Paint();
		paint.setAlpha(180);
		
		Bitmap markerBmp = BitmapFactory.decodeResource(getResources(), resIdMarker);
		markerBmp = Bitmap.createScaledBitmap(markerBmp, (int)(markerBmp.getWidth()*0.80f), 
				(int)(markerBmp.getHeight()*0.80f), true);
		Bitmap overlayMarker = BitmapFactory.decodeResource(getResources(), R.drawable.save);
		overlayMarker = Bitmap.createScaledBitmap(overlayMarker, (int)((overlayMarker.getWidth()/2)*0.80f), 
				(int)((overlayMarker.getWidth()/2)*0.80f), true);
		
		int w = markerBmp.getWidth();
		int h = markerBmp.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		canvas.drawBitmap(markerBmp, 0, 0, null);
		// With a 48 px wide marker and a 25 px badge, the badge starts at x = 48 - 25 - 10 = 13
		// and y = 10.
		canvas.drawBitmap(overlayMarker, w - overlayMarker.getWidth() - 10, 10, paint);
		
		// Both decoded sources are recycled; only the composed output is still in use.
		markerBmp.recycle();
		overlayMarker.recycle();
		
		return output;
	}
	
	/**
	 * Appends a POI and its marker to the parallel lists, creating them if needed. poiType and
	 * poiPosition name the search result the POI came from (2, 3 or 4 with its index from the
	 * viewer intent); any other value, such as -1 from confirmPoiSavingDialog, removes nothing.
	 */
	public void addPoiToMap(POI poi, int poiType, int poiPosition){
		if(mPoiList == null){
			mPoiList = new ArrayList<POI>();
		}
		if(mMapPoiMarkers == null){
			mMapPoiMarkers = new ArrayList<Marker>();
		}
		
		mPoiList.add(poi);
		String descr = "";
		BitmapDescriptor icon = null;
		// Same snippet and icon rules as displaySavedPOIs.
		if(poi.mType == 1){
			descr = poi.mDescription;
			icon = BitmapDescriptorFactory.fromBitmap(getSavedMarker(R.drawable.user_icon));
		}else if(poi.mType == 2){
			descr = poi.mDescription;
			icon = BitmapDescriptorFactory.fromBitmap(getSavedMarker(R.drawable.wiki_icon));
		}else if(poi.mType == 3){
			descr = "";
			if(poi.mAddress != null){
				descr += " " + poi.mAddress;
			}
			if(poi.mLocality != null){
				descr += " " + poi.mLocality;
			}
			if(poi.mAltitude != -999.0){
				descr += " " + (int)poi.mAltitude + " "
						+ getResources().getString(R.string.above_sea_level_label);
			}
			icon 
			= BitmapDescriptorFactory.fromBitmap(getSavedMarker(R.drawable.flickr_icon));
		}else if(poi.mType == 4){
			descr = poi.mAddress;
			if(poi.mAltitude != -999.0){
				descr += " " + (int)poi.mAltitude + " "
						+ getResources().getString(R.string.above_sea_level_label);
			}
			File thumbFile = new File(Utils.getPOIDir(), poi.mThumbName);
			Log.d("TravelPlannerMap", "displaySavedPOIs()--> thumb url: " + thumbFile.getAbsolutePath());
			icon 
			= BitmapDescriptorFactory.fromBitmap(getSavedMarker(R.drawable.gplaces_icon));
		}
		LatLng latLng = new LatLng(poi.mLat, poi.mLon);
		mMapPoiMarkers.add(mGoogleMap.addMarker(new MarkerOptions().position(latLng)
				.title(poi.mTitle)
				.snippet(descr)
				.icon(icon)));
		// the saved item is no longer shown as a search result
		if(poiType == 2){
			mWikiMarkers.remove(poiPosition);
			mMapWikiMarkers.remove(poiPosition).remove();
		}else if(poiType == 3){
			mFlickrPhotos.remove(poiPosition);
			mMapFlickrPhotoMarkers.remove(poiPosition).remove();
		}else if(poiType == 4){
			mGplacesItems.remove(poiPosition);
			mMapGplacesMarkers.remove(poiPosition).remove();
		}
		
	}
	
	/**
	 * Reloads the POIs from the database and redraws only the saved-POI markers; the map is not
	 * cleared, so search results stay. Icons differ from displaySavedPOIs: types 1 and 2 use
	 * place_marker, and types 3 and 4 use their stored thumbnail when the file exists. The camera
	 * pans to the last POI without changing zoom, and does not move when there are none.
	 */
	public void displaySavedPOIsWithCameraUpdate(){
		if(mPoiList != null){
			mPoiList.clear();
			mPoiList = null;
		}
		if(mMapPoiMarkers != null){
			while(mMapPoiMarkers.size() > 0){
				mMapPoiMarkers.remove(0).remove();
			}
		}else{
			mMapPoiMarkers = new ArrayList<Marker>();
		}
		mPoiList = mDbManager.loadPOIs(mTravel.mId);
		
		String descr;
		POI poi;
		BitmapDescriptor icon = null;
		LatLng latLng;
		int size = mPoiList.size();
		for (int i = 0; i < size; i++) {
			poi = mPoiList.get(i);
			descr = "";
			if(poi.mType == 1 || poi.mType == 2){
				descr = poi.mDescription;
				icon = BitmapDescriptorFactory.fromResource(R.drawable.place_marker);
			}else if(poi.mType == 3){
				descr = "";
				if(poi.mAddress != null){
					descr += " " + poi.mAddress;
				}
				if(poi.mLocality != null){
					descr += " " + poi.mLocality;
				}
				if(poi.mAltitude != -999.0){
					descr += " " + (int)poi.mAltitude + " "
							+ getResources().getString(R.string.above_sea_level_label);
				}
				File thumbFile = new File(Utils.getPOIDir(), poi.mThumbName);
				if(thumbFile.exists()){
					// Flickr thumbnails get a grey border; Places thumbnails below are used as
					// decoded.
					icon 
					= BitmapDescriptorFactory
					.fromBitmap(drawBorderOnBmp(BitmapFactory.decodeFile(thumbFile.getAbsolutePath())));
				}else{
					icon = BitmapDescriptorFactory.fromResource(R.drawable.place_marker);
				}
			}else if(poi.mType == 4){
				descr = poi.mAddress;
				if(poi.mAltitude != -999.0){
					descr += " " + (int)poi.mAltitude + " "
							+ getResources().getString(R.string.above_sea_level_label);
				}
				File thumbFile = new File(Utils.getPOIDir(), poi.mThumbName);
				Log.d("TravelPlannerMap", "displaySavedPOIsWithCameraUpdate()--> thumb url: " + thumbFile.getAbsolutePath());
				if(thumbFile.exists()){
					icon = 
					BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeFile(thumbFile.getAbsolutePath()));
				}else{
					icon 
					= BitmapDescriptorFactory.fromResource(R.drawable.place_marker);
				}
			}
			latLng = new LatLng(poi.mLat, poi.mLon);
			mMapPoiMarkers.add(mGoogleMap.addMarker(new MarkerOptions().position(latLng)
					.title(poi.mTitle)
					.snippet(descr)
					.icon(icon)));
			// Only the last POI in the loaded order triggers the pan.
			if(i == size-1){
				mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
			}
		}
	}
	
	/**
	 * Copies src into a mutable ARGB_8888 bitmap, draws a 3 px light-grey rectangle from (0,0) to
	 * (w-2,h-2) and recycles src, so callers must not use src afterwards.
	 */
	public Bitmap drawBorderOnBmp(Bitmap src){
		Bitmap mutableBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
		Paint p = new Paint();
		p.setColor(Color.LTGRAY);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(3f);
		Canvas c = new Canvas(mutableBitmap);
		c.drawRect(0, 0, mutableBitmap.getWidth()-2, mutableBitmap.getHeight()-2 , p);
		src.recycle();
		return mutableBitmap;
	}
	
	/**
	 * Clear the map and free up the arrays in task.
	 */
	private void clearMapAndArrays(){
		//wikipedia
		if (mWikiMarkers == null) {
			mWikiMarkers = new ArrayList<WikiMarker>();
		} else {
			mWikiMarkers.clear();
		}
		if(mMapWikiMarkers != null){
			while(mMapWikiMarkers.size() > 0){
				mMapWikiMarkers.remove(0).remove();
			}
		}else{
			mMapWikiMarkers = new ArrayList<Marker>();
		}
		//flickr
		if (mFlickrPhotos == null) {
			mFlickrPhotos = new ArrayList<FlickrPhoto>();
		} else {
			while(mFlickrPhotos.size() > 0){
				if(mFlickrPhotos.get(0).mThumb != null){
					mFlickrPhotos.get(0).mThumb.recycle();
				}
				mFlickrPhotos.remove(0);
			}
		}
		if(mMapFlickrPhotoMarkers != null){
			while(mMapFlickrPhotoMarkers.size() > 0){
				mMapFlickrPhotoMarkers.remove(0).remove();
			}
		}else{
			mMapFlickrPhotoMarkers = new ArrayList<Marker>();
		}
		//gPlaces
		if (mGplacesItems == null) {
			mGplacesItems = new ArrayList<GooglePlacesItem>();
		} else {
			while(mGplacesItems.size() > 0){
				mGplacesItems.remove(0);
			}
		}
		if(mMapGplacesMarkers != null){
			while(mMapGplacesMarkers.size() > 0){
				mMapGplacesMarkers.remove(0).remove();
			}
		}else{
			mMapGplacesMarkers = new ArrayList<Marker>();
		}
	}
	
	/**
	 * Takes a GoogleMap.MAP_TYPE_* value directly, unlike setUpMap, which maps Constants values.
	 */
	public void changeMapType(int type){ 
			mGoogleMap.setMapType(type);
	}
	
	/**
	 * Without a network connection only a toast is shown. The listener and source are created once
	 * and reused, and the query point is the camera centre at the time of the call.
	 */
	public void downloadFromWiki(){
		if(!Utils.haveNetworkConnection(mActivity)){
			Toast.makeText(mActivity, 
				getResources().getString(R.string.alert_no_internet), 
				Toast.LENGTH_SHORT).show();
		}else{
			double[] cameraPos = getCameraPosition();
			if(mWikiListener == null){
				mWikiListener = new WikiProgressListenerClass();
			}
			if (mWikiSource == null){
				mWikiSource = new WikipediaDataSource(mWikiListener, mItalianLocale, mActivity);
			}
			mWikiSource.downloadDataFromWikipedia(cameraPos[0], cameraPos[1]);
		}
	}
	
	/**
	 * Same flow as downloadFromWiki, reported through the Flickr listener's progress-bar dialog.
	 */
	public void downloadFromFlickr(){
		if(!Utils.haveNetworkConnection(mActivity)){
			Toast.makeText(mActivity, 
					getResources().getString(R.string.alert_no_internet),
					Toast.LENGTH_SHORT).show();
		}else{
			double[] cameraPos = getCameraPosition();
			if(mFlickrListener == null){
				mFlickrListener = new FlickrProgressListenerClass();
			}
			if (mFlickrSource == null) {
				mFlickrSource = new FlickrDataSource(mFlickrListener, mItalianLocale, mActivity);
			}
			mFlickrSource.downloadDataFromFlickr(cameraPos[0], cameraPos[1]);
		}
	}
	
	public void downloadFromGplaces(){
		if(!Utils.haveNetworkConnection(mActivity)){
			Toast.makeText(mActivity, 
					getResources().getString(R.string.alert_no_internet),
					Toast.LENGTH_SHORT).show();
		}else{
			double[] cameraPos = getCameraPosition();
			if(mGplacesListener == null){
				mGplacesListener = new GplacesProgressListenerClass();
			}
			if (mGPlacesSource == null) {
				mGPlacesSource = new GPlacesDataSource(mGplacesListener, mActivity);
			}
			// The Places types stored by the types dialog's OK button filter this query, so
			// changes apply to the next download.
			boolean[] selectedTypes = mDbManager.getSelectedTypes();
			mGPlacesSource.downloadDataFromGplaces(cameraPos[0], cameraPos[1], 
					selectedTypes);
		}
	}
	
	/**
	 * The adapter constructor loads mSelectedTypes from the database and checkbox clicks edit that
	 * array. OK stores it, Cancel closes without storing, and Clear all replaces it with an
	 * all-false array.
	 */
	public final void createGPlacesTypesListDialog(List<String> types){
		mTypesDialog = new Dialog(mActivity);	
		mTypesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mTypesDialog.setContentView(R.layout.places_types_list_dialog);
		mTypesDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		final ListView listView = (ListView)mTypesDialog.findViewById(R.id.listView1);
		
		Log.d("TravelPlanner", "createGPlacesTypesListDialog()--> "
				+ types.size());
		final PlacesTypesAdapter placesAdapter = 
				new PlacesTypesAdapter(mActivity, R.layout.places_type_dialog_item, types);
		listView.setAdapter(placesAdapter);
		Button okBtn = (Button)mTypesDialog.findViewById(R.id.OkBtn);
		Button cancelBtn = (Button)mTypesDialog.findViewById(R.id.CancelBtn);
		Button clearAllBtn = (Button)mTypesDialog.findViewById(R.id.clearAllBtn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTypesDialog.dismiss();
				mDbManager.setSelectedTypes(mSelectedTypes);
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTypesDialog.dismiss();
				// Detaching the adapter on cancel drops the rows; the edited array stays in memory
				// until the next dialog's adapter reloads it.
				listView.setAdapter(null);
			}
		});
		clearAllBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				placesAdapter.notifyDataSetChanged();
				placesAdapter.notifyDataSetInvalidated();
				placesAdapter.deselectAllTypes();
			}
		});
		mTypesDialog.show();
	}
	
	/**
	 * Inner class so it can read and replace the fragment's mSelectedTypes and mDbManager.
	 */
	public class PlacesTypesAdapter extends ArrayAdapter<String>{
		
		private Context mContext;
		private List<String> mTypes;

		public PlacesTypesAdapter(Context context, int textViewResourceId, List<String> types) {
			super(context, textViewResourceId, types);
			mContext = context;
			mTypes = types;
			
			// Reloads the stored selection every time the dialog is built, discarding unsaved
			// edits from an earlier dialog.
			mSelectedTypes = mDbManager.getSelectedTypes();
		}
		
		public void deselectAllTypes(){
			// The new array is sized to the full type table, not to the list passed to the
			// adapter.
			mSelectedTypes = new boolean[Constants.GooglePlacesTypes.types.length];
			for (int i = 0; i < mSelectedTypes.length; i++) {
				mSelectedTypes[i] = false;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so checkbox state and listener are set again on every bind.
			if (convertView == null) {
				LayoutInflater inflater = ((LayoutInflater)mContext.getSystemService
						(Context.LAYOUT_INFLATER_SERVICE));
				convertView = inflater.inflate(
				        R.layout.places_type_dialog_item, parent, false);
			}
			TextView textView = (TextView)convertView.findViewById(R.id.placeTv);
			textView.setText(mTypes.get(position));
			CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkBox1);
			// mSelectedTypes must have at least as many entries as the list has rows, or this
			// index throws.
			if(mSelectedTypes[position]){
				checkBox.setChecked(true);
			}else{
				checkBox.setChecked(false);
			}
			// The position is stored as a tag because the row view, and so the checkbox, may later
			// be bound to another position.
			checkBox.setTag(position);
			checkBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox)v;
					int pos = (Integer)(cb.getTag());
					mSelectedTypes[pos] = cb.isChecked();
				}
			});
			
			return convertView;
		}
		
	}
	
	/**
	 * Shows the indeterminate dialog while the Wikipedia request runs; every end path clears the
	 * flag and closes the dialog before showing a toast.
	 */
	private class WikiProgressListenerClass implements WikipediaDataSource.WikiProgressListener{

		@Override
		public void onStart() {
			mWikiDownloadOn = true;
			createIndetProgressDialog(getResources().getString(R.string.download_data_label));
		}

		@Override
		public void onEnd(List<WikiMarker> wikiMarkers) {
			mWikiDownloadOn = false;
			closeIndetProgressDialog();
			Toast.makeText(mActivity, 
					(wikiMarkers.size() + " " + getResources().getString(R.string.found_elements_label)), 
					Toast.LENGTH_SHORT).show();
			Log.d("WikiProgressListenerClass", "onEnd()--> # wiki markers: "
					+ wikiMarkers.size());
			// Drawing happens after the toast; an empty list shows "0" and leaves the old markers.
			drawWikiMarkers(wikiMarkers);
		}

		@Override
		public void onError() {
			mWikiDownloadOn = false;
			closeIndetProgressDialog();
			Toast.makeText(mActivity, getResources().getString(R.string.operation_error_toast), Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onNotFound() {
			mWikiDownloadOn = false;
			closeIndetProgressDialog();
			Toast.makeText(mActivity, getResources().getString(R.string.no_results_found_label), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Uses the horizontal dialog with max 10; onUpdate sets the progress to the value the source
	 * reports.
	 */
	private class FlickrProgressListenerClass implements FlickrDataSource.FlickrProgressListener{
		
		@Override
		public void onStart() {
			mFlickrDownloadOn = true;
			createProgressDialog(getResources().getString(R.string.download_data_label), 10);
		}
		
		@Override
		public void onUpdate(int size) {
			updateProgressDialog(size);
		}
		
		@Override
		public void onEnd(List<FlickrPhoto> flickrPhotos, int size) {
			mFlickrDownloadOn = false;
			closeProgressDialog();
			// The count shown is the size argument, not the list length.
			Toast.makeText(mActivity, 
					(size + " " + getResources().getString(R.string.found_elements_label)),
					Toast.LENGTH_SHORT).show();
			drawFlickrPhotos(flickrPhotos);
		}
		
		@Override
		public void onError() {
			
		}
		
		@Override
		public void onNotFound() {
			mFlickrDownloadOn = false;
			closeProgressDialog();
			Toast.makeText(mActivity, getResources().getString(R.string.no_results_found_label), 
					Toast.LENGTH_SHORT).show();
		}
		
		
	}
	
	/**
	 * Same handling as the Wikipedia listener; the count shown is the result argument.
	 */
	private class GplacesProgressListenerClass implements GPlacesDataSource.GplacesProgressListener{
		
		@Override
		public void onStart() {
			mGplacesDownloadOn = true;
			createIndetProgressDialog(getResources().getString(R.string.download_data_label));
		}
		
		@Override
		public void onEnd(List<GooglePlacesItem> gPlacesItems, int result) {
			mGplacesDownloadOn = false;
			closeIndetProgressDialog();
			Toast.makeText(mActivity, 
					(result + " " + getResources().getString(R.string.found_elements_label)),
					Toast.LENGTH_SHORT).show();
			drawGplacesItems(gPlacesItems);
		}
		
		@Override
		public void onError() {
			mGplacesDownloadOn = false;
			closeIndetProgressDialog();
			Toast.makeText(mActivity, getResources().getString(R.string.operation_error_toast), Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onNotFound() {
			mGplacesDownloadOn = false;
			closeIndetProgressDialog();
			Toast.makeText(mActivity, getResources().getString(R.string.no_results_found_label), 
					Toast.LENGTH_SHORT).show();
		}
		
		
	}
	
	/**
	 * Skipped while a dialog is already showing. Creation is posted to the UI thread and skipped
	 * if the activity is finishing. The dialog is cancelable, and cancelling only shows a toast.
	 */
	private void createIndetProgressDialog(final String msg){
		if(mIndetProgressDialog == null || !mIndetProgressDialog.isShowing()){
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(!mActivity.isFinishing()){
						mIndetProgressDialog = 
								ProgressDialog.show(mActivity, null, msg, true, true);
						mIndetProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								Toast.makeText(mActivity, 
										getResources().getString(R.string.operation_canceled_toast), 
										Toast.LENGTH_SHORT).show();
							}
						});
						mIndetProgressDialog.show();
					}
				}
			});
			
		}
	}
	
	/**
	 * Nulling the field lets the next create call build a fresh dialog.
	 */
	private void closeIndetProgressDialog() {
		if (mIndetProgressDialog != null && mIndetProgressDialog.isShowing()) {
			mIndetProgressDialog.dismiss();
		}
		mIndetProgressDialog = null;
	}
	
	/**
	 * A horizontal, non-cancelable bar from 0 to max, posted to the UI thread and skipped if one
	 * is already showing.
	 */
	private void createProgressDialog(final String msg, final int max){
		if(mProgressDialog == null || !mProgressDialog.isShowing()){
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(!mActivity.isFinishing()){
						mProgressDialog = new ProgressDialog(mActivity);
				        mProgressDialog.setProgress(0);
				        mProgressDialog.setMax(max);
				        mProgressDialog.setTitle(getResources().getString(R.string.app_name));
				        mProgressDialog.setCancelable(false);
				        mProgressDialog.setMessage(msg);
				        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				        mProgressDialog.setIcon(R.drawable.ic_launcher);
				        mProgressDialog.show();
					}
				}
			});
			
		}
	}
	
	/**
	 * Updates are ignored when no dialog is showing, such as before the posted creation has run.
	 */
	private void updateProgressDialog(int value){
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.setProgress(value);
		}
	}
	
	private void closeProgressDialog(){
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
	}
	
	/**
	 * Opens a dialog that names and saves the map centre as a user POI of type 1.
	 */
	private void confirmPoiSavingDialog(){
		final Dialog poiSaveDialog = new Dialog(mActivity);
		poiSaveDialog.setContentView(R.layout.dialog_create_poi_layout);
		poiSaveDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		poiSaveDialog.setTitle(R.string.create_poi_label);
		final EditText nameEt = (EditText)poiSaveDialog.findViewById(R.id.nameEt);
		final TextView remCharsTv = (TextView)poiSaveDialog.findViewById(R.id.remCharsTv);
		final EditText descrEt = (EditText)poiSaveDialog.findViewById(R.id.descriptionEt);
		Button saveBtn = (Button)poiSaveDialog.findViewById(R.id.saveBtn);
		Button cancelBtn = (Button)poiSaveDialog.findViewById(R.id.cancelBtn);
		remCharsTv.setText("100 " + getResources().getString(R.string.remaining_chars));
		descrEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Counts down from 100: after 37 characters the label reads "63" followed by the
				// remaining-chars text.
				remCharsTv.setText(String.valueOf(100 - s.length()) 
						+ " " + getResources().getString(R.string.remaining_chars));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String title = nameEt.getText().toString();
				String descr = descrEt.getText().toString();
				// A title is required; the description may be empty.
				if(title.length() > 0){
					poiSaveDialog.dismiss();
					showPlaceMarker(false);
					// The POI is placed at mPOILatLng, the centre from the last camera change, and
					// timestamped with the current time.
					POI poi = new POI(mTravel.mId, 1, System.currentTimeMillis(), 
							mTravel.mName, title, mPOILatLng.latitude, mPOILatLng.longitude);
					poi.mDescription = descr;
					poi.mId = mDbManager.savePOI(poi);
					// savePOI's returned id is taken as success when positive; only then is the
					// marker added, with -1 so no search result is removed.
					if(poi.mId > 0){
						Toast.makeText(mActivity, R.string.poi_saved_label, Toast.LENGTH_LONG).show();
						addPoiToMap(poi, -1, -1);
					}else{
						Toast.makeText(mActivity, R.string.saving_error_label, Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(mActivity, 
						mActivity.getResources().getString(R.string.poi_name_not_available_error), 
						Toast.LENGTH_SHORT).show();
				}
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				poiSaveDialog.dismiss();
			}
		});
		poiSaveDialog.show();
	}
	
	/**
	 * Asks before deleting the POI with this id. On OK it deletes it in the database, reloads the
	 * list and redraws through displaySavedPOIs, which also clears search results from the map and
	 * reframes the camera.
	 */
	public void confirmDeleteDialog(final double id){
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.app_name);
		builder.setMessage(getResources().getString(R.string.alert_delete_generic));
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						mDbManager.deletePOI(id);
						if(mPoiList != null){
							mPoiList.clear();
							mPoiList = null;
						}
						mPoiList = mDbManager.loadPOIs(mTravel.mId);
						Log.d("OnClickListener", "onClick()--> # poi: " + mPoiList.size());
						displaySavedPOIs();
					}
				}
				)
				.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}
	
}
