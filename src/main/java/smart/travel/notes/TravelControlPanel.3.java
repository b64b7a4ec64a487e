package smart.travel.notes;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.facebook.Session;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.File;
import org.json.JSONException;
import org.json.JSONObject;
import smart.travel.notes.export.KmlImporter;
import smart.travel.notes.fragments.DaysMapFragment;
import smart.travel.notes.fragments.TrackMapFragment;
import smart.travel.notes.fragments.TravelPlannerListFragment;
import smart.travel.notes.fragments.TravelPlannerMapFragment;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.POI;
import smart.travel.notes.model.Travel;
import smart.travel.notes.share.FacebookManager;
import smart.travel.notes.share.TwitterManager;
import smart.travel.notes.utils.CustomProgressDialog;
import smart.trial.activities.R;

public class TravelControlPanel extends ActionBarActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LoaderManager.LoaderCallbacks<Cursor> {

	private FragmentManager mFm;
	private String mActualFragmentTag = null; // fragment attualmente visibile

	private ProgressDialog mIndetProgressDialog; // progress dialog indeterminato
	private CustomProgressDialog mProgressDialog; // progress dialog

	// gestori Facebook e Twitter
	private FacebookManager mFacebookManager;
	private FacebookManagerProgress mFacebookManagerProgress;
	private TwitterManager mTwitterManager;

	// variabili utilizzate per contenere le info utili per i post da condividere
	private double mLat;
	private double mLon;
	private double mAlt;
	private String mFullpath;
	private String mMsg;

	// informazioni sul geoposizionamento del device
	private GoogleApiClient mGoogleApiClient;

	// location manager
	private LocationManager mLocManager;

	// task gestione GetAltitudeTask task
	private GetAltitudeTask mGetAltitudeTask;

	// gestori per import/export KML
	private KmlImporter mKmlImporter;

	// gestore DB interno
	private DbManager mDbManager;

	// viaggio corrente
	private Travel mTravel;

	private int mNumNotification; // numero notifiche inviate

	// flag che indica se l'utente ha acquistato il servizio
	// drive-upload nel market
	private boolean mPurchasedDriveUpload;

	public final LocationListener mLocationListener;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("TravelControlPanel", "onActivityResult()--> requestCode: " + requestCode
				+ " resultCode: " + resultCode);

		/* gestione eventi FACEBOOK */
		if(requestCode == 205
				&& resultCode == RESULT_OK) {
			Log.d("TravelControlPanel", "onActivityResult() --> autenticazione Facebook effettuata");

			if(mFacebookManagerProgress == null) {
				mFacebookManagerProgress = new FacebookManagerProgress();
			}

			// a seconda del fragment visibile lancio il task per la condivisione
			// di istantanee oppure la condivisione tramite messaggio vero e proprio
			if(mActualFragmentTag.equals("DaysMapFragment")
					|| mActualFragmentTag.equals("DaysListFragment")) {
				mFacebookManager = FacebookManager.getInstance(this,
						mFacebookManagerProgress);
				mFacebookManager.handleAnnounce(mLat, mLon, mAlt, mMsg);
			} else if(mActualFragmentTag.equals("TrackMapFragment")
					|| mActualFragmentTag.equals("TrackDetailsFragment")) {
				mFacebookManager = FacebookManager.getInstance(this,
						mFacebookManagerProgress);
				mFacebookManager.shareImageOnWall(mFullpath, mMsg);
			}
		}

		if(requestCode == 207) {
			Log.d("TravelControlPanel", "onActivityResult() --> RE-autenticazione Facebook effettuata");

			// si passa il risultato del metodo
			// onActivityResult all'oggetto Session
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
		}

		/* gestione eventi TWITTER */
		if(requestCode == 204) {
			if(resultCode == RESULT_OK) {
				Log.d("TravelControlPanel", "onActivityResult() --> autenticazione Twitter effettuata");

				// autorizza il nuovo utente
				String oauthVerifier = data.getExtras()
						.getString("oauth_verifier");
				mTwitterManager.authoriseNewUser(oauthVerifier);
			} else if(resultCode == RESULT_CANCELED) { // cancellata la procedura di autenticazione
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.initial_oauth_failed), Toast.LENGTH_SHORT)
						.show();
			}
		}

		/* GESTIONE EVENTI DI LOCATION  */
		if(requestCode == 1) {
			if(resultCode == RESULT_OK) {
				mGoogleApiClient.connect();
			}
		}

		/* GESTIONE EVENTI DI BILLING */
		if(requestCode == 1001) {
			data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			data.getStringExtra("INAPP_DATA_SIGNATURE");

			if(resultCode == RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String orderId = jo.getString("orderId");
					String packageName = jo.getString("packageName");
					String productId = jo.getString("productId");
					long purchaseTime = jo.getLong("purchaseTime");
					int purchaseState = jo.getInt("purchaseState");
					String developerPayload = jo.getString("developerPayload");
					String purchaseToken = jo.getString("purchaseToken");

					// aggiorna lo stato dell'item in database
					// (purchased == true)
					mDbManager.updatePurchasedItemStatus(
							"drive_upload", true);
					mPurchasedDriveUpload = true;

					Log.d("TravelControlPanel", "onActivityResult()--> orderId: " + orderId
							+ " packageName: " + packageName + " productId: "
							+ productId + " purchaseTime: " + purchaseTime
							+ " purchaseState: " + purchaseState
							+ " developerPayload: " + developerPayload);

				} catch(JSONException e) {
					Log.d("TravelControlPanel",
							"onActivityResult()--> Failed to parse purchase data.");
					e.printStackTrace();
				}
			} else if(resultCode == RESULT_CANCELED) { // cancellata la procedura di acquisto in-app
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.operation_canceled_toast),
						Toast.LENGTH_SHORT).show();
			}
		}

		/* GESTIONE EVENTI SELEZIONE POI SALVABILE */
		if(requestCode == 209) {
			if(resultCode == RESULT_OK) {
				// rileva l'eventuale POI da eliminare
				double deletedPoiId = data.getDoubleExtra("deleted_poi_id", -1);

				// rileva l'eventuale POI da aggiungere
				POI addedPoi = (POI) data.getSerializableExtra("added_poi");
				Log.d("TravelControlPanel", "onActivityResult()--> deletedPoiId: " + deletedPoiId);

				// categoria e puntatore POI
				int location_category = data.getIntExtra(
						"poi_type", -1);
				int pos = data.getIntExtra("poi_position",
						-1);

				// aggiorna il contenuto della mappa dei POI (se presente)
				FragmentManager fm = getFragmentManager();
				TravelPlannerMapFragment f1 = (TravelPlannerMapFragment) fm
						.findFragmentByTag("TravelPlannerMap");
				if(f1 != null) {
					Log.d("TravelControlPanel", "onActivityResult()--> aggiorno visualizzazione POI su mappa");
					f1.onActivityResult(requestCode, resultCode, data);

					if(deletedPoiId != -1) {
						f1.removePoiFromMap(deletedPoiId);
						Log.d("TravelControlPanel", "onActivityResult()--> elimino POI da mappa");
					} else if(addedPoi != null) {
						f1.addPoiToMap(addedPoi, location_category, pos);
						Log.d("TravelControlPanel", "onActivityResult()--> aggiungo POI su mappa");
					}
				}

				// aggiorna il contenuto della lista POI (se presente)
				TravelPlannerListFragment f2 = (TravelPlannerListFragment) fm
						.findFragmentByTag("TravelPlannerList");
				if(f2 != null) {
					Log.d("TravelControlPanel", "onActivityResult()--> aggiorno visualizzazione POI su lista");
					f2.onActivityResult(requestCode, resultCode, data);
					f2.updateSavedPOIsList();
				}
			}
		}

		/* GESTIONE EVENTI "PICK FILE" */
		if(requestCode == 213) {
			Log.d("TravelControlPanel", "onActivityResult() --> PICK FILE");

			if(resultCode == RESULT_OK) {
				// Get the Uri of the selected file
				Uri uri = data.getData();
				String filemanagerstring = uri.getPath();
				String selectedFilePath = getPath(uri);

				if(selectedFilePath != null) {
					System.out.println(selectedFilePath);
				} else {
					System.out.println("selectedImagePath is null");
				}
				if(filemanagerstring != null) {
					System.out.println(filemanagerstring);
				} else {
					System.out.println("filemanagerstring is null");
				}

				// recupera il path del file scelto
				File kmlFile = null;
				if(selectedFilePath != null) { // da file system
					if(selectedFilePath.contains(":")) {
						selectedFilePath = Environment
								.getExternalStorageDirectory() + File.separator +
								selectedFilePath.split(":")[1];
					}
					kmlFile = new File(selectedFilePath);
					System.out.println("selectedImagePath is the right one for you!");

				} else { // da file manager
					if(filemanagerstring.contains(":")) {
						filemanagerstring = Environment
								.getExternalStorageDirectory() + File.separator +
								filemanagerstring.split(":")[1];
					}
					kmlFile = new File(filemanagerstring);
					System.out.println("filemanagerstring is the right one for you!");
				}

				// importa il file KML come ghost track
				mKmlImporter = KmlImporter.getInstance(mDbManager,
						new KmlGhostTrackImportProgress(), getResources());
				mKmlImporter.importGhostTrack(kmlFile, mTravel.mId);

			} else if(resultCode == RESULT_CANCELED) { // cancellata la selezione del file
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.operation_canceled_toast),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.operation_error_toast),
						Toast.LENGTH_SHORT).show();
			}
		}

		/* GESTIONE EVENTI ELIMINAZIONE GHOST TRACK */
		if(requestCode == 216) {
			if(resultCode == RESULT_OK) {
				// aggiorna mappa Days
				if(mActualFragmentTag.equals("DaysMapFragment")) {
					DaysMapFragment f = (DaysMapFragment) mFm
							.findFragmentByTag(mActualFragmentTag);
					if(f != null) {
						f.hideGhostTrack();
					}
				}

				// aggiorna mappa Track
				if(mActualFragmentTag.equals("TrackMapFragment")) {
					TrackMapFragment f = (TrackMapFragment) mFm
							.findFragmentByTag(mActualFragmentTag);
					if(f != null) {
						f.hideGhostTrack();
					}
				}
				Log.d("TravelControlPanel", "onActivityResult()--> ghost track cancellata");
			}
		}
	}

	public String getPath(Uri uri) {
		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
		if(cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			res = cursor.getString(column_index);
		}
		
		return res;
	}

	private void createIndetProgressDialog(final String message) {
		if(mIndetProgressDialog == null || !mIndetProgressDialog.isShowing()) { // solo se non ancora visibile
			TravelControlPanel.this.runOnUiThread(new Runnable() {
				public void run() {
					if(!isFinishing()) {
						mIndetProgressDialog = ProgressDialog.show(
								TravelControlPanel.this, null, message, true,
								true);

						mIndetProgressDialog
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										// se cancella dialog cancella
										// eventuali task pendenti
										if(mGetAltitudeTask != null
												&& !mGetAltitudeTask
														.isCancelled()) {
											mGetAltitudeTask.cancel(true);
										}

										// cancella l'updates della posizione
										if(mLocManager != null) {
											mLocManager
													.removeUpdates(mLocationListener);
											mLocManager = null;
										}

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
		if(mIndetProgressDialog != null && mIndetProgressDialog.isShowing()) {
			mIndetProgressDialog.dismiss();
		}
		mIndetProgressDialog = null;
	}

	/* ----ALERT DIALOGS---- */
	/*
	 * conferma chiusura viaggio in corso
	 */
	public void confirmCloseDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(getResources()
				.getString(R.string.alert_close_travel));
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ic_launcher);

		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

						// chiudi il viaggio in corso
						closeTravel();
						finish(); // termina la visualizzazione di questa
									// activity
					}
				});

		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int id) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/* --------Per Twitter------ */
	private void showUpdateStatusOnTwitterDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_update_status_twitter);

		final EditText msgEt = (EditText) dialog.findViewById(R.id.msgEt);
		final TextView remCharsTv = (TextView) dialog
				.findViewById(R.id.remCharsTv);
		remCharsTv.setText(80 + " "
				+ getResources().getString(R.string.remaining_chars));

		final TextView coordsTv = (TextView) dialog
				.findViewById(R.id.coordsTv);
		final TextView altitudeTv = (TextView) dialog
				.findViewById(R.id.altitudeTv);
		Button updateBtn = (Button) dialog.findViewById(R.id.updateBtn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);

		msgEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// 80 caratteri max
				remCharsTv.setText(
						String.valueOf(80 - s.length()) + " " +
								getResources().getString(R.string.remaining_chars));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		int lat = (int) (mLat * 1000d);
		int lon = (int) (mLon * 1000d);
		coordsTv.setText(getResources().getString(R.string.place_gps) + " "
				+ (lat / 1000d) + "\u00b0 "
				+ getResources().getString(R.string.place_lat) + ", "
				+ (lon / 1000d) + "\u00b0 "
				+ getResources().getString(R.string.place_lon));
		altitudeTv.setText(
				getResources().getString(R.string.place_altitude) + " " +
						(int) mAlt + " m "
				+ getResources().getString(R.string.above_sea_level_label));

		updateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareUserPosOnTwitter(mLat, mLon, mAlt, msgEt.getText()
						.toString());
				dialog.dismiss();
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

	/* --------Per Facebook------ */
	private void showUpdateStatusOnFacebookDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_update_status_facebook);

		final EditText msgEt = (EditText) dialog.findViewById(R.id.msgEt);
		final TextView remCharsTv = (TextView) dialog
				.findViewById(R.id.remCharsTv);
		remCharsTv.setText(240 + " "
				+ getResources().getString(R.string.remaining_chars));

		final TextView coordsTv = (TextView) dialog
				.findViewById(R.id.coordsTv);
		final TextView altitudeTv = (TextView) dialog
				.findViewById(R.id.altitudeTv);
		Button updateBtn = (Button) dialog.findViewById(R.id.updateBtn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);

		msgEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// 240 caratteri max
				remCharsTv.setText(
						String.valueOf(240 - s.length()) + " " +
								getResources().getString(R.string.remaining_chars));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		int lat = (int) (mLat * 1000d);
		int lon = (int) (mLon * 1000d);
		coordsTv.setText(getResources().getString(R.string.place_gps) + " "
				+ (lat / 1000d) + "\u00b0 "
				+ getResources().getString(R.string.place_lat) + ", "
				+ (lon / 1000d) + "\u00b0 "
				+ getResources().getString(R.string.place_lon));
		altitudeTv.setText(
				getResources().getString(R.string.place_altitude) + " " +
						(int) mAlt + " m "
				+ getResources().getString(R.string.above_sea_level_label));

		updateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareUserPosOnFacebook(mLat, mLon, mAlt, msgEt.getText()
						.toString());
				dialog.dismiss();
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

	/*
	 * mostra una notifica all'utente nel caso in cui il viaggio sia stato
	 * esportato con successo oppure no
	 */
	private void showExportNotification(boolean success) {
		// testo notifica
		String notifTxt = getResources().getString(
				R.string.travel_exported_label);
		if(!success) {
			notifTxt = getResources().getString(
					R.string.travel_export_error_label);
		}

		// Get the notification manager
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Define the notification's message and PendingIntent
		Intent notificationIntent = new Intent(
				"ExportNotification");
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		// Build the notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				getApplicationContext())
				.setSmallIcon(R.drawable.notification_export)
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(notifTxt);
		builder.setContentIntent(contentIntent);
		Notification notification = builder.build();

		// invia la notifica
		mNumNotification++; // increases numeration
		notificationManager.notify(
				mNumNotification + 210, notification);
	}

	/**
	 * mostra una progress dialog per il caricamento su Dropbox
	 */
	private void createDropBoxProgressDialog(final String message,
			final int max) {
		if(mProgressDialog == null || !mProgressDialog.isShowing()) { // solo se non ancora visibile
			TravelControlPanel.this.runOnUiThread(new Runnable() {
				public void run() {
					if(!isFinishing()) {
						mProgressDialog = new CustomProgressDialog(
								TravelControlPanel.this, 0, 0); // inizializzo
																// dialog
						mProgressDialog.setProgress(0);
						mProgressDialog.setMax(max);
						mProgressDialog.setTitle(getResources().getString(
								R.string.app_name));
						mProgressDialog.setCancelable(false);
						mProgressDialog.setMessage(message);
						mProgressDialog
								.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mProgressDialog.setIcon(R.drawable.ic_launcher);
						mProgressDialog
								.setOnKeyListener(new DialogInterface.OnKeyListener() {
									@Override
									public boolean onKey(DialogInterface dialog,
											int keyCode, KeyEvent event) {
										if(keyCode == KeyEvent.KEYCODE_BACK) {
											// mostra l'alert per la conferma di
											// cancellazione del caricamento da Dropbox
											uploadDropBoxCancelDialog();
										}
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
	 * aggiorna il valore della dialog dell'upload di Dropbox con la quantita'
	 * specificata.
	 */
	private void updateDropBoxProgressDialog(final int progressValue) {
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.setProgress(progressValue); // imposta il nuovo
														// valore
		}
	}
}
