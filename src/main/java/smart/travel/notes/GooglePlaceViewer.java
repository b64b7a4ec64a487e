/*
 * Shows one place, either a search result passed in the intent or a POI already stored, with its
 * title, address, star rating and photo, and lets the user save it to the current travel, delete
 * it or view its details. onCreate reads the intent extras and the database, decides whether the
 * place is already saved, and may start DownloadImageTask for the photo. GetAltitudeTask fills in
 * an altitude still marked -999.0. The menu handlers and both tasks share mGplacesPOI, mBitmap,
 * mThumbBitmap and mPoiAlreadySaved, so saving, downloading and which menu items are visible all
 * depend on them. Results go back to the caller through setResult in onBackPressed or
 * deleteGplacesPOI.
 */
package smart.travel.notes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import smart.travel.notes.searchable.GooglePlacesItem;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class GooglePlaceViewer extends ActionBarActivity {
	
	/**
	 * Kept after onCreateOptionsMenu so saveGplacesPOI can switch their visibility; they stay null
	 * until the menu has been created.
	 */
	private MenuItem mSaveItem;
	private MenuItem mDeleteItem;
	private MenuItem mInfoItem;
	/**
	 * Shown while the photo downloads; closeIndetProgressDialog resets it to null so a later call
	 * builds a new one.
	 */
	private ProgressDialog mIndetProgressDialog;
	private ImageView mPhotoIv;
	private GooglePlacesItem mGplacesItem;
	/**
	 * Full photo, decoded from the saved JPEG in onCreate or assigned by DownloadImageTask on its
	 * background thread; written to disk as JPEG and recycled in onDestroy.
	 */
	private Bitmap mBitmap = null;
	/**
	 * Comes from the "thumb_data" extra or from the saved PNG file; saveGplacesPOI writes it to
	 * disk as PNG.
	 */
	private Bitmap mThumbBitmap = null;
	private String mImageUrl = null;       // link alla pic di Google Places
	private String mThumbUrl = null;       // url della thumb di Google Places
	/**
	 * True when a matching POI was found in the database or passed in, or after a successful save;
	 * it sets which menu items are visible and whether a downloaded photo is written to disk.
	 */
	private boolean mPoiAlreadySaved;
	/**
	 * Either passed in, replaced by the database lookup for a search result, created by
	 * saveGplacesPOI, or null when the place is not stored.
	 */
	private POI mGplacesPOI;
	/**
	 * When true, delete stays hidden even for a saved POI.
	 */
	private boolean mFromDaysMapFragment;
	/**
	 * Non-null once a download has started, which stops onCreate from starting a second one for a
	 * saved POI.
	 */
	private DownloadImageTask mDownloadTask;
	/**
	 * Together with mPoiPosition, read from the intent (-1 if absent) and handed back unchanged
	 * with a newly saved POI.
	 */
	private int mPoiType;
	private int mPoiPosition;
	/**
	 * Loaded from the "travel_id" extra; its id and name are copied into each POI created here.
	 */
	private Travel mTravel;
	private DbManager mDbManager;
	/**
	 * Besides the flag's meaning, it makes onBackPressed return the POI to the caller.
	 */
	private boolean mPoiJustSaved = false;   // vero se questo POI è stato appena salvato
	/**
	 * Worked out once here and used only to format the creation date and time in showInfoDialog.
	 */
	private boolean mItalianLocale;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gplaces_viewer_layout);
		
		mItalianLocale = Locale.getDefault().getLanguage().equalsIgnoreCase("it");
		
		// The database is opened before any lookup below uses it.
		mDbManager = DbManager.getInstance(getApplicationContext());
		mDbManager.openDb();

		mFromDaysMapFragment = getIntent().getBooleanExtra("fromDaysMapFragment", false);
		mGplacesItem = (GooglePlacesItem) getIntent().getSerializableExtra("gplaces_item");
		mGplacesPOI = (POI) getIntent().getSerializableExtra("gplaces_poi");
		double travelId = getIntent().getDoubleExtra("travel_id", -1);
		mTravel = mDbManager.loadTravel(travelId);
		mPoiType = getIntent().getIntExtra("poi_type", -1);
		mPoiPosition = getIntent().getIntExtra("poi_position", -1);
		
		getWidgetRefs();
		TextView addressTv = (TextView) findViewById(R.id.address);
		
		if (mGplacesItem != null) { // se era un risultato di ricerca
			setTitle(mGplacesItem.mName);
			mImageUrl = mGplacesItem.mPhotoRef;   
			mThumbUrl = mGplacesItem.mIconUrl; 
			// Thumbnail bytes sent by the caller, so no thumbnail download is needed; they are
			// decoded only when present.
			byte[] byteArray = getIntent().getByteArrayExtra("thumb_data");
			if (byteArray != null) {
				mThumbBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
			}
			
			// The place counts as saved if a POI with this photo reference (what saveGplacesPOI
			// stores) is already in the database.
			mGplacesPOI = mDbManager.isGplacesPOIsaved(mGplacesItem.mPhotoRef);
			mPoiAlreadySaved = (mGplacesPOI != null);

			addressTv.setText(getResources().getString(R.string.address_label) + " " + mGplacesItem.mAddress);
			// drawRateStars also handles a null or empty rating.
			drawRateStars(mGplacesItem.mRating);
			
			// The download starts only for a non-empty photo reference; otherwise the photo view
			// stays empty.
			if (mGplacesItem.mPhotoRef != null &&
					!mGplacesItem.mPhotoRef.equals("")) {
				String picUrl = "https://maps.googleapis.com/maps/api/place/photo?maxwidth=%s&" 
						+ "maxheight=%s&photoreference=%s&sensor=true&key=%s";
				// Builds the Places photo request with a maximum of 512 by 512 pixels, and the
				// photo reference as a query parameter.
				picUrl = String.format(picUrl, "512", "512", mGplacesItem.mPhotoRef, "YOUR_API_KEY");
				mDownloadTask = new DownloadImageTask();
				mDownloadTask.execute(picUrl);
			}
		}
		else if (mGplacesPOI != null) { // se questo POI era gia stato salvato
			// For a stored POI, mImageUrl holds the photo reference that saveGplacesPOI stored,
			// and it is used to build the download URL below.
			setTitle(mGplacesPOI.mTitle);
			mImageUrl = mGplacesPOI.mImageUrl;
			mThumbUrl = mGplacesPOI.mThumbUrl;
			addressTv.setText(getResources().getString(R.string.address_label) + " " + mGplacesPOI.mAddress);
			drawRateStars(mGplacesPOI.mRating);
			mPoiAlreadySaved = true;
		}
		
		// mGplacesPOI is non-null here, because both branches set mPoiAlreadySaved only when a POI
		// exists.
		if (mPoiAlreadySaved) {
			
			// 1) se altitudine POI e' ancora da recuperare (-999) la effettuo
			if (mGplacesPOI.mAltitude == -999.0 &&
					Utils.haveNetworkConnection(getApplicationContext())) {
				new GetAltitudeTask().execute(mGplacesPOI.mLat, mGplacesPOI.mLon);
			}
			
			// 2) andiamo a recuperare la bitmap della foto (se non esiste la scarichiamo) .. inutile scaricare anche la thumb
			File picFile = new File(Utils.getPOIDir(), mGplacesPOI.mImageName);   
			// The saved JPEG is decoded on the UI thread; for a search result that is already
			// saved, the download started above still runs and later replaces mBitmap.
			if (picFile.exists()) {
				Log.d("GooglePlaceViewer", "onCreate()--> pic file: " + picFile.getAbsolutePath());
				mBitmap = BitmapFactory.decodeFile(picFile.getAbsolutePath());
				mPhotoIv.setImageBitmap(mBitmap);
			}  
			else if (mDownloadTask == null) {
				Log.d("GooglePlaceViewer", "onCreate()--> image url: " + mImageUrl);
				String picUrl = "https://maps.googleapis.com/maps/api/place/photo?maxwidth=%s&" 
						+ "maxheight=%s&photoreference=%s&sensor=true&key=%s";
				picUrl = String.format(picUrl, "512", "512", mImageUrl, "YOUR_API_KEY");
				mDownloadTask = new DownloadImageTask();
				mDownloadTask.execute(picUrl);
			}
			
			// A thumbnail from the extra takes precedence; otherwise it is read from the PNG named
			// by mThumbName, if that file exists.
			if (mThumbBitmap == null) {
				 // nota: thumb salvata come PNG
				File picThumbFile = new File(Utils.getPOIDir(), mGplacesPOI.mThumbName);    
				if (picThumbFile.exists()) {
					mThumbBitmap = BitmapFactory.decodeFile(picThumbFile.getAbsolutePath());
				}
			}
			
		} // end if sul POI gia' salvato
		
	} // end onCreate
	
	

	@Override
	protected void onDestroy() {
		// A cancelled AsyncTask does not run onPostExecute, so the photo view is not touched after
		// the activity is gone; the dialog is closed so its window does not outlive the activity.
		if (mDownloadTask != null)
			mDownloadTask.cancel(true);
		closeIndetProgressDialog();
		super.onDestroy();
		
		if(mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}



	/**
	 * Enables the Up button, which onOptionsItemSelected handles with finish(), and caches the
	 * photo view that onCreate and DownloadImageTask write to.
	 */
	private void getWidgetRefs() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mPhotoIv = (ImageView) findViewById(R.id.photoIv);
	}
	
	
	@Override
	public void onBackPressed() {
		// se e' stato appena salvato un POI lo restituisco al chiamante
		if (mPoiJustSaved && mGplacesPOI != null) {
			// Returns the new POI with the type and position from the intent, so the caller can
			// place it; otherwise the default back handling finishes without a result.
			Intent intent = new Intent();
			intent.putExtra("added_poi", mGplacesPOI);
			intent.putExtra("poi_type", mPoiType);
			intent.putExtra("poi_position", mPoiPosition);
			setResult(RESULT_OK, intent);
			finish();
		}
		else super.onBackPressed();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.poi_popup_menu, menu);
		mSaveItem = menu.findItem(R.id.save);
		mDeleteItem = menu.findItem(R.id.delete);
		mInfoItem = menu.findItem(R.id.info);
		// a seconda della variabile booleana mPoiAlreadySaved mostriamo o nascondiamo salva o cancella
		mSaveItem.setVisible(!mPoiAlreadySaved);
		mDeleteItem.setVisible(mPoiAlreadySaved);
		mInfoItem.setVisible(mPoiAlreadySaved);
		if (mFromDaysMapFragment) mDeleteItem.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.save:
			saveGplacesPOI();
			break;
		case R.id.delete:
			confirmDeleteDialog();
			break;
		case R.id.info:
			showInfoDialog();
			break;
		default:
			break;
		}
		return true;
	}
	
	
	/**
	 * Every child of the rating layout except the last is treated as a star ImageView. Example
	 * "3.7": floor 3, rest 0.7, stars 0 to 2 on, the rest off; diff is 0.2, below 0.25, so star 3
	 * becomes half. Example "4.8": rest-0.5 is 0.3, above 0.25, so star 4 is full. Example "2.1":
	 * rest-0.5 is negative, so star 2 stays off. For "5.0", diff is 0.5 and rest-0.5 is negative,
	 * so index 5 is never touched.
	 */
	private void drawRateStars(String ratingStr) {
		TextView ratingTv = (TextView) findViewById(R.id.rating);
		LinearLayout ratingLinearLayout = (LinearLayout) findViewById(R.id.ratingLinearLayout);
		ImageView[] starIvs = new ImageView[5];
		
		if (ratingStr != null && !ratingStr.equals("")) {
			double rating = Double.valueOf(ratingStr);
			int floorRating = (int) Math.floor(rating);
			double rest = rating - floorRating;
			for (int i=0;i<ratingLinearLayout.getChildCount()-1;i++) {
				starIvs[i] = (ImageView) ratingLinearLayout.getChildAt(i);
				if (i < floorRating) starIvs[i].setBackgroundResource(R.drawable.star_on);
				else                 starIvs[i].setBackgroundResource(R.drawable.star_off);
			}
			double diff = Math.abs(rest - 0.5);
			if (diff >= 0 && diff < 0.25) starIvs[floorRating].setBackgroundResource(R.drawable.star_on_half);
			else 
				if ((rest - 0.5) > 0 && (rest - 0.5) > 0.25) starIvs[floorRating].setBackgroundResource(R.drawable.star_on);
				
			// The rating text is shown exactly as received.
			ratingTv.setText("(" + ratingStr + ")");
		}
		else {
			// A null or empty rating turns every star off.
			ratingTv.setText("(no rating)");
			for (int i=0;i<ratingLinearLayout.getChildCount()-1;i++) {
				starIvs[i] = (ImageView) ratingLinearLayout.getChildAt(i);
				starIvs[i].setBackgroundResource(R.drawable.star_off);
			}
		}
		
		
			
	}


	private void saveGplacesPOI() {
		// Creates the POI with type code 4, the current time as the creation timestamp, and the
		// travel's id and name.
		mGplacesPOI = new POI(mTravel.mId, 4, 
				System.currentTimeMillis(), mTravel.mName, mGplacesItem.mName, mGplacesItem.mLat, mGplacesItem.mLon);
		// Stores the photo reference as the image URL; onCreate matches saved places on it and
		// rebuilds the download URL from it.
		mGplacesPOI.mImageUrl = mGplacesItem.mPhotoRef;
		mGplacesPOI.mThumbUrl = mGplacesItem.mIconUrl;
		// The photo reference plus ".jpg" is the file name that onCreate and DownloadImageTask
		// also use to find the photo.
		mGplacesPOI.mImageName = mGplacesItem.mPhotoRef + ".jpg";  // NOTA aggiungiamo jpg
		// The thumbnail file name is the icon URL with reserved characters removed by Utils and
		// ".png" stripped.
		mGplacesPOI.mThumbName = Utils.removeReservedChars(mGplacesItem.mIconUrl);
		mGplacesPOI.mThumbName = mGplacesPOI.mThumbName.replace(".png", "");  // NOTA togliamo png
		mGplacesPOI.mAddress = mGplacesItem.mAddress;
		mGplacesPOI.mRating = mGplacesItem.mRating;
		// savePOI returns the new id; only a value above zero counts as success.
		mGplacesPOI.mId = mDbManager.savePOI(mGplacesPOI);
		if (mGplacesPOI.mId > 0) {
			Toast.makeText(getApplicationContext(), R.string.poi_saved_label, Toast.LENGTH_SHORT).show();
			mPoiAlreadySaved = true;
			mPoiJustSaved = true;
			
			// proviamo a salvare l'altitudine del POI nel database --> se manca la rete la vedo dopo
			if (mGplacesPOI.mAltitude == -999.0 &&
					Utils.haveNetworkConnection(getApplicationContext())) {
				new GetAltitudeTask().execute(mGplacesPOI.mLat, mGplacesPOI.mLon);
			}
			
			// proviamo a salvare le bitmap nella cartella dedicata
			if (mBitmap != null) {
				File picFile = new File(Utils.getPOIDir(), mGplacesPOI.mImageName);   
				// Any old file is replaced, and on failure the partial file is deleted so onCreate
				// won't decode it and downloads again instead.
				if (picFile.exists()) picFile.delete();
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(picFile);
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
					out.flush();
					out.close();
					Log.d("GooglePlaceViewer", "saveGplacesPOI()--> bitmap salvata: " + picFile.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
					if (out != null) try { out.close(); } catch (IOException ioe) { }
					picFile.delete();
				} 
			}
			if (mThumbBitmap != null) {
				File picThumbFile = new File(Utils.getPOIDir(), mGplacesPOI.mThumbName);   
				if (picThumbFile.exists()) picThumbFile.delete();
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(picThumbFile);
					// PNG is lossless, so Bitmap.compress ignores the quality value of 75 here.
					mThumbBitmap.compress(Bitmap.CompressFormat.PNG, 75, out);   // salviamo in PNG
					out.flush();
					out.close();
					Log.d("GooglePlaceViewer", "saveGplacesPOI()--> thumb salvato: " + picThumbFile.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
					if (out != null) try { out.close(); } catch (IOException ioe) { }
					picThumbFile.delete();
				} 
			}
		}
		else {
			// Clearing the POI on failure makes onBackPressed return nothing.
			mGplacesPOI = null;
			Toast.makeText(getApplicationContext(), R.string.saving_error_label, Toast.LENGTH_SHORT).show();
		}
		// Needs the menu items from onCreateOptionsMenu to update the menu after the save.
		mSaveItem.setVisible(!mPoiAlreadySaved);
		mDeleteItem.setVisible(mPoiAlreadySaved);
		mInfoItem.setVisible(mPoiAlreadySaved);
	}
	
	
	private void deleteGplacesPOI() {
		// Removes the row by id, reports that id back to the caller as "deleted_poi_id", and
		// finishes.
		if (mGplacesPOI != null) {
			mDbManager.deletePOI(mGplacesPOI.mId);
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.poi_deleted_label), 
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.putExtra("deleted_poi_id", mGplacesPOI.mId);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	
	private void showInfoDialog() {
		final Dialog infoDialog = new Dialog(this);
		infoDialog.setContentView(R.layout.dialog_poi_info);
		infoDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		infoDialog.setTitle(mGplacesPOI.mTitle);
		TextView coordsTv = (TextView) infoDialog.findViewById(R.id.coordsTv);
		TextView altitudeTv = (TextView) infoDialog.findViewById(R.id.altitudeTv);
		TextView addressTv = (TextView) infoDialog.findViewById(R.id.addressTv);
		TextView creationTv = (TextView) infoDialog.findViewById(R.id.creationTv);
		Button closeBtn = (Button) infoDialog.findViewById(R.id.closeBtn);
		
		// Coordinates are cut to three decimals, not rounded: 45.46789 becomes 45467, then 45.467;
		// -9.1239 becomes -9123, then -9.123.
		int lat = (int) (mGplacesPOI.mLat * 1000);
		int lon = (int) (mGplacesPOI.mLon * 1000);
		coordsTv.setText(getResources().getString(R.string.place_gps) + " " + (lat / 1000.0) + "\u00B0 " +
				getResources().getString(R.string.place_lat) + ", " + (lon / 1000.0) + "\u00B0 " +
				getResources().getString(R.string.place_lon) );
		
		// -999.0 means the altitude has not been fetched; a known altitude shows as whole metres,
		// truncated.
		if (mGplacesPOI.mAltitude != -999.0)
			altitudeTv.setText(getResources().getString(R.string.place_altitude) + " " +
					(int) mGplacesPOI.mAltitude + "m " + getResources().getString(R.string.above_sea_level_label) );
		else altitudeTv.setText(getResources().getString(R.string.not_available_label));
		
		if (mGplacesPOI.mAddress != null)
			addressTv.setText(mGplacesPOI.mAddress);
		else addressTv.setText(getResources().getString(R.string.not_available_label));
			
		// Date and hour both come from the creation timestamp, formatted with the Italian-locale
		// flag.
		creationTv.setText(getResources().getString(R.string.place_creation_on) + " " + 
				Utils.getFormattedDateFromTs(mGplacesPOI.mCreationTs, mItalianLocale) + " " +
				getResources().getString(R.string.place_creation_at) + " " + 
				Utils.getFormattedHourFromTs(mGplacesPOI.mCreationTs, mItalianLocale));
		
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				infoDialog.dismiss();
			}
		});
		
		infoDialog.show();
	}
	
	
	public void confirmDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(R.string.app_name);
		builder.setMessage(getResources().getString(R.string.alert_delete_generic));
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				deleteGplacesPOI();
				finish();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.show();
	}
	
	
	private void createIndetProgressDialog(final String message) {
		// Does nothing if a dialog is already showing; the dialog is built on the UI thread and
		// not at all once the activity is finishing.
		if (mIndetProgressDialog == null || !mIndetProgressDialog.isShowing()) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (!isFinishing()) {
						mIndetProgressDialog = android.app.ProgressDialog.show(GooglePlaceViewer.this,
								null, message, true, true);
						// The dialog is cancelable, and cancelling it also cancels the download
						// and shows a toast.
						mIndetProgressDialog
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										if (mDownloadTask != null)
											mDownloadTask.cancel(true);
										Toast.makeText(
												getApplicationContext(),
												getResources()
														.getString(
																R.string.operation_canceled_toast),
												Toast.LENGTH_SHORT).show();
									}
								});
						mIndetProgressDialog.show();
					}
				}
			});
		}
	}

	
	private void closeIndetProgressDialog() {
		// Resetting to null lets the next createIndetProgressDialog call build a new dialog.
		if (mIndetProgressDialog != null && mIndetProgressDialog.isShowing()) mIndetProgressDialog.dismiss();
		mIndetProgressDialog = null;
	}
	
	
	/**
	 * Runs once per instance: it downloads the photo URL it is given, decodes it into mBitmap,
	 * writes it as JPEG if the POI is saved, and then shows it.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Boolean> {

		
		@Override
		protected void onPreExecute() {
			createIndetProgressDialog(getResources().getString(R.string.image_download_label));
		}

		@Override
		protected Boolean doInBackground(String... param) {
			boolean success = true;
			URL url;
			URLConnection conn = null;
		    InputStream is = null;
			try {
				url = new URL(param[0]);
				// scarico bitmap
				conn = url.openConnection();
				// Connect and read each give up after 10 seconds.
				conn.setReadTimeout(10000); // millisecondi
				conn.setConnectTimeout(10000); // millisecondi
				is = conn.getInputStream();
				mBitmap = BitmapFactory.decodeStream(is);
				// se il POI e' gia salvato proviamo a salvare nella cartella dedicata la bitmap appena scaricata
				if (mPoiAlreadySaved) {
					File picFile = new File(Utils.getPOIDir(), 
							mGplacesPOI.mImageName);   
					if (picFile.exists()) picFile.delete();
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(picFile);
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
						out.flush();
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
						if (out != null) try { out.close(); } catch (IOException ioe) { }
						picFile.delete();
					}
				}
			} catch (Exception e) {
				// onPostExecute does not read this flag; it shows whatever mBitmap holds.
				success = false;
				e.printStackTrace();
			} finally {
				try {
					// is stays null if the connection failed, and the empty catch absorbs the
					// resulting exception.
					is.close();
				}
				catch (Exception e) { 
				} 
				try {
					// An https URL yields an HttpsURLConnection, which is a subclass of
					// HttpURLConnection, so it is disconnected here.
					if (conn instanceof HttpURLConnection) {
						((HttpURLConnection) conn).disconnect();
					}
				}
				catch (Exception e) { }
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			closeIndetProgressDialog();
			mPhotoIv.setImageBitmap(mBitmap);
		}
	}
	
	
	/**
	 * AsyncTask per recuperare altitudine di un certo POI dal servizio REST di Google <br>
	 * <p>
	 *  Bisogna passare latitudine e longitudine del POI 
	 */
	private class GetAltitudeTask extends AsyncTask<Double, Void, Boolean> {
		
		/**
		 * Kept as text and parsed in onPostExecute on the UI thread.
		 */
		private String altitude = "";   // stringa altitudine nel formato originale fornito dal servizio

		
		@Override
		protected void onPreExecute() { }

		@Override
		protected Boolean doInBackground(Double... coords) {
			boolean error = false;
			// For coordinates 45.0 and 9.0 the query becomes "locations=45.0,9.0&sensor=true".
			String encodedUrl = "http://maps.googleapis.com/maps/api/elevation/json?locations=" +
					String.valueOf(coords[0] + "," + coords[1] + "&sensor=true");
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(encodedUrl);
			
			try {
				HttpResponse response = httpClient.execute(httpGet);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				String responseString = out.toString();
				Log.d("GetAltitudeTask", "doInBackground()--> " + responseString);
				int statusCode = response.getStatusLine().getStatusCode();
				// Only a 200 response is parsed, taking "elevation" from the first item of
				// "results"; an empty array makes get(0) throw JSONException, which counts as an
				// error.
				if ( statusCode == 200 ) {
					Log.d("GetAltitudeTask", "doInBackground()--> status code: " + statusCode);
					JSONObject jsonResponse = new JSONObject(responseString);
					JSONArray subArray = jsonResponse.getJSONArray("results");
					JSONObject subObject = (JSONObject) subArray.get(0);
					altitude = subObject.getString("elevation");
					Log.d("GetAltitudeTask", "doInBackground()--> altitude: " + altitude);
				}
				else error = true;
			
			} catch (ClientProtocolException e) {  
				error = true;
				e.printStackTrace();
			} catch (IOException e) {
				error = true;
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();   // TODO chiedere meglio al servizio
				error = true;
			} finally {
				// Shutting down the connection manager in finally releases its connections on
				// every path.
				httpClient.getConnectionManager().shutdown();
			}
			
			// The result is true on failure, including an answer that can't be parsed.
			return error;
		}

		@Override
		protected void onPostExecute(Boolean error) {
			// On error the POI keeps the -999.0 marker.
			if (error) {
				Log.d("GetAltitudeTask", "onPostExecute()--> si è verificato errore");
			}
			else {
				try {
					// The full value stays in memory, while the database receives it truncated to
					// an int; a non-numeric value throws and is caught below.
					mGplacesPOI.mAltitude = Double.valueOf(altitude);
					if (mDbManager.updatePOIAltitude(mGplacesPOI.mId, (int)mGplacesPOI.mAltitude) > 0) {
						Log.d("GeocoderAsyncTask","onPostExecute()--> altitudine aggiornata: " + mGplacesPOI.mAltitude);
					}
				}
				catch (Exception e) {
					e.printStackTrace(); // errore in caso di "Not Available" al posto di num
				}
			}
			
		}
	}

}
