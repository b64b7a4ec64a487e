package smart.travel.notes;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.File;
import smart.travel.notes.export.KmlImporter;
import smart.travel.notes.export.KmzExporter;
import smart.travel.notes.fragments.AppGuideFragment;
import smart.travel.notes.fragments.DaysMapFragment;
import smart.travel.notes.fragments.TrackMapFragment;
import smart.travel.notes.fragments.TravelPlannerMapFragment;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Travel;
import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

/**
 * Activity that hosts the travel screens behind a left navigation drawer, switches between their
 * map and detail fragments, and reports ghost-track import and KMZ export progress.
 */
public class TravelControlPanel extends ActionBarActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	//Models
	private Travel mTravel;
	private DbManager mDbManager;
	
	//Map details switcher
	private LinearLayout mMapDetailsSwitcherLayout;
	private ImageView mMapUnderlineIv;
	private ImageView mDetailsUnderlineIv;
	private ImageView mDetailsIv;
	/**
	 * Stays null until a screen is chosen. It selects the help page and what the map tab switches
	 * back to.
	 */
	private String mActualFragmentTag = null;
	
	//Travel planner switcher
	private LinearLayout mPlannerIconsLayout;
	private LinearLayout mPlannerSwitcherLayoutInclude;
	private ImageView mPlannerMapUnderlineIv;
	private ImageView mPlannerSavedUnderlineIv;
	
	//Navigation drawer
	private DrawerLayout mDrawerLayout;
    private LinearLayout mNavDaysLayout;

	//Share button
	private MenuItem mShareItem;
	
	//Add place button
	private MenuItem mAddPlaceItem;
	
	//Options menu items
    private MenuItem mSearchItem;
    private MenuItem mGplacesTypesItem;
    private MenuItem mEditItem;
	
	//Fragments
	private FragmentManager mFm;
	
	//Handler to post runnables with delay
	private Handler mHandler;
	
	//Posted with delay to draw the ghost track
	private Runnable mDrawGhostTrackRunnable;
	
	//Dropbox
	private DropboxAPI<AndroidAuthSession> mDBApi;
	private String mDropBoxExpFileFullpath;
	private DropBoxUploadTask mDropBoxUploadTask;
	private boolean mDropboxAuthentication;
	private boolean mUploadToGoogleDrive;
	
	//Export
	private boolean mOnExport;
	
	//Import ghost track
	private boolean mOnImportGhostTrack;
	
	//Adapter to show the entries of the navigation drawer
	private class NavigationDrawerAdapter extends BaseAdapter {
		
		private Resources mRes;
		private LayoutInflater mInflater;
		private int mDrawableSize;
		private String[] mEntries;
		private TypedArray mIconIds;
		private Drawable[] mScaledDrawables;
		
		public NavigationDrawerAdapter() {
			mRes = getResources();
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mDrawableSize = Utils.getIconSize(TravelControlPanel.this);
			
			mEntries = mRes.getStringArray(R.array.navdrawer_entries);
			mIconIds = getResources().obtainTypedArray(R.array.navdrawer_icon_ids);
            // getView indexes this array by entry position, so the icon array needs at least as
            // many items as the entries array.
            mScaledDrawables = new Drawable[mIconIds.length()];
            for (int i = 0; i < mScaledDrawables.length; i++) {
            	Drawable temp = mRes.getDrawable(mIconIds.getResourceId(i, 0));
            	// setCompoundDrawables draws with the drawable's own bounds, so each icon is sized
            	// here to a mDrawableSize square.
            	temp.setBounds(0, 0, mDrawableSize, mDrawableSize);
            	mScaledDrawables[i] = temp;
            }
		}
		
		@Override
		public int getCount() {
			return mEntries.length;
		}

		@Override
		public Object getItem(int position) {
			// Items carry no data of their own; both the item and its id are the position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The cast below needs the root of drawer_entry_layout to be a TextView. A
				// recycled convertView is reused as is.
				convertView = mInflater.inflate(R.layout.drawer_entry_layout, null);
            }
			((TextView)convertView).setCompoundDrawables(mScaledDrawables[position], null, null, null);
            ((TextView)convertView).setText(mEntries[position]);
            return convertView;
		}
	}
	
	//On navigation drawer item click listener
	private class NavDrawerOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
			}
			
			// Positions 0, 1 and 6 keep the day bar and map/details switcher visible. Position 3
			// leaves every layout as it was. Any other position hides both, and only position 2
			// then shows the planner icons and switcher.
			if (position==0 || position==1 || position==6) {
				mNavDaysLayout.setVisibility(View.VISIBLE);
				mMapDetailsSwitcherLayout.setVisibility(View.VISIBLE);
				mPlannerIconsLayout.setVisibility(View.GONE);
				mPlannerSwitcherLayoutInclude.setVisibility(View.GONE);
			}
			else if (position != 3) {
				mNavDaysLayout.setVisibility(View.GONE);
				mMapDetailsSwitcherLayout.setVisibility(View.GONE);
				if (position == 2) {
					mPlannerIconsLayout.setVisibility(View.VISIBLE);
					mPlannerSwitcherLayoutInclude.setVisibility(View.VISIBLE);
				}
			}
			
			// Layout visibility changes at once, but the fragment and menu work runs 250 ms later,
			// after the drawer has been told to close. The position is final so the runnable can
			// read it.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {		
					switch (position) {
						case 0:
							mDetailsIv.setImageResource(R.drawable.list);
							mMapUnderlineIv.setImageResource(R.drawable.tab_selected_alt);
							mDetailsUnderlineIv.setImageResource(R.drawable.tab_not_selected);
							mActualFragmentTag = "DaysMapFragment";
							Utils.showFragment(mFm, DaysMapFragment.newInstance_2(), mActualFragmentTag, true);
							mSearchItem.setVisible(false);
							mGplacesTypesItem.setVisible(false);	
							mAddPlaceItem.setVisible(true);
							mShareItem.setVisible(true);
							mEditItem.setVisible(true);
							// The ghost track is drawn 1000 ms after the days map is shown rather
							// than right away.
							mHandler.postDelayed(mDrawGhostTrackRunnable, 1000);
							break;
						case 1:
							mDetailsIv.setImageResource(R.drawable.graph);
							mMapUnderlineIv.setImageResource(R.drawable.tab_selected_alt);
							mDetailsUnderlineIv.setImageResource(R.drawable.tab_not_selected);
							mActualFragmentTag = "TrackMapFragment";
							Utils.showFragment(mFm, TrackMapFragment.newInstance(mTravel.mId), mActualFragmentTag, true);
							mSearchItem.setVisible(false);
							mGplacesTypesItem.setVisible(false);
							mAddPlaceItem.setVisible(false);
							mShareItem.setVisible(false);
							mEditItem.setVisible(true);
							break;
						case 2:
							mPlannerMapUnderlineIv.setImageResource(R.drawable.tab_selected_alt);
							mPlannerSavedUnderlineIv.setImageResource(R.drawable.tab_not_selected);
							mActualFragmentTag = "TravelPlannerMap";
							Utils.showFragment(mFm, TravelPlannerMapFragment.newInstance(mTravel),
									mActualFragmentTag, true);
							mSearchItem.setVisible(true);
							mGplacesTypesItem.setVisible(true);	
							mAddPlaceItem.setVisible(false);
							mShareItem.setVisible(false);
							mEditItem.setVisible(true);
							break;
						case 3:
							Utils.openFile(TravelControlPanel.this, "*/*");
							break;
						case 4:
							boolean purchasedRemoveAds = mDbManager.getPurchasedItemStatusByProductID("remove_ads");
							if (!purchasedRemoveAds) {
								int counter = Utils.getInterstitialCounter1(getApplicationContext());
								// An interstitial is created only when the stored counter is a
								// multiple of 3. With counts 0, 1, 2, 3 it appears at 0 and 3. The
								// counter is incremented after the check and saved back.
								if (counter % 3 == 0) Utils.createInterstitial(TravelControlPanel.this);
								++counter;
								Utils.setInterstitialCounter1(getApplicationContext(), counter);
							}
							showExportOptionsDialog();
							break;
						case 5:
							// The help page chosen depends on the current tag. After a match the
							// tag becomes "AppGuideFragment", so a second help click matches no
							// branch and only hides the menu items.
							if (mActualFragmentTag.equalsIgnoreCase("DaysMapFragment") ||
									mActualFragmentTag.equalsIgnoreCase("DaysListFragment")) {
								mActualFragmentTag = "AppGuideFragment";
								Utils.showFragment(mFm, AppGuideFragment.getInstance(
										getResources().getString(R.string.help_control_panel_url)),
											mActualFragmentTag, false);
							} else if (mActualFragmentTag.equalsIgnoreCase("TrackMapFragment") ||
									mActualFragmentTag.equalsIgnoreCase("TrackDetailsFragment")) {
								mActualFragmentTag = "AppGuideFragment";
								Utils.showFragment(mFm, AppGuideFragment.getInstance(
										getResources().getString(R.string.help_track_url)),
											mActualFragmentTag, false);
							} else if (mActualFragmentTag.equalsIgnoreCase("TravelPlannerMapFragment") ||
									mActualFragmentTag.equalsIgnoreCase("TravelPlannerListFragment")) {
								mActualFragmentTag = "AppGuideFragment";
								Utils.showFragment(mFm, AppGuideFragment.getInstance(
										getResources().getString(R.string.help_travel_planner_url)),
											mActualFragmentTag, false);
							}
							mSearchItem.setVisible(false);
							mGplacesTypesItem.setVisible(false);
							mAddPlaceItem.setVisible(false);
							mShareItem.setVisible(false);
							mEditItem.setVisible(false);
							break;
						case 6:
							// Closing is refused while an import or export is running. The flags
							// are set and cleared by the progress listeners below.
							if (mOnImportGhostTrack) {
								Toast.makeText(getApplicationContext(),
										R.string.alert_close_travel_during_import_ghost_track,
										Toast.LENGTH_SHORT).show();
							} else if (mOnExport) {
								Toast.makeText(getApplicationContext(),
									R.string.alert_close_travel_during_export,
									Toast.LENGTH_SHORT).show();
							} else {
								confirmCloseDialog();
							}
							break;
	
						default:
							break;
					}
				}
			}, 250); 
								
		}
	}
	
	//On click listener to switch from Days>>Details or Track>>Details back to the map
	private class MapOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Only the list and details screens switch back to a map. On any other tag just the
			// tab underlines change.
			if (mActualFragmentTag != null) {
				mMapUnderlineIv.setImageResource(R.drawable.tab_selected_alt);
				mDetailsUnderlineIv.setImageResource(R.drawable.tab_not_selected);
				if (mActualFragmentTag.equals("DaysListFragment")) {
					mActualFragmentTag = "DaysMapFragment";
					Utils.showFragment(mFm, DaysMapFragment.newInstance_2(), mActualFragmentTag, false);
					mSearchItem.setVisible(false);
					mGplacesTypesItem.setVisible(false);
					mAddPlaceItem.setVisible(true);
					mShareItem.setVisible(true);
					mEditItem.setVisible(true);
					// Redraws the ghost track after the days map is shown again, with the same
					// 1000 ms delay as the drawer path.
					mHandler.postDelayed(mDrawGhostTrackRunnable, 1000);
				} else if (mActualFragmentTag.equals("TrackDetailsFragment")) {
					mActualFragmentTag = "TrackMapFragment";
					Utils.showFragment(mFm, TrackMapFragment.newInstance(mTravel.mId),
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
	
	//Ghost track import listener
	private class KmlGhostTrackImportProgress implements KmlImporter.KmlImporterListener {
		@Override
		public void onImportStart() {
			// Set before the dialog opens and cleared on every end, fail and cancel path, since
			// close is blocked while it is true.
			mOnImportGhostTrack = true;
			createIndetProgressDialog(getResources()
					.getString(R.string.importing_ghost_track_label));
		}
		@Override
		public void onImportUpdate(int value) {}
		@Override
		public void importChangeMessage(String msg) {}
		@Override
		public void onImportEnd() {
			mOnImportGhostTrack = false;
			closeIndetProgressDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.ghost_track_imported_label),
					Toast.LENGTH_LONG).show();
			// The ghost track is redrawn only after a successful import.
			mHandler.postDelayed(mDrawGhostTrackRunnable, 1000);
		}
		@Override
		public void onImportFailed() {
			mOnImportGhostTrack = false;
			closeIndetProgressDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.ghost_track_imported_error_label),
					Toast.LENGTH_LONG).show();
		}
		@Override
		public void onImportCanceled() {
			mOnImportGhostTrack = false;
			closeIndetProgressDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.operation_canceled_toast),
					Toast.LENGTH_LONG).show();
		}
	}// end KmlGhostTrackImportProgress class
	
	//Export progress listener
	private class KmzExportProgress implements KmzExporter.KmlExporterListener {

		/**
		 * Chosen when the export starts and read in onExportEnd to decide on Dropbox upload.
		 */
		private boolean uploadToDropbox;
		private boolean uploadToGoogleDrive;
		
		public KmzExportProgress(boolean uploadToDropbox, boolean uploadToGoogleDrive) {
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
		public void overwriteFile(double travelId, boolean[] operations, File kmzFile) {
			// Lets the activity ask about overwriting an existing KMZ file, passing along the
			// travel id and the chosen operations.
			TravelControlPanel.this.confirmOverwriteKmzFileDialog(travelId, operations, kmzFile);
		}
		
		@Override
		public void onExportStart(final int dialogMax) {
			// The flag is set on the calling thread. The dialog work is posted to the UI thread
			// and skipped once the activity is finishing.
			mOnExport = true;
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
		public void changeMessage(final String msg) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing())
						changeMsgProgressDialog(msg);
				}
			});
		}
		
		@Override
		public void onExportEnd(String exportedFileFullpath) {
			// The flag is cleared and the dialog closed before any upload starts. The success
			// toast appears only when no Dropbox upload follows.
			mOnExport = false;
			closeProgressDialog();
			showExportNotification(true);
			if (uploadToDropbox) {
				// Export to... Dropbox
				// We create a new AuthSession so that we can use the Dropbox API.
				AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
				AccessTokenPair oAuth = Utils.getDropBoxOAuthAccessToken(getApplicationContext());
				AndroidAuthSession session;
				// A stored token pair is reused when present. Otherwise the session starts without
				// one.
				if (oAuth != null)
					session = new AndroidAuthSession(appKeys, Constants.DROPBOX_ACCESS_TYPE,
							new AccessTokenPair(oAuth.key, oAuth.secret));
				else
					session = new AndroidAuthSession(appKeys, Constants.DROPBOX_ACCESS_TYPE);
				mDBApi = new DropboxAPI<AndroidAuthSession>(session);
				// With no OAuth2 token the upload cannot start yet. The file path and the Drive
				// choice are kept in fields, and mDropboxAuthentication marks that authentication
				// is pending.
				if (mDBApi.getSession().getOAuth2AccessToken() == null) {
					mUploadToGoogleDrive = uploadToGoogleDrive;
					mDropBoxExpFileFullpath = exportedFileFullpath;
					mDBApi.getSession().startOAuth2Authentication(TravelControlPanel.this);
					mDropboxAuthentication = true;
				} else {
					mDropBoxUploadTask = new DropBoxUploadTask(exportedFileFullpath, uploadToGoogleDrive);
					mDropBoxUploadTask.execute();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.travel_exported_label),
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onExportFailed() {
			mOnExport = false;
			closeProgressDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.travel_export_error_label),
					Toast.LENGTH_LONG).show();
			// The failure notification is shown after the error toast. Cancel shows only a toast.
			showExportNotification(false);
		}
		
		@Override
		public void onExportCanceled() {
			mOnExport = false;
			closeProgressDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.operation_canceled_toast),
					Toast.LENGTH_LONG).show();
		}
	} // end KmzExportProgress class
}
