package smart.travel.notes;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.File;
import java.util.Calendar;
import java.util.List;
import smart.travel.notes.export.GpxExporter;
import smart.travel.notes.export.KmzExporter;
import smart.travel.notes.fragments.DaysMapFragment;
import smart.travel.notes.fragments.TrackMapFragment;
import smart.travel.notes.geo.GpsTrackingService;
import smart.travel.notes.model.Day;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Travel;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

/**
 * Hosts the travel map and detail fragments, and drives export, sharing, GPS track recording and
 * the in-app purchase for Drive upload.
 */
public class TravelControlPanel extends ActionBarActivity implements 
								GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LoaderManager.LoaderCallbacks<Cursor>{

    private ImageView mMapUnderlineIv;
    private ImageView mDetailsUnderlineIv;
    private LinearLayout mNavDaysLayout;

    private IInAppBillingService mInAppBillingService;


    
    /**
     * Shows at most one upload-cancel dialog at a time: the builder field stays non-null while it
     * is pending, and both buttons reset it. The dialog is shown through runOnUiThread so this can
     * be called from a worker thread, and nothing is shown once the activity is finishing.
     */
    public void uploadDropBoxCancelDialog(){	
        if(builder == null){	
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(getResources().getString(R.string.dropbox_cancel_upload_message));
            builder.setCancelable(false);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setPositiveButton(getResources().getString(R.string.ok), new OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Cleared before cancelling so that a later request can build a fresh dialog.
                    builder = null;
                    closeProgressDialog();
                    // A task that is absent or already cancelled is left alone.
                    if (mDropBoxUploadTask != null && !mDropBoxUploadTask.isCancelled()) {
                        mDropBoxUploadTask.cancelTask();
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    builder = null;
                }
            });
		
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    if (!isFinishing()) {
                        builder.show();
                    }
                }
            });
        }
    }
	
    /**
     * OK deletes the existing KMZ file and then re-exports it. Cancel leaves the file untouched.
     * Safe to call from a worker thread because the dialog is shown through runOnUiThread.
     */
    public void confirmOverwriteKmzFileDialog(final double travelId, final boolean[] operations, final File kmzFile){	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(getResources().getString(R.string.alert_overwrite_file));
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setPositiveButton(getResources().getString(R.string.ok), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A null or missing file is skipped. The result of delete is not checked before
                // the export runs.
                if (kmzFile != null && kmzFile.exists()) {
                    kmzFile.delete();
                }
                mKmzExporter.exportTravelOverwrite(travelId, operations);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    builder.show();
                }
            }
        });
    }	
	
    /**
     * Same flow as the KMZ overwrite, for GPX. uploadToDropbox is passed straight through to the
     * exporter.
     */
    public void confirmOverwriteGpxFileDialog(final double travelId, final boolean uploadToDropbox, final File gpxFile){	
        AlertDialog.Builder builder = new AlertDialog.Builder(TravelControlPanel.this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(getResources().getString(R.string.alert_overwrite_file));
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setPositiveButton(getResources().getString(R.string.ok), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (gpxFile != null && gpxFile.exists()) {
                    gpxFile.delete();
                }
                mGpxExporter.exportTravelOverwrite(travelId, uploadToDropbox);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    builder.show();
                }
            }
        });
    }

    /**
     * Both entries need a position before sharing. A fix younger than 40 seconds is reused,
     * otherwise fresh updates are requested from GPS and network.
     */
    private void showShareOptionsDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.share_position_label);
        builder.setItems(R.array.share_options_1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                switch(item)
                {
                case 0:
                    // Facebook Selected
                    mShareOn = 10;
                    // Reuse the last GPS fix if it is younger than 40 seconds
                    if (Utils.mLastGpsLocation != null && 
                        ((System.currentTimeMillis() - Utils.mLastGpsLocation.getTime()) < 40000L)) {
                        mLat = Utils.mLastGpsLocation.getLatitude();
                        mLon = Utils.mLastGpsLocation.getLongitude();
                        mAlt = Utils.mLastGpsLocation.getAltitude();
                        // With a network connection the altitude task looks up the altitude for
                        // mLat and mLon, and the share dialog is not opened here. Offline, the GPS
                        // altitude is kept and the dialog opens at once.
                        if (Utils.haveNetworkConnection(getApplicationContext())) {
                            mGetAltitudeTask = new GetAltitudeTask();
                            mGetAltitudeTask.execute(new Double[]{mLat, mLon});
                        } else {
                            showUpdateStatusOnFacebookDialog(); 
                        }
                    } else {
                        // minTime 0 and minDistance 0 deliver every update to mLocationListener.
                        // The progress dialog stays up while it waits.
                        createIndetProgressDialog(getResources().getString(R.string.getting_location_label));
                        mLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
                        // Reset before each attempt so the flag reflects only this request.
                        mBuggedNetworkProvider = false;
                        try {
                            // An IllegalArgumentException here is caught, so the GPS request made
                            // above stays registered.
                            mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);				
                        } catch (IllegalArgumentException e) {
                            mBuggedNetworkProvider = true;
                            e.printStackTrace();
                        } finally {
                            if (mBuggedNetworkProvider) {
                                Log.d("GpsTrackingService", "onStartCommand()--> CAN'T ENABLE NETWORK_PROVIDER: bugged Android!!!");
                            }
                        }				
                    }
                    break;
                // Same flow as Facebook, but with share target 11 and the Twitter dialog.
                case 1:
                    // Twitter Selected
                    mShareOn = 11;
                    // Reuse the last GPS fix if it is younger than 40 seconds
                    if (Utils.mLastGpsLocation != null && 
                        ((System.currentTimeMillis() - Utils.mLastGpsLocation.getTime()) < 40000L)) {
                        mLat = Utils.mLastGpsLocation.getLatitude();
                        mLon = Utils.mLastGpsLocation.getLongitude();
                        mAlt = Utils.mLastGpsLocation.getAltitude();
                        if (Utils.haveNetworkConnection(getApplicationContext())) {
                            mGetAltitudeTask = new GetAltitudeTask();
                            mGetAltitudeTask.execute(new Double[]{mLat, mLon});
                        } else {
                            showUpdateStatusOnTwitterDialog(); 
                        }
                    } else {
                        createIndetProgressDialog(getResources().getString(R.string.getting_location_label));
                        mLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
                        mBuggedNetworkProvider = false;
                        try {
                            mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);				
                        } catch (IllegalArgumentException e) {
                            mBuggedNetworkProvider = true;
                            e.printStackTrace();
                        } finally {
                            if (mBuggedNetworkProvider) {
                                Log.d("GpsTrackingService", "onStartCommand()--> CAN'T ENABLE NETWORK_PROVIDER: bugged Android!!!");
                            }
                        }				
                    }
                    break;	
                }
            }	
        });
		
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * The cases follow the order of R.array.export_options, so reordering that array requires
     * reordering this switch.
     */
    private void showExportOptionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.export_label);
        builder.setItems(R.array.export_options, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                switch(item)
                {
                case 0:
                    // XML Selected
                    showXmlExportDialog();
                    break;
                case 1:
                    // KMZ Selected
                    showKmzExportDialog();
                    break;	
                case 2:
                    // GPX Selected
                    showGpxExportDialog();
                    break;
                case 3:
                    // CSV Selected
                    showCsvExportDialog();
                    break;
                }
            }
        });
        
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Unlike the overwrite and cancel dialogs, this one calls show() directly, so it must be
     * called on the UI thread.
     */
    public void purchaseDriveUploadDialog(){	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(getResources().getString(R.string.generic_purchase_message));
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setPositiveButton(getResources().getString(R.string.ok), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                purchaseDriveUploadItem();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * getBuyIntent is a blocking call into the billing service, so it runs off the UI thread. It
     * uses API version 3, the "inapp" type, this product id and no developer payload. A
     * RemoteException leaves the bundle null, which shows the error toast.
     */
    private void purchaseDriveUploadItem(){
        new AsyncTask<Void, Void, Bundle>() {

            @Override
            protected Bundle doInBackground(Void... params) {
                Log.d("AsyncTask", "doInBackground()");
                Bundle buyIntentBundle = null;
                try {
                    buyIntentBundle = mInAppBillingService.getBuyIntent(3, getPackageName(), "smart.trial.activities.permanent.drive_upload", "inapp", null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return buyIntentBundle;
            }

            @Override
            protected void onPostExecute(Bundle result) {
                super.onPostExecute(result);
                if (result == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_error_toast), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        int responseCode = result.getInt("RESPONSE_CODE");
                        switch (responseCode) {
                        case 0:
                            Log.d("AsyncTask", "onPostExecute()--> BILLING_RESPONSE_RESULT_OK");
                            PendingIntent pendingIntent = result.getParcelable("BUY_INTENT");
                            // Request code 1001 is what onActivityResult receives for this
                            // purchase. The fill-in intent is empty and all flag arguments are
                            // zero.
                            startIntentSenderForResult(pendingIntent.getIntentSender(),1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                            break;
                        case 1:
                            Log.d("AsyncTask", "onPostExecute()--> BILLING_RESPONSE_RESULT_OK");
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_canceled_toast), Toast.LENGTH_LONG).show();
                            break;
                        case 2:
                            Log.d("AsyncTask", "onPostExecute()--> BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE");
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_no_internet), Toast.LENGTH_LONG).show();
                            break;	
                        case 3:
                            Log.d("AsyncTask", "onPostExecute()--> BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_error_toast), Toast.LENGTH_LONG).show();
                            break;	
                        case 4:
                            Log.d("AsyncTask", "onPostExecute()--> BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_no_internet), Toast.LENGTH_LONG).show();
                            break;
                        case 5:
                            Log.d("AsyncTask", "onPostExecute()--> BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_error_toast), Toast.LENGTH_LONG).show();
                            break;
                        // Code 6 is only logged and shows no toast.
                        case 6:
                            Log.d("AsyncTask", "onPostExecute()--> BILLING_RESPONSE_RESULT_ERROR");
                            break;
                        case 7:
                            Log.d("AsyncTask", "onPostExecute()--> BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.product_already_owned_alert), Toast.LENGTH_LONG).show(); 
                            break;
                        case 8:
                            Log.d("AsyncTask", "onPostExecute()--> BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.product_cannot_be_consumed_alert), Toast.LENGTH_LONG).show(); 
                            break;						
                        }
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }		
        }.execute();
    }
    
    /**
     * Returns to the days map as the only fragment and sets the tabs and menu items for it.
     */
    public void showHomeFragment(){
        mNavDaysLayout.setVisibility(View.VISIBLE);
        mMapDetailsSwitcherLayout.setVisibility(View.VISIBLE);
        mDetailsIv.setImageResource(R.drawable.list);
        mMapUnderlineIv.setImageResource(R.drawable.tab_selected_alt);
        mDetailsUnderlineIv.setImageResource(R.drawable.tab_not_selected);
        mActualFragmentTag = "DaysMapFragment";
        // We need to remove all the fragments in the back stack before going to the DaysMapFragment
        while (mFm.getBackStackEntryCount() > 0) {
            mFm.popBackStackImmediate();
        }
        Utils.showFragment(mFm, DaysMapFragment.newInstance_2(), mActualFragmentTag, true);
        mSearchItem.setVisible(false);
        mGplacesTypesItem.setVisible(false);
        mAddPlaceItem.setVisible(true);
        mShareItem.setVisible(true);
        mEditItem.setVisible(true);
        // The ghost track is drawn one second later, after the fragment has been shown.
        mHandler.postDelayed(mDrawGhostTrackRunnable, 1000);
    }
    
    /**
     * Opens PlaceEdit for the day whose date is today. Calendar months are zero-based, so the 5th
     * day of the third month gives {5, 2, year}, and each Day.mDate must use the same {day, month,
     * year} layout for a match. The first match wins. An empty list or no matching day shows the
     * travel-closed toast.
     */
    public void createPlace(){
        List<Day> daysList = mDbManager.loadDays(mTravelId);
        Calendar todayCal = Calendar.getInstance();
        int[] today = new int[]{todayCal.get(Calendar.DAY_OF_MONTH), todayCal.get(Calendar.MONTH), todayCal.get(Calendar.YEAR)}; 
        Log.d("TravelControlPanel", "createPlace()--> today: "+today[0]+" "+today[1]+" "+today[2]);
        int i = 0;
        boolean found = false;		
        while(i < daysList.size() && !found) {
            int[] dayDate = daysList.get(i).mDate;
            Log.d("TravelControlPanel", "createPlace()--> day date: "+dayDate[0]+" "+dayDate[1]+" "+dayDate[2]);
            if (today[0] == dayDate[0] && today[1] == dayDate[1]  && today[2] == dayDate[2]) {
                found = true;
            }  else {
                i++;
            }
        }	                
        if (found) {
            startActivity((new Intent(this, PlaceEdit.class)).putExtra("day_id", daysList.get(i).mId));
        } else{
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.travel_closed_error), Toast.LENGTH_LONG).show();
        }
        
    }

    /**
     * Each call fetches the shared instance, stores it in the field and opens the database again.
     */
    public DbManager getDbManager() {
        mDbManager = DbManager.getInstance(getApplicationContext());		
        mDbManager.openDb();
        return mDbManager;				
    }

    public List<Day> getDaysList() {
        return mDaysList;
    }

    public int getCurrentDayIndex() {
        return mCurrentDayIndex;
    }

    public void setCurrentDayIndex(int currentDayIndex) {
        this.mCurrentDayIndex = currentDayIndex;
    }

    /**
     * Stops the GpsTrackingService if it is running, starts it otherwise.
     * @return true if the service has been started.
     */
    public boolean startStopGpsTrackingService() {
        boolean result;
        // The static intent doubles as the running flag: non-null means this app started tracking.
        // Being static, it outlives a recreated activity, so a new instance still stops the
        // service it started.
        if (mGpsTrackingServiceIntent != null) {
            stopService(mGpsTrackingServiceIntent);
            mGpsTrackingServiceIntent = null;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.gps_rec_stop_toast), Toast.LENGTH_SHORT).show();
            // The GPS alert is hidden only when the track map is the fragment currently shown.
            if (mActualFragmentTag.equals("TrackMapFragment") && mFm.findFragmentByTag(mActualFragmentTag) != null) {
                ((TrackMapFragment)mFm.findFragmentByTag(mActualFragmentTag)).setGpsAlertTvVisibility(View.GONE);
            }
            result = false;
        } else {
            mGpsTrackingServiceIntent = new Intent(this, GpsTrackingService.class);
            mGpsTrackingServiceIntent.addFlags(Service.START_REDELIVER_INTENT | Service.START_STICKY);
            mGpsTrackingServiceIntent.putExtra("travel_id", mTravel.mId);
            // startService returns null when the service cannot be found, so only a non-null
            // result counts as a start.
            if (startService(mGpsTrackingServiceIntent) != null)  {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.gps_rec_start_toast), Toast.LENGTH_SHORT).show();
                result = true;
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.gps_rec_start_error_toast), Toast.LENGTH_SHORT).show();
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Static, so it is shared by every instance of this activity in the process.
     */
    private static Intent mGpsTrackingServiceIntent;
    private Travel mTravel;
    private DbManager mDbManager;
    private List<Day> mDaysList;
    private int mCurrentDayIndex;

    private ImageView mDetailsIv;

    private String mActualFragmentTag = null;
    private MenuItem mAddPlaceItem;

    private FragmentManager mFm;
    private MenuItem mSearchItem;
    private MenuItem mGplacesTypesItem;
    /**
     * Non-null only while the upload-cancel dialog is pending.
     */
    private AlertDialog.Builder builder;
    private KmzExporter mKmzExporter;
    private double mTravelId;
    private GpxExporter mGpxExporter;
    private DropBoxUploadTask mDropBoxUploadTask;
	
    private LinearLayout mMapDetailsSwitcherLayout;
    /**
     * The share target picked in the options dialog: 10 for Facebook, 11 for Twitter.
     */
    private int mShareOn;
    private LocationManager mLocManager;
    private boolean mBuggedNetworkProvider;
    private MenuItem mShareItem;
    private GetAltitudeTask mGetAltitudeTask;
    private double mLat;
    private double mLon;
    private double mAlt;
    private MenuItem mEditItem;    
    private Handler mHandler;
    private Runnable mDrawGhostTrackRunnable;
    
    /**
     * Registered with both the GPS and the network provider when a fresh position is requested for
     * sharing.
     */
    public final LocationListener mLocationListener;
    
}
