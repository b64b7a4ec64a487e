package smart.travel.notes;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.File;

import smart.trial.activities.R;
import smart.travel.notes.export.CsvExporter;
import smart.travel.notes.export.GpxExporter;
import smart.travel.notes.export.KmzExporter;
import smart.travel.notes.export.XmlExporter;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Travel;
import smart.travel.notes.utils.CustomProgressDialog;
import smart.travel.notes.utils.Utils;

/**
 * Activity that exports one travel (mTravel) as KMZ, XML, CSV or GPX, with optional upload to
 * Dropbox or Google Drive. Each export gets a new progress object that carries the two upload
 * choices.
 */
public class TravelControlPanel extends ActionBarActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LoaderManager.LoaderCallbacks<Cursor> {

	private DbManager mDbManager;
	private Travel mTravel;

	/**
	 * Kept in fields, not locals, because confirmOverwriteXmlFileDialog and
	 * confirmOverwriteCsvFileDialog reuse the exporter from the latest export. Those methods must
	 * only run after an export has set it.
	 */
	private XmlExporter mXmlExporter;
	private XmlExportProgress mXmlExportProgress;

	private CsvExporter mCsvExporter;
	private CsvExportProgress mCsvExportProgress;

	private KmzExporter mKmzExporter;
	private KmzExportProgress mKmzExportProgress;

	private GpxExporter mGpxExporter;
	private GpxExportProgress mGpxExportProgress;

	private CustomProgressDialog mProgressDialog;
	private ProgressDialog mSimpleProgDialog;

	/**
	 * Progress dialog for Drive uploads. Safe to call from any thread: the guard is read on the
	 * caller's thread, but the dialog is built and shown on the UI thread.
	 */
	private void createGoogleDriveProgressDialog(final String message, final int max) {

		// Creation is skipped only while a dialog is showing. A dismissed but non-null dialog is
		// replaced.
		if(mProgressDialog == null || !mProgressDialog.isShowing()) {
			runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					// The activity may have finished before the runnable runs. Showing a dialog
					// then would fail, so nothing is created.
					if(!isFinishing()) {
						mProgressDialog = new CustomProgressDialog(TravelControlPanel.this, 0, 0);
						mProgressDialog.setProgress(0);
						mProgressDialog.setMax(max);
						mProgressDialog.setTitle(getResources().getString(R.string.app_name));
						mProgressDialog.setCancelable(false);
						mProgressDialog.setMessage(message);
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mProgressDialog.setIcon(R.drawable.ic_launcher);

						// Unlike createProgressDialog, this dialog gives keyCode 4 a chance to
						// cancel the upload through uploadDropBoxCancelDialog.
						mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
								if(keyCode == 4) {
									uploadDropBoxCancelDialog();
								}
								// Every key event is consumed, so no key reaches the dialog's
								// default handling, even those that open no prompt.
								return true;
							}
						});
						mProgressDialog.show();
					}
				}
			});
		}
	}

	/**
	 * Does nothing while no dialog is showing, including the moment before the posted creation
	 * runnable has run. Early updates are lost, not queued.
	 */
	private void updateGoogleDriveProgressDialog(int value) {
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.setProgress(value);
		}
	}

	/**
	 * Same as createGoogleDriveProgressDialog but with different CustomProgressDialog arguments
	 * and no key listener. Back is left to setCancelable(false).
	 */
	private void createProgressDialog(final String message, final int max) {

		if(mProgressDialog == null || !mProgressDialog.isShowing()) {
			runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					if(!isFinishing()) {
						mProgressDialog = new CustomProgressDialog(TravelControlPanel.this, 0, 4);
						mProgressDialog.setProgress(0);
						mProgressDialog.setMax(max);
						mProgressDialog.setTitle(getResources().getString(R.string.app_name));
						mProgressDialog.setCancelable(false);
						mProgressDialog.setMessage(message);
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mProgressDialog.setIcon(R.drawable.ic_launcher);
						mProgressDialog.show();
					}
				}
			});
		}
	}

	private void updateProgressDialog(int value) {
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.setProgress(value);
		}
	}

	private void changeMsgProgressDialog(String message) {
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.setMessage(message);
		}
	}

	private void closeProgressDialog() {
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// Cleared even when the dialog was not showing, so the next create call always builds a
		// new one.
		mProgressDialog = null;
	}

	/**
	 * This creates a simple indeterminate progress dialog.
	 * @param message contain message to display in dialog.
	 */
	private void createSimpleProgDialog(final String message) {

		if(mSimpleProgDialog == null || !mSimpleProgDialog.isShowing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!isFinishing()) {
						// The arguments mean indeterminate = true and cancelable = false, so the
						// user cannot dismiss it while work runs.
						mSimpleProgDialog = ProgressDialog.show(TravelControlPanel.this, 
								getResources().getString(R.string.app_name),
								message, true, false);
					}
				}
			});
		}
	}

	private void closeSimpleProgDialog() {
		if(mSimpleProgDialog != null && mSimpleProgDialog.isShowing()) {
			mSimpleProgDialog.dismiss();
		}
		mSimpleProgDialog = null;
	}
	
	public void showKmzExportDialog() {

		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getResources().getString(R.string.export_label));
		dialog.setContentView(R.layout.dialog_export_kmz);
		//Help Button
		dialog.findViewById(R.id.helpIv).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(TravelControlPanel.this, AppGuideWebView.class);
						i.putExtra("url", TravelControlPanel.this.getResources().getString(R.string.help_travel_export_url));
						startActivity(i);
					}
				});

		final CheckBox placesCb = (CheckBox) dialog.findViewById(R.id.placesCheckBox);
		final CheckBox trackCb = (CheckBox) dialog.findViewById(R.id.trackCheckBox);
		final CheckBox uploadDropboxCb = (CheckBox) dialog.findViewById(R.id.uploadCheckBox);
		final CheckBox uploadGoogleDriveCb = (CheckBox) dialog.findViewById(R.id.uploadGoogledriveCheckBox);

		// Every Drive checkbox in these dialogs is gated by the "drive_upload" purchase. Without
		// it, the box is unchecked and the export dialog closed before the purchase prompt, so the
		// user has to reopen the export.
		uploadGoogleDriveCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				boolean purchasedDriveUpload = mDbManager.getPurchasedItemStatusByProductID("drive_upload");
				if(!purchasedDriveUpload) {
					buttonView.setChecked(false);
					dialog.dismiss();
					purchaseDriveUploadDialog();
				}
			}
		});

		Button exportBtn = (Button) dialog.findViewById(R.id.exportBtn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);

		exportBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The exporter reads these flags by position: 0 = placemarks, 1 = tracks. Keep
				// this order in line with the exporter.
				boolean[] operations = new boolean[2];//placemarks, tracks

				if(placesCb.isChecked()) {
					operations[0] = true;
				}
				if(trackCb.isChecked()) {
					operations[1] = true;
				}

				// KMZ needs at least one content type. With neither box checked, the dialog stays
				// open and only a toast is shown.
				if(operations[0] || operations[1]) {
					// Upload choices are read before dismiss, while the checkbox views are still
					// attached.
					boolean uploadToDropbox = uploadDropboxCb.isChecked();
					boolean uploadToGoogleDrive = uploadGoogleDriveCb.isChecked();
					dialog.dismiss();
					// A new progress object and exporter are made on each click, so callbacks
					// follow the upload choices of this export only.
					mKmzExportProgress = new KmzExportProgress(uploadToDropbox, uploadToGoogleDrive);
					mKmzExporter = KmzExporter.getInstance(mDbManager, Utils.mIsItalianLocale, getResources(),
							mKmzExportProgress);

					mKmzExporter.exportTravel(mTravel.mId, mTravel.mName, operations);

				} else {
					Toast.makeText(getApplicationContext(), 
							getResources().getString(R.string.select_atleast_one_checkbox_toast), Toast.LENGTH_LONG).show();
				}
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public void showXmlExportDialog() {

		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getResources().getString(R.string.export_label));
		dialog.setContentView(R.layout.dialog_export_xml);
		//Help Button
		dialog.findViewById(R.id.helpIv).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(TravelControlPanel.this, AppGuideWebView.class);
						i.putExtra("url", TravelControlPanel.this.getResources().getString(R.string.help_travel_export_url));
						startActivity(i);
					}
				});

		final CheckBox imagesCb = (CheckBox) dialog.findViewById(R.id.imagesCheckBox);
		final CheckBox videoCb = (CheckBox) dialog.findViewById(R.id.videoCheckBox);
		final CheckBox audioCb = (CheckBox) dialog.findViewById(R.id.audioCheckBox);
		final CheckBox notesCb = (CheckBox) dialog.findViewById(R.id.notesCheckBox);
		final CheckBox uploadDropboxCb = (CheckBox) dialog.findViewById(R.id.uploadDropboxCheckBox);
		final CheckBox uploadGoogleDriveCb = (CheckBox) dialog.findViewById(R.id.uploadGoogledriveCheckBox);

		uploadGoogleDriveCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				boolean purchasedDriveUpload = mDbManager.getPurchasedItemStatusByProductID("drive_upload");
				if(!purchasedDriveUpload) {
					buttonView.setChecked(false);
					dialog.dismiss();
					purchaseDriveUploadDialog();
				}
			}
		});

		Button exportBtn = (Button) dialog.findViewById(R.id.exportBtn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);

		exportBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Unlike KMZ, XML export has no check for an empty selection. With all boxes off,
				// exportTravel still runs with four false flags.
				dialog.dismiss();

				// Positional flags: 0 = images, 1 = video, 2 = audio, 3 = notes.
				boolean[] operations = new boolean[4]; //images, video, audio, notes

				if(imagesCb.isChecked()) {
					operations[0] = true;
				}
				if(videoCb.isChecked()) {
					operations[1] = true;
				}
				if(audioCb.isChecked()) {
					operations[2] = true;
				}
				if(notesCb.isChecked()) {
					operations[3] = true;
				}

				boolean uploadToDropbox = uploadDropboxCb.isChecked();
				boolean uploadToGoogleDrive = uploadGoogleDriveCb.isChecked();

				mXmlExportProgress = new XmlExportProgress(uploadToDropbox, uploadToGoogleDrive);
				mXmlExporter = XmlExporter.getInstance(mDbManager, mXmlExportProgress, getResources()); 
				mXmlExporter.exportTravel(mTravel.mId, mTravel.mName, operations);
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public void showCsvExportDialog() {

		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getResources().getString(R.string.export_label));
		dialog.setContentView(R.layout.dialog_export_csv);
		//Help Button
		dialog.findViewById(R.id.helpIv).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(TravelControlPanel.this, AppGuideWebView.class);
						i.putExtra("url", TravelControlPanel.this.getResources().getString(R.string.help_travel_export_url));
						startActivity(i);
					}
				});

		final CheckBox imagesCb = (CheckBox) dialog.findViewById(R.id.imagesCheckBox);
		final CheckBox videoCb = (CheckBox) dialog.findViewById(R.id.videoCheckBox);
		final CheckBox audioCb = (CheckBox) dialog.findViewById(R.id.audioCheckBox);
		final CheckBox uploadDropboxCb = (CheckBox) dialog.findViewById(R.id.uploadDropboxCheckBox);
		final CheckBox uploadGoogleDriveCb = (CheckBox) dialog.findViewById(R.id.uploadGoogledriveCheckBox);

		uploadGoogleDriveCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				boolean purchasedDriveUpload = mDbManager.getPurchasedItemStatusByProductID("drive_upload");
				if(!purchasedDriveUpload) {
					buttonView.setChecked(false);
					dialog.dismiss();
					purchaseDriveUploadDialog();
				}
			}
		});

		Button exportBtn = (Button) dialog.findViewById(R.id.exportBtn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);

		exportBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// CSV export also runs when nothing is checked.
				dialog.dismiss();

				// Positional flags: 0 = images, 1 = video, 2 = audio.
				boolean[] operations = new boolean[3];//images,video,audio

				if(imagesCb.isChecked()) {
					operations[0] = true;
				}
				if(videoCb.isChecked()) {
					operations[1] = true;
				}
				if(audioCb.isChecked()) {
					operations[2] = true;
				}

				boolean uploadToDropbox = uploadDropboxCb.isChecked();
				boolean uploadToGoogleDrive = uploadGoogleDriveCb.isChecked();

				mCsvExportProgress = new CsvExportProgress(uploadToDropbox, uploadToGoogleDrive);
				mCsvExporter = CsvExporter.getInstance(mDbManager, mCsvExportProgress, getResources()); 
				mCsvExporter.exportTravel(mTravel.mId, mTravel.mName, operations);
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public void showGpxExportDialog() {

		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getResources().getString(R.string.export_label));
		dialog.setContentView(R.layout.dialog_export_gpx);
		//Help Button
		dialog.findViewById(R.id.helpIv).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(TravelControlPanel.this, AppGuideWebView.class);
						i.putExtra("url", TravelControlPanel.this.getResources().getString(R.string.help_travel_export_url));
						startActivity(i);
					}
				});

		final CheckBox uploadDropboxCb = (CheckBox) dialog.findViewById(R.id.uploadCheckBox);
		final CheckBox uploadGoogleDriveCb = (CheckBox) dialog.findViewById(R.id.uploadGoogledriveCheckBox);

		uploadGoogleDriveCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				boolean purchasedDriveUpload = mDbManager.getPurchasedItemStatusByProductID("drive_upload");
				if(!purchasedDriveUpload) {
					buttonView.setChecked(false);
					dialog.dismiss();
					purchaseDriveUploadDialog();
				}
			}
		});

		Button exportBtn = (Button) dialog.findViewById(R.id.exportBtn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);

		exportBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				boolean uploadToDropbox = uploadDropboxCb.isChecked();
				boolean uploadToGoogleDrive = uploadGoogleDriveCb.isChecked();

				dialog.dismiss();
				mGpxExportProgress = new GpxExportProgress(uploadToDropbox, uploadToGoogleDrive);
				mGpxExporter = GpxExporter.getInstance(mDbManager, Utils.mIsItalianLocale, getResources(), mGpxExportProgress);
				// Only the Dropbox flag is passed to exportTravel. The Drive choice reaches the
				// export only through GpxExportProgress.
				mGpxExporter.exportTravel(mTravel.mId, mTravel.mName, uploadToDropbox);
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Asks before replacing an existing XML export. Can be called from a background thread: the
	 * builder is prepared here and shown on the UI thread. The dialog is not cancelable, so the
	 * user must pick OK or Cancel.
	 */
	public void confirmOverwriteXmlFileDialog(final double travelId, final boolean[] operations, final File zipFile) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(TravelControlPanel.this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(getResources().getString(R.string.alert_overwrite_file));
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// The old zip is deleted before the export is rerun. The delete result is not
				// checked. A null or already missing file is skipped.
				if(zipFile!=null && zipFile.exists()) {
					zipFile.delete();
				}
				// Uses the exporter from the latest showXmlExportDialog click, so the operations
				// match that export's selection.
				mXmlExporter.exportTravelOverwrite(travelId, operations);
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel leaves the existing file in place and starts no export.
				dialog.dismiss();
			}
		});

		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				if(!isFinishing()) {
					builder.show();
				}
			}
		});
	}

	/**
	 * CSV counterpart of confirmOverwriteXmlFileDialog, with the same threading and the same
	 * delete-then-rerun order.
	 */
	public void confirmOverwriteCsvFileDialog(final double travelId, final boolean[] operations, final File zipFile) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(TravelControlPanel.this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(getResources().getString(R.string.alert_overwrite_file));
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if(zipFile!=null && zipFile.exists()) {
					zipFile.delete();
				}
				// Needs mCsvExporter set by a prior showCsvExportDialog export.
				mCsvExporter.exportTravelOverwrite(travelId, operations);
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				if(!isFinishing()) {
					builder.show();
				}
			}
		});
	}

}
