/*
 * Shows one user point of interest, reloaded from DbManager by the id in the launching intent, as
 * labels for its description, coordinates, altitude, address and creation time, and lets the user
 * delete it. When the stored address is empty or the altitude still holds the -999 marker and a
 * network is available, onCreate starts background lookups: reverse geocoding and an HTTP
 * elevation query. Each lookup that succeeds writes its value into the shared mUserPOI and the
 * database, then redraws its label unless the activity is finishing. Deleting asks for
 * confirmation, removes the row and returns its id to the caller as the result.
 */
package smart.travel.notes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.POI;
import smart.travel.notes.model.Travel;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class UserPoiViewer extends ActionBarActivity {

	/**
	 * The copy read from the database, not the one passed in the intent; both background tasks
	 * change its fields after the labels are first drawn.
	 */
	private POI mUserPOI;
	private DbManager mDbManager;
	private Travel mTravel;
	/**
	 * True only when the default language is "it"; passed to the date and hour formatting helpers.
	 */
	private boolean mItalianLocale;
	/**
	 * When set, the delete action is hidden in onCreateOptionsMenu.
	 */
	private boolean mFromDaysMapFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_poi_viewer_layout);
		mItalianLocale = Locale.getDefault().getLanguage().equalsIgnoreCase("it");
		
		mDbManager = DbManager.getInstance(getApplicationContext());
		mDbManager.openDb();
		
		mFromDaysMapFragment = getIntent().getBooleanExtra("fromDaysMapFragment", false);
		POI poi = (POI) getIntent().getSerializableExtra("user_poi");
		double travelId = getIntent().getDoubleExtra("travel_id", -1);
		mTravel = mDbManager.loadTravel(travelId);
		
		// Only the id of the serialized POI is used, so every shown field comes from the database
		// row.
		mUserPOI = mDbManager.loadUserPOI(poi.mId);
		
		if ((mUserPOI.mAddress == null || mUserPOI.mAddress.equals("")) && Utils.haveNetworkConnection(getApplicationContext())) {
			// The geocoding task reads only latitude and longitude from this Location.
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(mUserPOI.mLat);
			location.setLongitude(mUserPOI.mLon);
			location.setAccuracy(10);
			GeocoderAsyncTask geocodingTask = new GeocoderAsyncTask(location);
			geocodingTask.execute();
		}
		
		// -999 marks an altitude not yet known
		if (mUserPOI.mAltitude == -999.0 && Utils.haveNetworkConnection(getApplicationContext()))
			new GetAltitudeTask().execute(mUserPOI.mLat, mUserPOI.mLon);
		
		// The labels are filled now with the stored values; any lookup result replaces its label
		// later on the main thread.
		getWidgetRefs();
	}
	
	private void getWidgetRefs() {
		setTitle(mUserPOI.mTitle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		TextView descriptionTv = (TextView) this.findViewById(R.id.descriptionTv);
		TextView coordsTv = (TextView) this.findViewById(R.id.coordsTv);
		TextView altitudeTv = (TextView) this.findViewById(R.id.altitudeTv);
		TextView addressTv = (TextView) this.findViewById(R.id.addressTv);
		TextView creationTv = (TextView) this.findViewById(R.id.creationTv);
		
		descriptionTv.setText(mUserPOI.mDescription);
		// Each coordinate is cut to three decimals by an int cast, which truncates toward zero:
		// 45.46789 becomes 45467 and shows as 45.467, and -7.1239 shows as -7.123.
		int latE3 = (int) (mUserPOI.mLat * 1E3);
		int lonE3 = (int) (mUserPOI.mLon * 1E3);
		coordsTv.setText(new StringBuilder(getResources().getString(R.string.place_gps)).append(" ").
				append((double) latE3 / 1E3).append("\u00b0 ").append(getResources().getString(R.string.place_lat)).append(", ").
				append((double) lonE3 / 1E3).append("\u00b0 ").append(getResources().getString(R.string.place_lon)).toString());
		// -999 is the same "unknown" marker tested in onCreate.
		if (mUserPOI.mAltitude != -999.0)
			altitudeTv.setText(new StringBuilder(getResources().getString(R.string.place_altitude)).append(" ").
					append((int) mUserPOI.mAltitude).append("m ").append(getResources().getString(R.string.above_sea_level_label)).toString());
		else
			altitudeTv.setText(getResources().getString(R.string.not_available_label));
		
		// Only null counts as missing here; an empty address shows as empty text followed by any
		// locality.
		if (mUserPOI.mAddress != null)
			addressTv.setText(new StringBuilder(mUserPOI.mAddress).append(mUserPOI.mLocality != null ? " " + mUserPOI.mLocality : "").toString());
		else
			addressTv.setText(getResources().getString(R.string.not_available_label));
		creationTv.setText(new StringBuilder(getResources().getString(R.string.place_creation_on)).append(" ").
				append(Utils.getFormattedDateFromTs(mUserPOI.mCreationTs, mItalianLocale)).append(" ").
				append(getResources().getString(R.string.place_creation_at)).append(" ").
				append(Utils.getFormattedHourFromTs(mUserPOI.mCreationTs, mItalianLocale)).toString());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.poi_popup_menu, menu);
		// This menu resource is shared, so the save and info items are hidden and only delete and
		// Up remain.
		menu.findItem(R.id.save).setVisible(false);
		menu.findItem(R.id.info).setVisible(false);
		if (mFromDaysMapFragment)
			menu.findItem(R.id.delete).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete:
			confirmDeleteDialog();
			break;
			
		case android.R.id.home:
            finish();
			break;

		default:
			break;
		}
		return true;
	}

	private void deleteUserPOI() {
		if (mUserPOI != null) {
			mDbManager.deletePOI(mUserPOI.mId);
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.poi_deleted_label), Toast.LENGTH_SHORT).show();
		}
	}

	//Dialog to confirm a deletion
	public void confirmDeleteDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(getResources().getString(R.string.alert_delete_generic));
		// The dialog cannot be dismissed with Back, so it closes only through one of its two
		// buttons.
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ic_launcher);
		// The row is deleted before the result is set, and finish() then returns RESULT_OK with
		// "deleted_poi_id" so the caller can drop the POI from its own list.
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				deleteUserPOI();
				//notifichiamo che il POI è stato cancellato
				Intent intent = new Intent();
				intent.putExtra("deleted_poi_id", mUserPOI.mId);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});	 
		builder.show();
	}

	/*
	 * Returns the address line and the locality
	 */
	private class GeocoderAsyncTask extends AsyncTask<Void, Void, Boolean> {
		
		private Location mLocation;
		/**
		 * Stays null when the geocoder finds no address; onPostExecute then leaves the POI and
		 * database unchanged.
		 */
		private String[] addressesArray;
		private Geocoder mGeocoder;

		public GeocoderAsyncTask(Location location){
			mGeocoder = new Geocoder(UserPoiViewer.this, Locale.getDefault());
			mLocation = location;
		}
		
		@Override
		protected void onPreExecute() {}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean error = false;
			try {     
				// Asks for at most one result for the POI's coordinates.
				List<Address> addresses = mGeocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) {
					Address address = addresses.get(0);
					addressesArray = new String[2];
					addressesArray[0] = address.getAddressLine(0);
					// Address.getAddressLine returns null when the line does not exist, so the
					// locality can be null; the label code then leaves it out.
					addressesArray[1] = address.getAddressLine(1);
					Log.d("GeocoderAsyncTask", "doInBackground()--> " + addressesArray[0] +", " + addressesArray[1]);
				}
			} catch (IOException e) {
				Log.d("GeocoderAsyncTask", "doInBackground()--> Impossible to connect to Geocoder", e);
				error = true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				error = true;
			}
			// True means failure; a lookup that simply found no address returns false.
			return error;
		}

		@Override
		protected void onPostExecute(Boolean error) {
			if (error)
				Log.d("GeocoderAsyncTask", "onPostExecute()--> si è verificato errore");
			else {
				if (addressesArray != null) {
					if (addressesArray.length == 2) {
						mUserPOI.mAddress = addressesArray[0];
						mUserPOI.mLocality = addressesArray[1];
					}
					else if (addressesArray.length == 1) {
						mUserPOI.mAddress = addressesArray[0];
					}
					// The label is redrawn only when exactly one row was updated.
					if (mDbManager.updatePOIAddress(mUserPOI.mId, mUserPOI.mAddress, mUserPOI.mLocality) == 1) {
						Log.d("GeocoderAsyncTask", "onPostExecute()--> indirizzo aggiornato: " + mUserPOI.mAddress + " " + mUserPOI.mLocality);
						UserPoiViewer.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (!UserPoiViewer.this.isFinishing()) {
									TextView addressTv = (TextView) UserPoiViewer.this.findViewById(R.id.addressTv);
									// String.valueOf turns a null address into the text "null". A
									// null locality is left out.
									addressTv.setText(new StringBuilder(String.valueOf(mUserPOI.mAddress)).append(mUserPOI.mLocality != null ? " " + mUserPOI.mLocality : "").toString());
								}
							}
						});
					}
				}
			}
		}
	}
	
	/*
	 * Fetch altitude from Google Elevation APIs
	 */
	private class GetAltitudeTask extends AsyncTask<Double, Void, Boolean> {
		private String altitude = "";

		@Override
		protected void onPreExecute() {}

		@Override
		protected Boolean doInBackground(Double... coords) {
			boolean error = false;
			// String.valueOf gets an already concatenated String, so the URL is the base plus
			// "lat,lon&sensor=true", for example locations=45.4,9.1.
			String URL = "http://maps.googleapis.com/maps/api/elevation/json?locations=" + String.valueOf(coords[0] + "," + coords[1] + "&sensor=true");
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(URL);
			HttpResponse response;
			try {
				response = httpClient.execute(httpGet);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The body is read in full before the status code is checked.
				response.getEntity().writeTo(out);
				String responseString = out.toString();
				Log.d("GetAltitudeTask", "doInBackground()--> " + responseString);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					Log.d("GetAltitudeTask", "doInBackground()--> status code: " + statusCode);
					JSONObject jsonObject = new JSONObject(responseString);
					JSONArray resultsArray = jsonObject.getJSONArray("results");
					// An empty results array makes get(0) throw JSONException, which is reported
					// as an error.
					JSONObject altitudeObj = (JSONObject) resultsArray.get(0);
					// Kept as text and parsed on the main thread in onPostExecute.
					altitude = altitudeObj.getString("elevation");
					Log.d("GetAltitudeTask", "doInBackground()--> altitude: " + altitude);
				}
				else
					error = true;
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
				// Runs on success and on every caught failure, releasing the client's connections.
				httpClient.getConnectionManager().shutdown();
			}
			return error;
		}

		@Override
		protected void onPostExecute(Boolean error) {
			if (error)
				Log.d("GetAltitudeTask", "onPostExecute()--> si è verificato errore");
			else {
				try {
					// A value that does not parse throws NumberFormatException, caught below, so
					// the POI keeps its marker altitude.
					mUserPOI.mAltitude = Double.valueOf(altitude);
					// The database receives the altitude truncated to whole metres (123.78 is
					// stored as 123), while mUserPOI keeps the full double; the label casts it to
					// int as well.
					if (mDbManager.updatePOIAltitude(mUserPOI.mId, (int) mUserPOI.mAltitude) > 0) {
						Log.d("GeocoderAsyncTask", "onPostExecute()--> altitudine aggiornata: " + mUserPOI.mAltitude);
						UserPoiViewer.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Skips the view update when the activity is already closing.
								if (!UserPoiViewer.this.isFinishing()) {
									TextView altitudeTv = (TextView) UserPoiViewer.this.findViewById(R.id.altitudeTv);
									altitudeTv.setText(new StringBuilder(getResources().getString(R.string.place_altitude)).append(" ").
											append((int) mUserPOI.mAltitude).append("m ").append(getResources().getString(R.string.above_sea_level_label)).toString());
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
