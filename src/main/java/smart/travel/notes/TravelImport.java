/*
 * Lists the files in the app's export directory and lets the user import one as a travel with a
 * tap, or delete it with a long press. onResume fills mFilesList, and TravelBaseAdapter draws one
 * row per entry. Tap, long-press and dialog handlers all index that same array by list position.
 * On import confirmation, showImportTravelDialog picks the XML, CSV or GPX exporter from the file
 * name. That exporter reports back through one of the three listener classes, which show and close
 * a shared progress dialog and finish the activity when the import ends. onCreate opens the
 * database before any exporter receives mDbManager.
 */
package smart.travel.notes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import smart.travel.notes.export.CsvExporter;
import smart.travel.notes.export.GpxExporter;
import smart.travel.notes.export.XmlExporter;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class TravelImport extends ActionBarActivity {

	private File mExportDir;
	/**
	 * Snapshot of the export directory; list position i is always mFilesList[i], so the array must
	 * be re-read whenever files change on disk.
	 */
	private File[] mFilesList;
	private DbManager mDbManager;
	private ListView mListView;
	private TravelBaseAdapter mTravelAdapter;
	private XmlExporter mXmlExporter;
	/**
	 * At most one indeterminate dialog is tracked here; null means none is showing.
	 */
	private ProgressDialog mIndetProgressDialog;
	private XmlExportProgress mXmlExportProgress;
	private GpxExporter mGpxExporter;
	private GpxExportProgress mGpxExportProgress;
	private CsvExporter mCsvExporter;
	private CsvExportProgress mCsvExportProgress;
	/**
	 * True when the default language is Italian; passed to date formatting in rows and to the GPX
	 * exporter.
	 */
	private boolean mItalianLocale;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_import_layout);

		mItalianLocale = Locale.getDefault().getLanguage().equalsIgnoreCase("it");
		mExportDir = new File(Utils.getExportDir());

		mDbManager = DbManager.getInstance(getApplicationContext());
		mDbManager.openDb();

		getWidgetRefs();

		// Interstitials are only considered while the "remove_ads" product is not purchased.
		boolean purchasedRemoveAds = mDbManager.getPurchasedItemStatusByProductID("remove_ads");
		if (!purchasedRemoveAds)
		{
			int counter = Utils.getInterstitialCounter1(getApplicationContext());
			// The counter is stored across visits, so an ad appears when it is a multiple of 3,
			// e.g. values 0, 3 and 6 show one while 1, 2, 4 and 5 do not.
			if ((counter % 3) == 0)
				Utils.createInterstitial(this);
			
			counter++;
			Utils.setInterstitialCounter1(getApplicationContext(), counter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("TravelImport","onResume()");

		// listFiles returns null when the directory is missing or unreadable, and an empty array
		// when it has no files; both cases only show a toast.
		mFilesList = mExportDir.listFiles();
		
		if (mFilesList == null || mFilesList.length == 0)
		{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_files_found_label), Toast.LENGTH_LONG).show();
		}
		else
		{
			// The adapter reads the mFilesList field on every call, so a fresh listing here is
			// what the list shows.
			mTravelAdapter = new TravelBaseAdapter();
			mListView.setAdapter(mTravelAdapter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("TravelImport","onPause()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismisses any progress dialog still open so it is not left attached to a destroyed
		// window.
		closeIndetProgressDialog();

		Log.d("TravelImport","onDestroy()");
	}

	private void getWidgetRefs()
	{
		setTitle(getResources().getString(R.string.import_travel_label));
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mListView = (ListView) findViewById(R.id.listView1);
    	
    	// The row position doubles as the index into mFilesList, since rows map one to one onto
    	// that array.
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) 
    		{
        		showImportTravelDialog(pos);
    		}
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
        {
        	public boolean onItemLongClick(AdapterView<?> arg0, View v, int pos, long id) 
        	{
        		confirmDeleteFileDialog(pos);

        		// Returning true consumes the long press, so the tap listener does not also open
        		// the import dialog.
        		return true;
        	}
        });
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Handle item selection
	    switch (item.getItemId()) 
	    {
	    	// Home finishes the activity, then falls through to break; every item is reported as
	    	// handled and none reaches the superclass.
	    	case android.R.id.home:
	            finish();
	    	default:
	            break;
	    }
	    return true;
	}
    
	/**
	 * Shows a non-cancelable confirmation; on OK the file at position is deleted only if it still
	 * exists, otherwise nothing happens and no message appears.
	 */
	public void confirmDeleteFileDialog(final int position)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(getResources().getString(R.string.alert_delete_file));
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
	    {
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				
				if (mFilesList[position].exists())
		    	{
					if (mFilesList[position].delete())
		    		{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.deleted_file_label), Toast.LENGTH_SHORT).show();
						
						// notify data changes to the listview
			    		mFilesList = mExportDir.listFiles();
			    		mTravelAdapter.notifyDataSetChanged();
		    		}
		    		else
		    		{
		    			Toast.makeText(getApplicationContext(), getResources().getString(R.string.file_not_deleted_error), Toast.LENGTH_SHORT).show();
		    		}
		    	}
			}
	    });
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
	    	
			public void onClick(DialogInterface dialog, int which) 
	        {
				dialog.dismiss();
	        }
	    });
		builder.show();
	}
	
	/**
	 * Asks for confirmation, then routes the chosen file by extension and name: zip containing
	 * "xml", zip containing "csv", or gpx; anything else shows an alert.
	 */
	public void showImportTravelDialog(final int position)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(getResources().getString(R.string.alert_import_file));
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
	    {
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				
				File fileToImport = mFilesList[position];
				
				String filename = fileToImport.getName();
				// The extension is everything after the last dot. For example, "Rome_xml.zip"
				// gives "zip".
				String fileExtens = filename.substring(filename.lastIndexOf(".")+1);
				
				// "xml" is tested before "csv" and anywhere in the name, so a zip whose name
				// contains both goes to the XML importer.
				if (fileExtens.equalsIgnoreCase("zip") && filename.contains("xml"))
				{
					// The travel name is the part before the first underscore (or the first dot when
					// there is none), e.g. "Rome_xml.zip" gives "Rome".
					String travelName = filename.substring(0, filename.indexOf("_") >= 0 ? filename.indexOf("_") : filename.indexOf("."));
					Log.d("OnClickListener","onClick()--> travelName: "+travelName);
					
					// A zip import is refused with a toast when a directory named after the travel
					// already exists under the app directory.
					File travelDir = new File(Utils.getAppDir(),travelName);
					if (travelDir.exists())
					{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.directory_with_same_name_exists), Toast.LENGTH_LONG).show();
					}
					else
					{
						// A new listener is created for each import and handed to getInstance, so
						// the exporter's callbacks reach this activity's dialog and finish logic.
						mXmlExportProgress = new XmlExportProgress();
						mXmlExporter = XmlExporter.getInstance(mDbManager, mXmlExportProgress, getResources());
						mXmlExporter.importTravel(fileToImport);
					}
				}
				else if (fileExtens.equalsIgnoreCase("zip") && filename.contains("csv"))
				{
					String travelName = filename.substring(0, filename.indexOf("_") >= 0 ? filename.indexOf("_") : filename.indexOf("."));
					Log.d("OnClickListener","onClick()--> travelName: "+travelName);
					
					File travelDir = new File(Utils.getAppDir(),travelName);
					if (travelDir.exists())
					{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.directory_with_same_name_exists), Toast.LENGTH_LONG).show();
					}
					else
					{
						mCsvExportProgress = new CsvExportProgress();
						mCsvExporter = CsvExporter.getInstance(mDbManager, mCsvExportProgress, getResources());
						mCsvExporter.importTravel(fileToImport);
					}
				}
				// gpx is imported directly, without unzipping
				else if (fileExtens.equalsIgnoreCase("gpx"))
				{
					String travelName = "";
					// Only an underscore after the first character counts, e.g. "Paris_1.gpx"
					// gives "Paris" and "Paris.gpx" gives "Paris", while "_trip.gpx" falls through
					// to the dot and gives "_trip".
					int idx = filename.indexOf("_");
					if (idx > 0)
					{
						travelName = filename.substring(0, idx);
					}
					else
					{
						idx = filename.indexOf(".");
						travelName = filename.substring(0, idx);
					}
					Log.d("OnClickListener","onClick()--> travelName: "+travelName);
					
					new File(Utils.getAppDir(),travelName);
					
					// Unlike the zip branches, no existing-directory check precedes the GPX
					// import.
					mGpxExportProgress = new GpxExportProgress();
					mGpxExporter = GpxExporter.getInstance(mDbManager, mItalianLocale, getResources(), mGpxExportProgress);
					mGpxExporter.importTravel(fileToImport);
				}
				else
				{
					// Also reached by zip files whose name contains neither "xml" nor "csv".
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.import_only_zip_alert), Toast.LENGTH_LONG).show();
				}
			}
	    });
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
	    	
			public void onClick(DialogInterface dialog, int which) 
	        {
				dialog.dismiss();
	        }
	    });
		builder.show();
	}

	/**
	 * Does nothing while a dialog is already showing; creation runs through runOnUiThread, and the
	 * isFinishing check keeps a dialog from being shown on a closing activity.
	 */
	private void createIndetProgressDialog(final String message)
	{
		if (mIndetProgressDialog == null || !mIndetProgressDialog.isShowing())
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (!isFinishing())
					{
						// The last argument makes the dialog non-cancelable by the user, so the
						// cancel listener below runs only if cancel() is called on it in code.
						mIndetProgressDialog = ProgressDialog.show(TravelImport.this, getResources().getString(R.string.importing_travel_label), message, true, false);
						mIndetProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_canceled_toast), Toast.LENGTH_SHORT).show();
							}
						});
						mIndetProgressDialog.show();
					}
				}
			});
		}
	}

	/**
	 * Can be called whether or not a dialog exists; the field is always reset to null so the next
	 * createIndetProgressDialog call builds a new one.
	 */
	private void closeIndetProgressDialog()
	{
		if (mIndetProgressDialog != null && mIndetProgressDialog.isShowing())
		{
			mIndetProgressDialog.dismiss();
		}
		mIndetProgressDialog = null;
	}

	/**
	 * This screen only imports, so the export and track callbacks are left empty; the start
	 * callback opens the dialog, and each of the three ending callbacks closes it, shows a toast
	 * and finishes the activity.
	 */
	private class XmlExportProgress implements XmlExporter.XmlExporterListener
    {
		@Override
		public void onExportStart(int numPlaces) {
		}

		@Override
		public void onExportUpdate(int value) {
		}

		@Override
		public void changeMessage(String message) {
		}

		@Override
		public void onExportEnd(String exportedFileFullpath) {
		}

		@Override
		public void onExportFailed() {
		}

		@Override
		public void onExportCanceled() {
		}

		@Override
		public void onImportStart() {
			createIndetProgressDialog(getResources().getString(R.string.unzipping_files_label));
		}

		@Override
		public void onImportUpdate(int value) {
		}

		@Override
		public void importChangeMessage(String message) {
		}

		@Override
		public void onImportEnd() {
			closeIndetProgressDialog();
    		
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.travel_imported_label), Toast.LENGTH_LONG).show();
			
			finish();
		}

		@Override
		public void onImportFailed() {
			closeIndetProgressDialog();
    		
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.travel_imported_error_label), Toast.LENGTH_LONG).show();
    		
			finish();
		}

		@Override
		public void onImportCanceled() {
			closeIndetProgressDialog();
    		
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_canceled_toast), Toast.LENGTH_LONG).show();
    		
			finish();
		}

		@Override
		public void getTrackLength() {
		}

		@Override
		public void trackLengthObtained() {
		}

		@Override
		public void overwriteFile(double travelId, boolean[] operations, File zipFile) {
		}
    }

	/**
	 * Same import handling as XmlExportProgress for GPX files; only the overwriteFile signature
	 * differs, taking a boolean instead of an operations array.
	 */
	private class GpxExportProgress implements GpxExporter.GpxExporterListener
	{
		@Override
		public void onExportStart(int dialogMax) {
		}

		@Override
		public void onExportUpdate(int value) {
		}

		@Override
		public void changeMessage(String message) {
		}

		@Override
		public void onExportEnd(String exportedFileFullpath) {
		}

		@Override
		public void onExportFailed() {
		}

		@Override
		public void onExportCanceled() {
		}

		@Override
		public void onImportStart() {
			createIndetProgressDialog(getResources().getString(R.string.unzipping_files_label));
		}

		@Override
		public void onImportUpdate(int value) {
		}

		@Override
		public void importChangeMessage(String message) {
		}

		@Override
		public void onImportEnd() {
			closeIndetProgressDialog();
    		
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.travel_imported_label), Toast.LENGTH_LONG).show();
			
			finish();
		}

		@Override
		public void onImportFailed() {
			closeIndetProgressDialog();
    		
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.travel_imported_error_label), Toast.LENGTH_LONG).show();
    		
			finish();
		}

		@Override
		public void onImportCanceled() {
			closeIndetProgressDialog();
    		
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_canceled_toast), Toast.LENGTH_LONG).show();
    		
			finish();
		}

		@Override
		public void getTrackLength() {
		}

		@Override
		public void trackLengthObtained() {
		}

		@Override
		public void overwriteFile(double travelId, boolean uploadToDropbox, File zipFile) {
		}
    }

	/**
	 * Same import handling as XmlExportProgress, for CSV archives.
	 */
	private class CsvExportProgress implements CsvExporter.CsvExporterListener
	{
		@Override
		public void onExportStart(int numPlaces) {
		}

		@Override
		public void onExportUpdate(int value) {
		}

		@Override
		public void changeMessage(String message) {
		}

		@Override
		public void onExportEnd(String exportedFileFullpath) {
		}

		@Override
		public void onExportFailed() {
		}

		@Override
		public void onExportCanceled() {
		}

		@Override
		public void onImportStart() {
			createIndetProgressDialog(getResources().getString(R.string.unzipping_files_label));
		}

		@Override
		public void onImportUpdate(int value) {
		}

		@Override
		public void importChangeMessage(String message) {
		}

		@Override
		public void onImportEnd() {
			closeIndetProgressDialog();
    		
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.travel_imported_label), Toast.LENGTH_LONG).show();
			
			finish();
		}

		@Override
		public void onImportFailed() {
			closeIndetProgressDialog();
    		
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.travel_imported_error_label), Toast.LENGTH_LONG).show();
    		
			finish();
		}

		@Override
		public void onImportCanceled() {
			closeIndetProgressDialog();
    		
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_canceled_toast), Toast.LENGTH_LONG).show();
    		
			finish();
		}

		@Override
		public void getTrackLength() {
		}

		@Override
		public void trackLengthObtained() {
		}

		@Override
		public void overwriteFile(double travelId, boolean[] operations, File zipFile) {
		}
    }

	/**
	 * Draws one row per entry of the outer mFilesList, read on each call rather than copied, so
	 * replacing the array and calling notifyDataSetChanged updates the list.
	 */
	private class TravelBaseAdapter extends BaseAdapter 
	{
		private Resources mRes;
		private LayoutInflater mInflater;
		
		public TravelBaseAdapter()
		{
			mRes = getResources();
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() 
		{
			return mFilesList.length;
		}

		@Override
		public Object getItem(int position) 
		{
			return mFilesList[position];
		}

		@Override
		public long getItemId(int position) 
		{
			// The id is the position, matching how the click handlers index mFilesList.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Recycled rows are reused; every field is then overwritten below, so no value from an
			// earlier row remains.
			if(convertView==null)
			{
				convertView = mInflater.inflate(R.layout.travel_import_row, null);
			}
			
			String filename = mFilesList[position].getName();
			
			// set travel info
			TextView nameTv = (TextView) convertView.findViewById(R.id.nameTv);
			nameTv.setText(filename);
			
			TextView creationTv = (TextView) convertView.findViewById(R.id.creationTv);
			// The file's last-modified time is what appears as its creation time.
			creationTv.setText(mRes.getString(R.string.created_label) + " " + Utils.getFormattedDateHourFromTsToUser(mFilesList[position].lastModified(), mItalianLocale));
			
			// Here the suffix starts after the first dot and matches case-sensitively, unlike the
			// import dialog, e.g. "Rome_xml.zip" gives "zip", while "Rome.v2.zip" gives "v2.zip"
			// and "Rome.ZIP" gives "ZIP", both getting the default background.
			if (filename.substring(filename.indexOf(".")+1).equals("zip"))
			{
				convertView.setBackgroundResource(R.drawable.gradient_bg_gplaces);
			}
			else if (filename.substring(filename.indexOf(".")+1).equals("kmz"))
			{
				convertView.setBackgroundResource(R.drawable.gradient_bg_wiki);
			}
			else
			{
				convertView.setBackgroundResource(R.drawable.gradient_bg_user);
			}
			
			return convertView;
		}
		
	}
}
