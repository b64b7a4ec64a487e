/*
 * Shows a Wikipedia article in a WebView and lets the user save it as a point of interest for a
 * travel, delete it, or view its details. The activity opens either from a search marker, which
 * may or may not already be stored, or from a POI the user has already saved. The database lookup
 * in onCreate sets mWikiPOI and mPoiAlreadySaved, and these two values decide which menu actions
 * are shown. Saving or deleting hands the result back to the caller through setResult, carrying
 * either the added POI or the deleted id. When a stored POI has no address, a background
 * reverse-geocoding task fills it in and writes it to the database.
 */
package smart.travel.notes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.POI;
import smart.travel.notes.model.Travel;
import smart.travel.notes.searchable.WikiMarker;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class WikipediaBrowser extends ActionBarActivity {

	private WikiMarker mWikiMarker;
	/**
	 * True when the displayed article already has a POI row in the database. It decides whether
	 * the menu shows save or shows delete and info.
	 */
	private boolean mPoiAlreadySaved;
	/**
	 * Set only by a successful save in this session. It makes the back button return the new POI
	 * to the caller.
	 */
	private boolean mPoiJustSaved = false;
	/**
	 * The stored POI for this article, from the database lookup or from saveWikiPOI. It is null
	 * when nothing is stored or a save failed.
	 */
	private POI mWikiPOI;
	private WebView mWebView;
	private DbManager mDbManager;
	/**
	 * When true, the delete action is hidden in onCreateOptionsMenu.
	 */
	private boolean mFromDaysMapFragment;
	/**
	 * Passed to the date and hour formatters in the info dialog.
	 */
	private boolean mItalianLocale;
	private Travel mTravel;
	/**
	 * Read from the intent with a default of -1 and returned unchanged in the back result, so the
	 * caller can locate the list entry.
	 */
	private int mPoiType;
	private int mPoiPosition;
	// menu items
	private MenuItem mInfoItem;
	private MenuItem mDeleteItem;
	private MenuItem mSaveItem;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_webview);

		// Check if italian locale
		mItalianLocale =  Locale.getDefault().getLanguage().equalsIgnoreCase("it");
		// istanza di database
		mDbManager = DbManager.getInstance(getApplicationContext());
		// The database must be open before the travel and POI lookups below.
		mDbManager.openDb();

		// check se si arriva dal fragment della mappa left
		mFromDaysMapFragment = getIntent().getBooleanExtra("fromDaysMapFragment", false);

		// ottenimento dell'oggetto marker wikipedia tramite intent
		mWikiMarker = (WikiMarker) getIntent().getSerializableExtra("wiki_marker");
		// oppure POI 
		POI poi = (POI) getIntent().getSerializableExtra("user_poi");
		// travel id
		final double travelId = getIntent().getDoubleExtra("travel_id", -1);
		// The travel id arrives as a double extra and defaults to -1 when absent.
		mTravel = mDbManager.loadTravel(travelId);
		// poi type e position
		mPoiType = getIntent().getIntExtra("poi_type", -1);
		mPoiPosition = getIntent().getIntExtra("poi_position", -1);

		// refs
		getWidgetRefs();
		String url = null;
		// A marker takes priority over a user POI. If the intent carries neither, url stays null.
		if (mWikiMarker != null) {
			// check se poi è già stato salvato
			mWikiPOI = mDbManager.isWikiPOIsaved(mWikiMarker.mWikiUrl);
			// The lookup by article URL tells whether this marker was saved earlier, which sets
			// the menu state.
			mPoiAlreadySaved = (mWikiPOI != null) ? true : false;
			// The stored URL has no scheme, so one is prepended before loading.
			url = "http://" + mWikiMarker.mWikiUrl;
		} else if (poi != null) {
			mWikiPOI = mDbManager.isWikiPOIsaved(poi.mWikiUrl);
			// A POI passed in comes from the user's saved list, so it is treated as stored without
			// checking the lookup result.
			mPoiAlreadySaved = true;
			url = "http://" + mWikiPOI.mWikiUrl;
		}
		
		// check se l'indirizzo è stato settato nel POI
		if (mPoiAlreadySaved && (mWikiPOI.mAddress == null || mWikiPOI.mAddress.equals(""))) {
			if (Utils.haveNetworkConnection(getApplicationContext())) {
				// creo un oggetto location con solo latitudine e longitudine (valorizzate) e cerco di settare l'indirizzo
				Location location = new Location(LocationManager.GPS_PROVIDER);
				location.setLatitude(mWikiPOI.mLat);
				location.setLongitude(mWikiPOI.mLon);
				location.setAccuracy((float) 10);
				// async task per la ricerca su web dell'indirizzo relativo al poi 
				new GeocoderAsyncTask(location).execute();
			}
		}

		// Set up the webclient
		WebViewClient client = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps link navigation inside this WebView instead of handing it
				// to another app.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Together with the INVISIBLE state set below, this keeps partly rendered pages
				// hidden until loading finishes.
				super.onPageFinished(view, url);
				// render web page only when completely loaded
				mWebView.setVisibility(View.VISIBLE);
			}
		};

		// Setup the webview
		mWebView = (WebView) findViewById(R.id.webview);
		// First make the webview invisible 
		mWebView.setVisibility(View.INVISIBLE);
		// The cache is cleared so each open fetches the article again.
		mWebView.clearCache(true);
		mWebView.destroyDrawingCache();

		WebSettings settings = mWebView.getSettings();
		// Javascript
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Log.d("ArticleBrowser", "onCreate()--> versione SDK >= HONEYCOMB");
			settings.setBuiltInZoomControls(true);
		}

		// indicator progress
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// The title shows load progress, for example "<label>... 45%", and is cleared once
				// progress reaches 100.
				WikipediaBrowser.this.setTitle(getResources().getString(R.string.download_data_label) + "... " + progress + "%");
				if (progress == 100) {
					setTitle("");
				}
			}
		});
		mWebView.setWebViewClient(client);
		mWebView.loadUrl(url);

	}


	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onStop() {
		super.onStop();
	}


	private void getWidgetRefs() {
		// abilita la freccia indietro nella action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}


	@Override
	public void onBackPressed() {
		Log.d("WikipediaBrowser", "onBackPressed()");

		// After a save in this session, back returns the POI together with the echoed type and
		// position. Otherwise the default back runs without setting a result.
		if (mPoiJustSaved && mWikiPOI != null) {
			Log.d("WikipediaBrowser", "onBackPressed");
			Intent intent = new Intent();
			intent.putExtra("added_poi", mWikiPOI);
			intent.putExtra("poi_type", mPoiType);
			intent.putExtra("poi_position", mPoiPosition);
			setResult(RESULT_OK, intent);
			finish();
		} else super.onBackPressed();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the main menu
		getMenuInflater().inflate(R.menu.poi_popup_menu, menu);

		mSaveItem = menu.findItem(R.id.save);
		mDeleteItem = menu.findItem(R.id.delete);
		mInfoItem = menu.findItem(R.id.info);
		// Save is shown only for unsaved articles, and delete and info only for saved ones. Delete
		// is then hidden anyway when opened from the days map fragment.
		mSaveItem.setVisible(!mPoiAlreadySaved);
		mDeleteItem.setVisible(mPoiAlreadySaved);
		mInfoItem.setVisible(mPoiAlreadySaved);
		if (mFromDaysMapFragment) mDeleteItem.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:	 // pulsante indietro nella action bar
				finish();
				break;
			case R.id.delete:
				confirmDeleteDialog();
				break;
			case R.id.info:
				showInfoDialog();
				break;
			case R.id.save:
				saveWikiPOI();
				break;
			default:
				break;
		}
		// Every item, including unknown ids, is reported as handled.
		return true;
	}


	/**
	 * Builds a POI from the marker's title, coordinates, summary, URL and elevation, stores it
	 * under the current travel, and then refreshes the menu. It relies on mWikiMarker and mTravel
	 * being set.
	 */
	private void saveWikiPOI() {

		// Trasformo il marker wikipedia in POI
		mWikiPOI = new POI(mTravel.mId, 2, System.currentTimeMillis(), mTravel.mName, 
				             mWikiMarker.mTitle, mWikiMarker.mLat, mWikiMarker.mLon);
		mWikiPOI.mDescription = mWikiMarker.mSummary;
		mWikiPOI.mWikiUrl = mWikiMarker.mWikiUrl;
		mWikiPOI.mAltitude = mWikiMarker.mElevation;
		// salvataggio nel database dell'oggetto POI
		mWikiPOI.mId = mDbManager.savePOI(mWikiPOI);
		// savePOI returns the new row id. A positive id counts as success, and any other value
		// discards the POI and shows an error toast.
		if (mWikiPOI.mId > 0) { 
			Toast.makeText(getApplicationContext(), R.string.poi_saved_label, Toast.LENGTH_SHORT).show();
			mPoiAlreadySaved = true;			
			mPoiJustSaved = true;
			// Geocoding starts only with a network connection. Without one, the POI stays without
			// an address until a later open.
			if (mWikiPOI.mAddress == null || mWikiPOI.mAddress.equals("")) {
				if (Utils.haveNetworkConnection(getApplicationContext())) {
					// creo un oggetto location con solo latitudine e longitudine (valorizzate) e cerco di settare l'indirizzo
					Location location = new Location(LocationManager.GPS_PROVIDER);
					location.setLatitude(mWikiPOI.mLat);
					location.setLongitude(mWikiPOI.mLon);
					location.setAccuracy((float) 10);
					// async task per la ricerca su web dell'indirizzo relativo al poi 
					new GeocoderAsyncTask(location).execute();
				}
			} 

		} else {
			mWikiPOI = null;
			Toast.makeText(getApplicationContext(), R.string.saving_error_label, Toast.LENGTH_SHORT).show();
		} 
		// The menu is refreshed so that after a success save disappears and delete and info
		// appear.
		mSaveItem.setVisible(!mPoiAlreadySaved);
		mDeleteItem.setVisible(mPoiAlreadySaved);
		mInfoItem.setVisible(mPoiAlreadySaved);
	}


	/**
	 * Does nothing when no POI is stored. Otherwise it deletes the row, returns its id to the
	 * caller, and closes the activity.
	 */
	private void deleteWikiPOI() {
		if (mWikiPOI != null) {
			mDbManager.deletePOI(mWikiPOI.mId);
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.poi_deleted_label), Toast.LENGTH_SHORT).show();		
			Intent intent = new Intent();
			intent.putExtra("deleted_poi_id", mWikiPOI.mId);
			setResult(RESULT_OK, intent);
			finish();	
		}
	}


	// alert confirm delete
	public void confirmDeleteDialog() {

		// creating the "Yes"-"No" alert
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle(R.string.app_name);
		// set dialog message
		alertDialogBuilder.setMessage(getResources().getString(R.string.alert_delete_generic));
		// The dialog cannot be cancelled, so the user must choose OK or cancel.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setIcon(R.drawable.ic_launcher);
		// button "yes"
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// The dialog is dismissed before deleteWikiPOI finishes the activity.
						deleteWikiPOI();
					}
				});
		// button "no"
		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				return;
			}
		});
		// show alert dialog
		alertDialogBuilder.show();
	}


	// info dialog
	private void showInfoDialog() {

		final Dialog infoDialog = new Dialog(this);
		infoDialog.setContentView(R.layout.dialog_poi_info);
		infoDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		infoDialog.setTitle(mWikiPOI.mTitle);

		TextView coordsTv = (TextView) infoDialog.findViewById(R.id.coordsTv);
		TextView altitudeTv = (TextView) infoDialog.findViewById(R.id.altitudeTv);
		TextView addressTv = (TextView) infoDialog.findViewById(R.id.addressTv);
		TextView creationTv = (TextView) infoDialog.findViewById(R.id.creationTv);
		Button closeBtn = (Button) infoDialog.findViewById(R.id.closeBtn);
		// gps coords
		int lat = (int)(mWikiPOI.mLat * 1000);
		int lon = (int)(mWikiPOI.mLon * 1000);
		coordsTv.setText(getResources().getString(R.string.place_gps)+ " "+ (double)lat/1000 + "° " +
				getResources().getString(R.string.place_lat) + ", " + (double)lon/1000 + "° " + getResources().getString(R.string.place_lon));
		// altitudine
		if (mWikiPOI.mAltitude != -999) {
			altitudeTv.setText(getResources().getString(R.string.place_altitude) + " " + (int)mWikiPOI.mAltitude + "m " + 
					getResources().getString(R.string.above_sea_level_label));
		} else altitudeTv.setText(getResources().getString(R.string.not_available_label));
		// address
		if (mWikiPOI.mAddress != null) addressTv.setText(mWikiPOI.mAddress + (mWikiPOI.mLocality != null ? " " + mWikiPOI.mLocality : ""));
		else addressTv.setText(getResources().getString(R.string.not_available_label));
		// creation date
		creationTv.setText(getResources().getString(R.string.place_creation_on) + " " + Utils.getFormattedDateFromTs(mWikiPOI.mCreationTs, mItalianLocale) + 
				" " + getResources().getString(R.string.place_creation_at) + " " + Utils.getFormattedHourFromTs(mWikiPOI.mCreationTs, mItalianLocale));

		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				infoDialog.dismiss();
			}
		});

		infoDialog.show();
	}


	/**
	 * Reverse-geocodes the POI's coordinates on a background thread. onPostExecute then runs on
	 * the UI thread, where it updates mWikiPOI and the database row.
	 */
	private class GeocoderAsyncTask extends AsyncTask<Void, Void, Boolean> {

		// string containing address and locality
		private String[] addressesArray;
		// variabili istanza
		private Geocoder mGeocoder;
		private Location mLocation;

		public GeocoderAsyncTask(Location location) {
			this.mGeocoder = new Geocoder(WikipediaBrowser.this, Locale.getDefault());
			this.mLocation = location;
		}

		@Override
		protected void onPreExecute() {}

		// eseguo il geocoder
		@Override
		protected Boolean doInBackground(Void... params) {

			boolean error = false;
			// async task call geocoder method
			try {
				// At most one address is requested.
				List<Address> addresses = mGeocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) {
					Address address = addresses.get(0);
					// dichiaro la stringa contente l'indirizzo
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

			// The result means "failed", so true is the error case.
			return error;
		}

		@Override
		protected void onPostExecute(Boolean error) {

			// If the lookup succeeded but found no address, addressesArray stays null and nothing
			// is written.
			if (!error) {
				if (addressesArray != null) {
					if (addressesArray.length == 2) {
						mWikiPOI.mAddress = addressesArray[0];
						mWikiPOI.mLocality = addressesArray[1];
					} else if (addressesArray.length == 1) {
						mWikiPOI.mAddress = addressesArray[0];
					}
					// The update reports the number of affected rows. One row means the address
					// was stored.
					if (mDbManager.updatePOIAddress(mWikiPOI.mId, mWikiPOI.mAddress, mWikiPOI.mLocality) == 1) {
						Log.d("GeocoderAsyncTask", "onPostExecute()--> indirizzo aggiornato: " + mWikiPOI.mAddress + " " + mWikiPOI.mLocality);
					}
				}
			} else Log.d("GeocoderAsyncTask", "onPostExecute()--> si è verificato errore");
		}
	}
}
