/*
 * Shows one place's pictures, one per page in a swipeable pager, and lets the user delete the
 * picture on screen or share it to Facebook, Twitter, Flickr or by email. onCreate loads the place
 * and its pictures through DbManager. The pager adapter builds a PictureFragment for each position
 * and keeps a registry, so menu actions and the back key can reach the fragment at mPicPos.
 * mPicPos is the shared cursor: the page listener moves it, and delete, share, details and
 * description all read it. Sharing uploads directly when a stored session or token exists;
 * otherwise it opens a login activity whose result returns through onActivityResult under request
 * code 203, 204 or 205, while the manager callbacks drive two static progress dialogs.
 */
package smart.travel.notes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.googlecode.flickrjandroid.oauth.OAuth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import smart.travel.notes.fragments.PictureFragment;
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
import smart.trial.activities.R;

import twitter4j.auth.AccessToken;

public class Slideshow extends ActionBarActivity {

	/**
	 * Pictures of the place in the order DbManager returns them; pager positions index straight
	 * into this list, and a deletion removes from it, so later pictures shift down by one.
	 */
	private List<Picture>				mPicturesList;
	private ViewPager					mViewPager;
	private PicturePagerAdapter			mPagerAdapter;
	/**
	 * mPicsNum caches the list size and is the pager's page count, refreshed after each deletion;
	 * mPicPos is the index of the page on screen, seeded from the "picture_pos" extra.
	 */
	private int							mPicsNum, mPicPos;
	/**
	 * Static so the static close and update helpers can reach them; only one dialog of each kind
	 * is tracked at a time, and creating a new one replaces the reference.
	 */
	private static ProgressDialog		mProgressDialog, mIndetProgressDialog;
	private FacebookManager				mFacebookManager;
	private FlickrManager				mFlickrManager;
	private TwitterManager				mTwitterManager;
	private FacebookManagerProgress		mFacebookManagerProgress;
	private FlickrManagerProgress		mFlickrManagerProgress;
	private TwitterManagerProgress		mTwitterManagerProgress;
	private ProgressBar					mProgressCircle;
	private LinearLayout				mBottomBar;
	private TextView					mPicPosTv;
	private Place						mPlace;
	private DbManager					mDbManager;
	private TextView					mDateTimeTv;
	/**
	 * Passed to the Utils date and hour formatters so the date line follows Italian formatting
	 * when the device language is Italian.
	 */
	private boolean						mItalianLocale;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.slideshow_layout);

		// Compares only the language code of the default locale, ignoring case, so any Italian
		// regional locale sets the flag.
		mItalianLocale = Locale.getDefault().getLanguage().equalsIgnoreCase("it");

		mDbManager = DbManager.getInstance(getApplicationContext());
		// The database is opened before the loads below, which read the place and its pictures.
		mDbManager.openDb();

		// The id arrives as a double and defaults to -1 when the extra is missing; the same id
		// selects both the place and its pictures.
		double placeId = getIntent().getDoubleExtra("place_id", -1);
		mPlace = mDbManager.loadPlace(placeId);
		// Must be a valid index into the loaded list, because getWidgetRefs reads the picture at
		// this position immediately.
		mPicPos = getIntent().getIntExtra("picture_pos", 0);
		mPicturesList = mDbManager.loadPictures(placeId);
		mPicsNum = mPicturesList.size();

		// With no pictures the activity finishes before any widget lookup, so getWidgetRefs and
		// initViewPager never run and mPagerAdapter stays null.
		if (mPicsNum == 0)
			finish();
		else {			
			getWidgetRefs();
			initViewPager();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("Slideshow", "onStop()");		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();	
		// Each manager is released and its reference cleared so a later share builds a fresh one
		// through getInstance.
		if (mFacebookManager != null) {
			mFacebookManager.releaseFacebookManager();
			mFacebookManager = null;
		}
		if (mTwitterManager != null) {
			mTwitterManager.releaseTwitterManager();
			mTwitterManager = null;
		}
	}

	@Override
	public void onBackPressed(){
		// When the current page has its info or description overlay open, back closes both
		// overlays and keeps the activity; in every other case the activity finishes.
		if (mPagerAdapter != null) {
			PictureFragment pf = mPagerAdapter.getFragmentAtPos(mPicPos);
			if (pf != null && pf.areInfosOrDescrShowed()) {
				pf.hidePictureDescr();
				pf.hidePictureInfos();
				return;
			}
			else
				finish();
		}
		finish();
	}

	private void getWidgetRefs() {
		setTitle(mPlace.mName);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mProgressCircle = (ProgressBar) findViewById(R.id.progressCircle);
		mBottomBar = (LinearLayout) findViewById(R.id.bottomBar);
		mPicPosTv = (TextView) findViewById(R.id.picturePosTv);
		mDateTimeTv = (TextView) findViewById(R.id.dateTimeTv);
		// Builds the date line for the starting picture as its formatted shot date, a space, then
		// its formatted hour; mDateTimeTv is assigned just above because updatePictureDateTimeInfo
		// writes to it.
		updatePictureDateTimeInfo(new StringBuilder(String.valueOf(Utils.getFormattedDateFromTs(mPicturesList.get(mPicPos).mShotTs, mItalianLocale))).append(" ")
				.append(Utils.getFormattedHourFromTs(mPicturesList.get(mPicPos).mShotTs, mItalianLocale)).toString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.slideshow_actionbar_menu, menu);
		return super.onCreateOptionsMenu(menu);		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;

		switch(item.getItemId()) {

		case android.R.id.home:
			finish();
			break;

		case R.id.share:
			// Share does nothing while the current page has no registered fragment yet or while an
			// overlay is open on it.
			PictureFragment pf = mPagerAdapter.getFragmentAtPos(mPicPos);
			if (pf == null || pf.areInfosOrDescrShowed())
				break;
			// Without a network connection only a short toast is shown and the share dialog never
			// opens.
			if (Utils.haveNetworkConnection(getApplicationContext()) == false) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_no_internet), Toast.LENGTH_SHORT).show();
				break;
			}
			showShareOptionsDialog();
			break;

		case R.id.actions:
			// The popup is anchored to the view of the action bar item itself.
			View view = findViewById(R.id.actions);
			PopupMenu popupMenu = new PopupMenu(this, view);
			popupMenu.inflate(R.menu.picture_actions_actionbar_menu);
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					switch(item.getItemId()) {
					case R.id.delete:
						// The picture is captured when the menu item is tapped; the confirmation
						// dialog then passes the index on to the delete task.
						createDeleteConfirmationDialog(mPicturesList.get(mPicPos));
						break;
					case R.id.details:
						// The registry can hold no fragment for this position, so the lookup is
						// checked before use.
						if (mPagerAdapter != null && mPagerAdapter.getFragmentAtPos(mPicPos) != null)
							mPagerAdapter.getFragmentAtPos(mPicPos).showPictureInfos();
						break;
					case R.id.description:
						if (mPagerAdapter != null && mPagerAdapter.getFragmentAtPos(mPicPos) != null)
							mPagerAdapter.getFragmentAtPos(mPicPos).showPictureDescr();
						break;
					default:
						break;
					}
					return true;
				}
			});
			popupMenu.show();
			break;

		default:
			// Items not handled here go to the superclass, whose answer becomes the return value.
			retValue = super.onOptionsItemSelected(item);
			break;

		}
		return retValue;

	}

	private void initViewPager() {
		mPagerAdapter = new PicturePagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);
		// Keeps one page on each side alive; pages farther away are destroyed and, through
		// destroyItem, dropped from the registry.
		mViewPager.setOffscreenPageLimit(1);
		// The page is set before the listener is attached, so onPageSelected does not fire for the
		// starting page and the position label is written by hand below.
		mViewPager.setCurrentItem(mPicPos);
		if (mPicPosTv != null)
			mPicPosTv.setText(new StringBuilder(String.valueOf(mPicPos + 1)).append("/").append(mPicsNum).toString());
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int pos) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int pos) {
				// Keeps mPicPos matched to the visible page, so every later action works on the
				// picture being shown.
				mPicPos = pos;
				showPicturePosition();
			}		
		});

	}


	/**
	 * Shows the current picture's position in the list and its date and time.
	 */
	private void showPicturePosition() {
		// Used on each page change and after a deletion, so label and date always follow mPicPos
		// and mPicsNum.
		if (mPicPosTv != null)
			mPicPosTv.setText(new StringBuilder(String.valueOf(mPicPos + 1)).append("/").append(mPicsNum).toString());
		updatePictureDateTimeInfo(new StringBuilder(String.valueOf(Utils.getFormattedDateFromTs(mPicturesList.get(mPicPos).mShotTs, mItalianLocale))).append(" ")
				.append(Utils.getFormattedHourFromTs(mPicturesList.get(mPicPos).mShotTs, mItalianLocale)).toString());
	}


	/**
	 * Creates a PictureFragment from each picture's id and keeps the live ones in a SparseArray
	 * keyed by position, so the activity can reach the fragment on screen.
	 */
	private class PicturePagerAdapter extends FragmentStatePagerAdapter {
		private SparseArray<PictureFragment> registeredFragments = null;

		public PicturePagerAdapter(FragmentManager fm) {
			super(fm);
			registeredFragments = new SparseArray<PictureFragment>();
		}

		@Override
		public Fragment getItem(int pos) {
			// The fragment receives only the picture id, and it is registered as soon as it is
			// built.
			PictureFragment fragment = PictureFragment.newInstance(mPicturesList.get(pos).mId);
			registeredFragments.put(pos, fragment);
			return fragment;
		}		

		@Override
		public Object instantiateItem(ViewGroup container, int pos) {
			// Fragments that the pager restores after a recreation skip getItem, so they are
			// registered here too.
			PictureFragment fragment = (PictureFragment) super.instantiateItem(container, pos);
			// Both paths end here, so the registry ends up holding whatever fragment the pager
			// actually placed at this position.
			registeredFragments.put(pos, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The entry is removed before the superclass destroys the page, so getFragmentAtPos
			// never returns a destroyed fragment.
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			// The count comes from the field, so notifyDataSetChanged after a deletion picks up
			// the smaller size.
			return mPicsNum;
		}

		@Override
		public int getItemPosition(Object object) {
			// Reporting POSITION_NONE makes the pager discard and rebuild every page on
			// notifyDataSetChanged, so after a deletion each position gets a fragment for the
			// picture now at that index.
			return POSITION_NONE;
		}

		/**
		 * This returns null for any position whose fragment the pager has not created yet. Callers
		 * that may run before the page exists check for null.
		 */
		public PictureFragment getFragmentAtPos(int pos) {
			return registeredFragments.get(pos);	
		}

	} //termina la classe PicturePagerAdapter


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request codes match the launches in this class: 205 for the Facebook login, 203 for
		// Flickr and 204 for Twitter.
		super.onActivityResult(requestCode, resultCode, data);

		//caso in cui la procedura di autenticazione a Facebook si è conclusa con esito positivo
		if (requestCode == 205 && resultCode == RESULT_OK) {
			Log.d("PhotoGallery", "onActivityResult() --> autenticazione Facebook effettuata");		
			// After a successful Facebook login the current picture is uploaded, as in the direct
			// path of the share dialog; the listener is created once and reused.
			if (mFacebookManagerProgress == null)
				mFacebookManagerProgress = new FacebookManagerProgress();
			mFacebookManager = FacebookManager.getInstance(this, mFacebookManagerProgress);
			mFacebookManager.uploadPictures(new Picture[] {mPicturesList.get(mPicPos)});
		}
		//caso in cui la procedura di autenticazione a Flickr si è conclusa con esito positivo
		if (requestCode == 203) {
			if (resultCode == RESULT_OK) {				
				Log.d("Slideshow", "onActivityResult() --> autenticazione Flickr effettuata");
				String oauthToken = null, oauthVerifier = null, oauthReqTokenSecret = null;
				// On RESULT_OK the login result is expected to carry extras holding the verifier
				// and the token.
				oauthVerifier = data.getExtras().getString("oauth_verifier");
				oauthToken = data.getExtras().getString("oauth_token");
				oauthReqTokenSecret = Utils.getFlickrRequestTokenSecret(getApplicationContext());			
				// An empty stored request-token secret ends the flow here without any message.
				if (oauthReqTokenSecret.equals(""))
					return;
				
				
				// The manager is built only if none exists, for example after the activity was
				// recreated during the login.
				if (mFlickrManager == null) {
					if (mFlickrManagerProgress == null)
						mFlickrManagerProgress = new FlickrManagerProgress();
					mFlickrManager = FlickrManager.getInstance(getApplicationContext(), mFlickrManagerProgress);
				}
				// Neither this step nor accessOauthDone uploads the picture, so the user must
				// choose Flickr again to share it.
				mFlickrManager.getAccessOauth(oauthToken, oauthReqTokenSecret, oauthVerifier);
			
				
			}
			//caso in cui la procedura di autenticazione si è conclusa senza autorizzare l'app
			else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.initial_oauth_failed),
						Toast.LENGTH_SHORT).show();
			}
		}
		//caso in cui la procedura di autenticazione a Twitter si è conclusa con esito positivo
		if (requestCode == 204) {
			if (resultCode == RESULT_OK) {				
				Log.d("Slideshow", "onActivityResult() --> autenticazione Twitter effettuata");			
				// The verifier from the Twitter login result is the only value passed on to the
				// manager.
				String oauthVerifier = data.getExtras().getString("oauth_verifier");
				// mTwitterManager is assigned in the share dialog before initialOauth starts the
				// flow that leads here; a recreated instance has none and reports the failure.
				if (mTwitterManager != null)
					mTwitterManager.authoriseNewUser(oauthVerifier);
				else
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.ouath_twitter_failed_toast), Toast.LENGTH_LONG).show();
			}
			//caso in cui la procedura di autenticazione si è conclusa senza autorizzare l'app
			else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.initial_oauth_failed),
						Toast.LENGTH_SHORT).show();
			}
		}

	}



	/**
	 * Deletes one picture from the database in the background, then on success updates the list,
	 * the count and the pager, or shows a failure toast.
	 */
	private class DeletePictureTask extends AsyncTask<Picture, Void, Boolean> {

		/**
		 * The index is captured when OK is tapped, and the removal from the list uses it rather
		 * than mPicPos at completion time.
		 */
		private int			mPicPosition;

		public DeletePictureTask(int picPosition) {
			mPicPosition = picPosition;
		}

		@Override
		protected Boolean doInBackground(final Picture... picture) {
			// Only the first picture passed is deleted; DbManager's boolean result becomes the
			// task's result.
			return mDbManager.deletePicture(picture[0]);
		}

		@Override
		protected void onPostExecute(final Boolean value) {	

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (value) {
						Toast.makeText(getApplicationContext(), 
								getResources().getString(R.string.picture_delete_success), Toast.LENGTH_LONG).show();
						// The list is shrunk first so the count and the rebuilt pages reflect the
						// deletion; the picture that followed moves into the removed index.
						mPicturesList.remove(mPicPosition);
						mPicsNum = mPicturesList.size();
						if (mPagerAdapter != null)
							mPagerAdapter.notifyDataSetChanged();
						// Deleting the last remaining picture closes the slideshow, because there
						// is no page left to show.
						if (mPicsNum == 0)
							finish();
						else
							showPicturePosition();
					}
					else
						Toast.makeText(getApplicationContext(), 
								getResources().getString(R.string.picture_delete_failure), Toast.LENGTH_LONG).show();
				}	
			});

		}

	} //termina la classe DeletePictureTask

	/**
	 * The dialog cannot be dismissed by back or an outside tap, so the deletion starts only from
	 * OK.
	 */
	private void createDeleteConfirmationDialog(final Picture picture) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getResources().getString(R.string.app_name));
		alertDialogBuilder.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
		alertDialogBuilder.setMessage(getResources().getString(R.string.alert_delete_picture))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// The task takes the current position and the picture captured when the menu item
				// was tapped.
				new DeletePictureTask(mPicPos).execute(picture);
			}                   
		})
		.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();	
	}

	public void updatePictureDateTimeInfo(String dateTime) {
		mDateTimeTv.setText(dateTime);
	}


	public void showProgressCircle() {
		mProgressCircle.setVisibility(View.VISIBLE);
	}

	public void hideProgressCircle() {
		mProgressCircle.setVisibility(View.GONE);
	}


	/**
	 * A new dialog is posted only when none is showing; the check runs on the caller's thread and
	 * the creation on the UI thread, skipped if the activity is finishing.
	 */
	private void createIndetProgressDialog(final String message) {	
		if (mIndetProgressDialog == null || mIndetProgressDialog.isShowing() == false) {		
			runOnUiThread(new Runnable() {
				@Override
				public void run() {	
					if (isFinishing() == false) {
						// Indeterminate and not cancelable, as set by the true and false
						// arguments.
						mIndetProgressDialog = ProgressDialog.show(Slideshow.this, getResources().getString(R.string.app_name), message, true, false);		
						mIndetProgressDialog.show();											
					}
				}	
			});		
		}
	}

	/**
	 * The reference is cleared even when nothing was showing, so the next create call always
	 * builds a new dialog.
	 */
	private static void closeIndetProgressDialog() {
		if (mIndetProgressDialog != null && mIndetProgressDialog.isShowing())
			mIndetProgressDialog.dismiss();
		mIndetProgressDialog = null;
	}


	/**
	 * A horizontal dialog from 0 to max, where max is the total picture count reported by the
	 * upload callback; each call creates a new dialog.
	 */
	private void createProgressDialog(final String title, final int max) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing() == false) {
					mProgressDialog = new ProgressDialog(Slideshow.this);
					mProgressDialog.setProgress(0);
					mProgressDialog.setMax(max);
					mProgressDialog.setTitle(getResources().getString(R.string.app_name));
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage(title);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mProgressDialog.setIcon(R.drawable.ic_launcher);
					mProgressDialog.show();
				}
			}
		});
	}

	/**
	 * Updates are dropped while no dialog is showing, for example before the posted creation has
	 * run.
	 */
	private static void updateProgressDialog(final int value) {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.setProgress(value);
	}

	private static void closeProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing())						
			mProgressDialog.dismiss();
		mProgressDialog = null;
	}


	/**
	 * Turns FacebookManager upload callbacks into the horizontal progress dialog and a result
	 * toast; the status and image-share callbacks do nothing here.
	 */
	private class FacebookManagerProgress implements FacebookManager.FacebookManagerListener {

		@Override
		public void uploadPicturesStart(int totNum) {
			createProgressDialog(getResources().getString(R.string.uploading_pictures_label), totNum);
		}

		@Override
		public void uploadedPicture(final int currentNum) {
			updateProgressDialog(currentNum);
		}

		@Override
		public void uploadPicturesEnd(final int[] result) {
			// The dialog is closed before the result toast is posted to the UI thread.
			closeProgressDialog();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String resultMessage = null;
					// result[0] is the total and result[1] the count shown as uploaded: {3, 2}
					// shows "2/3" with the plural text, {1, 1} shows "1/1" with the singular text,
					// and a total of zero or less shows nothing.
					if (result[0] > 1) {
						resultMessage = new StringBuilder(String.valueOf(result[1])).append("/").append(result[0]).append(" ")
								.append(getResources().getString(R.string.pictures_uploaded_toast)).toString();
						Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_LONG).show();
					}
					else if (result[0] == 1) {
						resultMessage = new StringBuilder(String.valueOf(result[1])).append("/").append(result[0]).append(" ")
								.append(getResources().getString(R.string.picture_uploaded_toast)).toString();
						Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		@Override
		public void updateStatusStart() {
		}

		@Override
		public void updateStatusEnd(boolean success) {
		}

		@Override
		public void shareImageStart() {

		}

		@Override
		public void shareImageEnd(boolean success) {

		}


	} //termina la classe FacebookManagerProgress


	/**
	 * Reports each Twitter OAuth step through logs, toasts and the waiting dialog, and reports
	 * uploads through the horizontal dialog.
	 */
	private class TwitterManagerProgress implements TwitterManager.TwitterManagerListener {
		
		@Override
		public void initialOauthStart() {
			Log.d("TwitterManagerProgress", "initialOauthStart() ");
		}

		@Override
		public void initialOauthDone(final String oauthUrl) {
			Log.d("TwitterManagerProgress", "initialOauthDone() ");
			Intent intent = new Intent(Slideshow.this, TwitterLogin.class);
			intent.putExtra("auth_url", oauthUrl);
			// The login activity gets the authorization URL, and its result returns to
			// onActivityResult under 204.
			startActivityForResult(intent, 204);
		}

		@Override
		public void initualOuathFailed(String error) {
			Log.d("TwitterManagerProgress", "initualOuathFailed() ");
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.initial_oauth_failed),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void accessOauthStart() {
			Log.d("TwitterManagerProgress", "accessOauthStart() ");
			// The waiting dialog opened here is closed by both accessOauthDone and
			// accessOauthFailed.
			createIndetProgressDialog(getResources().getString(R.string.oauth_twitter_label));
		}

		@Override
		public void accessOauthDone() {
			Log.d("TwitterManagerProgress", "accessOauthDone() ");
			closeIndetProgressDialog();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.ouath_twitter_done_toast),
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void accessOauthFailed() {
			Log.d("TwitterManagerProgress", "accessOauthFailed() ");
			closeIndetProgressDialog();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.ouath_twitter_failed_toast),
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void uploadPicturesStart(int totNum) {
			createProgressDialog(getResources().getString(R.string.uploading_pictures_label), totNum);
		}

		@Override
		public void uploadedPicture(int currentNum) {
			updateProgressDialog(currentNum);
		}

		@Override
		public void uploadPicturesEnd(final int[] result) {
			closeProgressDialog();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String resultMessage = null;
					// Same result format as the Facebook listener: uploaded over total, with
					// plural or singular text.
					if (result[0] > 1) {
						resultMessage = new StringBuilder(String.valueOf(result[1])).append("/").append(result[0]).append(" ")
								.append(getResources().getString(R.string.pictures_uploaded_toast)).toString();
						Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_LONG).show();
					}
					else if (result[0] == 1) {
						resultMessage = new StringBuilder(String.valueOf(result[1])).append("/").append(result[0]).append(" ")
								.append(getResources().getString(R.string.picture_uploaded_toast)).toString();
						Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_LONG).show();
					}
				}
			});

		}

		@Override
		public void updateStatusStart() {

		}

		@Override
		public void updateStatusEnd(boolean success) {

		}

		@Override
		public void shareMapScreenshotStart() {

		}

		@Override
		public void shareMapScreenshotEnd(boolean success) {

		}
	}


	/**
	 * Drives the Flickr OAuth steps and uploads: a waiting dialog during each OAuth step, then the
	 * login activity, then the result toasts.
	 */
	private class FlickrManagerProgress implements FlickrManager.FlickrManagerListener {
		
		@Override
		public void initialOauthStart() {
			Log.d("FlickrManagerProgress", "initialOauthStart()");
			createIndetProgressDialog(getResources().getString(R.string.oauth_flickr_label));		
		}

		@Override
		public void initialOauthDone(final String url) {
			Log.d("FlickrManagerProgress", "initialOauthDone()--> oauthUrl: " + url);
			// The waiting dialog is closed before the login activity opens, and that activity's
			// result returns under 203.
			closeIndetProgressDialog();
			Intent flickrLoginIntent = new Intent(Slideshow.this, FlickrLogin.class);
			flickrLoginIntent.putExtra("auth_url", url);
			startActivityForResult(flickrLoginIntent, 203);
		}

		@Override
		public void initualOuathFailed(String error) {
			Log.d("FlickrManagerProgress", "initialOauthDone()--> error: " + error);
			// Unlike the Twitter listener, an initial OAuth failure only closes the dialog and
			// shows no toast.
			closeIndetProgressDialog();

		}

		@Override
		public void accessOauthStart() {
			Log.d("FlickrManagerProgress", "accessOauthStart()");
			createIndetProgressDialog(getResources().getString(R.string.oauth_flickr_label));
		}

		@Override
		public void accessOauthDone() {
			Log.d("FlickrManagerProgress", "accessOauthDone()");
			closeIndetProgressDialog();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.ouath_flickr_done_toast),
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void accessOauthFailed() {
			Log.d("FlickrManagerProgress", "accessOauthFailed()");
			closeIndetProgressDialog();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.ouath_flickr_failed_toast),
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void uploadPicturesStart(int totNum) {
			createProgressDialog(getResources().getString(R.string.uploading_pictures_label), totNum);
		}

		@Override
		public void uploadedPicture(final int currentNum) {
			updateProgressDialog(currentNum);
		}

		@Override
		public void uploadPicturesEnd(final int[] result) {
			closeProgressDialog();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String resultMessage = null;
					if (result[0] > 1) {
						resultMessage = new StringBuilder(String.valueOf(result[1])).append("/").append(result[0]).append(" ")
								.append(getResources().getString(R.string.pictures_uploaded_toast)).toString();
						Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_LONG).show();
					}
					else if (result[0] == 1) {
						resultMessage = new StringBuilder(String.valueOf(result[1])).append("/").append(result[0]).append(" ")
								.append(getResources().getString(R.string.picture_uploaded_toast)).toString();
						Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_LONG).show();
					}
				}
			});
		}

	}

	


	/**
	 * The switch maps the items of R.array.share_options_2 by index: 0 Facebook, 1 Twitter, 2
	 * Flickr, 3 email; the array order must match these cases.
	 */
	private void showShareOptionsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.share_label);
		builder.setItems(R.array.share_options_2, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch(item) {
				
				case 0: {
					// An open Facebook session uploads at once; otherwise FacebookLogin opens, and
					// the upload follows in onActivityResult under 205.
					Session session = Session.getActiveSession();
					//caso in cui la sessione esiste ed è attiva
					if (session != null && session.isOpened()) {
						Log.d("PhotoGallery","onContextItemSelected() --> autenticazione Facebook già effettuata e sessione attiva");
						if (mFacebookManagerProgress == null)
							mFacebookManagerProgress = new FacebookManagerProgress();
						mFacebookManager = FacebookManager.getInstance(Slideshow.this, mFacebookManagerProgress);
						mFacebookManager.uploadPictures(new Picture[] {mPicturesList.get(mPicPos)});
					}
					else
						startActivityForResult(new Intent(Slideshow.this, FacebookLogin.class), 205);
				}
				break;
				
				case 1:
					if (mTwitterManagerProgress == null)
						mTwitterManagerProgress = new TwitterManagerProgress();
					// The manager is stored before initialOauth, so onActivityResult can pass it
					// the verifier when the login returns.
					mTwitterManager = TwitterManager.getInstance(getApplicationContext(), mTwitterManagerProgress);
					AccessToken twitterAccessToken = Utils.getTwitterOAuthAccessToken(getApplicationContext());				
					//caso in cui è disponibile l'access token
					if (twitterAccessToken != null && twitterAccessToken.getToken().equals("") == false) {
						Log.d("Slideshow","onContextItemSelected()--> access token DISPONIBILE, posso interagire con i contenuti protetti di Twitter");
						mTwitterManager.uploadPictures(new Picture[] {mPicturesList.get(mPicPos)});
					}
					else {
						Log.d("Slideshow","onContextItemSelected()--> access token non disponibile, avvio la procedura di richiesta");
						mTwitterManager.initialOauth();
					}
					
					break;
					
				case 2:
					if (mFlickrManagerProgress == null)
						mFlickrManagerProgress = new FlickrManagerProgress();
					mFlickrManager = FlickrManager.getInstance(getApplicationContext(), mFlickrManagerProgress);
					OAuth flickrOauth = Utils.getFlickrOAuthAccessToken(getApplicationContext());					
					//caso in cui è disponibile l'access token
					if (flickrOauth != null && flickrOauth.getUser() != null) {
						Log.d("PhotoGallery","onContextItemSelected()--> access token DISPONIBILE, posso interagire con i contenuti protetti di Flickr");
						mFlickrManager.uploadPictures(new Picture[] {mPicturesList.get(mPicPos)});
					}
					else {
						Log.d("PhotoGallery","onContextItemSelected()--> access token non disponibile, avvio la procedura di richiesta");
						mFlickrManager.initialOauth();
					}
						
					break;
					
				case 3:
					// The picture is decoded within 960 by 720 and recompressed as JPEG at quality
					// 75; the bitmap is recycled once the bytes are taken.
					Bitmap bitmap = Utils.decodeSampledBitmapFromPath(mPicturesList.get(mPicPos).getPicPath(), 960, 720);
					if (bitmap != null) {		
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);																		
						bitmap.recycle();				
						byte[] datas = baos.toByteArray();
						File pictureToEmail = null;
						try {
							// The file is written under the picture's own filename in the Utils
							// temp directory; a write error shows a toast and leaves the switch
							// without sending.
							pictureToEmail = new File(Utils.getTempDir(), mPicturesList.get(mPicPos).mFilename);
							FileOutputStream fos = new FileOutputStream(pictureToEmail);
							try {
								fos.write(datas);
								fos.flush();
							} finally {
								// The stream is closed in finally even when the write throws, and
								// the exception then reaches the catch above.
								fos.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_error_toast), Toast.LENGTH_SHORT).show();
							break;
						}
						// Sends the temp file as an attachment through a chooser, with a fixed
						// subject and body and read permission on the file Uri.
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("image/jpg");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[Smart Travel Notes] ");
						sendIntent.putExtra(Intent.EXTRA_TEXT, "From Smart Travel Notes");
						sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pictureToEmail));		
						sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(Intent.createChooser(sendIntent, "Send mail..."));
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

}
