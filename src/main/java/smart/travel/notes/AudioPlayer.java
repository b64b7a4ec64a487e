/*
 * Plays back one saved audio recording of a place, with a running seconds counter and a progress
 * bar. onCreate reads the recording and the place passed in the launching Intent, loads the
 * place's travel from the database, and builds the recording's folder from the travel name, place
 * date and place name. The start and stop buttons call play() and stop(); play() loads the file
 * into the MediaPlayer and starts the onEverySecond runnable, which ticks once a second through
 * mHandler. The player is released in stop() and onPause(), and playback that reaches the end
 * closes the screen.
 */
package smart.travel.notes;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import smart.travel.notes.model.AudioRec;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Place;
import smart.travel.notes.model.Travel;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class AudioPlayer extends ActionBarActivity {
	
	/**member variables**/
	private DbManager mDbManager = null;
	private Place mPlace = null;
	private AudioRec mAudioRec = null;
	private MediaPlayer mMediaPlayer = null;
	private Handler mHandler = null;
	private String mAbsFilePath;
	
	/**widgets**/
	private TextView mAudioPlayTimeTv = null;
	private ProgressBar mTimeline = null;
	private LinearLayout mTimelineBkgr = null;
	private ImageView mTimelineIcon = null;

	private boolean mIsPlaying = false;
	private int mTotalTime = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_player_layout);
		
		mDbManager = DbManager.getInstance(this);
		mDbManager.openDb();
		
		// Both extras must hold the serialized AudioRec and Place; mPlace is dereferenced on the
		// next lines, so a missing place extra fails here with a NullPointerException.
		mAudioRec = (AudioRec) getIntent().getSerializableExtra("audio_rec");
		mPlace = (Place) getIntent().getSerializableExtra("place");
		Travel travel = mDbManager.loadTravel(mPlace.mTravelId);

		getWidgetRefs();
		
		// This is only the folder; play() joins it with the recording's file name.
		mAbsFilePath = Utils.getAudioRecPlaceDir(travel.mName, mPlace.mDate, mPlace.mName);
		
		mMediaPlayer = new MediaPlayer();
		mHandler = new Handler();
	}


	@Override
	public void onPause() {
		super.onPause();
		// Releasing the player here leaves mMediaPlayer null, which is why play() builds a new one
		// on its next call.
		mIsPlaying = false;
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}		
		releaseMediaPlayer();
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onEverySecond reposts itself, so removing it here ends the chain for the destroyed
		// activity.
		mHandler.removeCallbacks(onEverySecond);
	}
	
	
	/**
	 * get references to the widgets
	 */
	private void getWidgetRefs() {
		setTitle(getResources().getString(R.string.audio_player_label));

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.back);		
		
		mAudioPlayTimeTv = (TextView) findViewById(R.id.audio_play_time_textView);
		mTimeline = (ProgressBar) findViewById(R.id.timeline);
		mTimelineBkgr = (LinearLayout) findViewById(R.id.timeline_background_linearLayout);
		mTimelineIcon = (ImageView) findViewById(R.id.timeline_icon_imageView);
	}
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
            	finish();
                break;
                
            default:
                break;
        }
        return true;
    }	
	
    
    /**
     * play the audio recording
     */
	private void play() {
		try {
			File file = new File(mAbsFilePath, mAudioRec.mFilename);
			// A missing file only logs a message; nothing plays and the ticker is not started.
			if (file.exists() == false) {
				Log.d("AudioPlayer", "play()--> file non esistente");
			}
			else {
				// onPause released the player of an earlier visit
				if (mMediaPlayer == null)
					mMediaPlayer = new MediaPlayer();
				// reset() returns the player to its idle state, so pressing start again on a
				// player that is already prepared or playing loads the file afresh.
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(file.getAbsolutePath());
				mMediaPlayer.prepare();
				mTimeline.setProgress(0);
				// The bar's range is the duration in milliseconds, which matches the
				// getCurrentPosition() values the ticker writes into it; for a 90 s clip the max
				// is 90000.
				mTimeline.setMax(mMediaPlayer.getDuration());
				mMediaPlayer.start();
				mIsPlaying = true;
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mTotalTime = 0;
						// Reaching the end of the clip closes the screen without setting a result.
						finish();
					}
				});
				// Removing any pending tick before posting keeps a second press of start from
				// running two chains, which would advance the counter twice a second.
				mHandler.removeCallbacks(onEverySecond);
				mTotalTime = 0;
				mHandler.postDelayed(onEverySecond, 1000);
			}
		} catch (IOException exc) {
			exc.printStackTrace();
		}
	}


	/**
	 * stop the playback and close the player
	 */
	public void stop() {
		// stop() always ends with RESULT_OK and finish(), whether or not anything was playing.
		mTotalTime = 0;
		mIsPlaying = false;
		
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}		
		releaseMediaPlayer();
		
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
	
	
	/**
	 * release the media player resources. Called in stop() and onPause()
	 */
	private void releaseMediaPlayer() {
		if ( mMediaPlayer != null ) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	
	/**
	 * click handler for the button start_player
	 * @param v
	 */
	public void start_player_callback(View v) {
		play();
	}
	
	
	/**
	 * click handler for the button stop_player
	 * @param v
	 */
	public void stop_player_callback(View v) {
		stop();
	}	
	
	
	/**
	 * updates the play time and the timeline every second
	 */
	private Runnable onEverySecond = new Runnable() {
		 
	    public void run() {
	    	// The label counts ticks, not the player's position, so after 75 ticks
	    	// fromSecondsToTime receives 75.
	    	mTotalTime++;
	    	String text = Utils.fromSecondsToTime(mTotalTime);
	    	mAudioPlayTimeTv.setText(text);
	    	
			// After onPause the player is null, so only the label keeps moving.
			if (mMediaPlayer != null) {
				mTimeline.setProgress(mMediaPlayer.getCurrentPosition());
			}
		    	
	    	// Reposts unconditionally; only removeCallbacks in play() and onDestroy() ends the
	    	// chain.
	    	mHandler.postDelayed(onEverySecond, 1000);
	    }
	};	
	
}
