/*
 * Shows the pictures of one travel stop in a paged gallery and lets the user add photos with the
 * camera, delete a selection, and share a selection by Facebook, Twitter, Flickr or email.
 * onCreate loads the stop from DbManager by the id in the launching intent and builds a pager
 * whose grid fragment holds the current selection. The menu, icon and title switch between a
 * normal mode and a selection mode through the mSelectionOn flag. Slow work runs in AsyncTasks or
 * in the share managers, which report back through the listener inner classes that drive two
 * static progress dialogs. onActivityResult joins each flow back up by request code: 201 for the
 * camera, 203 for Flickr login, 204 for Twitter login and 205 for Facebook login.
 */
package smart.travel.notes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.Session;
import com.googlecode.flickrjandroid.oauth.OAuth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import smart.travel.notes.fragments.GalleryGridFragment;
import smart.travel.notes.fragments.GalleryListFragment;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Picture;
import smart.travel.notes.model.Place;
import smart.travel.notes.share.FacebookLogin;
import smart.travel.notes.share.FacebookManager;
import smart.travel.notes.share.FlickrLogin;
import smart.travel.notes.share.FlickrManager;
import smart.travel.notes.share.TwitterLogin;
import smart.travel.notes.share.TwitterManager;
import smart.travel.notes.utils.Utils;
import smart.travel.notes.utils.ZoomOutPageTransformer;
import smart.trial.activities.R;

import twitter4j.auth.AccessToken;

/**
 * Activity that owns the selection state, the bitmap cache and the share managers; its public
 * methods let other classes toggle selection mode, set the title and read or fill the cache.
 */
public class PhotoGallery extends ActionBarActivity{

	/**
	 * Static, so one dialog is shared by every instance and the static close helpers can reach it
	 * from inner-class callbacks; this one has no bar and covers work of unknown length such as
	 * login and file copy.
	 */
	private static ProgressDialog mIndetProgressDialog = null;
	/**
	 * Horizontal-bar dialog for counted work (deletes and uploads), sized by the item count passed
	 * to createProgressDialog.
	 */
	private static ProgressDialog mProgressDialog = null;

	/**
	 * Page positions understood by GalleriesPagerAdapter.getItem; getCount returns 1, so the pager
	 * only ever asks for GALLERY_GRID.
	 */
	private final int GALLERY_GRID = 0;
	private final int GALLERY_LIST = 1;

	/**
	 * These three are null until onCreateOptionsMenu runs, and changeSelectionMode dereferences
	 * them, so selection mode cannot be toggled before the menu exists.
	 */
	private MenuItem mTakePicItem;
	private MenuItem mDeleteItem;
	private MenuItem mShareItem;

	private Place mPlace;
	private DbManager mDbManager;
	private ViewPager mViewPager;
	/**
	 * Content URI of the empty MediaStore row created just before the camera starts;
	 * onActivityResult reads it back for request 201.
	 */
	private Uri mPhotoUri;

	private TwitterManager mTwitterManager; 
	private TwitterManagerProgress mTwitterManagerProgress;
	private FlickrManager mFlickrManager; 
	private FlickrManagerProgress mFlickrManagerProgress;
	private FacebookManager mFacebookManager; 
	private FacebookManagerProgress mFacebookManagerProgress;

	/**
	 * Live only between onResume and onPause; every accessor checks for null so calls made outside
	 * that window are ignored.
	 */
	private LruCache<String, Bitmap> mMemoryCache = null;
	/**
	 * True while the grid is in multi-select mode; only changeSelectionMode flips it.
	 */
	private boolean mSelectionOn = false;

	private GalleriesPagerAdapter mPagerAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_gallery_layout);

		mDbManager = DbManager.getInstance(getApplicationContext());
		// The database is opened here for the whole life of the activity; the AsyncTasks and
		// dialogs below use mDbManager without reopening it.
		mDbManager.openDb();

		// The stop id travels as a double; a missing extra gives -1.0, and loadPlace then
		// returning null ends the activity.
		double id = getIntent().getDoubleExtra("place_id", -1.0);
		mPlace = mDbManager.loadPlace(id);
		
		//se risulta null vuol dire che non esiste dentro al database
		if(mPlace == null){
			// finish() does not stop onCreate, so the else branch is what keeps the widget and
			// pager setup from running with a null mPlace.
			finish();
		}
		else{
			getWidgetRefs();
			initViewPager();

			// Ads are skipped entirely when the "remove_ads" product is recorded as purchased.
			boolean purchasedRemoveAds = mDbManager.getPurchasedItemStatusByProductID("remove_ads");
			if(!purchasedRemoveAds){
				//visualizza l'interstitial solo ogni tre fragment istanziati
				int counter = Utils.getInterstitialCounter1(getApplicationContext());
				// The counter persists across launches: with stored values 0, 1, 2, 3 the
				// interstitial shows on 0 and 3 only, and the incremented value is saved for the
				// next launch.
				if (counter % 3 == 0) {
					Utils.createInterstitial(PhotoGallery.this);
				}
				counter++;
				Utils.setInterstitialCounter1(getApplicationContext(), counter);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("PhotoGallery", "onResume()");

		// Rebuilt on every resume because onPause throws the previous cache away.
		initLruCache();

		// Returning with a selection still active drops it, since updateTitle(0) restores the stop
		// name and toggles the mode off.
		boolean selectionIsActive = isSelectionActive();
		if(selectionIsActive)
			updateTitle(0);
			
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Frees the cached bitmaps while the activity is not visible; onResume creates a fresh,
		// empty cache.
		clearLruCache();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("PhotoGallery", "onStop()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mFacebookManager!=null){
			mFacebookManager.releaseFacebookManager();
			mFacebookManager=null;
		}
		
		if(mTwitterManager!=null){
			mTwitterManager.releaseTwitterManager();
			mTwitterManager=null;
		}
	}

	@Override
	public void onBackPressed() {			
		// The first back press leaves selection mode and only a second one finishes; checking
		// first matters because updateTitle(0) toggles the mode rather than clearing it.
		if(isSelectionActive())
			updateTitle(0);
		else
			finish();
	}

	//associo gli oggetti UI alle relative variabili
	private void getWidgetRefs() {
		//mostro il nome della tappa
		setTitle(mPlace.mName);
		//abilito il tasto back nella actionbar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The pager reference must be set before initViewPager, which onCreate calls right after
		// this method.
		mViewPager = (ViewPager) findViewById(R.id.pager);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//lascio visibile solo l'item per scattare una foto
		getMenuInflater().inflate(R.menu.photo_gallery_actionbar_menu, menu);
		mTakePicItem = menu.findItem(R.id.takePic);
		mDeleteItem = menu.findItem(R.id.delete);
		mShareItem = menu.findItem(R.id.share);
		// Menu starts in normal mode: only the camera item is shown, and changeSelectionMode swaps
		// visibility later.
		mTakePicItem.setVisible(true);
		mDeleteItem.setVisible(false);
		mShareItem.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// True for every item handled here; unknown ids fall through to the superclass result.
		boolean righttItemSelected = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button behaves like back: leave selection first, finish otherwise.
			if(mSelectionOn){
				updateTitle(0);
			}
			else{
				finish();
			}
			break;

		case R.id.help:
			Intent intent1 = new Intent(PhotoGallery.this, AppGuideWebView.class);
			intent1.putExtra("url", getResources().getString(R.string.help_galleries_url));
			startActivity(intent1);
			break;

		case R.id.takePic:
			launchImageCaptureIntent();
			break;

		case R.id.share:
			// Without a network connection no share dialog is shown at all, only a toast.
			if (!Utils.haveNetworkConnection(getApplicationContext())) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_no_internet), Toast.LENGTH_SHORT).show();
			}
			else{
				showShareOptionsDialog();
			}
			break;

		case R.id.delete:
			// Delete needs an active selection and a built adapter; otherwise the tap does
			// nothing.
			if(mSelectionOn && (mPagerAdapter != null)){
				Picture[] selectedPicsArray = mPagerAdapter.getGalleryGridFragment().getSelectedPicsList();
				createDeleteConfirmationDialog(selectedPicsArray);
			}
			break;

		default:
			righttItemSelected = super.onOptionsItemSelected(item);
			break;
		}

		return righttItemSelected;
	}

	public void launchImageCaptureIntent() {

		// Does nothing when no installed activity handles image capture.
		if (Utils.isIntentAvailable(getApplicationContext(), MediaStore.ACTION_IMAGE_CAPTURE)) {

			ContentValues values = new ContentValues();
			// An empty row is inserted so the camera has a MediaStore URI to write the full-size
			// image into through EXTRA_OUTPUT.
			mPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
			// Request code 201 routes the camera result to the first branch of onActivityResult.
			startActivityForResult(intent, 201);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 201) {
			if (resultCode == RESULT_OK) {

				String filePath = null;
				Uri newUri = null;
				// Only the DATA column, the file path on disk, is read back; the id and
				// orientation are fetched but unused here.
				String[] projection = {MediaStore.Images.ImageColumns._ID,MediaStore.Images.Media.ORIENTATION,MediaStore.Images.ImageColumns.DATA};

				Cursor c = null;
				try{
					newUri = Utils.handleImageUri(mPhotoUri);
					// The query goes to the URI returned by Utils.handleImageUri, not straight to
					// mPhotoUri.
					c = getContentResolver().query(newUri, projection, null, null,null);
					
					if(c==null){
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_error_toast), Toast.LENGTH_SHORT).show();
						return;
					}
					
					// The boolean from moveToFirst is ignored; on an empty cursor getString
					// throws, and the general catch below turns that into the error toast.
					c.moveToFirst();
					int column_index_data = c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
					filePath=c.getString(column_index_data);
					
					//solo per debug
					Log.d("PhotoGallery","onActivityResult()--> URI manipolata: " + newUri.getPath());
					Log.d("PhotoGallery","onActivityResult()--> photo file name: " + filePath);

					//attivo la copia del file dalla directory Pictures a quella gestita dall'app
					new MoveMediaTask().execute(new String[] {filePath});
				}
				catch(Exception e){
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_error_toast), Toast.LENGTH_SHORT).show();
				}
				finally{
					//chiudo il cursore
					try{
						if (c != null) {
							c.close();
						}
					}
					catch(NullPointerException e){
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_error_toast), Toast.LENGTH_SHORT).show();
					}
				}
			} 
			else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_canceled_toast), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_error_toast), Toast.LENGTH_SHORT).show();
			}
		}

		if (requestCode == 203) {
			if (resultCode == RESULT_OK) {

				Log.d("PhotoGallery", "onActivityResult() --> autenticazione Flickr effettuata");

				// The request token and verifier come back in the login result, while the request
				// token secret is read back through Utils.
				String oauthVerifier = data.getExtras().getString("oauth_verifier");
				String oauthToken = data.getExtras().getString("oauth_token");
				String oauthTokenSecret = Utils.getFlickrRequestTokenSecret(getApplicationContext());

				// An empty stored secret means there is no request token to exchange, so nothing
				// further happens.
				if (!oauthTokenSecret.equals("")) {

					// The manager can be null here if the activity was recreated during login, so
					// it is rebuilt with a listener before finishing the OAuth exchange.
					if(mFlickrManager==null){
						if(mFlickrManagerProgress==null)
							mFlickrManagerProgress = new FlickrManagerProgress();
						mFlickrManager = FlickrManager.getInstance(getApplicationContext(), mFlickrManagerProgress);
					}
					mFlickrManager.getAccessOauth(oauthToken, oauthTokenSecret, oauthVerifier);
				}
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.initial_oauth_failed), Toast.LENGTH_SHORT).show();
			}
		}

		if (requestCode == 204) {
			if (resultCode == RESULT_OK) {

				Log.d("PhotoGallery", "onActivityResult() --> autenticazione Twitter effettuata");

				String oauthVerifier = data.getExtras().getString("oauth_verifier");
				// Unlike Flickr the Twitter manager is not rebuilt, so a null manager ends the
				// flow with the failure toast.
				if (mTwitterManager != null)
					mTwitterManager.authoriseNewUser(oauthVerifier);
				else
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.ouath_twitter_failed_toast), Toast.LENGTH_LONG).show();
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.initial_oauth_failed), Toast.LENGTH_SHORT).show();
			}
		}

		if (requestCode == 205) {
			if (resultCode == RESULT_OK) {

				Log.d("PhotoGallery", "onActivityResult() --> autenticazione Facebook effettuata");

				// After a successful Facebook login the upload starts only if a selection is still
				// active, using the same path as an already open session.
				if(mFacebookManagerProgress==null)
					mFacebookManagerProgress = new FacebookManagerProgress();	

				if(mSelectionOn && (mPagerAdapter != null)){
					Picture[] selectedPicsArray = mPagerAdapter.getGalleryGridFragment().getSelectedPicsList();
					mFacebookManager = FacebookManager.getInstance(PhotoGallery.this, mFacebookManagerProgress);
					mFacebookManager.uploadPictures(selectedPicsArray);
				}
			} 
		}
	}

	//cambia la modalità di utilizzo della barra ActionBar in base al numero di immagini selezionate
	public boolean changeSelectionMode(){

		// Toggles rather than sets: each call flips the mode, updates the three menu items and the
		// icon, and returns the new state.
		if(!mSelectionOn){
			mSelectionOn=true;
			mTakePicItem.setVisible(false);
			mDeleteItem.setVisible(true);
			mShareItem.setVisible(true);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setHomeButtonEnabled(false);
			actionBar.setIcon(R.drawable.selected);
		}
		else{
			mSelectionOn=false;
			mTakePicItem.setVisible(true);
			mDeleteItem.setVisible(false);
			mShareItem.setVisible(false);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.back);
		}
		return mSelectionOn;
	}

	public boolean isSelectionActive(){
		Log.d("PhotoGallery", "isSelectionActive()--> selection: " + mSelectionOn);
		return mSelectionOn;
	}

	public void updateTitle(int number){

		// Example: 1 gives "1 " plus the singular label, 3 gives "3 " plus the plural label; 0 or
		// less restores the stop name and calls changeSelectionMode, so callers pass 0 only while
		// selection is on.
		if (number == 1) {
			setTitle(number + " " + getResources().getString(R.string.selected_one));
		} 
		else if ( number > 1) {
			setTitle(number + " " + getResources().getString(R.string.selected_more));
		} 
		else {
			setTitle(mPlace.mName);
			changeSelectionMode();
			// The grid fragment can be null before the pager has instantiated it, so this guard
			// avoids calling into it too early.
			if(mPagerAdapter != null && mPagerAdapter.getGalleryGridFragment() != null)
				mPagerAdapter.getGalleryGridFragment().exitFromSelection();
		}
	}

	public void removeAllPicsFromCache(){
		
		if(mMemoryCache!=null)
			mMemoryCache.evictAll();
		
	}
	
	private void initViewPager(){
		 
        // Kept in a field because the delete, share and result paths reach the grid fragment
        // through getGalleryGridFragment.
        mPagerAdapter = new GalleriesPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // Keeps one page on each side of the current page alive when the pager is swiped.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setCurrentItem(0);
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
    }
	
	//inizializzo la cache per le bitmap
	@SuppressLint("NewApi")
	private void initLruCache(){

		// Get max available VM memory, exceeding this amount will throw an OutOfMemory exception. Stored in kilobytes as LruCache takes an int in its constructor.
		int maxVMemoryKB = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Use 1/8th of the available memory for this cache.
		int cacheSize = maxVMemoryKB / 8;

		Log.d("PhotoGallery", "initLruCache()--> available VM memory KB: " + maxVMemoryKB +" - cache size: " + cacheSize);

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// dimensione stimata in KB con 4 byte per pixel
				return bitmap.getWidth() * bitmap.getHeight() * 4 / 1024;
			}
		};
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if(mMemoryCache!=null){
			// An existing entry under the same key is kept rather than replaced.
			if (getBitmapFromMemCache(key) == null) {
				mMemoryCache.put(key, bitmap);
			}
			Log.d("PhotoGallery", "addBitmapToMemoryCache()--> lru cache size: " + mMemoryCache.size());
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		if(mMemoryCache==null)
			return null;
		else
			return mMemoryCache.get(key);
	}

	public void clearLruCache(){
		
		if(mMemoryCache!=null)
			mMemoryCache.evictAll();
		// Setting the field to null makes the add, get and evict methods no-ops until the next
		// initLruCache.
		mMemoryCache = null;
	}

	//dialog per la conferma di un'eliminazione in modalita selection
	private void createDeleteConfirmationDialog(final Picture[] selectedPictures) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getResources().getString(R.string.app_name));
		alertDialogBuilder.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
		alertDialogBuilder.setMessage(getResources().getString(R.string.alert_delete_picture))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.dismiss();
				// Selection mode is left before the task starts; the pictures to delete were
				// already captured in selectedPictures.
				updateTitle(0);
				// The count is passed separately so onPreExecute can build the message and size
				// the bar before doInBackground receives the array.
				new DeleteSelectedPicsTask(selectedPictures.length).execute(selectedPictures);
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();
	}

	//dialog indeterminato
	private void createIndetProgressDialog(final String message){

		// The guard is checked on the calling thread, while creation is posted with runOnUiThread
		// so this can be called from any thread.
		if(mIndetProgressDialog==null || !mIndetProgressDialog.isShowing()){
			runOnUiThread(new Runnable() {

				public void run() {
					if(!isFinishing()){
						// Indeterminate and not cancelable; creation is skipped once the activity
						// is finishing.
						mIndetProgressDialog = ProgressDialog.show(PhotoGallery.this, getResources().getString(R.string.app_name), message, true, false);
						mIndetProgressDialog.show();
					}
				}
			});	
		}
	}

	private static void closeIndetProgressDialog(){
		if(mIndetProgressDialog!=null && mIndetProgressDialog.isShowing()){
			mIndetProgressDialog.dismiss();
		}
		// Nulling the field lets the next createIndetProgressDialog pass its guard even if the
		// dialog was already dismissed.
		mIndetProgressDialog = null;
	}

	//dialog con barra di progresso
	private void createProgressDialog(final String message, final int max){

		// Same pattern as the indeterminate dialog: check here, build and show on the UI thread.
		if(mProgressDialog==null || !mProgressDialog.isShowing()){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!isFinishing()){
						mProgressDialog = new ProgressDialog(PhotoGallery.this);
						mProgressDialog.setProgress(0);
						// The maximum is the number of items, and updates come from
						// publishProgress or the managers' uploadedPicture callbacks.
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

	private static void updateProgressDialog(final int value){
		// Updates that arrive while no dialog is showing, for example before the posted creation
		// has run, are dropped.
		if(mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.setProgress(value);
	}

	private static void closeProgressDialog(){
		if(mProgressDialog!=null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
		mProgressDialog=null;
	}

	//dialog per selezionare l'opzione di condivisione immagini sui social network
	private void showShareOptionsDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.share_label); // add a list
		builder.setItems(R.array.share_options_2,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The item index follows the order of the share_options_2 array: 0 Facebook, 1
				// Twitter, 2 Flickr, 3 email.
				switch (item) {

				//facebook
				case 0:					
					Session session = Session.getActiveSession();
					// An open active session skips the login activity; otherwise FacebookLogin
					// runs and request 205 resumes the upload in onActivityResult.
					if (session != null && session.isOpened()) {
						Log.d("PhotoGallery", "onActivityResult() --> autenticazione Facebook gi\u00e0 effettuata e sessione attiva");
						if(mFacebookManagerProgress==null)
							mFacebookManagerProgress = new FacebookManagerProgress();	

						if(mSelectionOn && (mPagerAdapter != null)){
							Picture[] selectedPicsArray = mPagerAdapter.getGalleryGridFragment().getSelectedPicsList();
							mFacebookManager = FacebookManager.getInstance(PhotoGallery.this, mFacebookManagerProgress);
							mFacebookManager.uploadPictures(selectedPicsArray);
						}
					} else {
						Intent intent = new Intent(PhotoGallery.this, FacebookLogin.class);
						startActivityForResult(intent, 205);	
					}
					break;

					//twitter
				case 1:					
					if(mTwitterManagerProgress==null)
						mTwitterManagerProgress = new TwitterManagerProgress();
					// The manager is fetched on every Twitter choice with the same listener, so
					// onActivityResult for 204 finds it set.
					mTwitterManager = TwitterManager.getInstance(getApplicationContext(),mTwitterManagerProgress);

					AccessToken oauthAccessToken = Utils.getTwitterOAuthAccessToken(getApplicationContext());
					//verifico se l'access token e' presente
					if(oauthAccessToken != null && !oauthAccessToken.getToken().equals("")){

						Log.d("PhotoGallery","onContextItemSelected()--> access token DISPONIBILE, posso interagire con i contenuti protetti di Twitter");

						if(mSelectionOn && (mPagerAdapter != null)){
							Picture[] selectedPicsArray = mPagerAdapter.getGalleryGridFragment().getSelectedPicsList();
							mTwitterManager.uploadPictures(selectedPicsArray);
						}
					}
					//se l'access token non e' disponibile procedo con l'autenticazione
					else{

						Log.d("PhotoGallery","onContextItemSelected()--> access token non disponibile, avvio la procedura di richiesta");
						// Starts the request-token step; the listener's initialOauthDone then
						// opens TwitterLogin with request code 204.
						mTwitterManager.initialOauth();
					}
					break;

					//flickr
				case 2:					
					if(mFlickrManagerProgress==null)
						mFlickrManagerProgress = new FlickrManagerProgress();
					mFlickrManager = FlickrManager.getInstance(getApplicationContext(),mFlickrManagerProgress);

					OAuth accessOauth = Utils.getFlickrOAuthAccessToken(getApplicationContext());

					//verifico se l'oggetto oauth e la sua proprieta user sono disponibili
					if(accessOauth != null && accessOauth.getUser()!=null){

						Log.d("PhotoGallery","onContextItemSelected()--> access token DISPONIBILE, posso interagire con i contenuti protetti di Flickr");

						if(mSelectionOn && (mPagerAdapter != null)){
							Picture[] selectedPicsArray = mPagerAdapter.getGalleryGridFragment().getSelectedPicsList();
							mFlickrManager.uploadPictures(selectedPicsArray);							
						}
					}
					//se l'oggetto oauth e' vuoto oppure la proprieta user non e' disponibile
					else{

						Log.d("PhotoGallery","onContextItemSelected()--> access token non disponibile, avvio la procedura di richiesta");
						// Starts the request-token step; FlickrManagerProgress.initialOauthDone
						// opens FlickrLogin with request code 203.
						mFlickrManager.initialOauth();
					}
					break;

					//email
				case 3:	
					// The email option reads the grid fragment's selection directly, without the
					// selection or adapter checks of the other options.
					Picture[] selectedPicsArray = mPagerAdapter.getGalleryGridFragment().getSelectedPicsList();
					ArrayList<Uri> picUris=new ArrayList<Uri>();

					for(int i=0; i<selectedPicsArray.length; i++){

						// Each picture is decoded with 960x720 as the sampling target,
						// recompressed as JPEG at quality 75, and its bitmap recycled once the
						// bytes are taken.
						Bitmap bitmap = Utils.decodeSampledBitmapFromPath(selectedPicsArray[i].getPicPath(), 960, 720);

						if(bitmap!=null){
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
							bitmap.recycle();
							byte[] pictureData = baos.toByteArray();

							try {
								//creo un file temporaneo
								File tempFile = new File(Utils.getTempDir(), selectedPicsArray[i].mFilename);	
								FileOutputStream fos;
								fos = new FileOutputStream(tempFile);
								try {
									fos.write(pictureData);
									fos.flush();
								} finally {
									// The stream is closed in finally even when the write fails;
									// the IOException is then caught below.
									fos.close();
								}
								// Pictures that fail to decode or to write are left out, so the
								// mail can carry fewer attachments than were selected.
								picUris.add(Uri.fromFile(tempFile));
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
					emailIntent.setType("image/jpg");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Smart Travel Notes] ");
					emailIntent.putExtra(Intent.EXTRA_TEXT, "From Smart Travel Notes");
					emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, picUris); 
					// Read permission is granted so the receiving mail app can open the file URIs.
					emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
					break;

				default:
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	//classi innestate
	private class GalleriesPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Maps pager position to its live fragment so getGalleryGridFragment can return the
		 * instance actually on screen.
		 */
		private SparseArray<Fragment> registeredFragments = null;

		
		public GalleriesPagerAdapter(FragmentManager fm) {
			super(fm);
			registeredFragments = new SparseArray<Fragment>();
		}
		
		@Override
		public Fragment getItem(int pos) {
			Fragment fragment = null;

			if (pos==GALLERY_GRID) {
				fragment = GalleryGridFragment.newInstance(mPlace.mId);	
			}
			else if (pos==GALLERY_LIST) {
				fragment = GalleryListFragment.newInstance(mPlace.mId);
			}
			// The map is filled here and in instantiateItem, which also sees the fragments that the
			// pager restores after a recreation without calling getItem.
			registeredFragments.put(pos, fragment);
			return fragment;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int pos) {
			Fragment fragment = (Fragment) super.instantiateItem(container, pos);
			registeredFragments.put(pos, fragment);
			return fragment;
		}
		
		@Override
		public int getCount() {
			// Only one page, the grid, is exposed to the pager.
			return 1;
		}
		
		public GalleryGridFragment getGalleryGridFragment() {
			 // Null until the pager has instantiated position 0.
			 return (GalleryGridFragment) registeredFragments.get(GALLERY_GRID);
		 }
	}
	
	//AsyncTask per l'eliminazione multipla di piu foto
	private class DeleteSelectedPicsTask extends AsyncTask<Picture, Integer, int[]> {

		/**
		 * Number of pictures to delete, used only for the message and the bar maximum.
		 */
		int mSize = 0;

		public DeleteSelectedPicsTask(int size) {
			mSize = size;
		}

		@Override
		protected void onPreExecute() {

			String message = getResources().getString(R.string.alert_delete);

			// Singular label for exactly one picture, plural for any other count, including 0.
			if (mSize == 1) {
				message += " " + mSize + " " + getResources().getString(R.string.immagine_label);
			} else {
				message += " " + mSize + " " + getResources().getString(R.string.immagini_label);
			}
			PhotoGallery.this.createProgressDialog(message, mSize);
		}

		@Override
		protected int[] doInBackground(Picture... pictures) {

			//rimozione dal database
			int[] result = new int[2];
			result[0] = pictures.length;

			for (int i = 0; i < pictures.length; i++) {
				if (mDbManager.deletePicture(pictures[i]))
					result[1]++;
				// Publishes the zero-based index of the picture just handled as the bar position.
				publishProgress(i);
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... value) {
			PhotoGallery.updateProgressDialog(value[0]);
		}

		@Override
		protected void onPostExecute(final int[] result) {
			// onPostExecute already runs on the UI thread, so the posted Runnable runs there too;
			// the dialog is closed before the toast appears.
			PhotoGallery.closeProgressDialog();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Example: 3 pictures with 2 deletions gives "2/3 " followed by the success
					// label.
					String message = result[1] + "/" + result[0] + " " + getResources().getString(R.string.pictures_delete_success);
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					// The whole cache is emptied rather than single keys, then the grid is
					// reloaded so removed pictures vanish.
					removeAllPicsFromCache();
					if(mPagerAdapter != null)
						mPagerAdapter.getGalleryGridFragment().refreshGridListAdapterAfterMultipleDelete();
				}
			});
		}
	}

	//AsycnTask per la copia dei file creati dalla Camera
	private class MoveMediaTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs only after
		 * doInBackground has returned.
		 */
		private String mDestDir;
		private String mDestName;

		@Override
		protected void onPreExecute() {
			PhotoGallery.this.createIndetProgressDialog(getResources().getString(R.string.alert_file_copy));
		}

		@Override
		protected Boolean doInBackground(String... params) {

			boolean result = true;

			File sourceFile = new File(params[0]);

			//la struttura della directory per salvare le immagini e' scandita per nome viaggio/data/nome tappa
			mDestDir = Utils.getPhotoPlaceDir(mPlace.mTravelName, mPlace.mDate, mPlace.mName);
			// The destination keeps the camera's file name, so a same-named file already in that
			// folder is the target of the copy.
			mDestName = sourceFile.getName(); //il nome del file deve essere univoco, quindi non devono esistere piu immagini con lo stesso nome
			File destFile = new File(mDestDir, mDestName);

			try {
				Log.d("MoveMediaTask", "doInBackground()--> sourceFile: " + sourceFile.getAbsolutePath() + " destFile: " + destFile.getAbsolutePath());
				// The fast copy is tried first; on IOException the plain copy is attempted, and
				// result turns false only if both fail.
				Utils.copyFileFast(sourceFile, destFile);
			} catch (IOException e) {
				e.printStackTrace();
				try {	
					Utils.copyFile(sourceFile.getAbsolutePath(),destFile.getAbsolutePath());
					result = true;
				} catch (IOException e1) {
					result = false;
					e1.printStackTrace();
				}
			}

			//se l'operazione e' andata a buon fine elimino il file dalla directory di partenza
			if (result) {
				// The camera's file is deleted only after a successful copy, so a failed copy
				// leaves the original in place; the return of delete is ignored.
				sourceFile.delete();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			PhotoGallery.closeIndetProgressDialog();
			final Boolean success = result;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (success) {
						// The new row points at the copied file; a returned position of -1 is
						// treated as a failed insert.
						double position = mDbManager.createPicture(mPlace.mId, //creo la nuova immagine nel database
								mDestName, mDestDir, "", "", mPlace.mDate, System.currentTimeMillis(), 0.0, 0.0, 0.0, 0.0, "");
						if (position != -1d) {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.picture_saved_successfully_toast),Toast.LENGTH_SHORT).show();
							if(mPagerAdapter != null)
								mPagerAdapter.getGalleryGridFragment().refreshGridListAdapterAfterMultipleDelete();
						} else {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.picture_save_error),Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.file_copy_failed_error),Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	/**
	 * Callbacks for the Twitter flow: initialOauthDone opens the login page, onActivityResult 204
	 * passes the verifier to authoriseNewUser, and the access and upload callbacks open and close
	 * the dialogs.
	 */
	private class TwitterManagerProgress implements TwitterManager.TwitterManagerListener {

		@Override
		public void initialOauthStart() {
			Log.d("TwitterManagerProgress", "initialOauthStart() ");
			//nulla..
		}

		//terminata initialOauth
		@Override
		public void initialOauthDone(String oauthUrl) {

			Log.d("TwitterManagerProgress", "initialOauthDone() ");

			Intent intent = new Intent(PhotoGallery.this, TwitterLogin.class);
			intent.putExtra("auth_url", oauthUrl);
			// Request code 204 brings the login result back to onActivityResult, which needs
			// mTwitterManager still set.
			startActivityForResult(intent, 204);	
		}

		@Override
		public void initualOuathFailed(String errorMessage) {

			Log.d("TwitterManagerProgress", "initualOuathFailed() ");

			Toast.makeText(getApplicationContext(), getResources().getString(R.string.initial_oauth_failed),Toast.LENGTH_SHORT).show();
		}

		@Override
		public void accessOauthStart() {
			Log.d("TwitterManagerProgress", "accessOauthStart() ");
			// Opened for the token exchange and closed by accessOauthDone or accessOauthFailed.
			PhotoGallery.this.createIndetProgressDialog(getResources().getString(R.string.oauth_twitter_label));
		}

		@Override
		public void accessOauthDone() {
			Log.d("TwitterManagerProgress", "accessOauthDone() ");
			PhotoGallery.closeIndetProgressDialog();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.ouath_twitter_done_toast),Toast.LENGTH_LONG).show();
		}

		@Override
		public void accessOauthFailed() {

			Log.d("TwitterManagerProgress", "accessOauthFailed() ");
			PhotoGallery.closeIndetProgressDialog();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.ouath_twitter_failed_toast),Toast.LENGTH_LONG).show();
		}

		@Override
		public void uploadPicturesStart(final int max) {
			// The bar maximum is the picture count the manager reports.
			PhotoGallery.this.createProgressDialog(getResources().getString(R.string.uploading_pictures_label), max);
		}

		@Override
		public void uploadedPicture(int value) {
			PhotoGallery.updateProgressDialog(value);
		}

		@Override
		public void uploadPicturesEnd(final int[] result) {
			// The dialog is closed before the summary toast is posted.
			PhotoGallery.closeProgressDialog();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// result[0] is the number attempted and result[1] the number uploaded; {3, 2}
					// gives "2/3 " plus the plural label, and a count of 0 shows no toast.
					if(result[0]>1){
						String message = result[1] + "/" + result[0] + " " + getResources().getString(R.string.pictures_uploaded_toast);
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
					else if(result[0]==1){
						String message = result[1] + "/" + result[0] + " " + getResources().getString(R.string.picture_uploaded_toast);
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
				}
			});
			// Leaves selection mode after an upload, checked first because updateTitle(0) toggles
			// the mode.
			if(PhotoGallery.this.isSelectionActive())	
				PhotoGallery.this.updateTitle(0);
		}

		@Override
		public void updateStatusStart() {
			//nulla..
		}

		@Override
		public void updateStatusEnd(boolean result) {
		}

		@Override
		public void shareMapScreenshotStart() {
			//nulla..
		}

		@Override
		public void shareMapScreenshotEnd(boolean result) {
		}
	}

	/**
	 * Callbacks for the Flickr flow: the indeterminate dialog covers the request step, FlickrLogin
	 * returns through request 203 to getAccessOauth, and the access and upload callbacks close the
	 * dialogs and report.
	 */
	private class FlickrManagerProgress implements FlickrManager.FlickrManagerListener {

		@Override
		public void initialOauthStart() {
			Log.d("FlickrManagerProgress", "initialOauthStart()");
			PhotoGallery.this.createIndetProgressDialog(getResources().getString(R.string.oauth_flickr_label));
		}

		@Override
		public void initialOauthDone(String oauthUrl) {

			Log.d("FlickrManagerProgress", "initialOauthDone()--> oauthUrl: " + oauthUrl);

			// The dialog opened in initialOauthStart is closed before the login activity starts.
			PhotoGallery.closeIndetProgressDialog();

			Intent intent = new Intent(PhotoGallery.this, FlickrLogin.class);
			intent.putExtra("auth_url", oauthUrl);
			// Request code 203 lets onActivityResult pair the returned token and verifier with the
			// stored secret.
			startActivityForResult(intent, 203);
		}

		@Override
		public void initualOuathFailed(String errorMessage) {

			Log.d("FlickrManagerProgress", "initialOauthDone()--> error: " + errorMessage);
			// A failed request step only closes the dialog; no toast is shown.
			PhotoGallery.closeIndetProgressDialog();
		}

		@Override
		public void accessOauthStart() {
			Log.d("FlickrManagerProgress", "accessOauthStart()");
			// Opened for the token exchange and closed by accessOauthDone or accessOauthFailed.
			PhotoGallery.this.createIndetProgressDialog(getResources().getString(R.string.oauth_flickr_label));
		}

		@Override
		public void accessOauthDone() {

			Log.d("FlickrManagerProgress", "accessOauthDone()");
			PhotoGallery.closeIndetProgressDialog();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.ouath_flickr_done_toast),Toast.LENGTH_LONG).show();
		}

		@Override
		public void accessOauthFailed() {

			Log.d("FlickrManagerProgress", "accessOauthFailed()");
			PhotoGallery.closeIndetProgressDialog();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.ouath_flickr_failed_toast),Toast.LENGTH_LONG).show();
		}

		@Override
		public void uploadPicturesStart(final int max) {
			PhotoGallery.this.createProgressDialog(getResources().getString(R.string.uploading_pictures_label), max);
		}

		@Override
		public void uploadedPicture(int value) {
			PhotoGallery.updateProgressDialog(value);
		}

		@Override
		public void uploadPicturesEnd(final int[] result) {
			// Same summary logic as the Twitter listener: toast only for a count of 1 or more,
			// then leave selection.
			PhotoGallery.closeProgressDialog();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(result[0]>1){
						String message = result[1] + "/" + result[0] + " " + getResources().getString(R.string.pictures_uploaded_toast);
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
					else if(result[0]==1){
						String message = result[1] + "/" + result[0] + " " + getResources().getString(R.string.picture_uploaded_toast);
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
				}
			});
			if(PhotoGallery.this.isSelectionActive())	
				PhotoGallery.this.updateTitle(0);
		}
	}

	/**
	 * Only the upload callbacks act here; the status and image-chooser callbacks have empty
	 * bodies.
	 */
	private class FacebookManagerProgress implements FacebookManager.FacebookManagerListener {

		//upload images
		@Override
		public void uploadPicturesStart(final int max) {
			PhotoGallery.this.createProgressDialog(getResources().getString(R.string.uploading_pictures_label), max);
		}

		@Override
		public void uploadedPicture(int value) {
			PhotoGallery.updateProgressDialog(value);
		}

		@Override
		public void uploadPicturesEnd(final int[] result) {
			// Closes the bar, then posts the "uploaded/attempted" toast built from result[1] and
			// result[0].
			PhotoGallery.closeProgressDialog();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(result[0]>1){
						String message = result[1] + "/" + result[0] + " " + getResources().getString(R.string.pictures_uploaded_toast);
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
					else if(result[0]==1){
						String message = result[1] + "/" + result[0] + " " + getResources().getString(R.string.picture_uploaded_toast);
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
				}
			});
			// Leaves selection mode after the upload, checked first because updateTitle(0) toggles
			// the mode.
			if(PhotoGallery.this.isSelectionActive())	
				PhotoGallery.this.updateTitle(0);
		}

		//update Status
		@Override
		public void updateStatusStart() {
			//nulla...
		}

		@Override
		public void updateStatusEnd(boolean result) {
			//nulla...
		}

		//image chooser
		@Override
		public void shareImageStart() {
			//nulla...
		}

		@Override
		public void shareImageEnd(boolean result) {
			//nulla...
		}

	}
}
