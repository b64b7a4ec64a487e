package smart.travel.notes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

import smart.travel.notes.fragments.PlaceViewFragment;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Place;
import smart.travel.notes.utils.Utils;
import smart.travel.notes.utils.ZoomOutPageTransformer;
import smart.trial.activities.R;

public class PlaceView extends ActionBarActivity {
	
	
	// Used for database connection
	private DbManager mDbManager;

	// Used as current viewed Place object
	private Place mPlace;
	
	// Position of mPlace inside the list of places belonging to the current travel
	private int mPlacePos = -1;
	// Used to store all places existing for the current travel
	private List<Place> mPlacesList;
	// Used for storing the number of places loaded when the Activity is created
	private int mNumPlaces;
	
	// Adapter used as PageAdapter for ViewPager
	private DayPlacesPagerAdapter mPagerAdapter; 
	
	// Indicates if the in-app help overlay is showed
	private boolean mOverlayShowed = false;

	// Used for Ads
	private AdView mAdView;
	
	// Uri of captured image
	private Uri mPhotoUri;
	
	// Uri of captured video
	private Uri mVideoUri;
	
	// Used as ViewPager object
	private ViewPager mViewPager;
	
	// Progress dialog
	private ProgressDialog mIndetProgressDialog;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_view_layout);
		
		mDbManager = DbManager.getInstance(getApplicationContext());
		// The database is opened before loading places; the loading steps below depend on it.
		mDbManager.openDb();
		
		mPlace = (Place) getIntent().getSerializableExtra("place");
		mPlacesList = mDbManager.loadAllPlaces(mPlace.mTravelId, true);
		mNumPlaces = mPlacesList.size();
		
		// Getting the position of passed place object
		for (int i = 0; i < mNumPlaces; i++) {
			if (mPlacesList.get(i).mId == mPlace.mId) {
				mPlacePos = i;
				break;
			}
		}
		
		getWidgetRefs();
		// Creating and setting ViewPager adapter
		initViewPager(mPlacePos);
		
		// Checking if Remove Ads IAP is purchased, 
		// if not creating and adding the Google AdView
		boolean purchasedRemoveAds = mDbManager.getPurchasedItemStatusByProductID("remove_ads");
		// mAdView stays null when the purchase exists. Every lifecycle call on it checks for null.
		if (!purchasedRemoveAds) {
			mAdView = Utils.createAdView(PlaceView.this);
		}
		
	}
		
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mAdView != null) {
			mAdView.resume();	
		}
		
		// When returning to this Activity we need to refresh the ImageView in order to display 
		// an image taken from the camera
		PlaceViewFragment fragment = (PlaceViewFragment) mPagerAdapter.getRegisteredFragment(mPlacePos);
		// The fragment is null if the pager has not created or registered the page yet.
		if (fragment != null) {
			fragment.refreshImage();
		}
		
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mAdView != null) {
			mAdView.pause();	
		}
	}
	
	
	@Override
	public void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}
	
	
	private void getWidgetRefs() {
		
		setTitle(mPlace.mName);
		// Sets icon to support action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.place_view_actionbar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = false;
		
		switch (item.getItemId()) {
		
			// Up action
			case android.R.id.home:
				finish();
				result = true;
				break;
			
			// Open help dialog
			case R.id.help:
				Intent intent = new Intent(PlaceView.this, AppGuideWebView.class);
	        	intent.putExtra("url", getResources().getString(R.string.help_place_details_url));
	        	startActivity(intent);
	        	result = true;
	        	break;
			
			case R.id.delete:
				
				confirmPlaceDeleteDialog();
				result = true;
				break;
				
			case R.id.edit:
				startActivityForResult(new Intent(PlaceView.this, PlaceEdit.class).
						putExtra("place_id", mPlacesList.get(mPlacePos).mId), 
						215);
				result = true;
				break;
			
	        default:
	        	result = super.onOptionsItemSelected(item);	        	
		}
		
		return result;
		
	}
	
	
	/**
	 * Pager adapter with one PlaceViewFragment per place of the travel. It records each fragment
	 * by position so the activity can reach the one on screen.
	 */
	private class DayPlacesPagerAdapter extends FragmentStatePagerAdapter {

		// SparseArray to store references to Fragment objects instantiated in the
		// FragmentPagerAdapter
		private SparseArray<Fragment> registeredFragments = null;

		public DayPlacesPagerAdapter(FragmentManager fm) {
			super(fm);
			registeredFragments = new SparseArray<Fragment>();
		}

		@Override
		public Fragment getItem(int pos) {
			Fragment f = PlaceViewFragment.newInstance(mPlacesList.get(pos).mId, pos, mNumPlaces);
			// Entries are added here and in instantiateItem, which also sees the fragments restored
			// from saved state without getItem, and removed in destroyItem. A page not created yet
			// gives null, so every caller checks for null.
			registeredFragments.put(pos, f);
			return f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int pos) {
			Fragment f = (Fragment) super.instantiateItem(container, pos);
			registeredFragments.put(pos, f);
			return f;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			return mPlacesList.size();
		}
		
		public void updateTakeBtnActionOnFragment(int action) {
			
			Log.d("DayPlacesPagerAdapter", "updateTakeBtnActionOnFragment()--> action: " + action);
			// The cast holds because getItem creates only PlaceViewFragment instances.
			for (int  i = 0; i < registeredFragments.size(); i++) {
				((PlaceViewFragment) registeredFragments.valueAt(i)).initTakeBtnAction(action);
			}
			
		}
		
		public Fragment getRegisteredFragment(int position) {
			return registeredFragments.get(position);
		}
		
	}
	

	private void initViewPager(int pos) {
		
		mPagerAdapter = new DayPlacesPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);
		
		// Set the number of offscreen pages that should be retained to either side of the
		// current viewed view. This is used to keep several pages in memory so that
		// there is less chance for a memory reload when paging back and forth
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int pos) {}

			@Override
			public void onPageScrolled(int pos, float arg1, int arg2) {}

			@Override
			public void onPageSelected(int pos) {
				// mPlace and mPlacePos must follow the visible page. Editing, deleting, refreshing
				// and media saving all use them.
				mPlace = mPlacesList.get(pos);
				setTitle(mPlace.mName);
				mPlacePos = pos;

			}
		});

		// Setting the current viewed page
		if (pos > -1) {
			// The title is set directly because selecting the page that is already current fires
			// no onPageSelected.
			mViewPager.setCurrentItem(pos);
			setTitle(mPlacesList.get(pos).mName);
		}
		
		// Enabling pager zoom out transformation
		mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
	}
	
	
	/**
	 * Stores the chosen take action first, then pushes it to every fragment created so far. Pages
	 * built later read it themselves through newInstance.
	 */
	public void updateTakeBtnAction(int action) {
		
		// Saving chosen action
		Utils.setTakeBtnAction(getApplicationContext(), action);
	
		// Updating take button picture on UI components
		if (mPagerAdapter != null) {
			mPagerAdapter.updateTakeBtnActionOnFragment(action);
		}
		
	}
	
	
	public boolean isOverlayShowed() {
		return mOverlayShowed;
	}
	
	
	/** 
	 * Launches the camera for taking a picture 
	 */
	public void launchImageCaptureIntent() {
		
		if (!(Utils.hasRearCamera(getApplicationContext()) || Utils.hasFrontCamera(getApplicationContext()))) {
			Toast.makeText(getApplicationContext(), getResources().
					getString(R.string.camera_hw_not_available_toast), Toast.LENGTH_LONG).show();
		} else {
		
			if (Utils.isIntentAvailable(getApplicationContext(), MediaStore.ACTION_IMAGE_CAPTURE)) {
				
				ContentValues values = new ContentValues();			
				// An empty row is inserted first so the camera has a media store URI to write
				// into. The same URI is queried back under request code 201.
				mPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
	
				startActivityForResult(intent, 201);
				
			} else {
				Toast.makeText(getApplicationContext(), getResources().
						getString(R.string.image_capture_not_available_toast), Toast.LENGTH_LONG).show();
			}
		}
		
	}
	
	
	public void launchVideoRecIntent() {
		
		if (!(Utils.hasRearCamera(getApplicationContext()) || Utils.hasFrontCamera(getApplicationContext()))) {
			Toast.makeText(getApplicationContext(), getResources().
							getString(R.string.camera_hw_not_available_toast), Toast.LENGTH_LONG).show();
		} else {
			if (Utils.isIntentAvailable(getApplicationContext(), MediaStore.ACTION_VIDEO_CAPTURE)) {
				
				// Generating video file name
				String timestamp = String.valueOf(System.currentTimeMillis());
				String mediaName = timestamp + ".mp4";
				File mediaFile = new File(Utils.getVideoPlaceDir(mPlace.mTravelName, mPlace.mDate,
						mPlace.mName), mediaName);
				try {
					// A failure to create the file is only logged. The URI is still built and
					// passed to the camera.
					mediaFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mVideoUri = Uri.fromFile(mediaFile);
				// Request code 202 must match its branch in onActivityResult, like 201, 213 and
				// 215.
				Log.d("PlaceView", "launchVideoRecIntent()--> video uri: " + mVideoUri.toString());

				Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mVideoUri);
				
				startActivityForResult(intent, 202);
								
			} else {
				Log.d("PlaceView", "launchVideoRecIntent()--> ACTION_VIDEO_CAPTURE intent non disponibile");
			}
		}
		
	}
	
	
	public void pickPictureFromGallery() {
		
		selectFile();
		
	}
	
	
	/** 
	 * When intent return, gets called from OS
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		if (requestCode == 201) {
			if (resultCode == RESULT_OK) {
				
				Cursor c = null;
				final String[] projection = { MediaStore.Images.ImageColumns._ID, 
						MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATA };
				try {
					
					Uri newUri = Utils.handleImageUri(mPhotoUri);
					
					c = getContentResolver().query(newUri, projection, null, null, null);
					if (c == null) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_error_toast),
								Toast.LENGTH_SHORT).show();
						return;
					}					
					
					c.moveToFirst();
					String photoFileName = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
					
					Log.d("PhotoGallery", "onActivityResult()--> URI manipolata: " + newUri.getPath());
					Log.d("PhotoGallery", "onActivityResult()--> photo file name: " + photoFileName);
					
					// Moving file to travel folder and inserting new Picture in db
					new MoveMediaTask(true).execute(new String[] { photoFileName });
					
					// The finally block still runs after this return, so the cursor is closed on
					// success as well.
					return;
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_error_toast),
							Toast.LENGTH_SHORT).show();
				} finally {
					try {
						if (c != null) {
							c.close();
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), 
								getResources().getString(R.string.operation_error_toast), Toast.LENGTH_SHORT).show();
					}
				}
			} else if (resultCode == RESULT_CANCELED) {					
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_canceled_toast),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_error_toast),
						Toast.LENGTH_SHORT).show();
			}			
		} else if (requestCode == 202) {
						
			if (resultCode == RESULT_OK) {
				
				// URI retrieved from intent
				if (mVideoUri == null) {
					mVideoUri = data != null ? data.getData() : null;
					if (mVideoUri == null) {
						Log.d("PlaceView", "onActivityResult()--> 1");
						Toast.makeText(getApplicationContext(), getResources().getString(
								R.string.video_save_error), Toast.LENGTH_SHORT).show();
						return;
					}
				}

				// Manipulating URI to obtain file path
				Uri newUri = Utils.handleImageUri(mVideoUri);
								
				// Preparing file path
				String videoUriStr = newUri.toString();
				videoUriStr = videoUriStr.replace("content:/", "");
				videoUriStr = videoUriStr.replace("file://", "");
				videoUriStr = videoUriStr.replace("%20", " ");
				File file = new File(videoUriStr);
				if (file.exists()) {
					
					String destName = file.getName();
					String destDir = Utils.getVideoPlaceDir(mPlace.mTravelName, mPlace.mDate,
							mPlace.mName);
									
					MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
					// Passing the ORIGINAL video Uri object!!!
					mediaMetadataRetriever.setDataSource(getApplicationContext(), mVideoUri);
					// Retrieving duration
					long duration = 
							Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
					// Retrieving size in Mb
					int sizeInKb = (int) (file.length() / 1024);
					// Rounds to two decimals by dividing kilobytes by 1000. For example, 5,242,880
					// bytes gives 5120 KB, then 512 after dividing by 10 and rounding, then 5.12.
					double sizeInMb = Math.round(sizeInKb / 10.0) / 100.0;
					// Retrieving video resolution
					String resolution = "0x0";
					// The width and height keys exist only from API 14. Older devices keep "0x0".
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {						
						String width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
						String height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
						resolution = width + "x" + height;
					}
					try {
						mediaMetadataRetriever.release();
					} catch (IOException e) {
						e.printStackTrace();
					}
										
					Log.d("PlaceView", "onActivityResult()--> resolution: " + resolution + 
							" size Mb: " + sizeInMb + " duration: " + duration);
					
					// Inserting new record
					double videoId = mDbManager.createVideo(mPlace.mId, destName, destDir, "", "", mPlace.mDate, System.currentTimeMillis(),
							0, 0, 0, 0, "", duration, sizeInMb, resolution);

					// A return of -1 means the record was not inserted.
					if (videoId != -1) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.video_saved_successfully_toast),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), 
								getResources().getString(R.string.video_save_error), Toast.LENGTH_SHORT).show();
					}
					
				} else {
					Log.d("PlaceView", "onActivityResult()--> 2");
					Toast.makeText(getApplicationContext(), getResources().getString(
							R.string.video_save_error), Toast.LENGTH_SHORT).show();
				}
				
			} else if (resultCode == RESULT_CANCELED) {					
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_canceled_toast),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_error_toast),
						Toast.LENGTH_SHORT).show();
			}
			
		} else if (requestCode == 213) {
			
			switch (resultCode) {
			
				case RESULT_OK:
					
					Uri selectedImageUri = data.getData();
					String filemanagerstring = selectedImageUri.getPath();
					String selectedImagePath = getPath(selectedImageUri);

					if (selectedImagePath != null) {
						System.out.println(selectedImagePath);
					} else {
						System.out.println("selectedImagePath is null");
					}

					if (filemanagerstring != null) {
						System.out.println(filemanagerstring);
					} else {
						System.out.println("filemanagerstring is null");
					}

					if (selectedImagePath != null) {
						// A path such as "primary:DCIM/a.jpg" becomes the external storage root
						// plus "/DCIM/a.jpg". Only the segment between the first and second colon
						// is kept.
						if (selectedImagePath.contains(":")) {
							selectedImagePath = Environment.getExternalStorageDirectory() + File.separator + selectedImagePath.split(":")[1];
						}
						copyFileDialog(selectedImagePath);
						System.out.println("selectedImagePath is the right one for you!");
					} else {
						// Reached only when the media store gave no path, so the raw URI path is
						// used instead.
						if (filemanagerstring.contains(":")) {
							filemanagerstring = Environment.getExternalStorageDirectory() + File.separator + filemanagerstring.split(":")[1];
						}
						copyFileDialog(filemanagerstring);
						System.out.println("filemanagerstring is the right one for you!");
					}
					
					break;
					
				case RESULT_CANCELED:
					
					Log.d("PlaceView", "onActivityResult()--> file import canceled");
					Toast.makeText(getApplicationContext(), getResources().
							getString(R.string.operation_canceled_toast), Toast.LENGTH_LONG).show();
					break;
				
					
				default:
					break;
			}
			
		} else if (requestCode == 215) {

			// The place is reloaded whatever the result code, so a cancelled edit also refreshes
			// the title and the fragment.
			mPlace = mDbManager.loadPlace(mPlace.mId);
			setTitle(mPlace.mName);	
			
			PlaceViewFragment fragment = (PlaceViewFragment) mPagerAdapter.getRegisteredFragment(mPlacePos);
			if (fragment != null) {
				fragment.updatePlaceInfoOnUI();
			}
			
		}
	
	}
	
	
	/** 
	 * Builds an AlertDialog asking the user to confirm the copy of the chosen file to the place folder 
	 */
	public final void copyFileDialog(final String absFilename) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.copy_file_str);
				
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {

				dialog.dismiss();
				// Moving file to travel folder and inserting new Picture in db
				// copying file to travel directory
				new MoveMediaTask(false).execute(new String[] { absFilename });
	
			}
		});
		
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {

				dialog.dismiss();
	
			}
		});
		
		builder.show();
		
	}
	
	
	public String getPath(Uri uri) {
		
		String[] projection = { MediaStore.Images.Media.DATA };
		
		// Only the DATA column is requested. It holds the file path, which may be null for
		// non-local content.
		Cursor cursor = getContentResolver().query(uri, 
				projection, 
				null, // selection
				null, // selectionArgs
				null // sort order
				);
		
		// Returns null only when the provider gives no cursor at all.
		if (cursor != null) {		
			try {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				return cursor.getString(column_index);
			} finally {
				cursor.close();
			}
		}
		return null;
		
	}	
	
	
	/** 
	 * Opens a dialog for selecting and copy to travel directory an image chosen by the user
	 */
	private void selectFile() {

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, 213);

	}
	
	
	/** 
	 * A subclass of AsyncTask to be used when we need to move image to the travel folder
	 */
	private class MoveMediaTask extends AsyncTask<String, Void, Boolean> {

		// Indicates if sources file needs or not to be deleted
		private boolean mDeleteSourceFile;
		
		// Destination folder where media needs to be moved to on sdcard
		private String mDestDir;
		// Destination name for target media/document
		private String mDestName;
		
		
		public MoveMediaTask(boolean deleteSourceFile) {
			
			mDeleteSourceFile = deleteSourceFile;
			
		}
		
		
		@Override
		protected void onPreExecute() {
			
			createIndetProgressDialog(getResources().getString(R.string.alert_file_copy));
			
		}

		
		@Override
		protected Boolean doInBackground(String... params) {
			
			boolean result = false;			
			// Source File
			File sourceFile = new File(params[0]);
			// Destination folder where media needs to be moved to on sdcard
			mDestDir = Utils.getPhotoPlaceDir(mPlace.mTravelName, mPlace.mDate,
					mPlace.mName);
			// Destination name for target media/document
			mDestName = sourceFile.getName();

			File destFile = new File(mDestDir, mDestName);
			
			try {
				Log.d("MoveMediaTask", "doInBackground()--> sourceFile: " + sourceFile.getAbsolutePath() + 
						" destFile: " + destFile.getAbsolutePath());
				Utils.copyFileFast(sourceFile, destFile);
				
				// If file is copied with success, returning true
				result =  true;
			} catch (IOException e) {
				e.printStackTrace();
				
				// If, for some reasons, the fast copy fails, falling back to the standard copy
				try {
					// Trying to copy the original way
					Utils.copyFile(sourceFile.getAbsolutePath(), destFile.getAbsolutePath());
					
					// If file is copied with success, returning true
					result =  true;
					
				} catch (IOException ioe) {
					ioe.printStackTrace();
					result = false;
				}
			}
			
			// If copy has succeed and we want to erase source file
			if (result && mDeleteSourceFile) {
				sourceFile.delete();
			}
			
			return result;
			
		}
		
		
		@Override
		protected void onPostExecute(final Boolean success) {
			
			closeIndetProgressDialog();
			
			// If file is copied with success, saving to database a new Picture object
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					if (success) {
						int[] date = new int[3];
						Calendar c = Calendar.getInstance();
						// The array is {day, month, year}, and Calendar.MONTH is zero-based: 3
						// March 2015 is stored as {3, 2, 2015}.
						date[0] = c.get(Calendar.DATE);
						date[1] = c.get(Calendar.MONTH);
						date[2] = c.get(Calendar.YEAR);
						// The picture is linked to the place current at this moment, which can
						// differ from the one shown when the copy began.
						double pictureId = mDbManager.createPicture(mPlace.mId, mDestName, mDestDir, "", "", 
								date, System.currentTimeMillis(), 0, 0, 0, 0, "");

						if (pictureId != -1) {
							
							PlaceViewFragment fragment = (PlaceViewFragment) mPagerAdapter.getRegisteredFragment(mPlacePos);
							if (fragment != null) {
								fragment.refreshImage();
							}
							
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.picture_saved_successfully_toast),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), 
									getResources().getString(R.string.picture_save_error), Toast.LENGTH_SHORT).show();
						}
					} else {

						Toast.makeText(getApplicationContext(), getResources().getString(R.string.file_copy_failed_error),
								Toast.LENGTH_LONG).show();
					}
					
				}
			});
			
		}
		
	}
	
	
	/** 
	 * Creates an indeterminate circular progress dialog 
	 */
	private void createIndetProgressDialog(String message) {
		
		// A dialog must not be shown on a finishing activity.
		if (!isFinishing()) {
			// Prevents a second dialog from stacking over one already showing.
			if (mIndetProgressDialog == null || !mIndetProgressDialog.isShowing()) {
				// Indeterminate and not cancelable, so the user cannot dismiss it while the copy
				// runs.
				mIndetProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.app_name), 
						message, true, false);
			}
		}
		
	}
	
	
	/** 
	 * Closes and clears the indeterminate circular progress dialog 
	 */
	private void closeIndetProgressDialog() {
		
		if (mIndetProgressDialog != null && mIndetProgressDialog.isShowing()) {
			mIndetProgressDialog.dismiss();
		}
		
		// Cleared so the next task always creates a fresh dialog.
		mIndetProgressDialog = null;
		
	}
	
	
	/** 
	 * Builds an AlertDialog for confirming place deletion from database 
	 */
	public void confirmPlaceDeleteDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(getResources().getString(R.string.delete_place_label));
		
		// Not cancelable, so the dialog ends only through OK or Cancel.
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ic_launcher);
		
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				dialog.dismiss();
				
				int rowsAffected = mDbManager.deletePlace(mPlacesList.get(mPlacePos).mId);

				if (rowsAffected > 0) {
					
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.place_deleted_label),
							Toast.LENGTH_SHORT).show();
					
					// The item is removed before picking the next position. With three places,
					// deleting position 2 leaves size 2, which equals the position, so position 1
					// is shown. Deleting position 0 shows the place that moved into position 0.
					mPlacesList.remove(mPlacePos);
					mPagerAdapter.notifyDataSetChanged();
					
					if (mPlacesList.size() > 0) {
						
						int newPos = 0;
						if (mPlacesList.size() == mPlacePos) {
							// Setting position of new viewed Place to the previous one
							newPos = mPlacesList.size()-1;
							Log.d("", "PIPPO: places list size: " + mPlacesList.size() + " place pos: " + mPlacePos + " new pos: " + newPos);
						} else {
							newPos = mPlacePos;
							Log.d("", "PLUTO: places list size: " + mPlacesList.size() + " place pos: " + mPlacePos + " new pos: " + newPos);
						}
	
						// A new instance is started instead of refreshing the pager, so the list
						// and position are reloaded from the database.
						Intent intent = new Intent(PlaceView.this, PlaceView.class);
						intent.putExtra("place", (Serializable) mPlacesList.get(newPos));
						startActivity(intent);	
						finish();
					} else {
						// When the last place of the travel is deleted, the activity has nothing
						// left to show and closes.
						finish();
					}
					
				}
				
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		
		builder.show();
					
	}
		
}
