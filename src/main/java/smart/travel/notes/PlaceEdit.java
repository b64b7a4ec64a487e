/*
 * Runs a screen that either creates a new place for a given day or edits an existing one, chosen
 * in onCreate by whether a place_id extra is present. Coordinates come from a recent cached fix,
 * from fresh location updates through mLocationListener, or from a map screen returned through
 * onActivityResult. Each of these sources then starts GetAltitudeTask and GeocoderAsyncTask, whose
 * results land in fields and on screen. In create mode the values live in the mLat, mLon,
 * mAltitude and mAddress fields and are written with createPlace on save; in edit mode they go
 * straight into mPlace and are saved with updatePlace. Four mUpdated flags drive the save button
 * and the discard confirmation, and one shared indeterminate progress dialog is opened and closed
 * by the location request and by each background task.
 */
package smart.travel.notes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smart.travel.notes.model.Day;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.GpsLocation;
import smart.travel.notes.model.Place;
import smart.travel.notes.model.Travel;
import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class PlaceEdit extends ActionBarActivity {
	
	private Resources mRes;
	
	/**
	 * Place being edited; loaded in edit mode. It is also replaced by the Place returned from the
	 * map screen, even in create mode.
	 */
	private Place mPlace;
	/**
	 * Name before any edit; on save it locates the media directory that must be renamed when the
	 * name has changed.
	 */
	private String mOldPlaceName;
	/**
	 * Name of the owning travel, read only in create mode and passed to createPlace.
	 */
	private String mTravelName;
	/**
	 * Day the new place belongs to; loaded only in create mode, so it stays null while editing.
	 */
	private Day mDay;
	
	/**
	 * True when no place_id extra was given. It selects between the create and edit branches
	 * throughout, and so decides whether values go to the m-prefixed fields or into mPlace.
	 */
	private boolean mCreatingPlace;
	/**
	 * Name passed to createPlace. It follows the name field and falls back to mHint, the
	 * timestamp, when the field is emptied.
	 */
	private String mPlaceName;
	
	/**
	 * Dirty flags. Some are set in both modes, but only the edit-mode branches of save, cancel and
	 * back read them. Any true flag enables saving and makes closing ask for confirmation.
	 */
	private boolean mUpdatedPlaceName = false;
	private boolean mUpdatedCoords = false;
	private boolean mUpdatedAltitude = false;
	private boolean mUpdatedAddress = false;
	
	//COORDINATE E DATI AFFINI
	private double mLat = 0, mLon = 0, mAltitude = 0, mAccuracy = 0;
	/**
	 * Address and locality found by reverse geocoding in create mode. An empty mAddress at save
	 * time, with coordinates and a network, triggers a geocoding pass before the insert.
	 */
	private String mAddress = "", mLocality = "";
	
	//MAIN BUTTONS
	private Button mSaveBtn, mCancelBtn, mClearBtn, mGetCoordsBtn, mGetAltitudeBtn, mGetAddrBtn;
	
	//ARRAYS
	private String[] mMainTyposArray;
	//typologies array strings
	
	//BUILDERS
	private Map<String, String[]> mMapMainTyposAndTypologies; 
	//mappa per i gruppi e le tipologie di luogo
		
	//TEXTVIEW
	private TextView mChoosenTypoTv, mCoordsTv, mAccuracyTv, mAltitudeTv, mGpsAlertTv;
	private EditText mNameEt, mAddressEt, mLocalityEt;
	private TextView mDateTv;
		
	// EXPANDABLE LISTVIEWS
	private ExpandableListView mExpListView;
	/**
	 * Created once by initTyposExpList and reused on later calls.
	 */
	private ExpandableListAdapter mExpandableListAdapter;
	
	/**
	 * Shared database manager; it is opened in onCreate before any load or save.
	 */
	private DbManager mDbManager;
	
	/**
	 * Typology picked in the expandable list; the clear button resets it to an empty string.
	 */
	private String mPlaceTypo;
			
	/**
	 * Provider label for the Location built for button geocoding in create mode. It starts as an
	 * entry of Constants.GPS_PROVIDERS and is overwritten with the provider of each accepted fix.
	 * mHint holds the timestamp default name.
	 */
	private String mGpsProvider = Constants.GPS_PROVIDERS[2], mHint;
	
	/**
	 * Single progress dialog shared by location requests and all background tasks.
	 * createIndetProgressDialog opens nothing while it is showing, and closeIndetProgressDialog
	 * nulls it after dismissing.
	 */
	private ProgressDialog mIndetProgressDialog;
	
	//RISERVATI ALLA CLASSE REVERSE GEOCODING
	private GeocoderAsyncTask mGeocoderAsyncTask;
	/**
	 * Task that geocodes and then inserts the new place; only the create-mode save button starts
	 * it.
	 */
	private GeocoderAsyncTaskWhenSave mGeocoderAsyncTaskWhenSave;
	
	/**
	 * Holds the manager only while location updates are registered. Each path that stops updates
	 * removes the listener and sets this back to null.
	 */
	private LocationManager mLocManager;
	/**
	 * Set when registering the network provider threw IllegalArgumentException; it is only used
	 * for logging.
	 */
	private boolean mBuggedNetworkProvider;
	
	/**
	 * Provider preference: 0 accepts a fix from any provider, 1 only GPS, 2 only network.
	 * haveValidGpsFix, onContextItemSelected and onLocationChanged all test it the same way.
	 */
	private int mCoordsProviderIndex;
	
	//dati utili per visualizzare correttamente le date e ore
	private boolean mItalianLocale;
	
	/**
	 * True while a create-mode location request from getManualCoords is pending. It blocks the
	 * back button and is cleared by an accepted fix or by cancelling the dialog.
	 */
	private boolean mGettingCoords;
	
	//pubblicità
	private AdView mAdView;
	
	/**
	 * Picks the mode from the intent: a place_id means edit, otherwise day_id names the day to add
	 * to. The database is opened first because getWidgetRefs reads mPlace or mDay and, in create
	 * mode, calls haveValidGpsFix.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_edit_layout);
		
		mDbManager = DbManager.getInstance(getApplicationContext());
		mDbManager.openDb();
		
		mRes = getResources();
		mItalianLocale = Locale.getDefault().getLanguage().equalsIgnoreCase("it");
		
		// Ids arrive as double extras; -1 is the default that marks the extra as absent.
		double id = getIntent().getDoubleExtra("place_id", -1);
		if(id != -1) {
			mPlace = mDbManager.loadPlace(id);
			mOldPlaceName = mPlace.mName;
			mCreatingPlace = false;
		}
		else {
			// Create mode: the new place will be attached to this day and to its travel.
			double dayId = getIntent().getDoubleExtra("day_id", -1);
			mDay = mDbManager.loadDay(dayId);
			mCreatingPlace = true;
			
			//step aggiuntivo per capire se il viaggio esiste.
			Travel travel = mDbManager.loadTravel(mDay.mTravelId);
			// If the travel no longer exists the screen closes at once. Returning here stops the
			// widget setup, which would otherwise use mTravelName and build the UI for a closing
			// screen.
			if(travel == null) {
				finish();
				return;
			}
			mTravelName = travel.mName;
		}	
		
		// Read before getWidgetRefs because haveValidGpsFix, called there, filters the cached fix
		// by this preference.
		mCoordsProviderIndex = Utils.getPlaceCoordsProviderIndex(getApplicationContext());
				
		// Order matters here: getWidgetRefs finds mExpListView, which initTyposExpList then fills.
		getWidgetRefs();		
		initTyposExpList();
		
		//rimozione pubblicita'
		boolean purchasedRemoveAds = mDbManager.getPurchasedItemStatusByProductID("remove_ads");
		if(!purchasedRemoveAds) 
			mAdView = Utils.createAdView(this);
	}
	
	/**
	 * Forwards resume to the ad view when one exists.
	 */
	@Override
	protected void onResume() {
	    super.onResume();
	    if(mAdView != null)
	    	mAdView.resume();
	}
	
	/**
	 * Forwards pause to the ad view when one exists.
	 */
	@Override
	protected void onPause() {
	    super.onPause();
	    if(mAdView != null)
	    	mAdView.pause();
	}
	
	/**
	 * The ad view is destroyed before the activity's own teardown.
	 */
	@Override
	public void onDestroy() {
	    if(mAdView != null)
	    	mAdView.destroy();
	    super.onDestroy();
	}
	
	/**
	 * In create mode, back is ignored while a location request is pending and otherwise leaves
	 * normally. In edit mode, a press first only dismisses a showing progress dialog. With no
	 * dialog, it closes directly when nothing changed and asks for confirmation when any dirty
	 * flag is set.
	 */
	@Override
	public void onBackPressed() {	
		if(mCreatingPlace) {
            if(!mGettingCoords) {
                super.onBackPressed();
            }
        } else {
            if(!closeIndetProgressDialog())
			if(!mUpdatedPlaceName && !mUpdatedCoords && !mUpdatedAltitude && !mUpdatedAddress)
				finish();
			else
				confirmCloseDialog();
		}
	}
		
	/**
	 * Sets the title, binds views and installs listeners that differ by mode. It then fills the
	 * location fields, either from a fresh cached fix in create mode or from the stored place in
	 * edit mode.
	 */
	private void getWidgetRefs() {
		if(mCreatingPlace) {
			setTitle(mRes.getString(R.string.create_place_label) 
					+ " " + Utils.getFormattedShortDate(mDay.mDate, getApplicationContext(), mItalianLocale));
		} else {
			setTitle(getResources().getString(R.string.place_editor_label));
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mSaveBtn = (Button)findViewById(R.id.saveBtn);
		mCancelBtn = (Button)findViewById(R.id.cancelBtn);
		mClearBtn = (Button)findViewById(R.id.clearBtn);
		mGetCoordsBtn = (Button)findViewById(R.id.getCoordsBtn);
		mGetAltitudeBtn = (Button)findViewById(R.id.getAltitudeBtn);
		mGetAddrBtn = (Button)findViewById(R.id.getAddressBtn);
		mChoosenTypoTv = (TextView)findViewById(R.id.choosenTypoTv);
		mNameEt = (EditText)findViewById(R.id.nameEt);
		mCoordsTv = (TextView)findViewById(R.id.coordsTv);
		mAccuracyTv = (TextView)findViewById(R.id.accuracyTv);
		mAltitudeTv = (TextView)findViewById(R.id.altitudeTv);
		mAddressEt = (EditText)findViewById(R.id.addressEt);
		mLocalityEt = (EditText)findViewById(R.id.localityEt);
		mExpListView = (ExpandableListView)findViewById(R.id.expListView);

        // Lets the list scroll inside a scrolling parent. The parent is told not to take over the
        // gesture, and returning false keeps the list's own touch handling.
        mExpListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
		
		mCancelBtn.setOnClickListener(mCloseListener);
		mSaveBtn.setOnClickListener(mSaveListener);
		//se sto creando il luogo, il bottone di salvataggio
		//e' abilitato subito. Se sto modificando il luogo,
		//viene abilitato solo dopo una modifica
		mSaveBtn.setEnabled(mCreatingPlace);
		
		mClearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears both the shown typology and the stored value.
				mChoosenTypoTv.setText("");
				mPlaceTypo = "";
			}
		});
				
		if(mCreatingPlace) {
			// Create mode tracks the name in mPlaceName. Emptying the field falls back to the
			// timestamp hint instead of an empty name.
			mNameEt.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if(s.length() == 0)
						mPlaceName = mHint;
					else
						mPlaceName = s.toString();
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {}
			});	
			
			// The default name is the current date and time. It is shown as a hint only for the
			// Italian locale, but it is used as the name in every locale.
			mHint = Utils.getFormattedDateHourFromTs(System.currentTimeMillis(), mItalianLocale);
			mPlaceName = mHint;
			if(mItalianLocale) {
				mNameEt.setHint(mHint);
			}
		}
		else {
			//ripristinare l'ultimo nome conosciuto del luogo
			mNameEt.setText(mPlace.mName);
			// Edit mode adds this watcher after setText, so restoring the stored name does not
			// mark the place as changed. An empty name clears mUpdatedPlaceName and leaves save
			// enabled only if another change exists.
			mNameEt.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
					
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					// The text is written into mPlace on every change, even when empty; the flag
					// then decides whether the directory rename runs on save.
					mPlace.mName = s.toString();
					
					if(!mPlace.mName.equals("")) {
						mSaveBtn.setEnabled(true);
						mUpdatedPlaceName = true;
					}
					else {
						mUpdatedPlaceName = false;
						if(!mUpdatedCoords && !mUpdatedAltitude && !mUpdatedAddress) {
							mSaveBtn.setEnabled(false);
						}
						else {
							mSaveBtn.setEnabled(true);
						}		
					}
				}
			});
		}
			
		mGpsAlertTv = (TextView) findViewById(R.id.gpsAlertTv);
		mGpsAlertTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mGpsAlertTv != null)
					mGpsAlertTv.setVisibility(View.GONE);
				
				//lancia activity GPS settings
				Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(callGPSSettingIntent);
			}
		});
						
		// Create mode shows a cached fix only if haveValidGpsFix accepts it; that call also copies
		// the fix into mLat and the related fields.
		if(mCreatingPlace) {		
			if(haveValidGpsFix()) {
				// Shows coordinates to three decimals by truncating toward zero. For example,
				// 45.12345 becomes 45123 and then prints 45.123, and -7.0009 becomes -7000 and
				// prints -7.0.
				int lat = (int)(mLat * 1000);
				int lon = (int)(mLon * 1000);
				
				mCoordsTv.setText(lat/1000.0 + "° " + mRes.getString(R.string.place_lat) + ", " + 
								 lon/1000.0 + "° " + mRes.getString(R.string.place_lon));
				mAccuracyTv.setText(((int)mAccuracy) + " m");
				mAltitudeTv.setText(((int)mAltitude) + "m " + mRes.getString(R.string.above_sea_level_label));				
			}
			else {
				mCoordsTv.setText(mRes.getString(R.string.not_available_label));
				mAltitudeTv.setText(mRes.getString(R.string.not_available_label));
				mAccuracyTv.setText(mRes.getString(R.string.not_available_label));
			}
			
			// In create mode these fields have no watcher, so typed text is not saved. Save uses
			// only the geocoded mAddress and mLocality.
			mAddressEt.setText(mRes.getString(R.string.not_available_label));
			mLocalityEt.setText(mRes.getString(R.string.not_available_label));
		}
		else {
			// Latitude 0 is the marker for no coordinates, here and in the save, altitude and
			// address handlers.
			if(mPlace.mLat != 0) {
				int lat = (int)(mPlace.mLat * 1000);
				int lon = (int)(mPlace.mLon * 1000);
				
				mCoordsTv.setText(lat/1000.0 + "° " + mRes.getString(R.string.place_lat) + ", " + 
								 lon/1000.0 + "° " + mRes.getString(R.string.place_lon));
				mAltitudeTv.setText(((int)mPlace.mAltitude) + "m " + mRes.getString(R.string.above_sea_level_label));
				mAccuracyTv.setText(((int)mPlace.mAccuracy) + " m");
			} else {
				mCoordsTv.setText(mRes.getString(R.string.not_available_label));
				mAltitudeTv.setText(mRes.getString(R.string.not_available_label));
				mAccuracyTv.setText(((int)mPlace.mAccuracy) + " m");
			}
			
			if(mPlace.mAddress != null && !mPlace.mAddress.equals("")) {
				mAddressEt.setText(mPlace.mAddress);
			} else {
				mAddressEt.setText(mRes.getString(R.string.not_available_label));
			}
			
			if(mPlace.mLocality != null && !mPlace.mLocality.equals("")) {
				mLocalityEt.setText(mPlace.mLocality);
			} else {
				mLocalityEt.setText(mRes.getString(R.string.not_available_label));
			}
			
			// These watchers are added after the initial setText. From then on, user edits and
			// geocoding results written through updateAddressOnUI both copy the text into mPlace
			// and mark the address as changed.
			mAddressEt.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					mUpdatedAddress = true;
					mSaveBtn.setEnabled(true);
					mPlace.mAddress = s.toString();
				}
			});
			
			mLocalityEt.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					mUpdatedAddress = true;
					mSaveBtn.setEnabled(true);
					mPlace.mLocality = s.toString();
				}
			});
		}
		
		mGetCoordsBtn.setOnClickListener(mGetCoordsListener);
        mGetAltitudeBtn.setOnClickListener(mGetAltitudeListener);
        mGetAddrBtn.setOnClickListener(mGetAddressListener);
	}
	
	/**
	 * Create mode inserts a new row and closes, or shows a toast if the insert fails. Edit mode
	 * calls updatePlace only when a dirty flag is set and closes when it succeeds; otherwise the
	 * screen stays open without a message.
	 */
	private View.OnClickListener mSaveListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(mCreatingPlace) {
				// With coordinates, no address yet and a network, saving is deferred to
				// GeocoderAsyncTaskWhenSave, which inserts once geocoding ends. That task takes
				// its coordinates from Utils.mLastGpsLocation, not from mLat and mLon.
				if(mLat != 0) {
					//lancia il reverse geocoding in caso di coordinate valide, indirizzo mancante e connessione internet disponibile
					if(mAddress.equals("") && Utils.haveNetworkConnection(getApplicationContext())) {
						Log.d("OnClickListener", "onClick()--> coordinate valide disponibili e connessione internet disponibile, lancio geocoder task");
						mGeocoderAsyncTaskWhenSave = new GeocoderAsyncTaskWhenSave(Utils.mLastGpsLocation);
						mGeocoderAsyncTaskWhenSave.execute();
					} else {					
						// createPlace returns -1 on failure, which keeps the screen open. The
						// provider column gets a fixed entry of Constants.GPS_PROVIDERS rather
						// than mGpsProvider.
						if(mDbManager.createPlace(
								mDay.mId, mDay.mTravelId, 
								mPlaceName, mDay.mDate,
								mTravelName,
								Constants.GPS_PROVIDERS[3], 
								mLat, mLon, mAccuracy, 
								mAltitude, mAddress, mLocality) == -1)
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.saving_error), Toast.LENGTH_LONG).show();
						else {
							Log.d("OnClickListener", "onClick()--> coordinate valide disponibili ma connessione internet assente, salvo il nuovo luogo");
							finish();
						}
					}
				}	
				else {
					// Without coordinates, the place is stored with zero coordinates, accuracy and
					// altitude and an empty address and locality.
					if(mDbManager.createPlace(
							mDay.mId, mDay.mTravelId, 
							mPlaceName, mDay.mDate,
							mTravelName,
							Constants.GPS_PROVIDERS[3], 
							0, 0, 0, 0, "", "") == -1)
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.saving_error), Toast.LENGTH_LONG).show();
					else {
						Log.d("OnClickListener", "onClick()--> coordinate valide non disponibili, salvo il nuovo luogo");
						finish();
					}
				}
			}
			else {
				// Because of short-circuiting, updatePlace runs only when something changed, and
				// it must report exactly one row before the rest runs.
				if((mUpdatedPlaceName || mUpdatedCoords || mUpdatedAltitude || mUpdatedAddress) && mDbManager.updatePlace(mPlace) == 1) {
					// la directory dei file viene spostata solo se viene cambiato il nome del luogo.			
					if(mUpdatedPlaceName) {
						// The media directory path is built from travel, date and place name, so a
						// rename moves it. Stored media paths are rewritten only if renameTo
						// succeeds; if the old directory does not exist, nothing is moved.
						File oldPlaceDir = new File(Utils.getPlaceDir(mPlace.mTravelName, mPlace.mDate, mOldPlaceName));
						if(oldPlaceDir.exists()) {
							File newPlaceDir = new File(Utils.getPlaceDir(mPlace.mTravelName, mPlace.mDate, mPlace.mName));
							if(oldPlaceDir.renameTo(newPlaceDir))
								mDbManager.updateMultimediaPaths(mPlace);
						}
					}
					
					Toast.makeText(getApplicationContext(), mRes.getString(R.string.updated_place_label), Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	};
	
	private View.OnClickListener mCloseListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//se sto creando il luogo non è necessaria la message box di conferma
			//e chiudo direttamente l'activity
			if(mCreatingPlace) {
				finish();
			}
			//se sto modificando i dati del luogo e ho fatto dei cambiamenti,
			//allora deve comparire il message box di conferma
			else {
				//se non ho fatto alcuna modifica allora chiudo direttamente l'activity
				if(mUpdatedPlaceName || mUpdatedCoords || mUpdatedAltitude || mUpdatedAddress)
					confirmCloseDialog();
				else
					finish();
			}
		}
	};
	
	/**
	 * Opens the coordinate-source menu built in onCreateContextMenu. Registering only for this
	 * call and unregistering right after means a long press on the button does not open the menu.
	 */
	private View.OnClickListener mGetCoordsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            registerForContextMenu(view);
            openContextMenu(view);
            unregisterForContextMenu(view);
        }
    };
    
    /**
     * An altitude lookup needs coordinates (latitude not 0) and a network. It reads the fields in
     * create mode and mPlace when editing, and each missing precondition has its own toast.
     */
    private View.OnClickListener mGetAltitudeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mCreatingPlace) {
                if(mLat != 0) {
                    if(Utils.haveNetworkConnection(getApplicationContext())) {
                        new GetAltitudeTask().execute(mLat, mLon);
                    } else {
                        Toast.makeText(getApplicationContext(), mRes.getString(R.string.alert_no_internet), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), mRes.getString(R.string.alert_no_valid_coords), Toast.LENGTH_SHORT).show();
                }
            } else if(mPlace.mLat != 0) {
                if(Utils.haveNetworkConnection(getApplicationContext())) {
                    new GetAltitudeTask().execute(mPlace.mLat, mPlace.mLon);
                } else {
                    Toast.makeText(getApplicationContext(), mRes.getString(R.string.alert_no_internet), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), mRes.getString(R.string.alert_no_valid_coords), Toast.LENGTH_SHORT).show();
            }
        }
    };
    
    /**
     * Reverse geocoding on request. A Location is assembled from the current values because
     * GeocoderAsyncTask takes a Location. In create mode without coordinates the click does
     * nothing and shows no toast.
     */
    private View.OnClickListener mGetAddressListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(Utils.haveNetworkConnection(getApplicationContext())) {
                if(mCreatingPlace) {
                    if(mLat != 0) {
                        Location location = new Location(mGpsProvider);
                        location.setLatitude(mLat);
                        location.setLongitude(mLon);
                        location.setAccuracy((float) mAccuracy);
                        location.setAltitude(mAltitude);
                        mGeocoderAsyncTask = new GeocoderAsyncTask(location);
                        mGeocoderAsyncTask.execute();
                    }
                } else if(mPlace.mLat != 0) {
                    Location location = new Location(mPlace.mGpsProvider);
                    location.setLatitude(mPlace.mLat);
                    location.setLongitude(mPlace.mLon);
                    location.setAccuracy((float) mPlace.mAccuracy);
                    location.setAltitude(mPlace.mAltitude);
                    mGeocoderAsyncTask = new GeocoderAsyncTask(location);
                    mGeocoderAsyncTask.execute();
                } else {
                    Toast.makeText(getApplicationContext(), mRes.getString(R.string.alert_no_valid_coords), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), mRes.getString(R.string.alert_no_internet), Toast.LENGTH_SHORT).show();
            }
        }
    };
	
	/**
	 * Menu item ids equal their index in get_coords_actions. onContextItemSelected treats id 0 as
	 * using the current location and id 1 as picking a point on a map.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    String[] choices = mRes.getStringArray(R.array.get_coords_actions);

	    for (int i = 0; i < choices.length; i++) {
	        menu.add(Menu.NONE, i, i, choices[i]);
	    }
	}
	
	/**
	 * Handles the two coordinate sources. Always returns true, so the selection is treated as
	 * handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int selectetId = item.getItemId();
		switch(selectetId) {
			case 0:
				// Create mode delegates to getManualCoords, which applies the same 40-second cache
				// check and provider filter.
				if(mCreatingPlace) {
					getManualCoords();
				}
				else {
					// The cached fix counts only if it was taken less than 40000 ms ago. For
					// example, a fix from 35 s ago is reused, while one from 41 s ago starts a
					// fresh request.
					if(Utils.mLastGpsLocation != null &&
							(System.currentTimeMillis() - Utils.mLastGpsLocation.getTime()) < 40000L) {
						/* Utils.mLastGpsLocation e' accettabile se:
						 * - mCoordsProviderIndex = 0 (qualsiasi provider)
						 * - networkprovider - mCoordsProviderIndex = 2
						 * - gpsprovider - mCoordsProviderIndex = 1
						 */
						if(mCoordsProviderIndex == 0 ||
						((Utils.mLastGpsLocation.getProvider().equalsIgnoreCase(LocationManager.NETWORK_PROVIDER) && mCoordsProviderIndex == 2) ||
						(Utils.mLastGpsLocation.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER) && mCoordsProviderIndex == 1)))
						{
							//sovrascrivo le coordinate correnti del luogo con quelle dell'ultima posizione conosciuta
							mPlace.mLat = Utils.mLastGpsLocation.getLatitude();
							mPlace.mLon = Utils.mLastGpsLocation.getLongitude();
							mPlace.mGpsProvider = Utils.mLastGpsLocation.getProvider();
							mPlace.mAccuracy = Utils.mLastGpsLocation.getAccuracy();
							mPlace.mAltitude = Utils.mLastGpsLocation.getAltitude();
							
							updateLocationOnUI();
							
							//richiesta dell'altitudine e reverse geocoding
							new GetAltitudeTask().execute(mPlace.mLat, mPlace.mLon);
							
							mGeocoderAsyncTask = new GeocoderAsyncTask(Utils.mLastGpsLocation);
							mGeocoderAsyncTask.execute();
																	
							// Emptying address and locality means a failed geocoding leaves no
							// address tied to the old coordinates. A successful lookup fills them
							// later in onPostExecute, which runs after this handler on the UI
							// thread.
							if(!mCreatingPlace) {
								//se sto modificando un luogo, devo azzerare i campi address e locality
								//per farli popolare dalla successiva chiamata al geocoding task
								mPlace.mAddress = "";
								mPlace.mLocality = "";
							}
							
							Toast.makeText(getApplicationContext(), mRes.getString(R.string.location_obtained_toast), Toast.LENGTH_SHORT).show();
							
							mUpdatedCoords = true;
							mSaveBtn.setEnabled(true);
						} else {
							//avvisare l'utente che sta per ottenere una location specifica
							createIndetProgressDialog(mRes.getString(R.string.getting_location_label), true);
						
							//NON ho una lastlocation definitiva, quindi eseguo una richiesta fresh
							mLocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
							mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
							
							mBuggedNetworkProvider = false;
							try {
								// Registering the network provider can throw
								// IllegalArgumentException when that provider is absent. The GPS
								// registration above stays active either way.
								mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
							} catch(IllegalArgumentException e) {
								mBuggedNetworkProvider = true;
								e.printStackTrace();
							} finally {
								if(mBuggedNetworkProvider) {
									Log.d("GpsTrackingService", "onStartCommand()--> CAN'T ENABLE NETWORK_PROVIDER: bugged Android!!!");
								}
							}
						}	
					}
					else {
						//avvisare l'utente che sta per ottenere una location specifica
						createIndetProgressDialog(mRes.getString(R.string.getting_location_label), true);
						
						//non mi trovo in presenza di una lastLoc definitiva, quindi lancio l'aggiornamento
						mLocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
						mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
						
						mBuggedNetworkProvider = false;
						try {
							mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
						} catch(IllegalArgumentException e) {
							mBuggedNetworkProvider = true;
							e.printStackTrace();
						} finally {
							if(mBuggedNetworkProvider) {
								Log.d("GpsTrackingService", "onStartCommand()--> CAN'T ENABLE NETWORK_PROVIDER: bugged Android!!!");
							}
						}
					}
				}
				break;
			// Picking on a map: the result comes back to onActivityResult under request code 206.
			case 1:
				
				//selezione manuale della posizione su mappa: se sono in creazione di un nuovo luogo
				//passo un luogo con i soli id di giorno e viaggio
				if(mCreatingPlace) {
					Intent intent = new Intent(PlaceEdit.this, MapManualPosition.class);
					// In create mode, a placeholder Place carries only the day and travel ids,
					// with zero coordinates and null text fields.
					intent.putExtra("place", new Place(mDay.mId, mDay.mTravelId, null, null,
							0L, 0L, null, null, 0.0, 0.0,
							0.0, 0.0, null, null));
					startActivityForResult(intent, 206);
				} else {
					Intent intent = new Intent(PlaceEdit.this, MapManualPosition.class);
					intent.putExtra("place", mPlace);
					
					startActivityForResult(intent, 206);
				}
				break;
		}
		
		return true;
	}
	
	
	/**
	 * Takes the Place returned by the map screen, which replaces mPlace even in create mode, and
	 * copies its coordinates into the fields for the current mode. Altitude is set to 0 instead of
	 * being fetched, while the address is geocoded from the picked point. A cancelled pick only
	 * shows a toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if(requestCode == 206) {
			if(resultCode == RESULT_OK) {
				//intercetto il luogo aggiornato con le coordinate geografiche
				mPlace = (Place) intent.getSerializableExtra("place");
					
				//imposto a 0 l'accuracy
				mPlace.mAccuracy = 0.0;
				
				//imposto l'oggetto Location
				Location location = new Location(LocationManager.GPS_PROVIDER);
				
				if(mCreatingPlace) {
					mLat = mPlace.mLat;
					mLon = mPlace.mLon;
					mAccuracy = 0;
					
					location.setLatitude(mLat);
					location.setLongitude(mLon);
					location.setAccuracy((float) mAccuracy);
					
					// Utils.mLastGpsLocation is replaced, so a later create-mode save with a
					// missing address geocodes this picked point.
					Utils.mLastGpsLocation = new GpsLocation(mDay.mTravelId, mDay.mDate, location, 0, "", "");
				}
				else {
					location.setLatitude(mPlace.mLat);
					location.setLongitude(mPlace.mLon);
					location.setAccuracy((float) mPlace.mAccuracy);
					
					Utils.mLastGpsLocation = new GpsLocation(mPlace.mTravelId, mPlace.mDate, location, 0, "", "");
				}
				
				//aggiorno la textview contenente le coordinate e la precisione
				updateLocationOnUI();
				
				//eseguo il reverse geocoding per ricavare address e locality
				//che poi invierò all'UI thread
				mGeocoderAsyncTask = new GeocoderAsyncTask(Utils.mLastGpsLocation);
				mGeocoderAsyncTask.execute();
				
				//imposto per ora l'altitudine a 0
				mAltitudeTv.setText("0 m " + mRes.getString(R.string.above_sea_level_label));
				
				// Keeps the stored altitude in line with the 0 already shown on screen.
				if(mCreatingPlace) {
					mAltitude = 0;
				}
				else {
					mPlace.mAltitude = 0.0;
				}
				
				Toast.makeText(getApplicationContext(), mRes.getString(R.string.location_obtained_toast), Toast.LENGTH_SHORT).show();
				
				mUpdatedCoords = true;
				mSaveBtn.setEnabled(true);
			}
			else {
				Toast.makeText(getApplicationContext(), mRes.getString(R.string.operation_canceled_toast), Toast.LENGTH_SHORT).show();
			}
		}	
	}
	
	/**
	 * Builds the group-to-typologies map that both the adapter and the child click listener read.
	 * The map is keyed by group title, and the four child arrays are paired with the first four
	 * entries of main_typologies by position. That array therefore needs at least four entries in
	 * a matching order.
	 */
	public void initTyposExpList() {
		// MAIN_TYPOLOGIES (ExpandableList Headers, ossia gruppi) ARRAY
		mMainTyposArray = mRes.getStringArray(R.array.main_typologies);
		
		// TYPOLOGIES (ExpandableList Children Child, ossia tipologie) ARRAYS
		String[] panoramas = mRes.getStringArray(R.array.panoramas_typology);
		String[] observational = mRes.getStringArray(R.array.observational_typology);
		String[] leisure_structures = mRes.getStringArray(R.array.leisure_structures_typology);
		String[] leisure_nature = mRes.getStringArray(R.array.leisure_nature_typology);
		
		mMapMainTyposAndTypologies = new HashMap<String, String[]>();

		mMapMainTyposAndTypologies.put(mMainTyposArray[0], panoramas);
		mMapMainTyposAndTypologies.put(mMainTyposArray[1], observational);
		mMapMainTyposAndTypologies.put(mMainTyposArray[2], leisure_structures);
		mMapMainTyposAndTypologies.put(mMainTyposArray[3], leisure_nature);		

		// The adapter reads the map and array when it draws, so on a repeat call
		// notifyDataSetChanged is enough to show the rebuilt data.
		if (mExpandableListAdapter == null) {
			mExpandableListAdapter = new ExpandableListAdapter();
		} else {
			mExpandableListAdapter.notifyDataSetChanged();
		}

		mExpListView.setAdapter(mExpandableListAdapter);
		
		mExpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
						
				// Looks up the same string the adapter shows at this position. Returning true
				// marks the click as handled.
				mPlaceTypo = mMapMainTyposAndTypologies.get(mMainTyposArray[groupPosition])[childPosition];
				
				mChoosenTypoTv.setText(mPlaceTypo);
				
				return true;
			}
		});
	}
	
	/**
	 * Adapter over mMainTyposArray (groups) and mMapMainTyposAndTypologies (children), both owned
	 * by the activity. It keeps no copy, so both must be filled before the list first draws.
	 */
	public class ExpandableListAdapter extends BaseExpandableListAdapter {
		
		private LayoutInflater mInflater;
		
		public ExpandableListAdapter() {
			//Create Layout Inflator
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public String getChild(int groupPosition, int childPosition) {
			return mMapMainTyposAndTypologies.get(mMainTyposArray[groupPosition])[childPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, which hasStableIds reports as stable because the lists do
			// not change after they are built.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if(convertView == null) {
				// Rows reuse the recycled view when one is given; the inflated layout must contain
				// typoTv.
				v = mInflater.inflate(R.layout.nav_drawer_list_item, null);
			}
			
			TextView typoTv = (TextView)v.findViewById(R.id.typoTv);
			typoTv.setText(getChild(groupPosition, childPosition));
			
			// The row's tag holds its typology string.
			v.setTag(getChild(groupPosition, childPosition));
			
			return v;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mMapMainTyposAndTypologies.get(mMainTyposArray[groupPosition]).length;
		}

		@Override
		public String getGroup(int groupPosition) {
			return mMainTyposArray[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return mMainTyposArray.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View v = convertView;
			
			if(convertView == null) {
				// Group headers reuse the recycled view when one is given; the layout must contain
				// mainTypoTv.
				v = mInflater.inflate(R.layout.nav_drawer_list_header, null);
			}
			
			TextView mainTypoTv = (TextView)v.findViewById(R.id.mainTypoTv);
			mainTypoTv.setText(getGroup(groupPosition));
			
			return v;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}
	
	/**
	 * Returns true only when a dialog was showing and got dismissed. onBackPressed uses this so
	 * that one back press just closes the dialog.
	 */
	private boolean closeIndetProgressDialog() {
		boolean closed = false;
		if(mIndetProgressDialog != null && mIndetProgressDialog.isShowing()) {
			mIndetProgressDialog.dismiss();
			mIndetProgressDialog = null;
			closed = true;
		}
		return closed;
	}
			
	/**
	 * Reverse geocodes one Location off the UI thread. It then stores address and locality in the
	 * fields for the current mode, refreshes the text fields and marks the address as changed. The
	 * Boolean result means error, not success.
	 */
	private class GeocoderAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private Geocoder mGeocoder;
		
		private Location mLocation;
		
		/**
		 * Null when the geocoder found nothing; otherwise it holds two entries, either of which
		 * may be null when the address has fewer lines.
		 */
		private String[] addressesArray;
		
		public GeocoderAsyncTask(Location location) {
			mGeocoder = new Geocoder(PlaceEdit.this, Locale.getDefault());
			mLocation = location;
		}

		@Override
		protected void onPreExecute() {
			createIndetProgressDialog(
					getResources().getString(R.string.getting_address_label), false);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean error = false;
			try {
				// Asks for at most one result. IOException (service or network unavailable) and
				// IllegalArgumentException (coordinates out of range) both count as errors.
				List<Address> addresses = mGeocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
				if(addresses != null && addresses.size() > 0) {
					Address address = addresses.get(0);
					
					addressesArray = new String[2];
			        addressesArray[0] = address.getAddressLine(0);
			        addressesArray[1] = address.getAddressLine(1);
			        
			        Log.d("GeocoderAsyncTask", "doInBackground()--> " + addressesArray[0] + ", " + addressesArray[1]);
				}
			} catch (IOException e) {
				Log.d("GeocoderAsyncTask", "doInBackground()--> Impossible to connect to Geocoder", e);
				error = true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				error = true;
			}
			return error;
		}
		
		@Override
		protected void onPostExecute(Boolean error) {
			closeIndetProgressDialog();
        	
        	if(error) {
        		Toast.makeText(getApplicationContext(), mRes.getString(R.string.service_not_available_label), Toast.LENGTH_SHORT).show();
        	}
        	else {
        		String address = "";
         		String locality = "";
        		// An empty result is not treated as an error: both values become empty strings and
        		// the success toast still appears.
        		if(addressesArray != null) {
        			if(addressesArray.length == 2) {
        				address = addressesArray[0];
        				locality = addressesArray[1]; 
        			}
	        		else if(addressesArray.length == 1) {
	        			address = addressesArray[0];
	        		}
        		}
        		
				Toast.makeText(getApplicationContext(), mRes.getString(R.string.address_obtained_toast), Toast.LENGTH_SHORT).show();
        		
				// Edit mode also stamps the change time so the update records when the address was
				// refreshed.
				if(mCreatingPlace) {
					mAddress = address;
					mLocality = locality;
				} else {
					mPlace.mAddress = address;
					mPlace.mLocality = locality;
					
					//aggiornare il tempo dell'ultima modifica
					mPlace.mLastChangeTs = System.currentTimeMillis();
				}
				
				// onPostExecute already runs on the UI thread, so this posts one more step; the
				// isFinishing check skips writing to a closing screen. In edit mode, setting the
				// text fires the address watchers, which copy the text into mPlace again.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(!isFinishing()) {
							if(mCreatingPlace) {
								updateAddressOnUI(mAddress, mLocality);
							}
							else {
								updateAddressOnUI(mPlace.mAddress, mPlace.mLocality);
							}
						}	
					}
				});
        		        					
				// Marks the address as changed whatever was found, including an empty result.
				mUpdatedAddress = true;
				mSaveBtn.setEnabled(true);
        	}
		}
	}
	
	/**
	 * Used only at create-mode save time. It geocodes the given fix and then inserts the new place
	 * whether or not geocoding failed, with empty address and locality on failure.
	 */
	private class GeocoderAsyncTaskWhenSave extends AsyncTask<Void, Void, Boolean> {
		
		private Geocoder mGeocoder;
		private String[] addressesArray;
		private GpsLocation mGpsLocation;
		
		public GeocoderAsyncTaskWhenSave(GpsLocation gpsLocation) {
			mGeocoder = new Geocoder(PlaceEdit.this, Locale.getDefault());
			mGpsLocation = gpsLocation;
		}
		
		@Override
		protected void onPreExecute() {
			createIndetProgressDialog(
					getResources().getString(R.string.getting_address_label), false);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean error = false;
			try {
				List<Address> addresses = mGeocoder.getFromLocation(
						mGpsLocation.getLatitude(), mGpsLocation.getLongitude(), 1);
				if(addresses != null && addresses.size() > 0) {
					Address address = addresses.get(0);
					
					addressesArray = new String[2];
			        addressesArray[0] = address.getAddressLine(0);
			        addressesArray[1] = address.getAddressLine(1);
			        
			        Log.d("GeocoderAsyncTask", "doInBackground()--> " + addressesArray[0] + ", " + addressesArray[1]);
				}
			} catch (IOException e) {
				Log.d("GeocoderAsyncTask", "doInBackground()--> Impossible to connect to Geocoder", e);
				error = true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				error = true;
			}
			return error;
		}
		
		@Override
		protected void onPostExecute(Boolean error) {
			closeIndetProgressDialog();
        	
        	if(error) {
        		Log.d("GeocoderAsyncTask", "onPostExecute()--> servizio di reverse geocoding non disponibile");
        		Toast.makeText(getApplicationContext(), getResources().getString(R.string.service_not_available_label), Toast.LENGTH_SHORT).show();
        	}	

    		// An error and an empty result both fall through to saving with empty strings.
    		String address = "";
    		String locality = "";

    		if(addressesArray != null) {
    			if(addressesArray.length == 2) {
    				address = addressesArray[0];
    				locality = addressesArray[1]; 
    			}
        		else if(addressesArray.length == 1) {
        			address = addressesArray[0];
        		}
    		}
    		
        	Log.d("GeocoderAsyncTask", "onPostExecute()--> " + address + ", " + locality);
        		
        	// Coordinates come from the fix passed in, while accuracy and altitude come from the
        	// create-mode fields. A successful insert closes the screen.
        	if(mDbManager.createPlace(
					mDay.mId, mDay.mTravelId, 
					mPlaceName, mDay.mDate,
					mTravelName,
					Constants.GPS_PROVIDERS[3], 
					mGpsLocation.getLatitude(), mGpsLocation.getLongitude(), 
					mAccuracy, mAltitude, 
					address, locality) == -1)
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.saving_error), Toast.LENGTH_LONG).show();
			else {
				finish();
			}
		}
	}
	
	/**
	 * Receives updates from both providers during a request. Only a fix that matches the provider
	 * preference is used. The first accepted fix stops all updates, replaces the cached fix,
	 * stores coordinates for the current mode and starts the altitude and address lookups.
	 * Rejected fixes are only logged, and updates keep running.
	 */
	public final LocationListener mLocationListener= new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// getExtras may be null, so 0 is logged when no satellite count is available.
			Log.d("LocationListener", "onLocationChanged()--> lat, lon: " + location.getLatitude() + ", " + 
					location.getLongitude() + " provider: " + location.getProvider() + 
					" altitude: " + location.getAltitude() + " accuracy: " + 
					location.getAccuracy() + " timemillis: " + 
					Utils.getFormattedDateHourFromTs(location.getTime(), true) +
					" speed: " + location.getSpeed() + " num of sats in fix: " +
					(location.getExtras() != null ? location.getExtras().getInt("satellites") : 0));
			
			//non e' necessario salvare le coordinate sul db, visto che non e' detto
			//che vadano bene. Il commit delle coordinate avviene al click
			//sul bottone di salvataggio!

			if(mCoordsProviderIndex == 0 ||
					((location.getProvider().equalsIgnoreCase(LocationManager.NETWORK_PROVIDER) && mCoordsProviderIndex == 2) ||
					(location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER) && mCoordsProviderIndex == 1)))
			{
				//ottenuta una location attendibile secondo i settaggi correnti
				mGettingCoords = false;
				
				//ottenuta una location valida, posso rimuovere i locationUpdates!
				if(mLocManager != null) {
					// Removing the listener stops both providers at once because the same listener
					// was registered for each. Nulling mLocManager tells onCancel and
					// onProviderDisabled there is nothing left to remove.
					mLocManager.removeUpdates(mLocationListener);
					mLocManager = null;
				}
			
				//Aggiorno la variabile globale lastgpslocation
				if(mCreatingPlace) {
					// The cached fix is stored under the travel and date of the current day or
					// place, so haveValidGpsFix and the edit branch can reuse it within 40 s.
					Utils.mLastGpsLocation = new GpsLocation(mDay.mTravelId, mDay.mDate, location, 0, "", "");
				} else {
					Utils.mLastGpsLocation = new GpsLocation(mPlace.mTravelId, mPlace.mDate, location, 0, "", "");
				}
				
				//la progress dialog non è più necessaria e deve quindi essere dismessa.
				closeIndetProgressDialog();
				
				// The request's dialog was closed just above, so the altitude and geocoding tasks
				// started below can open their own.
				if(mCreatingPlace) {
					mLat = location.getLatitude();
					mLon = location.getLongitude();
					mGpsProvider = location.getProvider();
					mAccuracy = location.getAccuracy();
					mAltitude = location.getAltitude();
				} else {
					mPlace.mLat = location.getLatitude();
					mPlace.mLon = location.getLongitude();
					mPlace.mGpsProvider = location.getProvider();
					mPlace.mAccuracy = location.getAccuracy();
					mPlace.mAltitude = location.getAltitude();
				}
				
				updateLocationOnUI();
				
				//richiesta dell'altitudine per le coordinate rilevate
				if(mCreatingPlace) {
					new GetAltitudeTask().execute(mLat, mLon);
				} else {
					new GetAltitudeTask().execute(mPlace.mLat, mPlace.mLon);
				}
								
				//effettuare il geocoding delle coordinate rilevate
				mGeocoderAsyncTask = new GeocoderAsyncTask(location);
				mGeocoderAsyncTask.execute();

				// Emptied for the same reason as in the cached-fix branch: a failed lookup leaves
				// no address for the old position.
				if(!mCreatingPlace) {
					//se sto modificando un luogo, devo azzerare i campi address e locality
					//per farli popolare dalla successiva chiamata al geocoding task
					mPlace.mAddress = "";
					mPlace.mLocality = "";
				}
				
				Toast.makeText(getApplicationContext(), mRes.getString(R.string.location_obtained_toast), Toast.LENGTH_SHORT).show();
				
				mUpdatedCoords = true;
				mSaveBtn.setEnabled(true);
			}
		}

		// Acts only when the preference is GPS only. Turning GPS off then ends the request, shows
		// the tappable alert that opens location settings, and closes the dialog. With any other
		// preference the request keeps waiting on the remaining provider.
		@Override
		public void onProviderDisabled(String provider) {
			Log.d("LocationListener", "onProviderDisabled()--> nome provider: " + provider);
			
			if(mCoordsProviderIndex == 1 && provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
				//Se l'utente è in attesa di un fix, lo avviso
				if(mGpsAlertTv != null)
					mGpsAlertTv.setVisibility(View.VISIBLE);
				
				if(mLocManager != null) {
					mLocManager.removeUpdates(mLocationListener);
					mLocManager = null;
				}
				
				closeIndetProgressDialog();
				
				Toast.makeText(getApplicationContext(), mRes.getString(R.string.operation_canceled_toast), Toast.LENGTH_SHORT).show();
			}				
		}

		// Hides the settings alert once GPS comes back, whatever the preference.
		@Override
		public void onProviderEnabled(String provider) {
			Log.d("LocationListener", "onProviderEnabled()--> nome provider: " + provider);
			
			if(mGpsAlertTv != null && provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER))
				mGpsAlertTv.setVisibility(View.GONE);
			
		}

		// Status changes are only logged; they never end or restart a request.
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch(status) {
			case LocationProvider.OUT_OF_SERVICE:
				Log.d("LocationListener", "onStatusChanged()--> nome provider: " + provider + " OUT_OF_SERVICE");
				break;
			case LocationProvider.AVAILABLE:
				Log.d("LocationListener", "onStatusChanged()--> nome provider: " + provider + " AVAILABLE");
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				Log.d("LocationListener", "onStatusChanged()--> nome provider: " + provider + " TEMPORARILY_UNAVAILABLE");
				break;
			}
			
		}
	};
	
	/**
	 * Redraws coordinates and accuracy from the fields for the current mode, using the same
	 * three-decimal truncation as getWidgetRefs. Accuracy is truncated too, so 12.8 shows as 12 m.
	 * Altitude is drawn separately by updateAltitudeOnUI.
	 */
	private void updateLocationOnUI() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				int lat, lon;
				if(mCreatingPlace) {
					lat = (int)(mLat * 1000);
					lon = (int)(mLon * 1000);
				}
				else{
					lat = (int)(mPlace.mLat * 1000);
					lon = (int)(mPlace.mLon * 1000);
				}
				
				mCoordsTv.setText(lat/1000.0 + "° " + mRes.getString(R.string.place_lat) + ", " + 
						lon/1000.0 + "° " + mRes.getString(R.string.place_lon));
				
				if(mCreatingPlace) {
					mAccuracyTv.setText(((int)mAccuracy) + " m");
				}
				else {
					mAccuracyTv.setText(((int)mPlace.mAccuracy) + " m");
				}
				
			}
		});
	}
	
	/**
	 * Writes both text fields on the UI thread. In edit mode this fires the address and locality
	 * watchers.
	 */
	private void updateAddressOnUI(final String address, final String locality) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mAddressEt.setText(address);
				mLocalityEt.setText(locality);
				
			}
		});
	}
	
	/**
	 * Fetches the elevation for a latitude and longitude pair from an HTTP elevation web service
	 * and parses the first result. The Boolean result means error, and the elevation text waits in
	 * altitude until onPostExecute converts it.
	 */
	private class GetAltitudeTask extends AsyncTask<Double, Void, Boolean> {
		
		private String altitude = "";
		
		@Override
		protected void onPreExecute() {
			createIndetProgressDialog(
					getResources().getString(R.string.getting_altitude_label), false);
		}
		
		@Override
		protected Boolean doInBackground(Double... coords) {
			boolean error = false;
			
			// coords[0] is the latitude and coords[1] the longitude, so callers must pass them in
			// that order. For 45.5 and 9.2 the query reads locations=45.5,9.2 followed by the
			// sensor parameter.
			String URL = "http://maps.googleapis.com/maps/api/elevation/json?locations=" +
						 String.valueOf(coords[0] + ",") + 
						 String.valueOf(coords[1] + "&sensor=true");
			
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(URL);
			try {
				HttpResponse response = httpClient.execute(httpGet);			 
			    ByteArrayOutputStream out = new ByteArrayOutputStream();
			    
			    // The whole body is read into memory before the status check, so it can be logged
			    // even for error responses.
			    response.getEntity().writeTo(out);
			    String responseString = out.toString();
			    
			    Log.d("GetAltitudeTask", "doInBackground()--> " + responseString);
			    
			    int statusCode = response.getStatusLine().getStatusCode();	    
			    if(statusCode == 200) {
			    	//parsare la stringa JSON per ottenere l'altitudine
			    	Log.d("GetAltitudeTask", "doInBackground()--> status code: " + statusCode);

			    	 // Expects a JSON object whose results array holds the elevation in its first
			    	 // element. A missing key or an empty array throws JSONException, which is
			    	 // counted as an error.
			    	 JSONObject item = new JSONObject(responseString);
			    	 JSONArray itemArray = item.getJSONArray("results");
			    	 JSONObject item2 = (JSONObject)itemArray.get(0);
			    	 altitude = item2.getString("elevation");
			    	
			    	Log.d("GetAltitudeTask", "doInBackground()--> altitude: " + altitude);
			    }
			    else {
			        error = true;
			    }
			    
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				error = true;
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			} catch (JSONException e) {
				e.printStackTrace();
				error = true;
			} finally {
				// The client is created for each task, so its connection manager is shut down in
				// every outcome.
				httpClient.getConnectionManager().shutdown();
			}
			return error;
		}
		
		@Override
		protected void onPostExecute(Boolean error) {
			closeIndetProgressDialog();
        	
        	if(error) {
        		Toast.makeText(getApplicationContext(), mRes.getString(R.string.service_not_available_label), Toast.LENGTH_SHORT).show();
        	}
        	else {
				Toast.makeText(getApplicationContext(), mRes.getString(R.string.altitude_obtained_toast), Toast.LENGTH_SHORT).show();
				if(mCreatingPlace) {
					// Parses the text from getString; for example, 120.45 is stored as 120.45 and
					// displayed truncated as 120m.
					mAltitude = Double.valueOf(altitude);	
				} else {
					mPlace.mAltitude = Double.valueOf(altitude);	
					
					//aggiornare il tempo dell'ultima modifica
					mPlace.mLastChangeTs = System.currentTimeMillis();
				}
				
				updateAltitudeOnUI();
				
				mUpdatedAltitude = true;
				mSaveBtn.setEnabled(true);
        	}
		}
	}
	
	/**
	 * Redraws the altitude for the current mode, skipping the update when the screen is closing.
	 */
	private void updateAltitudeOnUI() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(!PlaceEdit.this.isFinishing()) {
					if(mCreatingPlace) {
						mAltitudeTv.setText(((int)mAltitude) + "m " + mRes.getString(R.string.above_sea_level_label));
					}
					else {
						mAltitudeTv.setText(((int)mPlace.mAltitude) + "m " + mRes.getString(R.string.above_sea_level_label));
					}
				}
			}
		});
	}
	
	/**
	 * Non-cancelable dialog. OK discards unsaved edits by finishing, and Cancel only dismisses it
	 * so editing continues; nothing is saved from here.
	 */
	public void confirmCloseDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.app_name);
		builder.setMessage(getResources().getString(R.string.alert_mod_done));
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.show();
	}			

	/**
	 * Accepts the cached fix when it is less than 40 s old and its provider fits the preference.
	 * As a side effect it copies the fix into the create-mode fields. For example, with preference
	 * 1 and a fresh network fix it returns false and leaves the fields untouched.
	 */
	private boolean haveValidGpsFix() {
		boolean validFix = false;
		
		if(Utils.mLastGpsLocation != null && 
			(System.currentTimeMillis() - Utils.mLastGpsLocation.getTime()) < 40000L) {
			
			//se mCoordsProviderIndex e' 0 va bene una location di qualsiasi provider,
			//altrimenti il provider della location deve corrispondere a quello impostato
			if(mCoordsProviderIndex == 0 ||
				(Utils.mLastGpsLocation.getProvider().equalsIgnoreCase(LocationManager.NETWORK_PROVIDER) && mCoordsProviderIndex == 2) ||
					Utils.mLastGpsLocation.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER) && mCoordsProviderIndex == 1) 
			{
				mLat = Utils.mLastGpsLocation.getLatitude();
				mLon = Utils.mLastGpsLocation.getLongitude();
				mGpsProvider = Utils.mLastGpsLocation.getProvider();
				mAccuracy = Utils.mLastGpsLocation.getAccuracy();
				mAltitude = Utils.mLastGpsLocation.getAltitude();
				
				validFix = true;
				
				Log.d("PlaceEdit", "haveValidGpsFix()--> lat, lon: " + mLat + ", " + 
						mLon + " provider: " + mGpsProvider + 
						" altitude: " + mAltitude + " accuracy: " + 
						mAccuracy);
			}
		}
		
		return validFix;			
	}
	
	/**
	 * Create-mode counterpart of the edit branch in onContextItemSelected. A usable cached fix is
	 * applied at once and starts the altitude and address lookups. Otherwise mGettingCoords is
	 * raised, which blocks back until a fix arrives or the dialog is cancelled.
	 */
	private void getManualCoords() {

		//se ho un fix valido con il provider impostato, ottenuto negli ultimi 40 sec,
		//lo utilizzo senza rivolgere un'ulteriore richiesta al provider.
		if(haveValidGpsFix()) {
			mLat = Utils.mLastGpsLocation.getLatitude();
			mLon = Utils.mLastGpsLocation.getLongitude();
			mGpsProvider = Utils.mLastGpsLocation.getProvider();
			mAccuracy = Utils.mLastGpsLocation.getAccuracy();
			mAltitude = Utils.mLastGpsLocation.getAltitude();
			
			updateLocationOnUI();
			
			new GetAltitudeTask().execute(mLat, mLon);
		
			//effettuare il geocoding delle coordinate rilevate
			mGeocoderAsyncTask = new GeocoderAsyncTask(Utils.mLastGpsLocation);
			mGeocoderAsyncTask.execute();
																	
			Toast.makeText(getApplicationContext(), mRes.getString(R.string.location_obtained_toast), Toast.LENGTH_SHORT).show();
			
		} else {
			// Raised before the dialog and registration, so back is already blocked while the
			// request starts.
			mGettingCoords = true;
			
			//avvisare l'utente che sta per ottenere una location specifica
			createIndetProgressDialog(mRes.getString(R.string.getting_location_label), true);
		
			//non mi trovo in presenza di una lastLoc definitiva, quindi lancio l'aggiornamento
			mLocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
			
			mBuggedNetworkProvider = false;
			try {
				mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
			} catch(IllegalArgumentException e) {
				mBuggedNetworkProvider = true;
				e.printStackTrace();
			} finally {
				if(mBuggedNetworkProvider) {
					Log.d("OnClickListener", "onStartCommand()--> CAN'T ENABLE NETWORK_PROVIDER: bugged Android!!!");
				}
			}
		}	
	}
	
	/**
	 * Shows the shared dialog unless the screen is finishing or a dialog is already showing, in
	 * which case the new message is dropped. Only location requests pass cancelable as true.
	 */
	private void createIndetProgressDialog(String message, boolean cancelable) {
		if(!isFinishing()) {
			if(mIndetProgressDialog == null || !mIndetProgressDialog.isShowing()) {
				mIndetProgressDialog = ProgressDialog.show(PlaceEdit.this, null, message, true, cancelable);
				if(cancelable) {
					mIndetProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling stops any pending location updates first, so no fix
							// arrives after the user gave up.
							if(mLocManager != null) {
								mLocManager.removeUpdates(mLocationListener);
								mLocManager = null;
							}
							if(mGettingCoords) {
								mGettingCoords = false;
							}
							// Cancels the last geocoding task started, if any. GetAltitudeTask is
							// not tracked, so a running altitude lookup still finishes and applies
							// its result.
							if(mGeocoderAsyncTask != null && !mGeocoderAsyncTask.isCancelled()) {
								mGeocoderAsyncTask.cancel(true);
								Log.d("OnCancelListener", "onCancel()--> annullato geocoder async task");
							}
							Toast.makeText(getApplicationContext(), mRes.getString(R.string.operation_canceled_toast), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
	}
}
