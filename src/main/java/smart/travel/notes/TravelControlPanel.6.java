package smart.travel.notes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LruCache;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import smart.travel.notes.export.CsvExporter;
import smart.travel.notes.fragments.DaysListFragment;
import smart.travel.notes.fragments.TrackDetailsFragment;
import smart.travel.notes.fragments.TrackMapFragment;
import smart.travel.notes.fragments.TravelPlannerMapFragment;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Travel;
import smart.travel.notes.searchable.PlaceProvider;
import smart.travel.notes.searchable.PlaceResult;
import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class TravelControlPanel extends ActionBarActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Static, so the value is shared by every instance of this activity in the process and
     * survives activity recreation.
     */
    private static Intent mGpsTrackingServiceIntent;
    private Travel mTravel;
    private GoogleApiClient mGoogleApiClient;
    private MenuItem mSearchItem;
    private MenuItem mShareItem;
    private MenuItem mEditItem;
    private MenuItem mAddPlaceItem;
    private MenuItem mGplacesTypesItem;
    private SearchView mSearchView;
    private boolean mSearchOn;
    private FragmentManager mFm;
    private String mActualFragmentTag = null;

    private Handler mHandler;
    private Runnable mDrawGhostTrackRunnable;

    private Spinner mDaysSpinner;
    private ImageView mMapUnderlineIv;
    private ImageView mDetailsUnderlineIv;

    private LruCache<String, Bitmap> mMemoryCache = null;
    private boolean mOnExport = false;
    private boolean mDropboxAuthentication;

    private boolean mUploadToGoogleDrive;
    private DropboxAPI<AndroidAuthSession> mDBApi;
    private DbManager mDbManager;
    private DropBoxUploadTask mDropBoxUploadTask;
    private String mDropBoxExpFileFullpath;

    private boolean[] mSelectedTypes;

    private Dialog mTypesDialog;

    private ServiceConnection mServiceConn;

    /*
     * Returns if the GPS tracking service is initialized or not
     */
    public boolean isGpsTrackingServiceEnabled() {
        // A non-null intent is the only sign used that the GPS tracking service has been set up.
        return mGpsTrackingServiceIntent != null;
    }

    /*
     * Initialize LRU cache
     */
    @SuppressLint("NewApi")
    private void initLruCache() {
        // Maximum memory available to the VM, in kilobytes
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024L);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;
        Log.d("TravelControlPanel",
                "initLruCache()--> available VM memory KB: " + maxMemory
                        + " - cache size: " + cacheSize);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getWidth() * bitmap.getHeight() * 4 / 1024;
            }
        };
    }

    /**
     * Aggiunge una nuova bitmap alla cache di memoria
     *
     * @param key    La chiave (univoca per bitmap) con la quale la bitmap e'
     *               indicizzata nella cache
     * @param bitmap L'oggetto Bitmap
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (mMemoryCache != null) {
            // An existing entry under the same key is kept, not replaced. The get also marks it as
            // most recently used, so a repeated add protects it from eviction.
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
            Log.d("TravelControlPanel",
                    "addBitmapToMemoryCache()--> lru cache size: "
                            + mMemoryCache.size());
        }
    }

    /**
     * Recupera una bitmap dalla cache tramite la chiave passata
     *
     * @param key La chiave che la bitmap da recuperare &egrave; indicizzata
     * @return L'oggetto Bitmap, o null se non &egrave; presente nella cache
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache == null ? null : mMemoryCache.get(key);
    }

    /**
     * Svuota la cache di memoria delle bitmap
     */
    public void clearLruCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
            // Once set to null, every later add or get does nothing until initLruCache builds a
            // new cache.
            mMemoryCache = null;
        }
    }

    private void getGoogleDriveApiClient() {
        // Create progress dialog
        createSimpleProgDialog(getResources().getString(
                R.string.googledrive_connecting_label));

        // Create an instance of GoogleApiClient
        if (mGoogleApiClient == null) {
            // Create the API client and bind it to an instance variable.
            // We use this instance as the callback for connection and connection failures
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API).addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            Log.d("XmlExportProgress", "onExportEnd()--> google drive api client instanziato");
        }

        // Finally connect to google api
        mGoogleApiClient.connect();
        Log.d("XmlExportProgress", "onExportEnd()--> avvio il tentativo di connessione verso google drive");

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d("TravelControlPanel", "onConnected()");

        // Closes the progress dialog opened when the connection attempt began.
        closeSimpleProgDialog();

        // The new drive contents are delivered asynchronously to the result callback
        Drive.DriveApi.newDriveContents(mGoogleApiClient).setResultCallback(
                mDriveContentsResultCallback);
        Log.d("TravelControlPanel", "onConnected()--> result callback associata");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("TravelControlPanel", "onConnectionSuspended()");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d("TravelControlPanel",
                "onConnectionFailed()--> GoogleApiClient connection failed: "
                        + result.toString());
        // An error with no resolution can only be shown to the user. Request code 0 is passed to
        // the error dialog.
        if (!result.hasResolution()) {
            // show the localized error dialog.
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this,
                    0).show();
            return;
        }
        try {
            // The resolution activity reports back to this activity with request code 1.
            result.startResolutionForResult(this, 1);
        } catch (IntentSender.SendIntentException e) {
            Log.d("TravelControlPanel",
                    "onConnectionFailed()--> Exception while starting resolution activity",
                    e);
        }
    }

    // Callback receiving the new Google Drive contents
    private DriveContentsResultCallback mDriveContentsResultCallback;

    private void bindInAppBillingService() {
        // Bind to In App Billing service to verify in-app purchases
        Intent serviceIntent = new Intent(
                "com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit. Recent Android versions reject binding a
        // service with an implicit intent.
        serviceIntent.setPackage("com.android.vending");

        // Query the play to see if someone on the device handles 'serviceIntent'
        List<ResolveInfo> ri = getPackageManager().queryIntentServices(
                serviceIntent, 0);

        // Binding only when a service resolves avoids a bind attempt on devices without the Play
        // Store. mServiceConn must be assigned before this call.
        if (ri != null && !ri.isEmpty()) {
            // The service exists
            Log.d("TravelControlPanel",
                    "bindInAppBillingService()--> effettuo il binding del servizio di in-app billing");
            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } else {
            Log.d("TravelControlPanel",
                    "bindInAppBillingService()--> GOOGLE PLAY NON E' INSTALLATO SUL DEVICE!");
        }
    }

    public Travel getTravel() {
        return this.mTravel;
    }

    /*
     * Crea e ritorna un Cursor Loader per il particolare tipo di query specificato dall'ID:
     * 0 ricerca dei luoghi, 1 dettagli di un luogo
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle query) {
        CursorLoader cLoader = null;
        // Loader id 0 runs a place search and id 1 fetches details of one place. Any other id
        // returns a null loader. The query text is read from the "query" key and passed as the
        // only selection argument.
        if (id == 0) {
            cLoader = new CursorLoader(getBaseContext(), PlaceProvider.SEARCH_URI,
                    null, null, new String[]{query.getString("query")}, null);
        } else if (id == 1) {
            cLoader = new CursorLoader(getBaseContext(), PlaceProvider.DETAILS_URI,
                    null, null, new String[]{query.getString("query")}, null);
        }
        return cLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // The search flag is cleared both when a load completes and when the loader is reset.
        mSearchOn = false;

        // The search field is emptied, unfocused and its action view collapsed before the results
        // are shown.
        if (mSearchView != null) {
            mSearchView.setQuery("", false);
            mSearchView.clearFocus();
            MenuItemCompat.collapseActionView(mSearchItem);
        }

        showLocations(c);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d("TravelPlanner", "onLoaderReset()");
        mSearchOn = false;
    }

    // The intent can be either an ACTION_SEARCH carrying a query string, or an
    // ACTION_VIEW carrying the selected place reference in its extra data.
    private void handleIntent(Intent intent) {
        // Intents with no action, or with actions other than search and view, are ignored.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_SEARCH)) {
                // handles a search query
                doSearch(intent.getStringExtra(SearchManager.QUERY));
            } else if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                // handles a selected place
                getPlace(intent.getStringExtra(SearchManager.EXTRA_DATA_KEY));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent() return this latest intent instead of the
        // one that started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void doSearch(String query) {
        Bundle data = new Bundle();
        data.putString("query", query);
        // restartLoader drops any previous loader with this id, so a new query always runs even
        // while an earlier one is pending.
        getSupportLoaderManager().restartLoader(
                0, data, this);
    }

    private void getPlace(String query) {
        Bundle data = new Bundle();
        data.putString("query", query);
        getSupportLoaderManager().restartLoader(
                1, data, this);
    }

    private void showLocations(Cursor c) {
        // iterate over results to gather place names, latitude and longitude
        List<PlaceResult> places = new ArrayList<PlaceResult>();
        // The cursor is read from its current position forward. The columns "description", "lat"
        // and "lng" are passed as strings.
        while (c.moveToNext()) {
            Log.d("TravelControlPanel", "showLocations()--> "
                    + c.getString(c.getColumnIndex("description"))
                    + ", " + c.getString(c.getColumnIndex("lat"))
                    + ", " + c.getString(c.getColumnIndex("lng")));
            places.add(new PlaceResult(c.getString(c
                    .getColumnIndex("description")), c
                    .getString(c.getColumnIndex("lat")), c
                    .getString(c.getColumnIndex("lng"))));
        }

        // Results are handed on only while the planner map fragment is the one shown. Otherwise
        // the list is discarded.
        if (mActualFragmentTag
                .equals("TravelPlannerMap")
                && mFm.findFragmentByTag(mActualFragmentTag) != null) {
            ((TravelPlannerMapFragment) mFm
                    .findFragmentByTag(mActualFragmentTag))
                    .displaySearchPlaces(places);
        }
    }

    public final void createGPlacesTypesListDialog(List<String> types) {
        mTypesDialog = new Dialog(this);

        // Set the title/style to the dialog
        mTypesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set the content view
        mTypesDialog.setContentView(R.layout.places_types_list_dialog);
        mTypesDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        // code for list view
        final ListView listView = (ListView) mTypesDialog
                .findViewById(R.id.listView1);
        Log.d("TravelControlPanel", "createGPlacesTypesListDialog()--> " + types.size());
        final PlacesTypesAdapter placesAdapter = new PlacesTypesAdapter(this,
                R.layout.places_type_dialog_item, types);
        listView.setAdapter(placesAdapter);

        // Set the ok and cancel buttons
        Button okBtn = (Button) mTypesDialog.findViewById(R.id.OkBtn);
        Button cancelBtn = (Button) mTypesDialog.findViewById(R.id.CancelBtn);
        Button clearAllBtn = (Button) mTypesDialog.findViewById(R.id.clearAllBtn);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTypesDialog.dismiss();
                // OK persists the current selection array through the DbManager. Cancel only
                // closes the dialog and detaches the adapter, so nothing is saved.
                mDbManager.setSelectedTypes(mSelectedTypes);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTypesDialog.dismiss();
                listView.setAdapter(null);
            }
        });

        clearAllBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                placesAdapter.notifyDataSetChanged();
                placesAdapter.notifyDataSetInvalidated();
                placesAdapter.deselectAllTypes();
            }
        });

        // Now that the dialog is set up, it's time to show it
        mTypesDialog.show();
    }

    /*
     * Display the screenshot share options dialog
     */
    private void showShareTrackFragmentOptionsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.share_position_label);
        builder.setItems(R.array.share_options_4,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        TrackMapFragment frag = null;
                        // The share options act only on the track map fragment, and only when it
                        // is found under the current tag.
                        if (mActualFragmentTag != null
                                && mActualFragmentTag
                                .equals("TrackMapFragment")
                                && mFm.findFragmentByTag(mActualFragmentTag) != null) {
                            frag
                                    = (TrackMapFragment) mFm
                                    .findFragmentByTag(
                                            mActualFragmentTag);
                        }

                        // Options 0, 1 and 2 map to capture codes 10, 11 and 12. Any other index,
                        // or a screen other than the track map, does nothing.
                        switch (item) {
                            case 0:
                                if (frag != null) {
                                    frag.captureScreen(10);
                                }
                                break;
                            case 1:
                                if (frag != null) {
                                    frag.captureScreen(11);
                                }
                                break;
                            case 2:
                                if (frag != null) {
                                    frag.captureScreen(12);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private class CsvExportProgress implements
            CsvExporter.CsvExporterListener {

        private boolean uploadToDropbox;
        private boolean uploadToGoogleDrive;

        /**
         * Both upload choices are fixed when the listener is built and apply to the single export
         * it reports on.
         */
        public CsvExportProgress(boolean uploadToDropbox, boolean uploadToGoogleDrive) {
            this.uploadToDropbox = uploadToDropbox;
            this.uploadToGoogleDrive = uploadToGoogleDrive;
        }

        @Override
        public void getTrackLength() {
            createSimpleProgDialog(getResources().getString(
                    R.string.getting_travel_length_label));
        }

        @Override
        public void trackLengthObtained() {
            closeSimpleProgDialog();
        }

        @Override
        public void onExportStart(final int dialogMax) {
            // True from export start until end, failure or cancel clears it.
            mOnExport = true;
            // Export callbacks may arrive off the UI thread, so dialog work is posted to it. The
            // isFinishing check keeps a dialog from being shown on an activity that is closing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        TravelControlPanel.this
                                .createProgressDialog(
                                        getResources().getString(
                                                R.string.exporting_travel_label),
                                        dialogMax);
                    }
                }
            });
        }

        @Override
        public void onExportUpdate(final int value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        TravelControlPanel.this.updateProgressDialog(value);
                    }
                }
            });
        }

        @Override
        public void onImportStart() {
            // Not used
        }

        @Override
        public void onImportUpdate(int value) {
            // Not used
        }

        @Override
        public void importChangeMessage(String message) {
            // Not used
        }

        @Override
        public void onImportEnd() {
            // Not used
        }

        @Override
        public void onImportFailed() {
            // Not used
        }

        @Override
        public void onImportCanceled() {
            // Not used
        }

        @Override
        public void changeMessage(final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        changeMsgProgressDialog(message);
                    }
                }
            });
        }

        @Override
        public void onExportEnd(String exportedFileFullpath) {
            Log.d("CsvExportProgress", "onExportEnd()--> exported file path: " + exportedFileFullpath);
            mOnExport = false;
            TravelControlPanel.this.closeProgressDialog();

            // Notify the successful export
            showExportNotification(true);

            if (uploadToDropbox) {
                AndroidAuthSession session;

                AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY",
                        "YOUR_DROPBOX_APP_SECRET");
                AccessTokenPair pair = Utils.getDropBoxOAuthAccessToken(getApplicationContext());

                // A token saved from an earlier login is reused, so the user is not asked to
                // authenticate again.
                if (pair != null) {
                    session = new AndroidAuthSession(appKeys,
                            Constants.DROPBOX_ACCESS_TYPE, new AccessTokenPair(pair.key,
                            pair.secret));
                } else {
                    session = new AndroidAuthSession(appKeys,
                            Constants.DROPBOX_ACCESS_TYPE);
                }
                mDBApi = new DropboxAPI<AndroidAuthSession>(session);

                // No stored token means the user must log in first. The exported path and the
                // Drive flag go into fields so they outlive this callback while the Dropbox login
                // activity runs.
                if (((AndroidAuthSession) mDBApi.getSession())
                        .getOAuth2AccessToken() == null) {
                    // Authenticate with dropbox before to perform upload
                    mUploadToGoogleDrive = uploadToGoogleDrive;
                    mDropBoxExpFileFullpath = exportedFileFullpath;
                    ((AndroidAuthSession) mDBApi.getSession())
                            .startOAuth2Authentication(TravelControlPanel.this);
                    // Set only after authentication has been started, marking that a Dropbox login
                    // is now pending for this export.
                    mDropboxAuthentication = true;
                } else {
                    // Start upload asynchronous task
                    mDropBoxUploadTask = new DropBoxUploadTask(
                            exportedFileFullpath, uploadToGoogleDrive);
                    mDropBoxUploadTask.execute();
                }
            } else {
                // The success toast appears only when no Dropbox upload follows.
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.travel_exported_label), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onExportFailed() {
            mOnExport = false;
            TravelControlPanel.this.closeProgressDialog();
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(
                            R.string.travel_export_error_label), Toast.LENGTH_LONG).show();

            // Show the export operation failed
            showExportNotification(false);
        }

        @Override
        public void onExportCanceled() {
            mOnExport = false;
            TravelControlPanel.this.closeProgressDialog();
            Toast.makeText(
                    getApplicationContext(),
                    getResources()
                            .getString(R.string.operation_canceled_toast),
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void overwriteFile(final double travelId, final boolean[] operations,
                                  final File zipFile) {
            // Ask the user to confirm overwriting the file
            confirmOverwriteCsvFileDialog(travelId, operations, zipFile);
        }

    }

    private class DaysNavOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.goToFirstDayBtn:
                    // Day 0 is the first day, so these two buttons do nothing when it is already
                    // selected.
                    if (getCurrentDayIndex() > 0) {
                        mDaysSpinner.setSelection(0);
                    }
                    break;
                case R.id.prevDayBtn:
                    if (getCurrentDayIndex() > 0) {
                        mDaysSpinner.setSelection(getCurrentDayIndex() - 1);
                    }
                    break;
                case R.id.nextDayBtn:
                    if (getCurrentDayIndex() < getDaysList().size()) {
                        mDaysSpinner.setSelection(getCurrentDayIndex() + 1);
                    }
                    break;
                case R.id.goToLastDayBtn:
                    if (getCurrentDayIndex() < getDaysList().size()) {
                        mDaysSpinner.setSelection(getDaysList().size());
                    }
                    break;
            }

        }

    }

    private class DetailsOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mActualFragmentTag != null) {
                mMapUnderlineIv
                        .setImageResource(R.drawable.tab_not_selected);
                mDetailsUnderlineIv.setImageResource(R.drawable.tab_selected_alt);

                // Each map tab switches to its own details view. The days map goes to the days
                // list, and the track map goes to the track details. For any other tag only the
                // underlines change.
                if (mActualFragmentTag.equals("DaysMapFragment")) {
                    mActualFragmentTag = "DaysListFragment";
                    Utils.showFragment(mFm, DaysListFragment.newInstance(), mActualFragmentTag, false);

                    // Hide the items no longer related to the fragment
                    mSearchItem.setVisible(false);
                    mGplacesTypesItem.setVisible(false);

                    // Show the editing and sharing icons
                    mAddPlaceItem.setVisible(true);
                    mShareItem.setVisible(true);
                    mEditItem.setVisible(true);
                } else if (mActualFragmentTag.equals("TrackMapFragment")) {
                    mActualFragmentTag = "TrackDetailsFragment";
                    // The track details fragment is built for the current travel's id, so mTravel
                    // must be set before this tab is used.
                    Utils.showFragment(mFm, TrackDetailsFragment.newInstance(mTravel.mId), mActualFragmentTag, false);

                    // Hide the items no longer related to the fragment
                    mSearchItem.setVisible(false);
                    mGplacesTypesItem.setVisible(false);

                    // Hide the editing and sharing options
                    mAddPlaceItem.setVisible(false);
                    mShareItem.setVisible(false);

                    // Show only on the track details fragment
                    mEditItem.setVisible(true);

                    // mHandler must already exist. The ghost-track runnable runs one second after
                    // the switch to the details view.
                    mHandler.postDelayed(mDrawGhostTrackRunnable, 1000);
                }
            }

        }
    }

}
