package smart.travel.notes;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.Toast;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import smart.trial.activities.R;
import smart.travel.notes.export.GpxExporter;
import smart.travel.notes.share.FacebookManager;
import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;

public class TravelControlPanel extends ActionBarActivity implements GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener, LoaderManager.LoaderCallbacks<Cursor> {

    private GoogleApiClient mGoogleApiClient;
    private GoogleDriveUploadTask mGoogleDriveUploadTask;
    private DriveContentsResultCallback mDriveContentsResultCallback;
    private DriveFileResultCallback mDriveFileResultCallback;

    private double mAlt;
    
    private boolean mOnExport;

    private DropboxAPI<AndroidAuthSession> mDBApi;
    private boolean mDropboxAuthentication;
    private DropBoxUploadTask mDropBoxUploadTask;
    private String mDropBoxExpFileFullpath;
    
    private int mShareOn;

    // google drive
    private boolean mUploadToGoogleDrive = false;
	
	
    
    /**
     * Uploads the exported file to Dropbox, overwriting a file of the same name, and optionally
     * hands it on to Google Drive afterwards.
     */
    private class DropBoxUploadTask extends AsyncTask<Void, Void, Boolean> {
    	
    	private File file;
    	private String errorMsg = null;
    	private boolean success = true;
		private DropboxAPI.UploadRequest request;
		private boolean uploadToGoogleDrive;
    	
		public DropBoxUploadTask(String sourceFullpath, boolean uploadToGoogleDrive) {
			file = new File(sourceFullpath);
			this.uploadToGoogleDrive = uploadToGoogleDrive;
		}
		
		@Override
		protected void onPreExecute() {
			// The file length is cast to int for the dialog maximum; the byte counts in onProgress
			// are cast the same way.
			createDropBoxProgressDialog(getResources().getString(R.string.dropbox_uploading_label), (int) file.length());
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			try { 
				try {
					FileInputStream inputStream = new FileInputStream(file);
					// The remote name is the part of mDropBoxExpFileFullpath after the last
					// separator, not of the file given to the constructor, e.g.
					// "/sdcard/trips/rome.zip" gives "rome.zip"; with no separator lastIndexOf
					// returns -1, so +1 gives 0 and the whole string is used.
					String filename = mDropBoxExpFileFullpath.substring(mDropBoxExpFileFullpath.lastIndexOf(File.separator) + 1);
					request = mDBApi.putFileOverwriteRequest(filename, inputStream, file.length(),
						new ProgressListener() {

							// The upload library calls onProgress at most once per this interval,
							// in milliseconds.
							@Override
							public long progressInterval() {
								// Update the progress bar every second
								return 1000;
							}

							@Override
							public void onProgress(long actualBytes, long totalBytes) {
								Log.d("ProgressListener", "onProgress()--> byte caricati: " + actualBytes + " byte totali: " + totalBytes);
								updateDropBoxProgressDialog((int) actualBytes);
							}
						}
						);
					DropboxAPI.Entry response = request.upload();
					Log.d("DropBoxUploadTask", "doInBackground()--> The uploaded file's rev is: " + response.rev);
				} catch (DropboxUnlinkedException e) {
					// User has unlinked
					errorMsg = getResources().getString(R.string.dropbox_unlinked_exception);
					success = false;
				} catch (DropboxFileSizeException e) {
					errorMsg = getResources().getString(R.string.dropbox_file_size_exception);
					success = false;
				} catch (DropboxPartialFileException e) {
					errorMsg = getResources().getString(R.string.dropbox_partial_file_exception);
					success = false;
				} catch (DropboxServerException e) {
					// Server-side exception
					success = false;
					if (e.error == DropboxServerException._401_UNAUTHORIZED) {
						// Unauthorized, so the stored token pair is cleared
						errorMsg = getResources().getString(R.string.dropbox_unauthorized_exception);
						// Empty key and secret are saved so the rejected pair is not reused.
						Utils.saveDropBoxAccessTokenPair(getApplicationContext(), "", "");
					} else if (e.error == DropboxServerException._403_FORBIDDEN) {
						// Not allowed to access this
						errorMsg = getResources().getString(R.string.dropbox_access_forbidden_exception);
					} else if (e.error == DropboxServerException._404_NOT_FOUND) {
						// path not found
						errorMsg = getResources().getString(R.string.dropbox_path_not_found_exception);
					} else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {
						// user is over quota
						errorMsg = getResources().getString(R.string.dropbox_insufficient_storage_exception);
					} else {
						// Something else
						errorMsg = getResources().getString(R.string.dropbox_generic_exception);
					}
				} catch (DropboxException e) {
					// Unknown error
					e.printStackTrace();
					success = false;
					errorMsg = getResources().getString(R.string.dropbox_generic_exception);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					success = false;
					errorMsg = getResources().getString(R.string.dropbox_file_not_found_exception);
				}

			} catch (IllegalStateException e) {
				Log.d("DropBoxUploadTask", "doInBackground()--> Error authenticating", e);
				success = false;
				errorMsg = getResources().getString(R.string.dropbox_authentication_exception);
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			Log.d("DropBoxUploadTask", "onPostExecute()--> success: " + success);
			closeProgressDialog();
			// errorMsg is checked too because cancelTask sets it from another thread while success
			// may still read true.
			if (success && errorMsg == null)
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.upload_success_label), Toast.LENGTH_LONG).show(); 
			else 
				Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
			
			// The Drive step starts after the Dropbox step ends, whatever its outcome; the
			// callback keeps the local path of the same exported file.
			if (uploadToGoogleDrive) {
				getGoogleDriveApiClient();
				mDriveContentsResultCallback = new DriveContentsResultCallback(file.getAbsolutePath());
			}
		}
		
		/*
		 * Force the upload to stop
		 */
		public void cancelTask() {
			// abort runs on its own thread so the caller does not wait on it; if the request has
			// not been built yet, nothing is stopped.
			new Thread() {
				@Override
				public void run() {
					if (request != null) {
						errorMsg = getResources().getString(R.string.dropbox_partial_file_exception);
						request.abort();
						success = false;
					}
				}
			}.start();

		}
    }
    
    
    private class FacebookManagerProgress implements FacebookManager.FacebookManagerListener {

		@Override
		public void updateStatusStart() {
			createIndetProgressDialog(getResources().getString(R.string.updating_facebook_status_label));
		}
    	
		@Override
		public void updateStatusEnd(boolean success) {
			closeIndetProgressDialog();
			if (success)
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated_status_label), Toast.LENGTH_LONG).show();
			else 
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.status_update_failed_label), Toast.LENGTH_LONG).show();
		}
		
		@Override 
		public void uploadPicturesStart(int dialogMax) {
		}

		@Override
		public void uploadedPicture(int value) {
		}

		@Override
		public void uploadPicturesEnd(int[] result) {
		}
		
		@Override
		public void shareImageStart() {
		}
		
		@Override
		public void shareImageEnd(boolean result) {
		}
		
    }
    
    
    /**
     * Unlike the upload tasks, the Boolean here is an error flag: true means the altitude could
     * not be read.
     */
    private class GetAltitudeTask extends AsyncTask<Double, Void, Boolean> {
    	
		private String altitude = "";
		
		@Override
		protected void onPreExecute() {
			createIndetProgressDialog(getResources().getString(R.string.getting_altitude_label));
		}

		@Override
		protected Boolean doInBackground(Double ...coords) {
			
			boolean error = false;
			
			// For coordinates 45.0 and 9.0 the query is "locations=45.0,9.0&sensor=true".
			String URL = "http://maps.googleapis.com/maps/api/elevation/json?locations="
				+ String.valueOf(coords[0] + "," + coords[1] + "&sensor=true");
			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			HttpGet httpGet = new HttpGet(URL);

			try {
				HttpResponse response = httpClient.execute(httpGet);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				String responseString = out.toString();
				Log.d("GetAltitudeTask", "doInBackground()--> " + responseString);
				// The body is read before the status is checked; on a status other than 200 it is
				// only logged.
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					Log.d("GetAltitudeTask", "doInBackground()--> status code: " + statusCode);
					JSONObject json = new JSONObject(responseString);
					// Only the first result's elevation is read, as a string; an empty "results"
					// array makes get(0) throw JSONException, which is reported as an error.
					altitude = ((JSONObject) json.getJSONArray("results").get(0)).getString("elevation");
					Log.d("GetAltitudeTask", "doInBackground()--> altitude: " + altitude);
				} else {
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
			}

			return error;
		}

		@Override
		protected void onPostExecute(Boolean error) {
			closeIndetProgressDialog();
			if (!error) {
				// Runs only after a successful parse, so altitude holds the elevation string.
				mAlt = Double.valueOf(altitude);
				// Any value other than 10 leads to the Twitter dialog.
				if (mShareOn == 10) // 10 = Facebook
					showUpdateStatusOnFacebookDialog();
				else
					showUpdateStatusOnTwitterDialog();
			}
		}

		@Override
		protected void onCancelled() {
			Log.d("GetAltitudeTask", "onCancelled()");
		}
		
    }
    
    
    /**
     * Copies the exported file into the given DriveContents, then creates it in the Drive root
     * folder as a starred zip file.
     */
    private class GoogleDriveUploadTask extends AsyncTask<DriveContents, Void, Boolean> {
    	
    	private File file;
    	private String errorMsg = null;
    	private boolean success = true;
		private DriveContents mDriveContents;
    	
		public GoogleDriveUploadTask(String sourceFullpath) {
			file = new File(sourceFullpath);
		}
		
		@Override
		protected void onPreExecute() {
			Log.d("GoogleDriveUploadTask", "onPreExecute()");
			createGoogleDriveProgressDialog(getResources().getString(R.string.googledrive_uploading_label), (int) file.length());
			
		}
		
		@Override
		protected Boolean doInBackground(DriveContents ... params) {

			Log.d("GoogleDriveUploadTask", "doInBackground()");
			
			mDriveContents = params[0];
			
			OutputStream outputStream = mDriveContents.getOutputStream();
			
			try {
				byte[] buf = new byte[8192];
				int c;
				InputStream  is = new FileInputStream(file);
				int actualBytes = 0;
				// read returns -1 at end of file, which ends the loop.
				while ((c = is.read(buf, 0, buf.length)) > 0) {
					outputStream.write(buf, 0, c);
					outputStream.flush();
					actualBytes += c;
					// Progress is cumulative, e.g. a 20000-byte file reports 8192, 16384, then
					// 20000.
					updateGoogleDriveProgressDialog(actualBytes);
				}
				outputStream.close();
				is.close();
			} catch (IOException e) {
				Log.d("GoogleDriveUploadTask", "doInBackground()--> " + e.getMessage());
				success = false;
				errorMsg = e.getMessage();
			}
			// The createFile() method creates a new file
			// in the user's Google Drive.
		
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(file.getName())
                    .setMimeType("application/zip")
                    .setStarred(true).build();

            mDriveFileResultCallback = new DriveFileResultCallback();
            
            // The outcome of the Drive upload arrives in mDriveFileResultCallback, which shows the
            // final toast; this task's own result only closes the dialog.
            Drive.DriveApi.getRootFolder(mGoogleApiClient)
                    .createFile(mGoogleApiClient, changeSet, mDriveContents)
                    .setResultCallback(mDriveFileResultCallback);
			
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			Log.d("GoogleDriveUploadTask", "onPostExecute()--> success: " + success);
			closeProgressDialog();
			// Clears the flag that the Dropbox auth path sets.
			mUploadToGoogleDrive = false;
		}
		
    }
    
    
    private class GpxExportProgress implements GpxExporter.GpxExporterListener {

    	private boolean uploadToDropbox;
    	private boolean uploadToGoogleDrive;
    	
    	public GpxExportProgress(boolean uploadToDropbox, boolean uploadToGoogleDrive) {
    		this.uploadToDropbox = uploadToDropbox;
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
		public void overwriteFile(double travelId, boolean uploadToDropbox, File gpxFile) {
			confirmOverwriteGpxFileDialog(travelId, uploadToDropbox, gpxFile);
		}
    
	    @Override
		public void onExportStart(final int dialogMax) {
	    	// Set at start and cleared on end, failure and cancel.
	    	mOnExport = true;
			// Start, update and message callbacks are posted to the UI thread, so they may come
			// from a worker thread; dialogs are skipped once the activity is finishing.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing())
						createProgressDialog(getResources().getString(R.string.exporting_travel_label), dialogMax);
				}
			});
	    }

	    @Override
		public void onExportUpdate(final int value) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing())
						updateProgressDialog(value);
				}
			});
	    }

	    @Override
		public void onExportEnd(final String exportedFileFullpath) {
	    	Log.d("GpxExportProgress", "onExportEnd()--> exported file path: " + exportedFileFullpath);
	    	mOnExport = false;
			closeProgressDialog();
			showExportNotification(true);
	    	if (uploadToDropbox) {
	    		AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
	    		AccessTokenPair tokens = Utils.getDropBoxOAuthAccessToken(getApplicationContext());
	    		AndroidAuthSession session;
	    		// Stored tokens are reused when present; otherwise the session starts without
	    		// tokens, so the check below leads to authentication.
	    		if (tokens != null)
	    			session = new AndroidAuthSession(appKeys, Constants.DROPBOX_ACCESS_TYPE, new AccessTokenPair(tokens.key, tokens.secret));
	    		else
	    			session = new AndroidAuthSession(appKeys, Constants.DROPBOX_ACCESS_TYPE);
	    		mDBApi = new DropboxAPI<AndroidAuthSession>((AndroidAuthSession)session);
	    		// se non è stato autenticato all'account di DropBox va ad autenticare
				if (((AndroidAuthSession)mDBApi.getSession()).getOAuth2AccessToken() == null) {
					mUploadToGoogleDrive = uploadToGoogleDrive;
					mDropBoxExpFileFullpath = exportedFileFullpath;
					((AndroidAuthSession)mDBApi.getSession()).startOAuth2Authentication(TravelControlPanel.this);
					mDropboxAuthentication = true;
				}
				else {
					mDropBoxUploadTask = new DropBoxUploadTask(exportedFileFullpath, uploadToGoogleDrive);
					mDropBoxUploadTask.execute();
				}
	    	}
	    	else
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
		public void onImportStart() {			
		}
		
		@Override
		public void onImportUpdate(final int value) {			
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

	    @Override
		public void importChangeMessage(String message) {
		}

		@Override
		public void changeMessage(final String message) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing())
						changeMsgProgressDialog(message); 
				}
			});
		}
		
    }
    
    
	/**
	 * Starts the Drive copy only when the new contents were created; otherwise a toast is shown
	 * and nothing is uploaded.
	 */
	private class DriveContentsResultCallback implements ResultCallback<DriveApi.DriveContentsResult> {

		private String exportedFileFullpath;
		
		public DriveContentsResultCallback(String exportedFileFullpath) {
			this.exportedFileFullpath = exportedFileFullpath;
		}
		
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
        	Log.d("DriveContentsResultCallback", "onResult()");
            if (!result.getStatus().isSuccess()) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_creating_new_file_toast), Toast.LENGTH_SHORT).show();
            }
            else {
	            DriveContents driveContents = result.getDriveContents();
	            
	            mGoogleDriveUploadTask = new GoogleDriveUploadTask(exportedFileFullpath);
	            mGoogleDriveUploadTask.execute(driveContents);
	            
            }
        }
	}
    
    private class DriveFileResultCallback implements ResultCallback<DriveFolder.DriveFileResult> {

		 @Override
	        public void onResult(DriveFolder.DriveFileResult result) {
			 Log.d("DriveFileResultCallback", "onResult()");
			 if (!result.getStatus().isSuccess()) {
				 Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_creating_file_toast), Toast.LENGTH_SHORT).show();
			 } else {
				 Toast.makeText(getApplicationContext(), getResources().getString(R.string.upload_success_label), Toast.LENGTH_SHORT).show();
				 // The client is disconnected only after a successful upload.
				 if (mGoogleApiClient != null)
					 mGoogleApiClient.disconnect();
			 }
	     }
	}
	
}
