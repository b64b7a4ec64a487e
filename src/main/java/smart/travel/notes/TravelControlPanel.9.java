package smart.travel.notes;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import java.io.File;
import java.util.List;
import smart.trial.activities.R;
import smart.travel.notes.export.XmlExporter;
import smart.travel.notes.fragments.TravelPlannerListFragment;
import smart.travel.notes.fragments.TravelPlannerMapFragment;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Travel;
import smart.travel.notes.share.TwitterLogin;
import smart.travel.notes.share.TwitterManager;
import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;

/**
 * Activity that shows one travel's planner as a map or a list, and handles Twitter status sharing
 * and XML export with optional upload to Dropbox or Google Drive.
 */
public class TravelControlPanel extends ActionBarActivity 
									implements 	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
												LoaderManager.LoaderCallbacks<Cursor> {
	private MenuItem mSearchItem, mGplacesTypesItem, mAddPlaceItem, mShareItem, mEditItem;
	private double mLat, mLon, mAlt;
	private String mMsg;
	private Travel mTravel;
	private boolean[] mSelectedTypes;
	private DbManager mDbManager;
	private TwitterManager mTwitterManager;
	private FragmentManager mFm;
	private ImageView mPlannerMapUnderlineIv;
	private ImageView mPlannerSavedUnderlineIv;
	private String mActualFragmentTag = null;
	
	private DropboxAPI<AndroidAuthSession> mDBApi;
	private String mDropBoxExpFileFullpath;
	private boolean mOnExport, mDropboxAuthentication, mUploadToGoogleDrive;
	private DropBoxUploadTask mDropBoxUploadTask;
	
	private DriveContentsResultCallback mDriveContentsResultCallback;
	
	
	public class PlacesTypesAdapter extends ArrayAdapter<String> {
		private Context mContext;
		private List<String> mTypes;

		public PlacesTypesAdapter(Context context, int resource, List<String> types) {
			super(context, resource, types);
			this.mContext = context;
			this.mTypes = types;
			// This replaces the activity's mSelectedTypes with the stored selection, so the
			// adapter and the activity share one array and checkbox clicks write straight into it.
			mSelectedTypes = mDbManager.getSelectedTypes();
		}
		
		public void deselectAllTypes () {
			// The array length follows Constants.GooglePlacesTypes.types, so the adapter's list
			// must not be longer or getView will index past the end.
			mSelectedTypes = new boolean[Constants.GooglePlacesTypes.types.length];
			for (int i = 0; i < mSelectedTypes.length; i++) {
				mSelectedTypes[i] = false;
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.places_type_dialog_item, parent, false);
			}
			
			TextView placeTv = (TextView)convertView.findViewById(R.id.placeTv);
			placeTv.setText(mTypes.get(position));
			
			CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkBox1);
			
			//checkbox checked, or not
			if (mSelectedTypes[position])
				checkBox.setChecked(true);
			else 
				checkBox.setChecked(false);
			
			//checkbox pos (tag) and click listener that stores the selection
			checkBox.setTag(position);
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox chk = (CheckBox) v;
					int pos = (Integer) chk.getTag();
					
					mSelectedTypes[pos] = chk.isChecked();
				}
			});
			
			return convertView;
		}
	}

	/**
	 * Drives the Twitter OAuth and status update steps. The picture and screenshot callbacks do
	 * nothing here.
	 */
	private class TwitterManagerProgress implements TwitterManager.TwitterManagerListener {

		@Override
		public void initialOauthStart() {
		}

		@Override
		public void initialOauthDone(String oAuthUrl) {
			Log.d("TwitterManagerProgress", "initialOauthDone() ");
			Intent intent = new Intent(TravelControlPanel.this, TwitterLogin.class);
			intent.putExtra("auth_url", oAuthUrl);
			// The login result comes back to this activity with request code 204.
			startActivityForResult(intent, 204);
		}

		@Override
		public void initualOuathFailed(String msg) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.initial_oauth_failed), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void accessOauthStart() {
			Log.d("TwitterManagerProgress", "accessOauthStart() ");
			createIndetProgressDialog(getResources().getString(R.string.oauth_twitter_label));
		}

		@Override
		public void accessOauthDone() {
			Log.d("TwitterManagerProgress", "accessOauthDone() ");
			closeIndetProgressDialog();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.ouath_twitter_done_toast), Toast.LENGTH_SHORT).show();
			// The status is posted from mLat, mLon, mAlt and mMsg, so these must be set before
			// OAuth starts.
			mTwitterManager.updateStatus(mLat, mLon, mAlt, mMsg);
		}

		@Override
		public void accessOauthFailed() {
			Log.d("TwitterManagerProgress", "accessOauthFailed() ");
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.ouath_twitter_failed_toast), Toast.LENGTH_LONG).show();
		}

		@Override
		public void uploadPicturesStart(int max) {}

		@Override
		public void uploadedPicture(int progress) {}

		@Override
		public void uploadPicturesEnd(int[] mediaIds) {}

		@Override
		public void updateStatusStart() {
			createIndetProgressDialog(getResources().getString(R.string.updating_twitter_status_label));
		}

		@Override
		public void updateStatusEnd(boolean done) {
			closeIndetProgressDialog();
			if (done) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated_status_label), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.status_update_failed_label), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void shareMapScreenshotStart() {}

		@Override
		public void shareMapScreenshotEnd(boolean ok) {}
		
	}

	/**
	 * Routes the exported file. Dropbox is tried first and gets the Drive flag. Drive alone is
	 * used only when Dropbox is off. With neither, only a toast is shown.
	 */
	private class XmlExportProgress implements XmlExporter.XmlExporterListener {
		
		private boolean uploadToDropbox, uploadToGoogleDrive;
		
		public XmlExportProgress (boolean uploadToDropBox, boolean uploadToGoogleDrive) {
			this.uploadToDropbox = uploadToDropBox;
			this.uploadToGoogleDrive = uploadToGoogleDrive;
		}

		@Override
		public void getTrackLength() {
			createSimpleProgDialog(getResources().getString(R.string.getting_travel_length_label));
		}

		@Override
		public void trackLengthObtained() {
			closeSimpleProgDialog();
		}

		@Override
		public void onExportStart(final int dialogMax) {
			// mOnExport stays true until the export ends, fails or is canceled.
			mOnExport = true;
			// These callbacks may arrive off the UI thread. A finishing activity gets no dialog,
			// because showing one would fail once its window is gone.
			runOnUiThread(
					new Runnable() {
				        public void run() {
				            if (!isFinishing()) {
								createProgressDialog(getResources().getString(R.string.exporting_travel_label), dialogMax);
				            }
				        }
				    });
		}

		@Override
		public void onExportUpdate(final int value) {
			runOnUiThread(
					new Runnable() {
				        public void run() {
				            if (!isFinishing()) {
								updateProgressDialog(value);
				            }
				        }
				    });
		}

		@Override
		public void changeMessage(final String msg) {
			runOnUiThread(
					new Runnable() {
				        public void run() {
				            if (!isFinishing()) {
								changeMsgProgressDialog(msg);
				            }
				        }
				    });				
		}

		@Override
		public void onExportEnd(String exportedXmlFileFullpath) {
			Log.d("XmlExportProgress", "onExportEnd()--> exported file path: " + exportedXmlFileFullpath);
			mOnExport = false;
			closeProgressDialog();
			showExportNotification(true);
			
			if (uploadToDropbox) {
				AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
				AccessTokenPair access_token_pair = Utils.getDropBoxOAuthAccessToken(getApplicationContext());
				AndroidAuthSession session;
				
				// A stored token pair is reused so the user is not asked to sign in again.
				if (access_token_pair != null)
					session = new AndroidAuthSession(appKeys, Constants.DROPBOX_ACCESS_TYPE, new AccessTokenPair(access_token_pair.key, access_token_pair.secret));
				else
					session = new AndroidAuthSession(appKeys, Constants.DROPBOX_ACCESS_TYPE);
				
				mDBApi = new DropboxAPI<AndroidAuthSession>(session);
				
				// With no OAuth2 token, authentication leaves this activity. So the path and the
				// Drive flag go into fields, and mDropboxAuthentication marks that an upload is
				// pending.
				if (((AndroidAuthSession)mDBApi.getSession()).getOAuth2AccessToken() == null) {
					mUploadToGoogleDrive = uploadToGoogleDrive;
					mDropBoxExpFileFullpath = exportedXmlFileFullpath;
					((AndroidAuthSession)mDBApi.getSession()).startOAuth2Authentication(TravelControlPanel.this);
					mDropboxAuthentication = true;
				} else {
					// The Drive flag is passed on so the upload task decides about Drive after
					// Dropbox.
					mDropBoxUploadTask = new DropBoxUploadTask(exportedXmlFileFullpath, uploadToGoogleDrive);
					mDropBoxUploadTask.execute();
				}
			} else if (!uploadToDropbox && uploadToGoogleDrive) {
				//save xml to google drive
				getGoogleDriveApiClient();
				// The callback only holds the file path. It is kept in a field for when Drive
				// contents are requested.
				mDriveContentsResultCallback = new DriveContentsResultCallback(exportedXmlFileFullpath);
			} else
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.travel_exported_label), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onExportFailed() {
			mOnExport = false;
			closeProgressDialog();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.travel_export_error_label), Toast.LENGTH_LONG).show();
			showExportNotification(false);
		}

		@Override
		public void onExportCanceled() {
			mOnExport = false;
			closeProgressDialog();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_canceled_toast), Toast.LENGTH_LONG).show();
		}

		@Override
		public void overwriteFile(double travelId, boolean[] filesToExport, File zipFile) {
			// Whether to overwrite is left to the user. The export data is passed on so the export
			// can run again.
			confirmOverwriteXmlFileDialog(travelId, filesToExport, zipFile);
		}

		@Override
		public void onImportStart() {
		}

		@Override
		public void onImportUpdate(int update) {
		}

		@Override
		public void importChangeMessage(String message) {
		}

		@Override
		public void onImportEnd() {
		}

		@Override
		public void onImportFailed() {
		}

		@Override
		public void onImportCanceled() {
		}
		
	}
	
	private class PlannerMapOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A null tag means no fragment is shown yet, so taps are ignored. The underline is
			// swapped even when the map is already showing.
			if (mActualFragmentTag != null) {
				//has cambiado el modo de visualizacion
				mPlannerMapUnderlineIv.setImageResource(R.drawable.tab_selected_alt);
				mPlannerSavedUnderlineIv.setImageResource(R.drawable.tab_not_selected);
				
				// The fragment is replaced only when switching from the list. Search and place
				// types are visible only in map mode.
				if (mActualFragmentTag.equals("TravelPlannerList")) {
					// Switch to the map view
					mActualFragmentTag = "TravelPlannerMap";
					Utils.showFragment(mFm, TravelPlannerMapFragment.newInstance(mTravel), mActualFragmentTag, false);
					mSearchItem.setVisible(true);
					mGplacesTypesItem.setVisible(true);
					mAddPlaceItem.setVisible(false);
					mShareItem.setVisible(false);
					mEditItem.setVisible(true);
				}
			}
		}
	}
	
	private class PlannerSavedOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (mActualFragmentTag != null) {
				//has cambiado el modo de visualizacion
				mPlannerMapUnderlineIv.setImageResource(R.drawable.tab_not_selected);
				mPlannerSavedUnderlineIv.setImageResource(R.drawable.tab_selected_alt);
				
				
				// Switching to the list hides search and the place types. Edit stays visible in
				// both modes.
				if (mActualFragmentTag.equals("TravelPlannerMap")) {
					// Switch to the list view
					mActualFragmentTag = "TravelPlannerList";
					Utils.showFragment(mFm, TravelPlannerListFragment.newInstance(mTravel),
							mActualFragmentTag, false);
					mSearchItem.setVisible(false);
					mGplacesTypesItem.setVisible(false);
					mAddPlaceItem.setVisible(false);
					mShareItem.setVisible(false);
					mEditItem.setVisible(true);
				}
			}
		}
	}
	
	private class DriveContentsResultCallback implements ResultCallback<DriveApi.DriveContentsResult> {
		
		private String exportedFileFullpath;
		
		public DriveContentsResultCallback(String exportedXmlFileFullpath) {
			this.exportedFileFullpath = exportedXmlFileFullpath;
		}

		@Override
		public void onResult(DriveApi.DriveContentsResult result) {
			Log.d("DriveContentsResultCallback", "onResult()");
			// On failure no upload task starts. On success the contents are passed to a new upload
			// task.
			if (!result.getStatus().isSuccess()) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_creating_new_file_toast), Toast.LENGTH_SHORT).show();
				return;
			} else {
				DriveContents mDriveContents = result.getDriveContents();
				mGoogleDriveUploadTask = new GoogleDriveUploadTask(exportedFileFullpath);
				mGoogleDriveUploadTask.execute(mDriveContents);
			}
		}
		
	}
	
}
