/*
 * Shows one travel's recorded track, one day at a time, on two pager pages: a map page with speed,
 * distance and altitude labels, and a details page. onCreate loads the travel by id from the
 * database, fills the action-bar day list with today's date preselected, and adds an ad view
 * unless ad removal was purchased. While the activity is resumed, a broadcast receiver takes
 * location updates and refreshes the statistics labels. The share menu leads to dialogs that post
 * a map screenshot to Facebook or Twitter or attach it to an email. When a login is needed first,
 * the path and message wait in mFullpath and mMsg until onActivityResult or the Twitter listener
 * completes the login.
 */
package smart.travel.notes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import smart.travel.notes.fragments.TrackDetailsFragment;
import smart.travel.notes.fragments.TrackMapFragment;
import smart.travel.notes.model.Day;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Travel;
import smart.travel.notes.share.FacebookLogin;
import smart.travel.notes.share.FacebookManager;
import smart.travel.notes.share.TwitterLogin;
import smart.travel.notes.share.TwitterManager;
import smart.travel.notes.utils.SwipeDisabledViewPager;
import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

import twitter4j.auth.AccessToken;

/**
 * Activity whose state is keyed by mCurrentPageIndex (which pager page is shown) and
 * mCurrentDayIndex (position in mDaysList); the day list, the menu icon, the statistics labels and
 * the share options all read these two indices.
 */
public class Track extends ActionBarActivity {
	private int mCurrentPageIndex, mCurrentDayIndex;	// indici della tab (mappa o statistiche) e del giorno correntemente visualizzati
	private DbManager mDbManager;
	private Travel mTravel;
	private SwipeDisabledViewPager mViewPager;
	private List<Day> mDaysList;
	private boolean mItalianLocale;
	private ProgressDialog mIndetProgressDialog;
	private FacebookManager mFacebookManager;
	private FacebookManagerProgress mFacebookManagerProgress;
	private TwitterManager mTwitterManager;
	private TwitterManagerProgress mTwitterManagerProgress;
	/**
	 * Set only when a login must happen before posting; read back after the login returns to
	 * resume the pending share.
	 */
	private String mFullpath, mMsg;	// dati della condivisione (usati in onActivityResult)
	private String mAslStr;	// stringa che indica il fatto che l'altitudine è "sul livello del mare" (ASL)
	private Button mMapTypeBtn;
	private TextView mSpeedTv, mDistanceTv, mAltitudeTv;
	private AdView mAdView;
	
	// costanti
	private final int SHOW_MAP_FRAGMENT = 0;
	private final int SHOW_DETAILS_FRAGMENT = 1;
	/**
	 * Request tags handed to the map page's screen capture to say where the screenshot should go.
	 */
	private final int SHARE_ON_FACEBOOK = 10;
	private final int SHARE_ON_TWITTER = 11;
	private final int SEND_EMAIL = 12;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_layout);
		// initialize database
		mDbManager = DbManager.getInstance(getApplicationContext());
		mDbManager.openDb();
		// get the travel from its id
		Intent intent = getIntent();
		// The id travels as a double extra; when it is absent the default -1 is looked up, and a
		// null travel ends the activity before any widget is set up.
		double travelId = intent.getDoubleExtra("travel_id", -1);
		mTravel = mDbManager.loadTravel(travelId);
		
		if (mTravel == null) {
			finish();
		} else {
			String language = Locale.getDefault().getLanguage();
			// Only used to choose the Italian or default short-date format for the day list.
			mItalianLocale = language.equalsIgnoreCase(Locale.ITALIAN.getLanguage()) ? true : false;
			mAslStr = getResources().getString(R.string.above_sea_level_label);
			mCurrentDayIndex = 0;
			mCurrentPageIndex = 0;
			
			// Order matters: getWidgetRefs sets mViewPager and the action bar mode before
			// initViewPager and prepareDaysList use them, and prepareDaysList may itself finish
			// the activity when no days exist.
			getWidgetRefs();
			initViewPager();
			prepareDaysList();
			
			// load the ad view
			boolean purchasedRemoveAds = mDbManager.getPurchasedItemStatusByProductID("remove_ads");
			// The ad view is created only when the purchase record for "remove_ads" is false, so
			// mAdView stays null otherwise and every lifecycle call checks for null.
			if (!purchasedRemoveAds) {
				mAdView = Utils.createAdView(this);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mAdView != null) mAdView.resume();
		// register to location broadcast receiver
        registerReceiver(mGpsServiceReceiver, new IntentFilter("smart.travel.notes.NEW_LOCATION_AVAILABLE"));
        // register to time broadcast receiver
        registerReceiver(mGpsServiceReceiver, new IntentFilter("smart.travel.notes.TIME_FROM_REC_PRESSED"));
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		// deregister receiver (to avoid IntentReceiver leaked)
        unregisterReceiver(mGpsServiceReceiver);
		if (mAdView != null) mAdView.pause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
    public void onDestroy() {
		// The ad view is destroyed before super.onDestroy tears down the window that holds it.
		if (mAdView != null) mAdView.destroy();
        super.onDestroy();
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem changeViewItem = menu.findItem(R.id.changeView);
		// The icon shows the page the button will switch to: graph while on the map, map while on
		// the details page.
		switch(mCurrentPageIndex) {
			// if the current fragment is the map one...
			case SHOW_MAP_FRAGMENT:
				changeViewItem.setIcon(R.drawable.graph);
				break;
			// if the current fragment is the details one...
			case SHOW_DETAILS_FRAGMENT:
				changeViewItem.setIcon(R.drawable.map);
				break;
		}
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.track_actionbar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	        	handled = true;
	        	break;
	        case R.id.help:
				Intent intent = new Intent(this, AppGuideWebView.class);
				intent.putExtra("url", getResources().getString(R.string.help_track_url));
				startActivity(intent);
				handled = true;
				break;
        	case R.id.share:
        		// Sharing needs a network connection; without one only a toast is shown and no
        		// dialog opens.
        		if (!Utils.haveNetworkConnection(getApplicationContext())) {
					Toast.makeText(this, getResources().getString(R.string.alert_no_internet), Toast.LENGTH_SHORT).show();
				} else {
        			showShareOptionsDialog();
				}
    			handled = true;
        		break;
        	case R.id.changeView:
        		changeView(item);
    			handled = true;
    			break;
        }
        // Unhandled items fall through to the superclass.
        return handled ? true : super.onOptionsItemSelected(item);
    }
	
	/** Method that gets references to used widgets */
	private void getWidgetRefs() {
		setTitle(getResources().getString(R.string.track_label));
		ActionBar actionbar = getSupportActionBar();
		actionbar.setHomeButtonEnabled(true);
        // List navigation puts the day spinner in the action bar in place of the title, which is
        // why the title display is turned off.
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST); 
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setIcon(R.drawable.back);

		mViewPager = (SwipeDisabledViewPager) findViewById(R.id.pager);
		mSpeedTv = (TextView) findViewById(R.id.speedTv);
		mDistanceTv = (TextView) findViewById(R.id.distanceTv);
		mAltitudeTv = (TextView) findViewById(R.id.altitudeTv);
		mMapTypeBtn = (Button) findViewById(R.id.mapTypeBtn);
		
		// All three labels share one listener, which tells them apart by view id.
		mSpeedTv.setOnClickListener(mStatTvListener);
		mDistanceTv.setOnClickListener(mStatTvListener);
		mAltitudeTv.setOnClickListener(mStatTvListener);
	}
	
	/**
	 * Method that populates the array of days for the days navigation.
	 * It loads the days from database and shows them to users as formatted short dates
	 */
	private void prepareDaysList() {
		// if the days list is already populated, reset it
		if (mDaysList != null) {
			// The old list is cleared and dropped so a repeated call starts from a fresh database
			// load.
			mDaysList.clear();
			mDaysList = null;
		}
		// initialize days list
		mDaysList = mDbManager.loadDays(mTravel.mId);
		// With no days loaded the screen has nothing to show, so a toast is shown and the activity
		// finishes.
		if ((mDaysList != null) && (mDaysList.size() != 0)) {
			ActionBar actionbar = getSupportActionBar();
			// load all available days and their array size
			String[] daysArray = new String[mDaysList.size()];
			// Entry i in the spinner is the date of mDaysList.get(i), so a spinner position is
			// directly a list index.
			for (int i = 0; i < mDaysList.size(); i++) {
				String dayNumber = Utils.getFormattedShortDate(mDaysList.get(i).mDate, getApplicationContext(), mItalianLocale);
				daysArray[i] = dayNumber;
			}
			
			ArrayAdapter<String> daysNavAdapter = new ArrayAdapter<String>(getBaseContext(), 
 				android.R.layout.simple_spinner_dropdown_item, daysArray);

			// attach the days adapter to the ActionBar navigation list
			actionbar.setListNavigationCallbacks(daysNavAdapter, mOnNavListener);
			
			// current Calendar get
			Calendar todayCal = Calendar.getInstance(Locale.getDefault());	// default locale
			// Calendar.MONTH counts from 0, so the comparison below holds only if each Day's mDate
			// stores day, month and year in that order with the same month numbering.
			int todayDay = todayCal.get(Calendar.DAY_OF_MONTH);
			int todayMonth = todayCal.get(Calendar.MONTH);
			int todayYear = todayCal.get(Calendar.YEAR);
			int[] today = {todayDay, todayMonth, todayYear};
			
			// initialize searching for the current day
			int i = 0;
			boolean todayFound = false;
			// while we didn't iterate through all the available days and the current one hasn't been found yet...
			while (i < mDaysList.size() && !todayFound) {
				// The search advances mCurrentDayIndex together with i and relies on it being 0 on
				// entry, as onCreate sets it. Example: three days with today second gives i=1 and
				// index 1. With no match, the index would end at 3 and is reset to 0 below.
				int[] dayDate = mDaysList.get(mCurrentDayIndex).mDate;
				if (today[0] == dayDate[0] && today[1] == dayDate[1] && today[2] == dayDate[2]) {
					// found!
					todayFound = true;
				} else {
					i++;
					mCurrentDayIndex++;
				}
			}
			
			// if today hasn't been found, set current day to day 1
			if (!todayFound) mCurrentDayIndex = 0;
			
			// Selecting the item also updates mCurrentDayIndex through mOnNavListener.
			actionbar.setSelectedNavigationItem(mCurrentDayIndex);

			// the selection of previous list will automatically call onNavigationItemSelected()
			// update fragments
			updateFragmentTrack();
			
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.days_not_loaded_error), Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	private void initViewPager() {
		// A limit of 1 keeps the neighbouring page alive; with only two pages both stay in memory.
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.setCurrentItem(mCurrentPageIndex);
	}
	
	private void changeView(MenuItem item) {
		// Toggles between the two pages and keeps the statistics labels and the map-type button
		// visible only on the map page.
		switch(mCurrentPageIndex) {
			// if the current fragment is the map one...
			case SHOW_MAP_FRAGMENT:
				showTrackStatistics(false);
				mCurrentPageIndex = SHOW_DETAILS_FRAGMENT;
				item.setIcon(R.drawable.map);
				if (mMapTypeBtn != null) mMapTypeBtn.setVisibility(Button.GONE);
				break;
			// if the current fragment is the details one...
			case SHOW_DETAILS_FRAGMENT:
				showTrackStatistics(true);
				mCurrentPageIndex = SHOW_MAP_FRAGMENT;
				item.setIcon(R.drawable.graph);
				if (mMapTypeBtn != null) mMapTypeBtn.setVisibility(Button.VISIBLE);
				break;
		}
		// The pager moves only here, because of the menu action, after the index has been updated.
		mViewPager.setCurrentItem(mCurrentPageIndex);
		updateFragmentTrack();
	}
	
	private void showTrackStatistics(boolean show) {
		if (show) {
			mSpeedTv.setVisibility(TextView.VISIBLE);
			mAltitudeTv.setVisibility(TextView.VISIBLE);
			mDistanceTv.setVisibility(TextView.VISIBLE);
		} else {
			mSpeedTv.setVisibility(TextView.GONE);
			mAltitudeTv.setVisibility(TextView.GONE);
			mDistanceTv.setVisibility(TextView.GONE);
		}
	}
	
	private void updateFragmentTrack() {
		if (mCurrentPageIndex == SHOW_MAP_FRAGMENT) {
			TrackMapFragment fragment = null;
			if (fragment != null) fragment.loadTrack(mTravel.mId);
		} else if (mCurrentPageIndex == SHOW_DETAILS_FRAGMENT) {
			TrackDetailsFragment fragment = null;
			if (fragment != null) fragment.loadTrack(mTravel.mId);
		}
	}
	
	private void updateFragmentLocation() {
		if (mCurrentPageIndex == SHOW_MAP_FRAGMENT) {
			TrackMapFragment fragment = null;
			if (fragment != null) fragment.drawSegment();
		} else if (mCurrentPageIndex == SHOW_DETAILS_FRAGMENT) {
			TrackDetailsFragment fragment = null;
			if (fragment != null) fragment.updateGraph();
		}
	}
	
	/**
	 * Statistics come only from the map page; on the details page null is returned, and
	 * updateTrackStatistics then leaves the labels unchanged.
	 */
	private double[] getTrackStatisticsFromFragment() {
		if (mCurrentPageIndex == SHOW_MAP_FRAGMENT) {
			TrackMapFragment fragment = null;
			if (fragment != null) return fragment.getTrackStatistics();
		}
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 205 is the request used when FacebookLogin is started from shareTrackMapOnFacebook; on
		// success the share saved in mFullpath and mMsg is posted.
		if (requestCode == 205 && resultCode == RESULT_OK){
			// the user is authenticated
			Log.d("Track", "onActivityResult() --> autenticazione Facebook effettuata");
			if (mFacebookManagerProgress == null) mFacebookManagerProgress = new FacebookManagerProgress();
			mFacebookManager = FacebookManager.getInstance(this, mFacebookManagerProgress);
			mFacebookManager.shareImageOnWall(mFullpath, mMsg);
	    }
		// richiamata per gestire la RE-AUTENTICAZIONE di Facebook
		if (requestCode == 207){
			// The result is passed on to the active Facebook Session so that it can finish the
			// renewed login.
			Log.d("Track", "onActivityResult() --> RE-autenticazione Facebook effettuata");
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	    }
		// intent result from OAuth Twitter authentication
	    if (requestCode == 204){
	    	// 204 comes from TwitterLogin started in initialOauthDone; the verifier goes to
	    	// authoriseNewUser, and the listener's accessOauthDone then uploads the saved
	    	// mFullpath and mMsg.
	    	if (resultCode == RESULT_OK) {
	    		Log.d("Track", "onActivityResult() --> autenticazione Twitter effettuata");
				String oauthVerifier = data.getExtras().getString("oauth_verifier"); 
				if (mTwitterManager != null)
					mTwitterManager.authoriseNewUser(oauthVerifier);
				else
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.ouath_twitter_failed_toast), Toast.LENGTH_LONG).show();
				
			} else {
				if (resultCode == RESULT_CANCELED) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.initial_oauth_failed), Toast.LENGTH_SHORT).show();
				}
			}
	    }
	}
	
	/**
	 * values holds speed at index 0, distance at index 1 and altitude at index 2, so a non-empty
	 * array is expected to have at least three entries.
	 */
	public void updateTrackStatistics(double[] values) {
	    if (values != null && values.length != 0) {
			// aggiorna la velocita', la distanza e l'altitudine della posizione corrente
	    	if (values[1] != 0.0) {
	    		// Converts to kilometres with one decimal. Example: 12345.6 is truncated to 12345,
	    		// then 123.45, which rounds to 123, shown as 12.3 km.
	    		distanceInt = (int) (values[1]);
	    		distance = (distanceInt / 100.0);
	    		distanceInt = Math.round((float)distance);
	    		distance = (distanceInt / 10.0);
	    		mDistanceTv.setText(distance + " km");
	    	} else {
	    		// A zero distance is printed as it is, which gives "0.0 km".
	    		mDistanceTv.setText(values[1] + " km");
	    	}
	    	
	    	if (values[0] != 0.0) {
	    		// Multiplies by 3.6 and keeps two decimals. Example: 1.234 gives 4.4424, then
	    		// 444.24, which rounds to 444, shown as 4.44 km/h.
	    		speed =  (values[0] * 3.6);
	    		speed *= 100;
	    		speedInt = (int) (Math.round((float)speed));
	    		speed = ((double)(speedInt / 100.0));
	    		mSpeedTv.setText(speed + " km/h");
	    	} else {
	    		mSpeedTv.setText(values[0] + " km/h");
	    	}
	    	
	    	// Altitude is truncated to whole metres, and the above-sea-level label is appended.
	    	mAltitudeTv.setText((int)values[2] + "m " + mAslStr);
	    }
	}
	
	/**
	 * Builds the Facebook share dialog: a message box with a character counter, a preview of the
	 * screenshot, and buttons that post the screenshot or close the dialog.
	 */
	public void shareMapScreenshotOnFacebookDialog(final String filename) {
		final Dialog dialog = new Dialog(Track.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_share_map_screenshot_facebook);
		final EditText msgEt = (EditText) dialog.findViewById(R.id.msgEt);
		final TextView remCharsTv = (TextView) dialog.findViewById(R.id.remCharsTv);
		// caratteri a disposizione per PostStatus su Facebook
		int max = 240;
		// The counter is only displayed against 240; the text itself is not cut, so the count can
		// fall below zero.
		remCharsTv.setText(max + " " + getResources().getString(R.string.remaining_chars));
		msgEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				remCharsTv.setText((240 - s.length()) + " " + getResources().getString(R.string.remaining_chars));
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		
		Button shareBtn = (Button) dialog.findViewById(R.id.shareBtn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);
		final ImageView screenshotIv = (ImageView) dialog.findViewById(R.id.screenshotIv);
		
		// The preview is decoded in the pre-draw pass, when the ImageView's measured size is
		// known, so the bitmap can be sampled to fit it; the listener removes itself so this
		// happens only once.
		screenshotIv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
            	screenshotIv.getViewTreeObserver().removeOnPreDrawListener(this);
                Bitmap bitmap = Utils.decodeSampledBitmapFromPath(filename, screenshotIv.getMeasuredWidth(), screenshotIv.getMeasuredHeight());
                screenshotIv.setImageBitmap(bitmap);
                return true;
            }
        });
		
		shareBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				String msg = msgEt.getText().toString();
				// The dialog closes right after the share starts; the result is reported later
				// through the progress listeners.
				shareTrackMapOnFacebook(filename, msg);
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
	
	/**
	 * Same flow as the Facebook dialog and the same layout, but the counter starts from 100 and
	 * Share sends to Twitter.
	 */
	public void shareMapScreenshotOnTwitterDialog(final String filename) {
		final Dialog dialog = new Dialog(Track.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_share_map_screenshot_facebook);
		final EditText msgEt = (EditText) dialog.findViewById(R.id.msgEt);
		final TextView remCharsTv = (TextView) dialog.findViewById(R.id.remCharsTv);
		// caratteri a disposizione per PostStatus su Twitter
		int max = 100;
		remCharsTv.setText(max + " " + getResources().getString(R.string.remaining_chars));
		
		msgEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				remCharsTv.setText((100 - s.length()) + " " + getResources().getString(R.string.remaining_chars));
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		Button shareBtn = (Button) dialog.findViewById(R.id.shareBtn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);
		final ImageView screenshotIv = (ImageView) dialog.findViewById(R.id.screenshotIv);
		
		screenshotIv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
            	screenshotIv.getViewTreeObserver().removeOnPreDrawListener(this);
                Bitmap bitmap = Utils.decodeSampledBitmapFromPath(filename, screenshotIv.getMeasuredWidth(), screenshotIv.getMeasuredHeight());
                screenshotIv.setImageBitmap(bitmap);
                return true;
            }
        });
		
		shareBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				String msg = msgEt.getText().toString();
				shareTrackMapOnTwitter(filename, msg);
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
	
	/**
	 * Same dialog again, with a counter from 240; Share hands the screenshot and message to an
	 * email chooser.
	 */
	public void sendEmailDialog(final String filename) {
		final Dialog dialog = new Dialog(Track.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_share_map_screenshot_facebook);
		final EditText msgEt = (EditText) dialog.findViewById(R.id.msgEt);
		final TextView remCharsTv = (TextView) dialog.findViewById(R.id.remCharsTv);
		// caratteri a disposizione per sendEmail
		int max = 240;
		remCharsTv.setText(max + " " + getResources().getString(R.string.remaining_chars));
		msgEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				remCharsTv.setText((240 - s.length()) + " " + getResources().getString(R.string.remaining_chars));
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		
		Button shareBtn = (Button) dialog.findViewById(R.id.shareBtn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);
		final ImageView screenshotIv = (ImageView) dialog.findViewById(R.id.screenshotIv);
		
		screenshotIv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
            	screenshotIv.getViewTreeObserver().removeOnPreDrawListener(this);
                Bitmap bitmap = Utils.decodeSampledBitmapFromPath(filename, screenshotIv.getMeasuredWidth(), screenshotIv.getMeasuredHeight());
                screenshotIv.setImageBitmap(bitmap);
                return true;
            }
        });
		
		shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = msgEt.getText().toString();
				sendTrackMapViaEmail(filename, msg);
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
	
	private void sendTrackMapViaEmail(String fullpath, String message) {
		Uri picUri = null;
		// The screenshot is decoded at a size sampled against 960x720 and recompressed as JPEG at
		// quality 75 to keep the attachment small.
		Bitmap bitmap = Utils.decodeSampledBitmapFromPath(fullpath, 960, 720);
		if (bitmap != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
			bitmap.recycle();
			bitmap = null;
			final byte[] pictureData = baos.toByteArray();
			try {
				// overwrite the image file with the compressed one
				File tempFile = new File(fullpath);
				// The compressed bytes replace the original file, so the same path now holds the
				// smaller image.
				FileOutputStream fos = new FileOutputStream(tempFile);
				try {
					fos.write(pictureData);
					fos.flush();
				} finally {
					fos.close();
				}
				picUri = Uri.fromFile(tempFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The chooser opens even when decoding or writing failed; picUri is then null and the mail
		// carries no attachment.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("image/jpg");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Smart Travel Notes] ");
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);
		emailIntent.putExtra(Intent.EXTRA_STREAM, picUri);
		// Read permission lets the chosen mail app open the file URI; the new-task flag is added
		// as well.
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	
	/**
	 * With an open Facebook session the image is posted at once; otherwise the share is saved and
	 * FacebookLogin runs under request 205, to be resumed in onActivityResult.
	 */
	private void shareTrackMapOnFacebook(String fullpath, String message) {
		Session currentSession = Session.getActiveSession();
		if (currentSession != null && currentSession.isOpened()) {
			// ho effettuato già l'autenticazione ed ho la sessione aperta
			Log.d("TravelControlPanel", "shareTrackMapOnFacebook()--> autenticazione Facebook gi\u00e0 effettuata e sessione attiva");
			if (mFacebookManagerProgress == null) mFacebookManagerProgress = new FacebookManagerProgress();
			mFacebookManager = FacebookManager.getInstance(this, mFacebookManagerProgress);
			mFacebookManager.shareImageOnWall(fullpath, message);
		} else {
			mFullpath = fullpath;
			mMsg = message;
			Log.d("Track", "shareTrackMapOnFacebook()--> avvio FacebookLogin");
			startActivityForResult(new Intent(this, FacebookLogin.class), 205);
		}
	}
	
	private void shareTrackMapOnTwitter(String fullpath, String message) {
		// One progress listener is created lazily and reused for every Twitter share.
		if (mTwitterManagerProgress == null) mTwitterManagerProgress = new TwitterManagerProgress();
		// initialize the TwitterManager instance
		mTwitterManager = TwitterManager.getInstance(getApplicationContext(), mTwitterManagerProgress);
		// if not already authenticated, login to twitter to receive an OAuthAccessToken
		AccessToken oauthAccessToken = Utils.getTwitterOAuthAccessToken(getApplicationContext());
		// A stored token with an empty string counts as not logged in.
		if (oauthAccessToken != null && !oauthAccessToken.getToken().equals("")) {
			// access token disponibile: posso utilizzare i contenuti protetti di Twitter
			Log.d("TravelControlPanel", "onContextItemSelected()--> access token DISPONIBILE, posso interagire con i contenuti protetti di Twitter");
			mTwitterManager.uploadMapScreenshot(fullpath, message);
		} else {
			// access token non disponibile: avvio la procedure di ottenimento dell'OAuth access token procedendo all'autenticazione
			Log.d("Track", "shareTrackMapOnTwitter()--> access token non disponibile, avvio la procedura di richiesta");
			// Starts the OAuth exchange; the saved path and message are used later in
			// accessOauthDone.
			mTwitterManager.initialOauth();
			mFullpath = fullpath;
			mMsg = message;
		}
	}
	
	/**
	 * Class that implements the TwitterManagerListener interface in order to update the UI.
	 */
	private class TwitterManagerProgress implements TwitterManager.TwitterManagerListener {
		@Override
		public void initialOauthStart() {
		}
		/**
		 * Opens the returned authorisation URL in TwitterLogin under request 204, so the verifier
		 * comes back through onActivityResult.
		 */
		@Override
		public void initialOauthDone(final String oauthUrl) {
			// dopo il completamento della richiesta dei tokens posso effettuare il redirect alla given URL per permettere all'utente di effettuare l'autenticazione
			Log.d("TwitterManagerProgress", "initialOauthDone() ");
			Intent intent = new Intent(Track.this, TwitterLogin.class);
	        intent.putExtra("auth_url", oauthUrl);
	        startActivityForResult(intent, 204);
		}
		/**
		 * Richiamata in caso di errori nella connessione a Twitter 
		 */
		@Override
		public void initualOuathFailed(String error) {
			// A failure to start OAuth only shows a toast; the saved share is not retried.
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.initial_oauth_failed), Toast.LENGTH_SHORT).show();
		}
        
		/**
		 * Keeps a progress dialog up while the access token is obtained.
		 */
		@Override
		public void accessOauthStart() {
			Log.d("TwitterManagerProgress", "accessOauthStart() ");
			createIndetProgressDialog(getResources().getString(R.string.oauth_twitter_label));
		}
		/**
		 * Closes the login progress and resumes the pending upload with the path and message saved
		 * before the login.
		 */
		@Override
		public void accessOauthDone() {
			Log.d("TwitterManagerProgress", "accessOauthDone() ");
			closeIndetProgressDialog();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.ouath_twitter_done_toast), Toast.LENGTH_SHORT).show();
			mTwitterManager.uploadMapScreenshot(mFullpath, mMsg);
		}
		@Override
		public void accessOauthFailed() {
			Log.d("TwitterManagerProgress", "accessOauthFailed() ");
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.ouath_twitter_failed_toast), Toast.LENGTH_LONG).show();
		}
		/**
		 * Picture and status callbacks are left empty; this screen only reacts to the login and
		 * map-screenshot events.
		 */
		@Override
		public void uploadPicturesStart(int howMany) {
		}
		@Override
		public void uploadedPicture(int index) {
		}
		@Override
		public void uploadPicturesEnd(int[] result) {
		}
		@Override
		public void updateStatusStart() {
		}
		@Override
		public void updateStatusEnd(boolean updated) {
		}
		@Override
		public void shareMapScreenshotStart() {
			createIndetProgressDialog(getResources().getString(R.string.updating_twitter_status_label));
		}
		/**
		 * Closes the progress dialog and reports success or failure with a toast.
		 */
		@Override
		public void shareMapScreenshotEnd(boolean updated) {
			closeIndetProgressDialog();
			if (updated) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated_status_label), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.status_update_failed_label), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Class that implements the FacebookManagerListener interface in order to update the UI.
	 */
	private class FacebookManagerProgress implements FacebookManager.FacebookManagerListener {
		@Override
		public void uploadPicturesStart(int howMany) {
		}
		@Override
		public void uploadedPicture(int index) {
		}
		@Override
		public void uploadPicturesEnd(int[] result) {
		}
		@Override
		public void updateStatusStart() {
		}
		@Override
		public void updateStatusEnd(boolean updated) {
		}
		/**
		 * Only the image-share start and end callbacks drive the UI, through the shared progress
		 * dialog.
		 */
		@Override
		public void shareImageStart() {
			createIndetProgressDialog(getResources().getString(R.string.updating_facebook_status_label));
		}
		@Override
		public void shareImageEnd(boolean updated) {
			closeIndetProgressDialog();
			if (updated) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated_status_label), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.status_update_failed_label), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/** 
	 * Method that shows a cancelable indeterminate progress dialog during the Facebook and Twitter operations.
	 * @param message: String, message to show on progress dialog
	 */
	private void createIndetProgressDialog(final String message) {
		// A new dialog is made only when none is showing, so overlapping start callbacks produce a
		// single dialog.
		if (mIndetProgressDialog == null || !mIndetProgressDialog.isShowing()) {
			// Posted to the UI thread so the listener callbacks can call it from any thread; the
			// isFinishing check keeps a dialog from opening on a closing activity.
			runOnUiThread(new Runnable() {
				public void run() {
					if (!isFinishing()) {
						// The dialog is indeterminate and cancelable; cancelling it only shows a
						// toast and does not stop the running operation.
						mIndetProgressDialog = ProgressDialog.show(Track.this, null, message, true, true);
						mIndetProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_canceled_toast), Toast.LENGTH_SHORT).show();
							}
						});
						mIndetProgressDialog.show();
					}
				}
			});
		} 
	}
	
	/** Method that closes the currently-opened indeterminate ProgressDialog */
	private void closeIndetProgressDialog() {
		if (mIndetProgressDialog != null && mIndetProgressDialog.isShowing()) mIndetProgressDialog.dismiss();
		// The field is cleared in every case, so the next createIndetProgressDialog passes its
		// null check.
		mIndetProgressDialog = null;
	}
	
	/**
	 * Lists the share targets; a choice has an effect only while the map page is shown, and on the
	 * details page nothing happens.
	 */
	private void showShareOptionsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.share_position_label);
	    builder.setItems(R.array.share_options_4, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch(item) {
					case 0:// facebook
						if (mCurrentPageIndex == SHOW_MAP_FRAGMENT) {
							TrackMapFragment fragment = null;
							if (fragment != null) fragment.captureScreen(SHARE_ON_FACEBOOK);
						}
						break;
						
					case 1:// twitter
						if (mCurrentPageIndex == SHOW_MAP_FRAGMENT) {
							TrackMapFragment fragment = null;
							if (fragment != null) fragment.captureScreen(SHARE_ON_TWITTER);
						}
						break;
						
					case 2:// email
						if (mCurrentPageIndex == SHOW_MAP_FRAGMENT) {
							TrackMapFragment fragment = null;
							if (fragment != null) fragment.captureScreen(SEND_EMAIL);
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
	
	/** Method called in order to change the map type. 4 will be shown in cycle (click on Button) differing by graphic/colors/labels. */
	public void changeMapType(View v) {
		int mapType = Utils.getMapType(getApplicationContext());
		Log.d("DaysList", "changeMapType()--> mapType: " + mapType);
		TrackMapFragment fragment = null;
		if (fragment != null) {
			switch(mapType) {
				case Constants.MAP_TYPE_HYBRID:
					fragment.changeMapType(1);
					Utils.setMapType(Constants.MAP_TYPE_NORMAL, getApplicationContext());
					break;
				case Constants.MAP_TYPE_NORMAL:
					fragment.changeMapType(2);
					Utils.setMapType(Constants.MAP_TYPE_SATELLITE, getApplicationContext());
					break;
				case Constants.MAP_TYPE_SATELLITE:
					fragment.changeMapType(3);
					Utils.setMapType(Constants.MAP_TYPE_TERRAIN, getApplicationContext());
					break;
				case Constants.MAP_TYPE_TERRAIN:
					fragment.changeMapType(4);
					Utils.setMapType(Constants.MAP_TYPE_HYBRID, getApplicationContext());
					break;
				default:
					break;
			}
		}
	}
	
	private ActionBar.OnNavigationListener mOnNavListener = new ActionBar.OnNavigationListener() {
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			Log.d("OnNavigationListener", "onNavigationItemSelected--> position: " + itemPosition);
			// Records the chosen day; prepareDaysList's setSelectedNavigationItem also comes
			// through here.
			mCurrentDayIndex = itemPosition;
			// update fragments
			updateFragmentTrack();
			return true;
		}
	};
	
	/**
	 * Listener for clicks on the statistics TextViews (speed, distance and altitude)
	 */
	private View.OnClickListener mStatTvListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the altitude label reacts, with an explanatory toast; clicks on speed and
			// distance do nothing.
			switch(v.getId()) {
				case R.id.altitudeTv:
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.track_altitude_toast), Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

	/**
	 * Scratch values used only by updateTrackStatistics for its rounding steps.
	 */
	double distance, speed;
	int distanceInt, speedInt;
	
	/**
	 * Broadcast Receiver called while GpsService is running with new location available
	 */
	private BroadcastReceiver mGpsServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only NEW_LOCATION_AVAILABLE is acted on; the TIME_FROM_REC_PRESSED broadcast also
			// reaches this receiver but is ignored.
			String action = intent.getAction();
			if (!action.equals("smart.travel.notes.TIME_FROM_REC_PRESSED") && action.equals("smart.travel.notes.NEW_LOCATION_AVAILABLE")) {
				// update the current location on the map
				updateFragmentLocation();
				// update the track statistics (altitude, speed, distance)
				double[] statistics = getTrackStatisticsFromFragment();
				updateTrackStatistics(statistics);
			}	
		}
	};
}
