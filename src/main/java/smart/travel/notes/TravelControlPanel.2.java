package smart.travel.notes;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.Session;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.List;

import smart.travel.notes.export.CsvExporter;
import smart.travel.notes.export.GpxExporter;
import smart.travel.notes.export.KmlImporter;
import smart.travel.notes.export.KmzExporter;
import smart.travel.notes.export.XmlExporter;
import smart.travel.notes.fragments.DaysListFragment;
import smart.travel.notes.fragments.DaysMapFragment;
import smart.travel.notes.fragments.TrackDetailsFragment;
import smart.travel.notes.fragments.TrackMapFragment;
import smart.travel.notes.geo.ProximityAlertService;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Travel;
import smart.travel.notes.share.FacebookLogin;
import smart.travel.notes.share.FacebookManager;
import smart.travel.notes.share.TwitterManager;
import smart.travel.notes.utils.Utils;

import twitter4j.auth.AccessToken;

public class TravelControlPanel extends ActionBarActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Static, so the intent outlives this activity instance; closeTravel stops the GPS service
	 * only while it is non-null.
	 */
	private static Intent mGpsTrackingServiceIntent;
	/**
	 * Static and non-null only while this activity has started the proximity service.
	 * startProximityAlertService checks it so the service is not started twice, and
	 * stopProximityAlertService resets it.
	 */
	private static Intent mProximityAlertServiceIntent;
	
	private ActionBarDrawerToggle mDrawerToggle;
	
	private Toolbar mToolbar;
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	
	private MenuItem mAddPlaceItem;
	private MenuItem mGplacesTypesItem;
	private MenuItem mSearchItem;
	private MenuItem mShareItem;
	private MenuItem mEditItem;
	
	private double mTravelId;
	
	private Travel mTravel;
	
	private DbManager mDbManager;
	
	private FragmentManager mFm;
	
	private GoogleApiClient mGoogleApiClient;

	private String mActualFragmentTag= null;
	
	private LinearLayout mNavDaysLayout;
	private Spinner mDaysSpinner;
	private Button[] mNavDaysButtons;
	
	private LinearLayout mMapDetailsSwitcherLayout;
	private LinearLayout mMapLayout;
	private LinearLayout mDetailsLayout;
	
	private ImageView mMapIv;
	private ImageView mDetailsIv;
	private ImageView mMapUnderlineIv;
	private ImageView mDetailsUnderlineIv;
	
	private LinearLayout mPlannerSwitcherLayoutInclude;
	
	private LinearLayout mPlannerIconsLayout;

	private ImageView mPlannerMapIv;
	private ImageView mPlannerMapUnderlineIv;
	private LinearLayout mPlannerMapLayout;
	private ImageView mPlannerSavedIv;
	private ImageView mPlannerSavedUnderlineIv;
	private LinearLayout mPlannerSavedLayout;
	
	private SearchView mSearchView;
	private boolean mSearchOn;
	
	private boolean mOnExport;
	private boolean mOnImportGhostTrack;
	
	private CsvExporter mCsvExporter;
	private GpxExporter mGpxExporter;
	private KmzExporter mKmzExporter;
	private XmlExporter mXmlExporter;
	
	private KmlImporter mKmlImporter;
	
	private ImageView mCreatePOIIv;
	private ImageView mWikiPOIIv;
	private ImageView mFlickrPOIIv;
	private ImageView mGplacesPOIIv;
	
	private View.OnClickListener mPlannerOnClickListener;
	
	private IInAppBillingService mInAppBillingService;
	private ServiceConnection mServiceConn; 
	
	private FacebookManager mFacebookManager;
	private FacebookManagerProgress mFacebookManagerProgress;
	/**
	 * mLat, mLon, mAlt and mMsg hold a position waiting to be shared after a Facebook login or a
	 * Twitter OAuth request; each new share request overwrites them.
	 */
	private double mLat;
	private double mLon;
	private double mAlt;
	private String mMsg;
	
	private TwitterManager mTwitterManager; 
	private TwitterManagerProgress mTwitterManagerProgress;
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d("TravelControlPanel", "onStop()");		 
		
		clearLruCache();
		
		// The client may not exist, so disconnect only when it does.
		if(mGoogleApiClient != null) {	
			mGoogleApiClient.disconnect();
		}
	}
	
	@Override
	protected void onDestroy() {
		
		// The proximity service is stopped before super.onDestroy, and its static intent is
		// cleared so a later instance can start it again.
		stopProximityAlertService();
		
		
		super.onDestroy();
		Log.d("TravelControlPanel", "onDestroy()");
		
		
		if(mFacebookManager != null) {
			mFacebookManager.releaseFacebookManager();
			mFacebookManager = null;
		}
		
		if(mTwitterManager != null) {
			mTwitterManager.releaseTwitterManager();
			mTwitterManager=null;
		}
		
		// A non-null billing service is taken to mean mServiceConn is bound; unbinding a
		// connection that is not bound throws IllegalArgumentException.
		if(mInAppBillingService != null) {
			unbindService(mServiceConn);
		}
		
		closeIndetProgressDialog();
		
	}
	
	@Override
    public void onBackPressed() {  	
        // Cancelling a running import or export does not consume the key: unless search is open,
        // the close confirmation still follows.
        if(mOnImportGhostTrack) {
        	
        	if(mKmlImporter != null) {
        		mKmlImporter.cancelImportTask();
        	}
        	
        	mOnImportGhostTrack = false;
        }
    	
        if(mOnExport) {
        	
        	if(mXmlExporter != null) {
        		mXmlExporter.cancelExportTask();
        	}
        	
        	if(mCsvExporter != null) {
        		mCsvExporter.cancelExportTask();
        	}
        	
        	if(mKmzExporter != null) { 
        		mKmzExporter.cancelExportTask();
        	}
        	
        	if(mGpxExporter != null) {
        		mGpxExporter.cancelExportTask();
        	}
    		
    		mOnExport = false;
    	}
        
		// An open search takes priority, so back empties the query and collapses the view instead
		// of asking to close.
		if(mSearchOn) {
			
			if(mSearchView != null) {
			
				// Passing false clears the text without submitting the empty query.
				mSearchView.setQuery("", false);		
				
				mSearchView.clearFocus();
			
				MenuItemCompat.collapseActionView(mSearchItem);
			}
			
			mSearchOn=false;
		}	
    	else {
        	confirmCloseDialog();
    	}
    }
	
	private void prepareDaysList() {	
		
		// With no days there is nothing to navigate, so the activity reports the error and
		// finishes.
		if(getDaysList() == null || getDaysList().size() == 0){
			Toast.makeText(this,
				getResources().getString(smart.trial.activities.R.string.days_not_loaded_error),Toast.LENGTH_LONG).show();
			finish();
		}
		else {		
			String[] daysArray = Utils.getDaysArray(this, getDaysList());
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getBaseContext(),
					android.R.layout.simple_spinner_dropdown_item,daysArray);

			mDaysSpinner.setAdapter(adapter);
			// The stored day index is restored before the listener is attached.
			mDaysSpinner.setSelection(getCurrentDayIndex());
			mDaysSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {	

				@Override	
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					// Stored first so the fragment updates below read the new index through
					// getCurrentDayIndex().
					setCurrentDayIndex(position);

					// the index after the last day stands for "all days"
					if(mActualFragmentTag.equals("DaysListFragment")) { 

						// Only the fragment shown under mActualFragmentTag is refreshed; if no
						// fragment is found under that tag, nothing happens.
						DaysListFragment daysListFrgmnt= (DaysListFragment) mFm.findFragmentByTag(mActualFragmentTag);

						if(daysListFrgmnt != null) {
							if(getCurrentDayIndex() == getDaysList().size()) {
								// All days are loaded by travel id, taken from the first day; the
								// list is non-empty here because an empty list finished the
								// activity.
								daysListFrgmnt.loadAllDays(getDaysList().get(0).mTravelId);
							} else {
								daysListFrgmnt.updatePlacesAdapter(getDaysList().get(position));
							}

						}
					} else if(mActualFragmentTag.equals("DaysMapFragment")){

						DaysMapFragment daysMapFrgmnt= (DaysMapFragment) mFm.findFragmentByTag(mActualFragmentTag);
						if(daysMapFrgmnt != null) {
							if(getCurrentDayIndex() == getDaysList().size()) {
								daysMapFrgmnt.drawPlacesOnMap(true);
								
							} else {
								daysMapFrgmnt.drawPlacesOnMap(false);
							}
							
						}
					} else if(mActualFragmentTag.equals("TrackMapFragment")) {

						TrackMapFragment trackMapFrgmnt= (TrackMapFragment) mFm.findFragmentByTag(mActualFragmentTag);

						if(trackMapFrgmnt != null) {
							if(getCurrentDayIndex() == getDaysList().size()) {
								trackMapFrgmnt.loadTrack(mTravelId);
							} else {
								trackMapFrgmnt.loadTrack(mTravelId);
							}
						}

					}
					else if(mActualFragmentTag.equals("TrackDetailsFragment")) {

						TrackDetailsFragment trackDetailsFrgmnt= (TrackDetailsFragment) mFm.findFragmentByTag(mActualFragmentTag);

						if(trackDetailsFrgmnt != null) {
							if(getCurrentDayIndex() == getDaysList().size()) {
								trackDetailsFrgmnt.loadTrack(mTravelId);
							} else {
								trackDetailsFrgmnt.loadTrack(mTravelId);
							}

						}

					}
				}			

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					return;
				}


			});
		}
	}
	
	private void startProximityAlertService() {
		// Runs only when the proximity alert index is above 0 and the service has not already been
		// started under the static intent.
		if(Utils.getProximityAlertIndex(getApplicationContext()) > 0 && mProximityAlertServiceIntent == null) {
			mProximityAlertServiceIntent = new Intent(this, ProximityAlertService.class);
			mProximityAlertServiceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// The service gets the travel id under "travel_id", so mTravel must be loaded first.
			mProximityAlertServiceIntent.putExtra("travel_id", mTravel.mId);
			startService(mProximityAlertServiceIntent);
			Log.d("TravelControlPanel", "startProximityAlertService()--> servizio avviato");
		}
	}
	
	private void stopProximityAlertService() {
		if(mProximityAlertServiceIntent != null) {
			stopService(mProximityAlertServiceIntent);
			mProximityAlertServiceIntent = null;
			Log.d("TravelControlPanel", "stopProximityAlertService()--> servizio fermato");
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(smart.trial.activities.R.menu.travel_control_panel_actionbar_menu, menu);
		
		mSearchItem = menu.findItem(smart.trial.activities.R.id.search);
		mGplacesTypesItem = menu.findItem(smart.trial.activities.R.id.gplacestypes);
		mAddPlaceItem = menu.findItem(smart.trial.activities.R.id.addPlace);
		mShareItem = menu.findItem(smart.trial.activities.R.id.share);
		mEditItem = menu.findItem(smart.trial.activities.R.id.edit);
		
		mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
		mSearchView.setQueryHint(getResources().getString(smart.trial.activities.R.string.search_hint));
		mSearchView.setIconifiedByDefault(true);
		mSearchView.setIconified(true);
		
		// Search and place-type items start hidden; at first only add place, share and edit are
		// shown.
		mSearchItem.setVisible(false);
		mGplacesTypesItem.setVisible(false);
		mAddPlaceItem.setVisible(true);
		mShareItem.setVisible(true);
		mEditItem.setVisible(true);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every listed item counts as handled; only unknown ids go to the superclass.
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				confirmCloseDialog();
				break;
			case smart.trial.activities.R.id.addPlace:
				createPlace();
				break;
			case smart.trial.activities.R.id.share:
				// Day views open the general share dialog, and track views need a network
				// connection first. Any other view leaves the item without effect.
				if(!mActualFragmentTag.equals("DaysMapFragment") && !mActualFragmentTag.equals("DaysListFragment")) {
					if(!mActualFragmentTag.equals("TrackMapFragment")
							&& !mActualFragmentTag.equals("TrackDetailsFragment")) {
						break;
					}
					if(!Utils.haveNetworkConnection(getApplicationContext())) {
						Toast.makeText(this,
								getResources().getString(smart.trial.activities.R.string.alert_no_internet),
								Toast.LENGTH_SHORT).show();
						break;
					}
					showShareTrackFragmentOptionsDialog();
					break;
				}
				showShareOptionsDialog();
				break;
			case smart.trial.activities.R.id.edit: {
				Intent intent = new Intent(this, TravelEdit.class);
				intent.putExtra("travel_id", mTravel.mId);
				// 216 is the request code the edit result returns with.
				startActivityForResult(intent, 216);
				break;
			}
			case smart.trial.activities.R.id.search: {
				// Set before the search starts so a back press collapses the search view instead
				// of asking to close.
				mSearchOn = true;
				onSearchRequested();
				break;
			}
			case smart.trial.activities.R.id.gplacestypes: {
				List<String> types = mDbManager.getTypesList();
				createGPlacesTypesListDialog(types);
				break;
			}
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	
	/**
	 * Needs mTravel loaded for the title and mPlannerOnClickListener assigned before this runs,
	 * because both are read here.
	 */
	private void getWidgetRefs() {
		setTitle(mTravel.mName);
		
		mToolbar = (Toolbar) findViewById(smart.trial.activities.R.id.action_toolbar);
		mToolbar.setTitleTextColor(-1);
		setSupportActionBar(mToolbar);
		
		mNavDaysLayout = (LinearLayout) findViewById(smart.trial.activities.R.id.navigatorLayoutInclude);
		mMapDetailsSwitcherLayout = (LinearLayout) findViewById(smart.trial.activities.R.id.switcherLayoutInclude);
		mPlannerIconsLayout = (LinearLayout) findViewById(smart.trial.activities.R.id.plannerIconsLayoutInclude);
		mPlannerSwitcherLayoutInclude = (LinearLayout) findViewById(smart.trial.activities.R.id.plannerSwitcherLayoutInclude);
		
		mMapIv = (ImageView) findViewById(smart.trial.activities.R.id.mapIv);
		mDetailsIv = (ImageView) findViewById(smart.trial.activities.R.id.detailsIv);
		mMapUnderlineIv = (ImageView) findViewById(smart.trial.activities.R.id.mapUnderlineIv);
		mDetailsUnderlineIv = (ImageView) findViewById(smart.trial.activities.R.id.detailsUnderlineIv);
		mMapLayout = (LinearLayout) findViewById(smart.trial.activities.R.id.mapLayout);
		mDetailsLayout = (LinearLayout) findViewById(smart.trial.activities.R.id.detailsLayout);
		mMapIv.setOnClickListener(new MapOnClickListener());
		mDetailsIv.setOnClickListener(new DetailsOnClickListener());
		mMapLayout.setOnClickListener(new MapOnClickListener());
		mDetailsLayout.setOnClickListener(new DetailsOnClickListener());
		
		mPlannerMapIv = (ImageView) findViewById(smart.trial.activities.R.id.plannerMapIv);
		mPlannerMapUnderlineIv = (ImageView) findViewById(smart.trial.activities.R.id.plannerMapUnderlineIv);
		mPlannerSavedIv = (ImageView) findViewById(smart.trial.activities.R.id.plannerSavedIv);
		mPlannerSavedUnderlineIv = (ImageView) findViewById(smart.trial.activities.R.id.plannerSavedUnderlineIv);
		mPlannerMapLayout = (LinearLayout) findViewById(smart.trial.activities.R.id.plannerMapLayout);
		mPlannerSavedLayout = (LinearLayout) findViewById(smart.trial.activities.R.id.plannerSavedLayout);
		mPlannerMapIv.setOnClickListener(new PlannerMapOnClickListener());
		mPlannerSavedIv.setOnClickListener(new PlannerSavedOnClickListener());
		mPlannerMapLayout.setOnClickListener(new PlannerMapOnClickListener());
		mPlannerSavedLayout.setOnClickListener(new PlannerSavedOnClickListener());
		
		mDaysSpinner = (Spinner) findViewById(smart.trial.activities.R.id.daysSpinner);
		
		mDrawerLayout = (DrawerLayout) findViewById(smart.trial.activities.R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(smart.trial.activities.R.id.list_view_drawer);
		mDrawerList.setAdapter(new NavigationDrawerAdapter());
		mDrawerList.setOnItemClickListener(new NavDrawerOnItemClickListener());
		
		// The order is first, previous, next, last; each button gets its own
		// DaysNavOnClickListener.
		mNavDaysButtons = new Button[]{(Button) findViewById(smart.trial.activities.R.id.goToFirstDayBtn),
				(Button) findViewById(smart.trial.activities.R.id.prevDayBtn),
				(Button) findViewById(smart.trial.activities.R.id.nextDayBtn),
				(Button) findViewById(smart.trial.activities.R.id.goToLastDayBtn)};
		for(int i = 0; i < mNavDaysButtons.length; i++) {
			mNavDaysButtons[i].setOnClickListener(new DaysNavOnClickListener());
		}
		
		mCreatePOIIv = (ImageView) findViewById(smart.trial.activities.R.id.createPOIIv);
		mWikiPOIIv = (ImageView) findViewById(smart.trial.activities.R.id.wikiPOIIv);
		mFlickrPOIIv = (ImageView) findViewById(smart.trial.activities.R.id.flickrPOIIv);
		mGplacesPOIIv = (ImageView) findViewById(smart.trial.activities.R.id.gPlacesPOIIv);
		mCreatePOIIv.setOnClickListener(mPlannerOnClickListener);
		mWikiPOIIv.setOnClickListener(mPlannerOnClickListener);
		mFlickrPOIIv.setOnClickListener(mPlannerOnClickListener);
		mGplacesPOIIv.setOnClickListener(mPlannerOnClickListener);
		
		// Both drawer descriptions use app_name. The open and close callbacks do nothing, so the
		// toggle only drives the indicator.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
				smart.trial.activities.R.string.app_name, smart.trial.activities.R.string.app_name) {
			@Override
			public void onDrawerClosed(View view) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle indicator with the drawer state once the activity has restored it.
		mDrawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwarded so the toggle can update after a configuration change.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	private void closeTravel() {
		// The GPS tracking service is stopped only if an intent was recorded; the intent itself is
		// kept.
		if(mGpsTrackingServiceIntent != null) {
			stopService(mGpsTrackingServiceIntent);
		}
	}
	
	private void showGpsProviderAlert() {
		
	}
	
	private void hideGpsProviderAlert() {
	}
	
	private void shareUserPosOnFacebook(double latitude, double longitude,
			double altitude, String announcement) {
		
		Session session = Session.getActiveSession();
		// With an open session the position is posted at once. Otherwise it is kept, and
		// FacebookLogin is started with request code 205.
		if(session != null && session.isOpened()) {
			Log.d("TravelControlPanel", "shareUserPosOnFacebook()--> autenticazione Facebook già effettuata e sessione attiva");
			
			// One progress listener is created lazily and reused for later shares.
			if(mFacebookManagerProgress== null) {
				mFacebookManagerProgress= new FacebookManagerProgress();
			}
			
			// The manager is fetched again with this activity on each share and released in
			// onDestroy.
			mFacebookManager = FacebookManager.getInstance(this, mFacebookManagerProgress);	
    		mFacebookManager.handleAnnounce(latitude, longitude, altitude, announcement);
		} else {
			// keep the position so it can be shared once the login has completed
			mLat=latitude;
			mLon=longitude;
			mAlt=altitude;
			mMsg=announcement;
			
			Log.d("TravelControlPanel", "shareUserPosOnFacebook()--> avvio FacebookLogin");
			startActivityForResult(new Intent(this,
					FacebookLogin.class),
					205);		
		}
	}
	
	private void shareUserPosOnTwitter(double latitude, double longitude, double altitude, String announcement){
		
		if(mTwitterManagerProgress == null) {
			mTwitterManagerProgress= new TwitterManagerProgress();
		}
		// The manager gets the application context rather than the activity, and a lazily created
		// progress listener that is reused for later shares.
		mTwitterManager= TwitterManager.getInstance(getApplicationContext(), mTwitterManagerProgress);	
		
		AccessToken token = Utils.getTwitterOAuthAccessToken(getApplicationContext());
				
		// A missing token and an empty token string both count as not authorized and lead to the
		// OAuth request.
		if(token != null && !token.getToken().equals("")) {
			Log.d("TravelControlPanel", "onContextItemSelected()--> access token DISPONIBILE, posso interagire con i contenuti protetti di Twitter");
			
			mTwitterManager.updateStatus(latitude, longitude, altitude, announcement);
		} else {
			Log.d("TravelControlPanel", "onContextItemSelected()--> access token non disponibile, avvio la procedura di richiesta");
			mTwitterManager.initialOauth();
			
			// Kept after the OAuth request starts so the status can be posted once authorization
			// completes.
			mLat = latitude;
			mLon = longitude;
			mAlt = altitude;
			mMsg = announcement;
		}	
	}
}
