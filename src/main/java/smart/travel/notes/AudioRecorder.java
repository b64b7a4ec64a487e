/*
 * Records one audio note from the microphone for a place and stores it in the database when
 * recording stops. onCreate loads the place whose id arrives as a double Intent extra, then its
 * travel, and derives the folder where the file is written. start() creates a time-stamped file in
 * that folder, configures and starts the MediaRecorder, and launches the showRecTime runnable,
 * which counts seconds and blinks the recording message. stop() halts the recorder, inserts a new
 * recording row for the place and closes the screen; back, up and onPause all go through stop(),
 * so an active recording is saved before leaving.
 */
package smart.travel.notes;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Place;
import smart.travel.notes.model.Travel;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class AudioRecorder extends ActionBarActivity {
	
	/**member variables**/
	private DbManager mDbManager = null;
	private Place mPlace = null;
	private MediaRecorder mMediaRecorder = null;
	private Handler mHandler = null;
	private String mAbsFilePath;
	private String mFilename;
	
	/**widgets**/
	private TextView mAudioRecTimeTextView = null;
	private TextView mRecordingTextView = null;	

	private boolean mIsRecording = false;
	private int mTotalTime = 0;
	private boolean mIsIconShow = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_recorder_layout);
		
		mDbManager = DbManager.getInstance(this);
		mDbManager.openDb();
		
		// -1 is the value used when the extra is missing; mPlace is dereferenced on the next line,
		// so the id must match a stored place.
		double place_id = getIntent().getDoubleExtra("place_id", -1);
		mPlace = mDbManager.loadPlace(place_id);
		Travel travel = mDbManager.loadTravel(mPlace.mTravelId);
		mAbsFilePath = Utils.getAudioRecPlaceDir(travel.mName, mPlace.mDate, mPlace.mName);

		getWidgetRefs();

		mMediaRecorder = new MediaRecorder();
		mHandler = new Handler();
	}

	
	@Override
	public void onPause() {
		super.onPause();
		// Leaving mid-recording saves it through stop(), which also finishes the activity; when
		// not recording, stop() does nothing and only the recorder is released.
		stop();
		releaseMediaRecorder();
		mIsRecording = false;
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		// releaseMediaRecorder checks for null, so repeating it here and in onDestroy after
		// onPause has released the recorder does nothing.
		releaseMediaRecorder();
		mIsRecording = false;
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseMediaRecorder();
		mIsRecording = false;
	}	
	
	
	/**
	 * get references to the widgets
	 */
	private void getWidgetRefs() {
		setTitle(getResources().getString(R.string.audio_rec_label));
		
		ActionBar actionBar = getSupportActionBar();
		//code to show the 'backarrow' action bar button
		actionBar.setDisplayHomeAsUpEnabled(true);
        
		mAudioRecTimeTextView = (TextView) findViewById(R.id.audio_rec_time_textView);
		mRecordingTextView = (TextView) findViewById(R.id.recording_message_textView);
	}
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
            	// Up and back both save any active recording through stop() before finishing with
            	// RESULT_CANCELED.
            	stop();
            	setResult(Activity.RESULT_CANCELED);
                finish();
                break;
                
            default:
                break;
        }
        return true;
    }
    
    
    @Override
    public void onBackPressed() {
    	stop();
    	setResult(Activity.RESULT_CANCELED);
		finish();
    }
    
    
    /**
     * start the audio recording
     */
	public void start() {
		// These guards make start() do nothing without a target folder or while a recording is
		// running, so a double press never configures the recorder twice.
		if (mAbsFilePath == null || mAbsFilePath.isEmpty()) return;
		if (mIsRecording) return;
		
		// The name is the current epoch milliseconds plus the extension, for example
		// 1400000000000.mp3, so each start gets a new file.
		mFilename = String.valueOf(System.currentTimeMillis()) + ".mp3";
		File audioFile = new File(mAbsFilePath, mFilename);
		try {
			// A failure to create the file is only printed; setOutputFile below still receives the
			// same path.
			audioFile.createNewFile();
		} catch (IOException exc) {
			exc.printStackTrace();
		}
		
		try {
			if (Utils.isSdCardMounted()) {
				// onPause released the recorder of an earlier visit
				if (mMediaRecorder == null)
					mMediaRecorder = new MediaRecorder();
				// MediaRecorder needs this order: source, output format, encoder, output file,
				// then prepare() and start().
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mMediaRecorder.setOutputFile(audioFile.getAbsolutePath());
				mMediaRecorder.prepare();
				
				mMediaRecorder.start();
				mIsRecording = true;
				
				// A delay of 0 runs the first tick at once, so the label shows one second as soon
				// as recording starts.
				mHandler.postDelayed(showRecTime, 0);
			}
			else {
				Toast.makeText(getApplicationContext(), "Sd Card not mounted", Toast.LENGTH_LONG).show();
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		} catch (IOException exc) {
			Log.e("AudioRecorder", "start()--> prepare failed", exc);
			// On failure the recorder is released and mIsRecording stays false, so start() may be
			// called again and builds a new recorder because the field is now null.
			releaseMediaRecorder();
			Toast.makeText(getApplicationContext(), "recording failed", Toast.LENGTH_LONG).show();
		}
	}
	
	
	
	/**
	 * stop the audio recording
	 */
	public void stop() {
		// Only a running recording is stopped and saved; otherwise stop() returns without
		// finishing.
		if (mIsRecording == true) {
			mMediaRecorder.stop();
			releaseMediaRecorder();
			mIsRecording = false;
			
			// Resetting the counter means the next recording's label starts again from one.
			mTotalTime = 0;
			
			//insert on db
			double newMediaId = mDbManager.createAudioRec(mPlace.mId, mFilename, mAbsFilePath, 
											mPlace.mDate, System.currentTimeMillis(), 0.0, 0.0, 0.0, 0.0, "");
			Log.d("AudioRecorder", "stop()--> newMediaId= " + newMediaId);
			
			finish();
		}
	}	

	
	/**
	 * release the media recorder resources. Called in stop() and in the lifecycle callbacks
	 */
	private void releaseMediaRecorder() {
		if ( mMediaRecorder != null ) {
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}
	
	
	/**
	 * click handler for the button start_recorder
	 * @param v
	 */
	public void start_recorder_callback(View v) {
		start();
		// The toast appears only when start() actually began recording, not when it returned early
		// or failed.
		if (mIsRecording)
			Toast.makeText(this, "recording started", Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * click handler for the button stop_recorder
	 * @param v
	 */
	public void stop_recorder_callback(View v) {
		stop();
		// This toast appears even when nothing was recording, since stop() then does nothing.
		Toast.makeText(this, "recording stopped", Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * updates the recording time every second and blinks the recording message
	 */
	private Runnable showRecTime = new Runnable() {
		 
	    public void run() {
	    	mTotalTime++;
	    	String text = Utils.fromSecondsToTime(mTotalTime);
	    	mAudioRecTimeTextView.setText(text);
	    	
			// The message toggles between visible and invisible on each tick, so it blinks with a
			// two-second cycle; reposting only while recording lets the chain end by itself after
			// stop().
			if (mIsRecording == true) {
		    	if (mIsIconShow == false) {
					mRecordingTextView.setVisibility(View.VISIBLE);
					mIsIconShow = true;
		    	}
		    	else {
		    		mRecordingTextView.setVisibility(View.INVISIBLE);
		    		mIsIconShow = false;	    		
		    	}	    	
		    	mHandler.postDelayed(this, 1000);
			}
	    }
	};
	
}
