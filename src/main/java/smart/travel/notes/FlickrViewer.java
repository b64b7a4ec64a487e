/*
 * Shows one Flickr photo full screen and lets the user save it as a point of interest of a travel,
 * view its details or delete it. onCreate reads either a search-result photo or an already saved
 * POI from the launching intent and looks the photo up in the database. It then loads the image
 * from the POI folder or starts DownloadFlickrImageTask. Viewing or saving a POI may start
 * GeocoderAsyncTask and GetAltitudeTask, whose onPostExecute methods write the address and
 * altitude back into mFlickrPOI and the database on the UI thread. The flags mPoiAlreadySaved and
 * mPoiJustSaved drive which menu items are visible and what result goes back to the caller on back
 * or delete.
 */
package smart.travel.notes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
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
import smart.travel.notes.searchable.FlickrPhoto;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class FlickrViewer extends ActionBarActivity {
	
	//GET INTENT
	
	private FlickrPhoto mFlickrPhoto;
	/**
	 * True when launched from the days/map screen; onCreateOptionsMenu then hides delete even for
	 * a saved POI.
	 */
	private boolean mFromDaysMapFragment;
	
	//SAVE FLICKR POI
	private boolean mPoiAlreadySaved;
	/**
	 * Null while the photo is unsaved. It is set from the database lookup, the intent or
	 * saveFlickrPOI, and reset to null on a failed save; the geocoder and altitude tasks modify it
	 * in place.
	 */
	private POI mFlickrPOI; //POI da salvare (associata al flickrPhoto) oppure salvata (caso del POI passato) 
	private Travel mTravel;
	private DbManager mDbManager;
	
	//SEND POI TO DAYS<-->MAP FRAGMENT
	private int mPoiType;
	/**
	 * Passed through unchanged from the intent (-1 when absent) and returned by onBackPressed so
	 * the caller can place the new POI.
	 */
	private int mPoiPosition;
	/**
	 * Set only by a successful saveFlickrPOI; it makes onBackPressed return the new POI as the
	 * activity result.
	 */
	private boolean mPoiJustSaved = false;
	  
	//UI
	private ImageView mFlickrIv;
	/**
	 * Null whenever no progress dialog is shown, because closeIndetProgressDialog always clears
	 * it.
	 */
	private ProgressDialog mIndetProgressDialog;
	private DownloadFlickrImageTask mDownloadTask;
	private MenuItem mSaveItem, mDeleteItem, mInfoItem;
    /**
     * Full-size image, filled by DownloadFlickrImageTask or decoded from the saved file;
     * saveFlickrPOI writes it to disk.
     */
    private Bitmap mBitmap = null;
    /**
     * Thumbnail taken from the intent bytes or from the POI folder, written to disk alongside the
     * image on save.
     */
    private Bitmap mThumbBitmap = null;
    private String mImageUrl = null;
    private String mThumbUrl = null;
    /**
     * Selects the date and hour format used by the info dialog.
     */
    private boolean mItalianLocale;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flickr_viewer_layout);
		
		// Only the language code is compared, so it, it_IT and it_CH all give true.
		mItalianLocale = (Locale.getDefault().getLanguage().equalsIgnoreCase("it") ? true : false);
		mDbManager = DbManager.getInstance(getApplicationContext());
		mDbManager.openDb();
		
		mFromDaysMapFragment = getIntent().getBooleanExtra("fromDaysMapFragment", false);
	      
		// Either a search-result photo or a saved POI is expected; if both are present the photo
		// wins and user_poi is overwritten by the database lookup below.
		mFlickrPhoto = (FlickrPhoto) getIntent().getSerializableExtra("flickr_photo");
		mFlickrPOI = (POI) getIntent().getSerializableExtra("user_poi");

		// The travel id is read as a double with -1 as default; saveFlickrPOI reads the loaded
		// travel's id and name, so saving needs this extra.
		double travelId = getIntent().getDoubleExtra("travel_id", -1);
		mTravel = mDbManager.loadTravel(travelId);
	
		mPoiType = getIntent().getIntExtra("poi_type", -1);
		mPoiPosition = getIntent().getIntExtra("poi_position", -1);
	        
	    // Must run before the branches below, which call setImageBitmap on the view it looks up.
	    getWidgetRefs();
	    
		if(mFlickrPhoto != null) {
			setTitle(mFlickrPhoto.mTitle); //titolo activity
			mImageUrl = mFlickrPhoto.mHighUrl;
			mThumbUrl = mFlickrPhoto.mThumbUrl;
			// The thumbnail arrives as encoded bytes, so it can be saved with the POI without a
			// second download.
			byte[] bytes = getIntent().getByteArrayExtra("thumb_data");
			if(bytes != null) {
				mThumbBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
			//cerco il POI nel DB
			mFlickrPOI = mDbManager.isFlickrPOIsaved(mFlickrPhoto.mHighUrl);
			mPoiAlreadySaved = (mFlickrPOI != null) ? true : false;
		}
		else if(mFlickrPOI != null) {
			setTitle(mFlickrPOI.mTitle); //titolo activity
			mImageUrl = mFlickrPOI.mImageUrl;
			mThumbUrl = mFlickrPOI.mThumbUrl; 
			mPoiAlreadySaved = true;
		}
		
		// If neither extra was given, this flag stays false and the download task below receives a
		// null URL; it catches the resulting exception and leaves the view without an image.
		if(mPoiAlreadySaved) {
			//conversione coordinate in indirizzo
			if(mFlickrPOI.mAddress == null || mFlickrPOI.mAddress.equals("")) {
				if(Utils.haveNetworkConnection(getApplicationContext())) {
					Location loc = new Location("gps");
					loc.setLatitude(mFlickrPOI.mLat);
					loc.setLongitude(mFlickrPOI.mLon);
					loc.setAccuracy(10.0f);
					new GeocoderAsyncTask(loc).execute();
				}
			}
			//calcolo altitudine (-999 = altitudine non disponibile)
			if(mFlickrPOI.mAltitude == -999.0 && Utils.haveNetworkConnection(getApplicationContext()))
			  new GetAltitudeTask().execute(new Double[]{mFlickrPOI.mLat, mFlickrPOI.mLon});
			// The file name is the image URL with reserved characters removed, the same name
			// saveFlickrPOI stores, so a saved photo loads from disk without the network.
			File imgFile = new File(Utils.getPOIDir(), mFlickrPOI.mImageName);
			if(imgFile.exists()) {
				Log.d("FlickrViewer", "onCreate()--> pic file: "+imgFile.getAbsolutePath());
				mBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				mFlickrIv.setImageBitmap(mBitmap);
			}
			else {
				//il file della foto non esiste: faccio il download della foto
				Log.d("FlickrViewer", "onCreate()--> image url: "+mImageUrl);
				// Because mPoiAlreadySaved is true here, the download task also rewrites the
				// missing file after decoding.
				mDownloadTask = new DownloadFlickrImageTask();
				mDownloadTask.execute(mImageUrl);
			}
			// A thumbnail passed in the intent takes precedence over the one on disk.
			if(mThumbBitmap == null) {
				File thumbFile = new File(Utils.getPOIDir(), mFlickrPOI.mThumbName);
				if(thumbFile.exists())
					mThumbBitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
			}
		}
		else {
			//scarico la foto solo se non è già stata salvata
			//altrimenti la prendo dal file system
			mDownloadTask = new DownloadFlickrImageTask();
			mDownloadTask.execute(mImageUrl);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling stops onPostExecute from running, and the dialog is dismissed before
		// super.onDestroy so no window outlives the activity; the bitmaps are recycled last.
		if(mDownloadTask != null)
		  mDownloadTask.cancel(true);
		closeIndetProgressDialog();
		super.onDestroy();
		if(mBitmap != null && !mBitmap.isRecycled()) {
			 mBitmap.recycle();
			 mBitmap = null;
		 }
		 if(mThumbBitmap != null && !mThumbBitmap.isRecycled()) {
			 mThumbBitmap.recycle();
			 mThumbBitmap = null;
		 }	 
	 }
	
	@Override
	public void onBackPressed() {
	 // Only a POI saved during this session is returned; otherwise the default back handling
	 // finishes with no result set.
	 if(mPoiJustSaved && mFlickrPOI != null) {
		 //restituisco il poi salvato e la sua posizione nella lista
	     Intent i = new Intent();
	     i.putExtra("added_poi", mFlickrPOI);
	     i.putExtra("poi_type", mPoiType);
	     i.putExtra("poi_position", mPoiPosition);
	     setResult(RESULT_OK, i);
	     finish();
	 }
	 else
	  super.onBackPressed();
	}
	
	private void getWidgetRefs() {
	  // Enables the Up arrow, which onOptionsItemSelected handles as android.R.id.home.
	  getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	  mFlickrIv = (ImageView) findViewById(R.id.flickrIv);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.poi_popup_menu, menu);
		mSaveItem = menu.findItem(R.id.save);
		mDeleteItem = menu.findItem(R.id.delete);
		mInfoItem = menu.findItem(R.id.info);
		//se la foto è già salvata
		mSaveItem.setVisible(mPoiAlreadySaved ? false : true);
		mDeleteItem.setVisible(mPoiAlreadySaved ? true : false);
		mInfoItem.setVisible(mPoiAlreadySaved ? true : false);
		//se mi trovo in days<->map fragment non posso cancellare
		if(mFromDaysMapFragment)
		  mDeleteItem.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		  case android.R.id.home:
			finish();
			break;
		  case R.id.delete:
			confirmDeleteDialog();
			break;
		  case R.id.info:
			showInfoDialog();
			break;
		  case R.id.save:
			saveFlickrPOI();
			break;
		}
		// Returns true for every item, including unknown ids, so the event is always consumed.
		return true;
	 }
	
	private void saveFlickrPOI() {
		//creo il POI da salvare (tipo 3 = foto Flickr)
		mFlickrPOI = new POI(mTravel.mId, 3, System.currentTimeMillis(), 
				mTravel.mName, mFlickrPhoto.mTitle, mFlickrPhoto.mLat, mFlickrPhoto.mLon);
		mFlickrPOI.mImageUrl = mImageUrl;
		mFlickrPOI.mThumbUrl = mThumbUrl;
		// File names derive from the URLs exactly as onCreate and the download task derive them,
		// so later lookups find these files.
		mFlickrPOI.mImageName = Utils.removeReservedChars(mImageUrl);
		mFlickrPOI.mThumbName = Utils.removeReservedChars(mThumbUrl);
		//salvo il POI nel DB
		mFlickrPOI.mId = mDbManager.savePOI(mFlickrPOI);
		//controllo che sia andato tutto bene
		if(mFlickrPOI.mId > 0) {
		  Toast.makeText(getApplicationContext(), R.string.poi_saved_label, Toast.LENGTH_SHORT).show();
		  mPoiAlreadySaved = true;
		  mPoiJustSaved = true;
		  //indirizzo
		  if(mFlickrPOI.mAddress == null || mFlickrPOI.mAddress.equals("")) {
			if(Utils.haveNetworkConnection(getApplicationContext())) {
			  Location loc = new Location("gps");
			  loc.setLatitude(mFlickrPOI.mLat);
			  loc.setLongitude(mFlickrPOI.mLon);
			  loc.setAccuracy(10.0f);
			  new GeocoderAsyncTask(loc).execute();
			}
		  }
		  //altitudine
		  if(mFlickrPOI.mAltitude == -999.0 && Utils.haveNetworkConnection(getApplicationContext()))
			new GetAltitudeTask().execute(new Double[]{mFlickrPOI.mLat, mFlickrPOI.mLon});
		  //vado a salvare la foto nella giusta cartella
		  if(mBitmap != null) {
			File imgFile = new File(Utils.getPOIDir(), mFlickrPOI.mImageName);
			// An existing file is deleted first so the new JPEG, compressed at quality 75,
			// replaces it.
			if(imgFile.exists())
			  imgFile.delete();
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(imgFile);
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
				out.flush();
				out.close();
				Log.d("FlickrViwer", "saveFlickrPOI()--> bitmap salvata: "+imgFile.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The second close covers the path where compress or flush throws before the close
				// in the try block.
				try { if(out != null) out.close(); } catch (IOException ioe) {}
			}
			
		  }
		  if(mThumbBitmap != null) {
			File thumbFile = new File(Utils.getPOIDir(), mFlickrPOI.mThumbName);
			if(thumbFile.exists())
			  thumbFile.delete();
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(thumbFile);
				mThumbBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
				out.flush();
				out.close();
				Log.d("FlickrViwer", "saveFlickrPOI()--> thumb salvato: "+thumbFile.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try { if(out != null) out.close(); } catch (IOException ioe) {}
			}	
		  }
	    }
		else {
		  mFlickrPOI = null;
		  Toast.makeText(getApplicationContext(), R.string.saving_error_label, Toast.LENGTH_SHORT).show();
		}
		//imposto visibilità menu
		mSaveItem.setVisible(mPoiAlreadySaved ? false : true);
		mDeleteItem.setVisible(mPoiAlreadySaved ? true : false);
		mInfoItem.setVisible(mPoiAlreadySaved ? true : false);
	}
	
	private void deleteFlickrPOI() {
		if(mFlickrPOI != null) {
		  // Deletes the database row, then returns its id as deleted_poi_id so the caller can
		  // remove it from its list.
		  mDbManager.deletePOI(mFlickrPOI.mId);
		  Toast.makeText(getApplicationContext(), getResources().getString(R.string.poi_deleted_label), Toast.LENGTH_SHORT).show();
		  //restituisco l'id del poi cancellato
		  Intent i = new Intent();
		  i.putExtra("deleted_poi_id", mFlickrPOI.mId);
		  setResult(RESULT_OK, i);
		  finish(); //chiudo l'activity
		}
	}
	
	//finestra di conferma cancellazione poi
	public void confirmDeleteDialog() {
	    AlertDialog.Builder adb = new AlertDialog.Builder(FlickrViewer.this);
	    adb.setTitle(R.string.app_name);
	    adb.setMessage(getResources().getString(R.string.alert_delete_generic));
	    // Not cancelable, so the dialog closes only through OK or cancel.
	    adb.setCancelable(false);
	    adb.setIcon(R.drawable.ic_launcher);
	    adb.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {    
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        	// Deletion happens only on OK; the negative button just dismisses.
	        	deleteFlickrPOI();
	        	finish();
	        }
	    });
	    adb.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
	    });
	    adb.show();
	}
	
	private void showInfoDialog() {
		final Dialog dialog = new Dialog(FlickrViewer.this);
		dialog.setContentView(R.layout.dialog_poi_info);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Needs a saved POI; the info item that opens this dialog is visible only when
		// mPoiAlreadySaved is true.
		dialog.setTitle(mFlickrPOI.mTitle);
		
		TextView coordsTv = (TextView) dialog.findViewById(R.id.coordsTv);
		TextView altitudeTv = (TextView) dialog.findViewById(R.id.altitudeTv);
		TextView addressTv = (TextView) dialog.findViewById(R.id.addressTv);
		TextView creationTv = (TextView) dialog.findViewById(R.id.creationTv);
		Button closeBtn = (Button) dialog.findViewById(R.id.closeBtn);
		
		// Multiplying by 1000 and casting truncates to three decimals: 45.46789 becomes 45467,
		// shown as 45.467; -12.3456 becomes -12345, shown as -12.345.
		int latFlorish = (int) (mFlickrPOI.mLat * 1000);
		int lonFlorish = (int) (mFlickrPOI.mLon * 1000);
	
		coordsTv.setText(getResources().getString(R.string.place_gps) + " "
				+(double) latFlorish/1000 + "° "+ getResources().getString(R.string.place_lat) + ", "
				+(double) lonFlorish/1000 + "° "+ getResources().getString(R.string.place_lon));
		
		// The -999 sentinel shows "not available"; otherwise the value is truncated to whole
		// metres, e.g. 123.9 shows as 123m.
		if(mFlickrPOI.mAltitude != -999.0) {
			altitudeTv.setText(getResources().getString(R.string.place_altitude) 
					+ " " + (int)mFlickrPOI.mAltitude +"m "+ getResources().getString(R.string.above_sea_level_label));
		}
		else {
			altitudeTv.setText(getResources().getString(R.string.not_available_label));
		}
		
		// The locality is appended after a space only when it is not null.
		if(mFlickrPOI.mAddress != null) {
			addressTv.setText(mFlickrPOI.mAddress + (mFlickrPOI.mLocality != null ? " " + mFlickrPOI.mLocality : ""));
		}
		else {
			addressTv.setText(getResources().getString(R.string.not_available_label));
		}
		
		
		creationTv.setText(getResources().getString(R.string.place_creation_on) 
				+ " " + Utils.getFormattedDateFromTs(mFlickrPOI.mCreationTs, mItalianLocale) + " "
				+ getResources().getString(R.string.place_creation_at) + " " 
				+ Utils.getFormattedHourFromTs(mFlickrPOI.mCreationTs, mItalianLocale));

		
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	private void createIndetProgressDialog(final String message) {
	  // Skips creation while a dialog is already showing; the dialog itself is built on the UI
	  // thread and not at all if the activity is finishing.
	  if(mIndetProgressDialog == null || !mIndetProgressDialog.isShowing()) {
		runOnUiThread(new Runnable() {
		  @Override
		  public void run() {
			if(FlickrViewer.this.isFinishing())
			  return;
			// Indeterminate and cancelable: cancelling it also cancels the running download and
			// shows a toast.
			mIndetProgressDialog = ProgressDialog.show(FlickrViewer.this, null, message, true, true);
			mIndetProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		      @Override
		      public void onCancel(DialogInterface dialog) {
			    if(mDownloadTask != null)
				  mDownloadTask.cancel(true);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_canceled_toast), 
						Toast.LENGTH_SHORT).show();	
			  }
		    });
			mIndetProgressDialog.show();
		  }
		}); 
	  }
	}

	private void closeIndetProgressDialog() {
	  if ((mIndetProgressDialog != null) && mIndetProgressDialog.isShowing())
	    mIndetProgressDialog.dismiss();	    
	  // Always cleared so the next call builds a fresh dialog.
	  mIndetProgressDialog = null;
	}
	
	private class DownloadFlickrImageTask extends AsyncTask<String, Void, Boolean>
	{	
		@Override
	    protected void onPreExecute() {
		  // Runs on the UI thread before doInBackground starts.
		  createIndetProgressDialog(getResources().getString(R.string.image_download_label));
	    }
	    
		@Override
	    protected Boolean doInBackground(String... param) { 
	      boolean result = true;
		  InputStream is = null;
		  URLConnection connection = null;
	      try {	
	        // param[0] is the image URL; both connect and read time out after 10 seconds.
	        URL url = new URL(param[0]);
		    connection = url.openConnection();
		    connection.setReadTimeout(10000);
		    connection.setConnectTimeout(10000);
		    is = connection.getInputStream();    
		    // decodeStream returns null for undecodable data, in which case compress throws and
		    // the inner catch logs it.
		    mBitmap = BitmapFactory.decodeStream(is);
		    // Only a saved POI is written to disk here; an unsaved photo stays in mBitmap until
		    // saveFlickrPOI.
		    if(mPoiAlreadySaved) {
			  File imgFile = new File(Utils.getPOIDir(), Utils.removeReservedChars(param[0]));
			  if(imgFile.exists())
				imgFile.delete();	
			  FileOutputStream out = null;
				try {
					out = new FileOutputStream(imgFile);
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
					out.flush();
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try { if(out != null) out.close(); } catch (IOException ioe) {}
				}
			}
	      }catch (Exception e) {
		    result = false;
		    e.printStackTrace();
	      }finally {
		    // The stream is null if the connection failed; the empty catch swallows the resulting
		    // exception.
		    try {
			  is.close();
			}catch (Exception e) {
			}
		    try {
			  // Only HTTP connections are disconnected; other connection types are left alone.
			  if (connection instanceof HttpURLConnection) {
			    ( (HttpURLConnection) connection).disconnect();
			  } 
			}catch (Exception e) {
			}
		  }
		  return result;
	    }
	    
		@Override
	    protected void onPostExecute(Boolean result) {
	      closeIndetProgressDialog();
	      // The Boolean result is ignored; whatever mBitmap holds, possibly null, is shown.
	      mFlickrIv.setImageBitmap(mBitmap);
		}
	}		
	
	/** Faccio il reverse-geocoding delle coordinate selezionate per ottenere 
	  * l'indirizzo approssimativo corrispondente i formato testuale
	  */
	private class GeocoderAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private Location mLocation;
		private Geocoder mGeocoder;
		/**
		 * Stays null unless the geocoder returns at least one address.
		 */
		private String addressesArray[];
		
		public GeocoderAsyncTask(Location location) {
			mLocation = location;
			// Uses the default locale, so the address lines come back in the device language.
			mGeocoder = new Geocoder(FlickrViewer.this, Locale.getDefault());
		}
	
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean error = false;
			try {
				//cerco un solo indirizzo (il più vicino alle coordinate date)
					List<Address> addresses = mGeocoder.getFromLocation(
								mLocation.getLatitude(), mLocation.getLongitude(), 1);

					//se trovo un indirizzo
					if(addresses != null && addresses.size() > 0) {
						//considero solo il primo
						Address address = addresses.get(0);
						// Always two slots; getAddressLine(1) returns null when the address has a
						// single line, so mLocality may be null, which showInfoDialog handles.
						addressesArray = new String[2];
						addressesArray[0] = address.getAddressLine(0);
						addressesArray[1] = address.getAddressLine(1); 
						Log.d("GeocoderAsyncTask", "doInBackground()--> "+addressesArray[0]+", "
									+addressesArray[1]);
					} 
				
			} catch (IOException e) {
				Log.d("GeocoderAsyncTask", "doInBackground()--> Impossible to connect to Geocoder", e);
				error = true;
			} catch(IllegalArgumentException iae) {
				iae.printStackTrace();
				error = true;
			}
			// True means failure; finding no address returns false with addressesArray still null,
			// so nothing is updated.
			return error;  
		}

		@Override
		protected void onPostExecute(Boolean error) { 
			// Runs on the UI thread and writes into the same mFlickrPOI the info dialog reads.
			if(error) {
				Log.d("GeocoderAsyncTask", "onPostExecute()--> si è verificato errore");
			} else {
				//vedo se ci sono indirizzi trovati
				if(addressesArray != null) {
					//case: trovati indirizzo + citta
					if(addressesArray.length == 2) {
						mFlickrPOI.mAddress = addressesArray[0];
						mFlickrPOI.mLocality = addressesArray[1];
					}
					//case: trovato solo indirizzo
					else if(addressesArray.length == 1) {
						mFlickrPOI.mAddress = addressesArray[0];
					}
					//update indirizzo POI nel DB
					int result = mDbManager.updatePOIAddress(mFlickrPOI.mId, mFlickrPOI.mAddress, mFlickrPOI.mLocality);
					// A result of 1 means exactly one row was updated.
					if(result == 1)
					  Log.d("GeocoderAsyncTask", "onPostExecute()--> indirizzo aggiornato: "+mFlickrPOI.mAddress+" "+mFlickrPOI.mLocality);
				}
			}
		}
	}   
	
	/** Recupera l'altitudine delle coordinate date tramite il servizio di elevazione di Google
	  * e la aggiorna nel POI salvato */
	private class GetAltitudeTask extends AsyncTask<Double, Void, Boolean> {
	  /**
	   * The elevation is kept as the JSON string and parsed in onPostExecute.
	   */
	  private String altitude = ""; 
	
	  public GetAltitudeTask() {}
	
	  @Override
	  protected void onPreExecute() {
	  		
	  }

	  @Override
	  protected Boolean doInBackground(Double... coords) {
		boolean error = false;
			
		// Latitude and longitude are joined with a comma, e.g. 45.5 and 9.2 give
		// locations=45.5,9.2.
		final String URL = "http://maps.googleapis.com/maps/api/elevation/json?locations="
				+String.valueOf(coords[0]+","+coords[1]+"&sensor=true");
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(URL);

		HttpResponse response;
			
		try { 
		  response = httpClient.execute(httpGet);
		  ByteArrayOutputStream out = new ByteArrayOutputStream();
		  // The body is read before checking the status so it is logged even on a non-200 reply.
		  response.getEntity().writeTo(out); 
		  String responseString = out.toString();
		  Log.d("GetAltitudeTask", "doInBackground()--> "+responseString);
		  int statusCode = response.getStatusLine().getStatusCode();
		  if(statusCode == 200) {
			Log.d("GetAltitudeTask", "doInBackground()--> status code: "+statusCode);
			JSONObject respJson = new JSONObject(responseString);
			// get(0) throws JSONException when the results array is empty, which the catch below
			// turns into an error.
			JSONArray resultJsonArray = respJson.getJSONArray("results");
			//prendo solo il primo risultato (e quello che ci serve)
			JSONObject jsonObj = (JSONObject)resultJsonArray.get(0);
			altitude = jsonObj.getString("elevation");
			Log.d("GetAltitudeTask", "doInBackground()--> altitude: "+ altitude);
		  }
		  else
		    error = true;
		  
		} catch (ClientProtocolException e) {
		  e.printStackTrace();
		  error = true;
		} catch (IOException e) {
		  e.printStackTrace();
		  error = true;
		} catch (JSONException je) {
		  je.printStackTrace();
		  error = true;
		} finally {
		  // Releases the client's connections on every path, including exceptions.
		  httpClient.getConnectionManager().shutdown();
		}	
		return error;      
	  }

	  @Override
	  protected void onPostExecute(Boolean error) {
		 if(error) {
		   Log.d("GetAltitudeTask", "onPostExecute()--> si è verificato errore");
		 }  
		 else {
		  try {
		    //aggiornamento db
		    mFlickrPOI.mAltitude = Double.valueOf(altitude);
		    int result = mDbManager.updatePOIAltitude(mFlickrPOI.mId, (int)mFlickrPOI.mAltitude);
		    if(result > 0)
		      Log.d("GeocoderAsyncTask", "onPostExecute()--> altitudine aggiornata: "+mFlickrPOI.mAltitude);
		  } catch(Exception e) {
			e.printStackTrace();
		  }
		}
	  }
    }
}
