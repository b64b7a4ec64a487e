/*
 * Shows one travel day's recorded GPS track on a Google map, with live additions and an optional
 * grey "ghost track" with cluster markers. On resume, loadTrack picks the current day from the
 * hosting activity, resets the statistics and starts LoadTrackTask. That task pages GPS locations
 * out of the database, draws them as polylines split at time gaps, adds milestone markers and fits
 * the camera to the drawn points. While resumed, a handler runnable samples Utils.mLastGpsLocation
 * every second for speed and altitude, and drawSegment extends today's track one segment per new
 * fix. The checkbox, showGhostTrack and hideGhostTrack all route through drawGhostTrack and
 * removeGhostTrackFromMap, which share the cluster manager, mItemsList and mGhostTrack, while
 * captureScreen stamps details on a map snapshot and hands a JPEG path to the activity.
 */
package smart.travel.notes.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import smart.travel.notes.Track;
import smart.travel.notes.TravelControlPanel;
import smart.travel.notes.model.Day;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.GhostTrackLocation;
import smart.travel.notes.model.GpsLocation;
import smart.travel.notes.model.MarkerClusterItem;
import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class TrackMapFragment extends MapFragment{

	private static final String TAG = "TrackMapFragment";
	private static final String TAG_OICCR = "OnClusterItemClickListener";
	private static final String TAG_OCCR = "OnClusterClickListener";
	private static final String TAG_GTTASK = "GhostTrackTask";
	private static final String TAG_LTTASK = "LoadTrackTask";
	private static final String TAG_MLS = "MyLocationSource";
	private static final String TAG_GTOCCL = "GhostTrackOnCheckedChangeListener";
	
	/**
	 * Request codes compared against the shareOn argument of captureScreen; 10 selects the
	 * Facebook dialog, 11 Twitter, and any other value, including 12, the e-mail dialog.
	 */
	private final int SHARE_ON_FACEBOOK = 10;
	private final int SHARE_ON_TWITTER = 11;
	private final int SEND_EMAIL = 12;
	
	public int MILESTONE_TRACK_DISTANCE_KM = -1; // milestone distance; a "milestone" is a "special marker" joined to a track; it marks the travelled km.
	
	/**
	 * Hosting activity, cast once in onCreate; it supplies the days list, current day index,
	 * travel, database manager and the tracking-service controls.
	 */
	private TravelControlPanel mActivity;
	private GoogleMap mGoogleMap;
	private float mZoom;
	
	/**
	 * Speed and altitude as last sampled by mSpeedRunnable or the loader; read through
	 * getTrackStatistics.
	 */
	private double mSpeed;
	private double mAltitude;
	/**
	 * Track length in metres, summed from Location.distanceTo between adjacent fixes by
	 * LoadTrackTask and drawSegment; loadTrack resets it to 0, and it is divided by 1000 for
	 * milestones.
	 */
	private double mTrackDistance;
	
	/**
	 * Track polyline colour, read from resources in onCreate; GhostTrackTask uses its own grey
	 * field of the same name instead.
	 */
	private int mColor;
	private Day mDay;
	private double mTravelId;
	/**
	 * True when mDay's date equals the device's current date; it gates the my-location layer and
	 * drawSegment.
	 */
	private boolean mIsToday;
	/**
	 * Previous live fix handled by drawSegment, used as the start of the next live segment.
	 */
	private GpsLocation mPrevGpsLocation;
	
	private Button mStartBtn;
	private TextView mRecTimeTv;
	private TextView mGpsAlertTv;
	private LinearLayout mGpsControlsLayout;
	
	private CheckBox mShowGhostTrackCb;
	
	private ImageView mExpandIv;
	
	private LoadTrackTask mLoadTrackTask;
	
	/**
	 * Listener the map hands to MyLocationSource.activate; it is null while the location layer is
	 * deactivated, so drawSegment checks it before forwarding a fix.
	 */
	private LocationSource.OnLocationChangedListener mLocChangeListener;
	private DbManager mDbManager;
	private Handler mHandler;
	/**
	 * Set in onResume and cleared in onPause; the posted drawing work of both tasks is skipped
	 * while false.
	 */
	private boolean mIsResumed;
	
	private ProgressDialog mIndetProgressDialog;
	
	private ClusterManager<MarkerClusterItem> mClusterManager;
	private MyLocationSource mLocationSource;
	/**
	 * Cluster item most recently tapped, stored so CustomInfoWindowAdapter can fill the info
	 * window with its title.
	 */
	private MarkerClusterItem mClickedItem;
	/**
	 * Ghost-track point items currently handed to the cluster manager; filled by GhostTrackTask
	 * and emptied by removeGhostTrackFromMap.
	 */
	private List<MarkerClusterItem> mItemsList;
	
	/**
	 * Polylines of the ghost track currently on the map, kept so they can be removed one by one
	 * without clearing the recorded track.
	 */
	private List<Polyline> mGhostTrack = null;
	
	/**
	 * Toggles the GPS controls panel; the arrow icon points up when the panel is hidden and down
	 * when it is shown.
	 */
	private View.OnClickListener mExpandOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mGpsControlsLayout.isShown()) {
				mExpandIv.setImageResource(R.drawable.expand_up);
				mGpsControlsLayout.setVisibility(View.GONE);
			} 
			else {
				mExpandIv.setImageResource(R.drawable.collapse_down);
				mGpsControlsLayout.setVisibility(View.VISIBLE);
			}
		}
	};
	


	public TrackMapFragment() {
	}

	/**
	 * The travel id is stored in the arguments bundle under "travel_id", so it survives fragment
	 * recreation; onCreateView reads it back.
	 */
	public static TrackMapFragment newInstance(final double travelId) {
		Log.d(TAG, "newInstance()");
		TrackMapFragment newFragment = new TrackMapFragment();
		final Bundle argsBundle = new Bundle();
		argsBundle.putDouble("travel_id", travelId);
		newFragment.setArguments(argsBundle);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// The fragment must be attached to a TravelControlPanel, otherwise this cast throws.
		mActivity = (TravelControlPanel) getActivity();
		mDbManager = DbManager.getInstance(mActivity);
		mDbManager.openDb();
		
		mZoom = 15;
		mColor = getActivity().getResources().getColor(R.color.pantone_blue_curacao);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");
		
		mTravelId = getArguments().getDouble("travel_id");
		Typeface font = Typeface.createFromAsset(mActivity.getAssets(), "DS-DIGI.TTF");
		
		// The map view from MapFragment is wrapped in a RelativeLayout so the alert, GPS controls
		// and checkbox can be layered over it; children added later are drawn on top.
		View mapView = super.onCreateView(inflater, container, savedInstanceState);
		
		RelativeLayout view = new RelativeLayout(getActivity());
		
		mShowGhostTrackCb = new CheckBox(mActivity);
		mShowGhostTrackCb.setText(mActivity.getResources().getString(R.string.show_ghost_track));
		mShowGhostTrackCb.setChecked(false);
		mShowGhostTrackCb.setTextColor(Color.BLACK);
		mShowGhostTrackCb.setShadowLayer(1, 1, 1, Color.BLACK);
		mShowGhostTrackCb.setOnCheckedChangeListener(mGhostTrackOnCheckedChangeListener);
		RelativeLayout.LayoutParams cbLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		cbLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		cbLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		cbLp.setMargins(10, 10, 10, 10);
		
		LinearLayout gpsLayout = (LinearLayout) inflater.inflate(R.layout.gps_controls_layout, null);
		mGpsControlsLayout = (LinearLayout) gpsLayout.findViewById(R.id.gpsControlsLayout);
		mExpandIv = (ImageView) gpsLayout.findViewById(R.id.expandIv);
		mExpandIv.setOnClickListener(mExpandOnClickListener);
		
		mStartBtn = (Button) gpsLayout.findViewById(R.id.startBtn);
		mStartBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The activity returns the new tracking state, and the button shows stop while
				// tracking runs and play otherwise.
				boolean isStarted = mActivity.startStopGpsTrackingService();
				if (isStarted)
					mStartBtn.setBackgroundResource(R.drawable.stop_button);
				else
					mStartBtn.setBackgroundResource(R.drawable.play_button);
			}
		});
		// Restores the stop look when tracking was already running before this view was built.
		if (mActivity.isGpsTrackingServiceEnabled())
			mStartBtn.setBackgroundResource(R.drawable.stop_button);
		
		mRecTimeTv = (TextView) gpsLayout.findViewById(R.id.recTimeTv);
		mRecTimeTv.setTypeface(font);
		
		mGpsAlertTv = new TextView(mActivity);
		mGpsAlertTv.setBackgroundColor(mActivity.getResources().getColor(R.color.transp_orange));
		mGpsAlertTv.setPadding(3, 3, 3, 3);
		mGpsAlertTv.setShadowLayer(2, 1, 1, mActivity.getResources().getColor(R.color.black_solid));
		mGpsAlertTv.setTextColor(mActivity.getResources().getColor(R.color.dark_green));
		mGpsAlertTv.setTextSize(20);
		mGpsAlertTv.setText(mActivity.getResources().getString(R.string.gps_alert_label));
		mGpsAlertTv.setVisibility(View.GONE);
		// Tapping the alert opens the system location settings so GPS can be switched on.
		mGpsAlertTv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(callGPSSettingIntent);
			}
		});
		
		view.addView(mapView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		RelativeLayout.LayoutParams gpsLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		gpsLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		view.addView(mGpsAlertTv, gpsLp);
		
		RelativeLayout.LayoutParams gpsRecLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		gpsRecLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		view.addView(gpsLayout, gpsRecLp);
		
		// Added last so the checkbox stays above the map and the top alert bar.
		view.addView(mShowGhostTrackCb, cbLp);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		mLocationSource = new MyLocationSource();
		
		// Maps the stored preference index to a milestone spacing in km: 0 disables milestones
		// with -1, and 1 to 4 give 2, 5, 15 and 30 km; any other index leaves the current value
		// unchanged.
		int milestoneDistIndex = Utils.getMilestoneDistIndex(mActivity.getApplicationContext());
		switch (milestoneDistIndex) {
			case 0: // none
				MILESTONE_TRACK_DISTANCE_KM = -1;
				break;
			case 1: // 2 km.
				MILESTONE_TRACK_DISTANCE_KM = 2;
				break;
			case 2: // 5 km.
				MILESTONE_TRACK_DISTANCE_KM = 5;
				break;
			case 3: // 15 km.
				MILESTONE_TRACK_DISTANCE_KM = 15;
				break;
			case 4: // 30 km.
				MILESTONE_TRACK_DISTANCE_KM = 30;
				break;

			default:
		}
		
		// The map must be set up here, before onResume, because loadTrack and isToday use
		// mGoogleMap, the cluster manager and mLocationSource.
		setUpMap();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Log.d(TAG, "onResume()");
		mIsResumed = true;
		
		// A new handler is created on each resume; onPause removes the runnable and nulls the
		// handler, which also stops the runnable from rescheduling itself.
		mHandler = new Handler();
		mHandler.postDelayed(mSpeedRunnable, 1000);
		
		// Reloads the full track for the current day each time the fragment is resumed.
		loadTrack(mTravelId);
		isToday();
		mGoogleMap.setMyLocationEnabled(mIsToday);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		Log.d(TAG, "onPause()");
		mIsResumed = false;
		
		mHandler.removeCallbacks(mSpeedRunnable);
		mHandler = null;
		
		mGoogleMap.setMyLocationEnabled(mIsToday);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		Log.d(TAG, "onStop()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stopping a running loader also clears the map through cancelTask.
		if (mLoadTrackTask != null ) {
			mLoadTrackTask.cancelTask();
			mLoadTrackTask = null;
		}
		
		closeIndetProgressDialog();
	}
	
	public void clearMap() {
		Log.d(TAG, "clearMap()");
		
		if (mGoogleMap != null)
			mGoogleMap.clear();
	}
	
	/**
	 * Sets mIsToday by comparing mDay.mDate, as day, month and year, with Calendar's values, whose
	 * month is zero-based, so mDate must use the same order and month base. With no day selected
	 * nothing changes. It also installs mLocationSource, so the my-location dot moves only with
	 * fixes pushed by drawSegment.
	 */
	private void isToday() {
		Calendar todayCal = Calendar.getInstance(Locale.getDefault());
		
		int day = todayCal.get(Calendar.DAY_OF_MONTH);
		int month = todayCal.get(Calendar.MONTH);
		int year = todayCal.get(Calendar.YEAR);
		
		int[] today = { day, month, year };
		
		if (mDay != null) {
			if (mDay.mDate[0] == today[0] && mDay.mDate[1] == today[1] && mDay.mDate[2] == today[2])
				mIsToday = true;
			else
				mIsToday = false;
			
			mGoogleMap.setLocationSource(mLocationSource);
			mGoogleMap.setMyLocationEnabled(mIsToday);
		}
	}
	
	/**
	 * Returns speed, track distance in metres and altitude, in that order.
	 */
	public double[] getTrackStatistics() {
		
		double[] trackStats = { mSpeed, mTrackDistance, mAltitude };
		
		return trackStats;
	}
	
	/**
	 * Location source for the map's my-location layer; it only stores the listener, and
	 * drawSegment pushes each new fix into it.
	 */
	public class MyLocationSource implements LocationSource {
		public void activate(LocationSource.OnLocationChangedListener listener) {
			mLocChangeListener = listener;
			Log.d(TAG_MLS, "activate()");
		}
		
		public void deactivate() {
			mLocChangeListener = null;
			Log.d(TAG_MLS, "deactivate()");
		}
	}
	
	/**
	 * getMap can return null while the map is not ready; then nothing is configured and the
	 * cluster manager stays null.
	 */
	private void setUpMap() {
		mGoogleMap = getMap();
		
		if (mGoogleMap != null) {
			try {
				MapsInitializer.initialize(getActivity().getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			int mapType = Utils.getMapType(getActivity().getApplicationContext());
			
			switch (mapType) {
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
			}
			mGoogleMap.getUiSettings().setCompassEnabled(true);
			
			// enables the zoom buttons
			mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
			
			// The cluster manager receives camera changes and marker clicks, so it can re-cluster
			// on zoom and dispatch taps to the listeners below; its marker collection gets the
			// custom info window.
			mClusterManager = new ClusterManager<MarkerClusterItem>(mActivity, mGoogleMap);
			mItemsList = new ArrayList<MarkerClusterItem>();
			
			mGoogleMap.setOnCameraChangeListener(mClusterManager);
			mGoogleMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
			mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new CustomInfoWindowAdapter());
			mGoogleMap.setOnMarkerClickListener(mClusterManager);
			
			mClusterManager.setOnClusterItemClickListener(mOnClusterItemClickListener);
			mClusterManager.setOnClusterClickListener(mOnClusterClickListener);
		}
		else
			Log.d(TAG, "setUpMap()--> map vale null!!");
	}
	
	/**
	 * Runs once a second while resumed. Speed is taken only when the newest fix arrived 1 to 1299
	 * ms after the fix seen on the previous tick. For example, fixes at 5000 and 6000 ms give a
	 * 1000 ms gap and update mSpeed; with no new fix the gap is 0 and the old speed stays.
	 * Altitude is copied from any available fix.
	 */
	private Runnable mSpeedRunnable = new Runnable() {
		private GpsLocation prevGpsLocation;
		
		public void run() {
			if (prevGpsLocation != null && Utils.mLastGpsLocation != null) {
				if (Utils.mLastGpsLocation.getTime() - prevGpsLocation.getTime() > 0 && Utils.mLastGpsLocation.getTime() - prevGpsLocation.getTime() < 1300)
					mSpeed = Utils.mLastGpsLocation.getSpeed();
			}
			if (Utils.mLastGpsLocation != null)
				mAltitude = Utils.mLastGpsLocation.getAltitude();
			
			// Remembers this tick's fix, which may be null, for the next comparison.
			prevGpsLocation = Utils.mLastGpsLocation;
			
			if (mHandler != null)
				mHandler.postDelayed(mSpeedRunnable, 1000);
		}
	};
	
	/**
	 * Records the tapped item for the info window; returning false lets the default marker
	 * handling run and show the info window.
	 */
	private ClusterManager.OnClusterItemClickListener<MarkerClusterItem> mOnClusterItemClickListener = new ClusterManager.OnClusterItemClickListener<MarkerClusterItem> () {

		@Override
		public boolean onClusterItemClick(MarkerClusterItem item) {
			Log.d(TAG_OICCR, "onClusterItemClick()");
			mClickedItem = item;
			return false;
		}
	};
	
	/**
	 * Zooms in one level from the current zoom, e.g. from 14.0 to 15.0; returning false lets the
	 * default click handling run as well.
	 */
	private ClusterManager.OnClusterClickListener<MarkerClusterItem> mOnClusterClickListener = new ClusterManager.OnClusterClickListener<MarkerClusterItem> () {

		@Override
		public boolean onClusterClick(Cluster<MarkerClusterItem> cluster) {
			float actualZoom = mGoogleMap.getCameraPosition().zoom;
			Log.d(TAG_OCCR, "onClusterClick()--> zoom attuale: " + actualZoom);
			
			actualZoom = actualZoom + 1;
			
			mGoogleMap.moveCamera(CameraUpdateFactory.zoomTo(actualZoom));
			
			return false;
		}
	};
	
	/**
	 * Returning null from getInfoWindow keeps the default frame and fills it with getInfoContents.
	 * That method inflates a fresh layout on each call, showing the clicked item's title and the
	 * marker badge with the snippet hidden; with no clicked item the layout is returned unfilled.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private View mContainer;
		private LayoutInflater mInflater = 
				(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public CustomInfoWindowAdapter() {
		}
		
		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			mContainer = mInflater.inflate(R.layout.custom_info_contents, null);
			View view = mContainer;
			if (mClickedItem != null) {
				// format title
				TextView titleTv = ((TextView)mContainer.findViewById(R.id.titleTv));
				titleTv.setText(mClickedItem.getTitle());
				// format snippet
				TextView snippetTv = ((TextView)mContainer.findViewById(R.id.snippetTv));
				snippetTv.setVisibility(View.GONE);
				
				((ImageView) mContainer.findViewById(R.id.badge)).setImageResource(R.drawable.marker);
				view = mContainer;
			}
			return view;
		}
		
	}
	
	/**
	 * Does nothing when the activity has no days, and a current day index equal to the list size
	 * falls back to the first day. Statistics are reset, and any earlier loader is cancelled and
	 * the map cleared, before a new LoadTrackTask starts. If the checkbox is ticked, the ghost
	 * track is redrawn first.
	 */
	public void loadTrack(final double travelId) {
		Log.d(TAG, "loadTrack()");
		
		mTravelId = travelId;
		
		if (mActivity.getDaysList().size() != 0) {
			if (mActivity.getCurrentDayIndex() == mActivity.getDaysList().size()) 
				mDay = mActivity.getDaysList().get(0);
			else
				mDay = mActivity.getDaysList().get(mActivity.getCurrentDayIndex());
			
			mTrackDistance = 0;
			mSpeed = 0;
			mAltitude = 0;
			isToday();
			
			if (mLoadTrackTask != null) {
				mLoadTrackTask.cancelTask();
				mLoadTrackTask = null;
			}
			if (mGoogleMap != null)
				mGoogleMap.clear();
			if (mShowGhostTrackCb != null && mShowGhostTrackCb.isChecked())
				drawGhostTrack();
			
			mLoadTrackTask = new LoadTrackTask();
			mLoadTrackTask.execute(mTravelId);
		}
	}
	
	/**
	 * Pages the day's GPS locations out of the database in the background and draws each page; the
	 * bounds builder and counters persist across pages so the camera can fit the whole track at
	 * the end.
	 */
	private class LoadTrackTask extends AsyncTask<Double, GpsLocation, LatLng> {

		/**
		 * Passed to DbManager.loadTrack with the sampling value and the running base limit on each
		 * page request.
		 */
		private final int OFFSET = 16384;
		private final int SAMPLE_VALUE = 2;

		/**
		 * Cleared by cancelTask and checked by the paging loop between pages, since cancel alone
		 * does not end the loop.
		 */
		private volatile boolean running = true;
		private List<LatLng> latLngList = null;
		LatLngBounds.Builder builder = null;
		/**
		 * Points added to builder; onPostExecute only builds bounds when this count is above zero.
		 */
		int includedPoints = 0;
		/**
		 * Last km value that received a milestone, so each multiple is marked once.
		 */
		int markerValue = 0;
		
		int distanceInt = 0;
		
		private int baseLimit = 0;

		public LoadTrackTask() {
			builder = new LatLngBounds.Builder();
		}
		
		/**
		 * Also clears the whole map, which removes anything this task or the ghost track had
		 * drawn.
		 */
		public void cancelTask() {
			running = false;
			cancel(true);
			
			clearMap();
			
			Log.d(TAG_LTTASK, "cancelTask()");
		}
		
		@Override
		protected void onPreExecute() {
			createIndetProgressDialog(getResources().getString(R.string.loading_track_label));
		}
		
		@Override
		protected LatLng doInBackground(Double... params) {
			
			LatLng lastLatLng = null;
			GpsLocation[] locations = null;
			int size = 0;

			do {
				// Requests the next page starting at baseLimit, which then advances by size times
				// SAMPLE_VALUE; for example, a page of 100 locations moves it by 200. The loop
				// ends on a null or empty page, or after cancelTask.
				locations = mActivity.getDbManager().loadTrack(params[0], mDay.mDate, SAMPLE_VALUE, baseLimit, OFFSET);
				if (locations != null) {
					Log.d(TAG_LTTASK, "doInBackground()--> # locations: " + locations.length);
					
					size = locations.length;
					baseLimit += size * SAMPLE_VALUE;
					
					// A single-location page cannot form a segment, so it only advances the limit.
					if (size > 1) {
						lastLatLng = new LatLng(locations[size - 1].getLatitude(), locations[size - 1].getLongitude());
						// Called directly from the background thread; the override below posts its
						// drawing to the UI thread itself.
						onProgressUpdate(locations);
					}
				}
				else
					size = 0;
			} while (size > 0 && running);

			return lastLatLng;
		}
		
		/**
		 * Splits a page into runs of fixes less than 20 s apart and draws each run of more than
		 * two points as a polyline of width 5. latLngList is cleared per page, so a run does not
		 * continue into the next page. Distance is added per adjacent pair and milestones are
		 * drawn along the way. Everything is skipped while paused or when the activity is gone.
		 */
		@Override
		protected void onProgressUpdate(final GpsLocation... locations) {
			
			if (mIsResumed && getActivity() != null && !getActivity().isFinishing()) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							if (locations != null) {
								boolean toBeDrawn = false;
								int size = locations.length;
								Log.d(TAG_LTTASK, "onProgressUpdate()--> # punti: " + size + " valore track distance: " + mTrackDistance);
								
								if (latLngList == null)
									latLngList = new ArrayList<LatLng>();
								latLngList.clear();
								
								for (int i = 0; i < size; i++) {
									if (i > 0) {
										if (locations[i].getTime() - locations[i-1].getTime() < 20000) { // points are adjacent if their time gap is lower than 20 sec.
											// The first adjacent pair also adds the page's first
											// point, which the loop otherwise never adds.
											if (i == 1) {
												LatLng newLatLng = new LatLng(locations[i-1].getLatitude(), locations[i-1].getLongitude());
												latLngList.add(newLatLng);
												builder.include(newLatLng);
												includedPoints++;
											}
											
											LatLng newLatLng = new LatLng(locations[i].getLatitude(), locations[i].getLongitude());
											latLngList.add(newLatLng);
											builder.include(newLatLng);
											includedPoints++;
											
											toBeDrawn = true;
											mTrackDistance += locations[i-1].distanceTo(locations[i]);
											distanceInt = (int) (mTrackDistance / 1000);
											// A milestone is drawn when the whole-km distance is a
											// multiple of the spacing and above the last marked
											// value. With 5 km spacing, 5.3 km gives distanceInt
											// 5, 5 % 5 == 0 and 5 > 0, so one marker is drawn and
											// markerValue becomes 5; 7 km draws nothing, and 10 km
											// draws the next one.
											if (MILESTONE_TRACK_DISTANCE_KM != -1 && distanceInt % MILESTONE_TRACK_DISTANCE_KM == 0 && distanceInt > markerValue) {
												Log.d(TAG_LTTASK, "onProgressUpdate()--> disegno pietra miliare - distanceInt: " + distanceInt);
												String gText = String.valueOf(distanceInt);
												Bitmap milestone = BitmapFactory.decodeResource(getResources(), R.drawable.milestone);
												// The resource is decoded as an immutable bitmap, so
												// a mutable ARGB copy is made before the Canvas
												// draws the km number on it.
												milestone = milestone.copy(Bitmap.Config.ARGB_8888, true);
												
												// scaling factor for fonts
												float scale = getResources().getDisplayMetrics().density;
												
												Canvas canvas = new Canvas(milestone);
												Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
												paint.setColor(Color.rgb(61, 61, 61));
												// text size in pixels
												paint.setTextSize((int) (16 * scale));
												// text shadow
												paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
												
												Rect bounds = new Rect();
												paint.getTextBounds(gText, 0, gText.length(), bounds);
												// Centers the text: x leaves equal margins on both
												// sides, and y puts the baseline half the text
												// height below the middle.
												int x = (milestone.getWidth() - bounds.width()) / 2;
												int y = (milestone.getHeight() + bounds.height()) / 2;
												
												canvas.drawText(gText, x, y, paint);
												mGoogleMap.addMarker(new MarkerOptions()
														.position(new LatLng(locations[i].getLatitude(), locations[i].getLongitude()))
														.title(String.valueOf(distanceInt) + " km")
														.snippet(Utils.getFormattedHourFromTs(locations[i].getTime(), true))
														.icon(BitmapDescriptorFactory.fromBitmap(milestone)));
												
												markerValue = distanceInt;
											}
										}
										else { // one of the points in the list is not adjacent to the previous or the next
											// A time gap of 20 s or more closes the current run,
											// which is drawn only when it holds more than two
											// points and is otherwise dropped.
											int pl = latLngList.size();
											if (pl > 2) {
												LatLng[] projection = new LatLng[pl];
												latLngList.toArray(projection);
												mGoogleMap.addPolyline(new PolylineOptions()
														.add(projection)
														.width(SAMPLE_VALUE * 2 + 1)
														.color(mColor));
											}
											latLngList.clear();
											toBeDrawn = false;
											// The point after the gap starts the next run.
											LatLng gapLatLng = new LatLng(locations[i].getLatitude(), locations[i].getLongitude());
											latLngList.add(gapLatLng);
											builder.include(gapLatLng);
											includedPoints++;
										}
									}
								}
								
								if (toBeDrawn) {
									int pl = latLngList.size();
									if (pl > 2) {
										LatLng[] projection = new LatLng[pl];
										latLngList.toArray(projection);
										mGoogleMap.addPolyline(new PolylineOptions()
												.add(projection)
												.width(SAMPLE_VALUE * 2 + 1)
												.color(mColor));
									}
									latLngList.clear();
								}
								// Altitude follows the last location of each page.
								mAltitude = locations[size - 1].getAltitude();
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
		
		/**
		 * Fits the camera to every point included across all pages with 20 px padding;
		 * LatLngBounds.Builder.build throws when no point was included, hence the count check.
		 */
		@Override
		protected void onPostExecute(LatLng velue) {
			closeIndetProgressDialog();
			
			if (includedPoints > 0) {
				LatLngBounds bounds = builder.build();
				mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
			}
		}
		
		@Override
		protected void onCancelled() {
			closeIndetProgressDialog();
		}
	}
	
	public void updateRecTimeTv(final String time) {
		mRecTimeTv.setText(time);
	}
	
	/**
	 * Takes a View visibility constant; the alert starts as GONE.
	 */
	public void setGpsAlertTvVisibility(int visibility) {
		mGpsAlertTv.setVisibility(visibility);
	}
	
	/**
	 * Live drawing runs for today only. When the previous and newest fixes are under 20 s apart,
	 * it joins them with a width-5 segment and adds their distance in metres; after a longer gap,
	 * only the start point moves on. The fix is then forwarded to the map's location listener so
	 * the my-location dot follows.
	 */
	public void drawSegment() {
		if (mIsToday && Utils.mLastGpsLocation != null) {
			Log.d(TAG, "drawSegment()");
			if (mPrevGpsLocation != null) {
				if (Utils.mLastGpsLocation.getTime() - mPrevGpsLocation.getTime() < 20000) {
					
					mGoogleMap.addPolyline(new PolylineOptions()
							.add(new LatLng(mPrevGpsLocation.getLatitude(), mPrevGpsLocation.getLongitude()))
							.add(new LatLng(Utils.mLastGpsLocation.getLatitude(), Utils.mLastGpsLocation.getLongitude()))
							.width(5)
							.color(mColor));
					
					mTrackDistance += Utils.mLastGpsLocation.distanceTo(mPrevGpsLocation);
				}
			}
			mPrevGpsLocation = Utils.mLastGpsLocation;
			
			if (mLocChangeListener != null)
				mLocChangeListener.onLocationChanged(Utils.mLastGpsLocation);
		}
	}
	
	/**
	 * Opens a dialog only when none is showing; the dialog is created on the UI thread and is not
	 * shown for a finishing activity.
	 */
	private void createIndetProgressDialog(final String message) {
		if (mIndetProgressDialog == null || !mIndetProgressDialog.isShowing()) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (!getActivity().isFinishing()) {
							mIndetProgressDialog = ProgressDialog.show(getActivity(), null, message, true, false);
							mIndetProgressDialog.show();
						}
					}
				});
			}
		}
	}
	
	private void closeIndetProgressDialog() {
		if (mIndetProgressDialog != null) {
			if (mIndetProgressDialog.isShowing()) {
				mIndetProgressDialog.dismiss();
			}
		}
		// Always nulled, so the next create call builds a new dialog.
		mIndetProgressDialog = null;
	}
	
	/*
	 * takes a screenshot of the current map displayed
	 * @param shareOn it tells to activity if it is called for "Share on Resource" or for "Send E-mail action"
	 */
	public void captureScreen(final int shareOn) {
		
		// snapshot is asynchronous. The callback stamps details on the image, writes it as a JPEG
		// at quality 90 into the temp directory and passes the file path to the matching share
		// dialog of the activity.
		GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
		    
			public void onSnapshotReady(Bitmap snapshot) {
				Log.d("SnapshotReadyCallback", "onSnapshotReady()");
		    	Bitmap bitmap = snapshot;
		        bitmap = drawDetailsOnBitmap(bitmap);

		        // the image is stored in jpeg format
		        String fileName = "MAP_SCREENSHOT_" + System.currentTimeMillis() + ".jpeg";
		        
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
					// The bitmap is recycled once its bytes are in the stream, so it must not be
					// used afterwards.
					bitmap.recycle();
					byte[] pictureData = baos.toByteArray();
					
					File tempFile = new File(Utils.getTempDir(), fileName);
					FileOutputStream fos = new FileOutputStream(tempFile);
					try {
						fos.write(pictureData);
						fos.flush();
					} finally {
						fos.close();
					}

					// Any shareOn value other than the Facebook and Twitter codes goes to e-mail.
					if (shareOn == SHARE_ON_FACEBOOK) {
						((Track) getActivity()).shareMapScreenshotOnFacebookDialog(tempFile.getAbsolutePath());
					}
					else if (shareOn == SHARE_ON_TWITTER) {
						((Track) getActivity()).shareMapScreenshotOnTwitterDialog(tempFile.getAbsolutePath());
					}
					else {
						((Track) getActivity()).sendEmailDialog(tempFile.getAbsolutePath());
					}

		        } 
				catch (FileNotFoundException e) {
		            e.printStackTrace();
					Toast.makeText(mActivity, getResources().getString(R.string.picture_save_error), Toast.LENGTH_SHORT).show();
		        } 
				catch (IOException e) {
		            e.printStackTrace();
					Toast.makeText(mActivity, getResources().getString(R.string.picture_save_error), Toast.LENGTH_SHORT).show();
		        }
		    }
		};
		mGoogleMap.snapshot(callback);
	}
	
	/**
	 * Draws onto the passed bitmap in place and returns the same object, so the bitmap must be
	 * mutable for the Canvas.
	 */
	public Bitmap drawDetailsOnBitmap(Bitmap bitmap) {
		
		Resources resources = getActivity().getResources();
		String appText = resources.getString(R.string.app_name);
		
    	// scaling factor for fonts
		float scale = resources.getDisplayMetrics().density;
    	
    	Canvas canvas = new Canvas(bitmap);
    	
    	// adding app logo
		Bitmap appIcon = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_launcher);
    	float appIconX = 5;
    	float appIconY = 5;
    	canvas.drawBitmap(appIcon, appIconX, appIconY, null);
    	
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	
    	// adding translucent rectangle at the bottom of the image
        paint.setTextAlign(Paint.Align.CENTER);
    	Rect bounds = new Rect();
		paint.getTextBounds(appText, 0, appText.length(), bounds);
		// Baseline for the app name, one text height above the bottom; the band reaches two more
		// text heights plus 5 px above it, with the bounds measured at the paint's default text
		// size.
		int y = bitmap.getHeight() - bounds.height();
		
		paint.setColor(resources.getColor(R.color.transp_grey_2));
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(0, y - (bounds.height() * 2) - 5, bitmap.getWidth(), bitmap.getHeight(), paint);
    	
    	// adding the application name
		paint.setColor(resources.getColor(R.color.pantone_silver_cloud));
		paint.setTextSize((int) (18 * scale));
		paint.setShadowLayer(1f, 0.5f, 0.5f, Color.BLUE);
		canvas.drawText(appText, bitmap.getWidth() / 2, y, paint);
		
    	// adding distance covered value, in km with one decimal
		int distanceInt = (int) mTrackDistance;
		// Converts metres to km with one decimal: 12345.6 m gives 12345, then 123.45, which rounds
		// to 123 and becomes 12.3 km.
		double distanceKm = distanceInt / 100.0;
		distanceKm = Math.round((float) distanceKm) / 10.0;
		String distanceText = distanceKm + " km";
        paint.setTextAlign(Paint.Align.LEFT);
		paint.getTextBounds(distanceText, 0, distanceText.length(), bounds);
		paint.setTextSize((int) (16 * scale));
		// Placed near the top right corner at baseline 25, about 10 px from the right edge.
		canvas.drawText(distanceText, bitmap.getWidth() - bounds.width() - 10, 25, paint);
		
		// adding date of taken track
		Rect bounds2 = new Rect();
		// Date of the displayed day, drawn under the distance and right-aligned like it; mDay must
		// already be set, which loadTrack does.
		String dateText = Utils.getFormattedShortDate(mDay.mDate, getActivity().getApplicationContext(), true);
		paint.getTextBounds(dateText, 0, dateText.length(), bounds2);
		paint.setTextSize((int) (16 * scale));
		canvas.drawText(dateText, bitmap.getWidth() - bounds2.width() - 10, bounds2.height() + 35, paint);
    	
    	return bitmap;
	}
	
	public void changeMapType(int mapType) {
		mGoogleMap.setMapType(mapType);
	}
	
	/**
	 * Acts only when the travel has a ghost track. If the box is already ticked, setChecked(true)
	 * would not fire the listener, so the track is redrawn directly; otherwise ticking the box
	 * draws it through the listener.
	 */
	public void showGhostTrack() {
		if (mDbManager.hasTravelGhostTrack(mActivity.getTravel().mId)) {
			if (mShowGhostTrackCb.isChecked())
				drawGhostTrack();
			else
				mShowGhostTrackCb.setChecked(true);
		}
	}
	
	/**
	 * Mirror of showGhostTrack: removes the track directly when the box is unticked; otherwise
	 * unticking it triggers removal through the listener.
	 */
	public void hideGhostTrack() {
		if (!mShowGhostTrackCb.isChecked()) {
			removeGhostTrackFromMap();
		}
		else
			mShowGhostTrackCb.setChecked(false);
	}
	
	/**
	 * Keeps the map in step with the checkbox, whether it is ticked by the user or by code.
	 */
	private CompoundButton.OnCheckedChangeListener mGhostTrackOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				Log.d(TAG_GTOCCL, "onCheckedChanged()--> disegno ghost track");
				drawGhostTrack();
			}
			else {
				Log.d(TAG_GTOCCL, "onCheckedChanged()--> rimuovo ghost track dalla mappa");
				removeGhostTrackFromMap();
			}
		}
	};
	
	/**
	 * Removes any ghost track first so repeated draws do not stack polylines or markers, then
	 * loads it for the activity's current travel.
	 */
	private void drawGhostTrack() {
		removeGhostTrackFromMap();
		new GhostTrackTask().execute(mActivity.getTravel().mId);
	}
	
	/**
	 * Loads ghost-track locations of type 1, drawn as grey polylines in batches of 100, and named
	 * points of type 0, shown as cluster markers once loading is done.
	 */
	private class GhostTrackTask extends AsyncTask<Double, LatLng, Void> {

		List<GhostTrackLocation> mTrackLocations = null;
		List<GhostTrackLocation> mTrackPoints = null;
		private int mColor;
		
		@Override
		protected Void doInBackground(Double... params) {
			// Grey for the ghost polylines, shadowing the fragment's track colour.
			mColor = 0xFF888888;
			
			// 1: track locations, 0: points
			mTrackLocations = mDbManager.loadGhostTrackLocations(params[0], 1);
			mTrackPoints = mDbManager.loadGhostTrackLocations(params[0], 0);
			Log.d(TAG_GTTASK, "doInBackground()--> # track locations: " + mTrackLocations.size() + " # points: " + mTrackPoints.size());
			
			// Holds one batch, and index i % 100 refills it from slot 0 after each flush. For 250
			// locations: batch 0-99, then 100-199 prefixed with point 99, and the rest 200-249
			// prefixed with point 199.
			LatLng[] latLngArray = new LatLng[100];
			LatLng prevLast = null;
			for (int i = 0; i < mTrackLocations.size(); i++) {
				
				GhostTrackLocation loc = mTrackLocations.get(i);
				latLngArray[i % 100] = new LatLng(loc.mLat, loc.mLon);
				
				if ((i + 1) % 100 == 0) {
					// The batch is copied because the array is nulled right after, while the
					// posted UI work still reads it. It starts at the last point of the previous
					// batch so consecutive polylines join.
					List<LatLng> batch = new ArrayList<LatLng>(Arrays.asList(latLngArray));
					if (prevLast != null)
						batch.add(0, prevLast);
					onProgressUpdate(batch.toArray(new LatLng[batch.size()]));
					prevLast = latLngArray[99];
					for (int k = 0; k < latLngArray.length; k++)
						latLngArray[k] = null;
				}
			}
			
			// The last partial batch is made of the non-null slots, prefixed with the previous
			// batch's last point when it is not empty.
			List<LatLng> restList = new ArrayList<LatLng>();
			for (int z = 0; z < latLngArray.length; z++) {
				if (latLngArray[z] != null)
					restList.add(latLngArray[z]);
			}
			if (prevLast != null && restList.size() > 0)
				restList.add(0, prevLast);
			onProgressUpdate(restList.toArray(new LatLng[restList.size()]));
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(final LatLng... latLngArray) {
			super.onProgressUpdate(latLngArray);
			
			// Drawing is posted to the UI thread and skipped while paused; each polyline is kept
			// in mGhostTrack for later removal.
			if (mIsResumed && getActivity() != null && !getActivity().isFinishing()) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						
						if (latLngArray != null) {
							if (mGhostTrack == null)
								mGhostTrack = new ArrayList<Polyline>();
							mGhostTrack.add(mGoogleMap.addPolyline(new PolylineOptions()
									.add(latLngArray)
									.width(5)
									.color(mColor)));
						}
					}
				});
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mTrackPoints != null) {
				BitmapDescriptorFactory.fromResource(R.drawable.marker);
				
				// Each named point becomes a cluster item titled with its name; cluster() then
				// renders the markers.
				for (GhostTrackLocation point: mTrackPoints) {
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
	 * Clears all cluster items and re-clusters so their markers vanish, empties the shared item
	 * list and removes each ghost polyline, leaving the recorded track in place.
	 */
	private void removeGhostTrackFromMap() {
		if (mClusterManager != null) {
			mClusterManager.clearItems();
			mClusterManager.cluster();
		}
		if (mItemsList != null) {
			while(mItemsList.size() > 0)
				mItemsList.remove(0);
		}
		if (mGhostTrack != null) {
			for (int i = 0; i < mGhostTrack.size(); i++)
				mGhostTrack.get(i).remove();
			mGhostTrack.clear();
		}
	}
}
