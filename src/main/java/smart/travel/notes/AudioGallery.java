/*
 * Shows the audio recordings of one place, chosen by the "place_id" extra and loaded through
 * DbManager, as a list of file names and dates. Tapping a row opens AudioPlayer with that record
 * and the place. The action bar offers recording, help and up navigation. A long press opens a
 * context menu whose delete entry asks for confirmation and then runs DeleteAudioRecTask off the
 * UI thread. mAudioRecsList is shared by the adapter, the click listener, the context menu and the
 * delete task, and is reloaded in every onResume; the background bitmap is decoded in onResume and
 * released in onStop.
 */
package smart.travel.notes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import smart.travel.notes.model.AudioRec;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Place;
import smart.travel.notes.model.Travel;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class AudioGallery extends ActionBarActivity {

	private DbManager mDbManager;
	private ListView mListView;
	
	private Place mPlace;
	/**
	 * Replaced on each onResume; every reader indexes it by row position, so its order must match
	 * what the ListView shows.
	 */
	private List<AudioRec> mAudioRecsList;
	private LinearLayout mBackground;
	private Drawable mBackgroundDrawable;
	private Bitmap mBackgroundBitmap;
	private AudioRecAdapter mAdapter;
	/**
	 * The record is cast to Serializable so the Serializable putExtra overload is chosen; pos
	 * indexes mAudioRecsList, which is the same list the adapter draws from.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int pos, long itemId) {
			startActivity(new Intent(AudioGallery.this, AudioPlayer.class).putExtra("audio_rec", (Serializable)mAudioRecsList.get(pos))
																.putExtra("place", mPlace));
		}
	};
	private ProgressDialog mIndetProgressDialog;
	private boolean mItalianLocale;
	private String[] mLongClickActionsArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_gallery_layout);
		
		mBackground = (LinearLayout) findViewById(R.id.backgroundLayout);
		mDbManager = DbManager.getInstance(getApplicationContext());
		mDbManager.openDb();
		
		// Read as a double with -1 as default. If loadPlace returns null, finishing here skips
		// onResume, which would dereference mPlace and mListView; the return keeps the rest of
		// onCreate from using the null place.
		double id = getIntent().getDoubleExtra("place_id", -1);
		mPlace = mDbManager.loadPlace(id);
		
		if (mPlace == null) {
			finish();
			return;
		}
		
		// Passed to the date formatter for each row.
		mItalianLocale = Locale.getDefault().getLanguage().equalsIgnoreCase("it");
		// Entry i becomes context menu item id i+1, so the first entry is the one
		// onContextItemSelected treats as delete.
		mLongClickActionsArray = getResources().getStringArray(R.array.audio_gallery_long_click);
		
		getWidgetRefs();
		mListView = (ListView) findViewById(R.id.listView1);
		// Lets a long press on a row reach onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(mListView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Decoded again on each resume because onStop recycles the previous bitmap.
		setBackground();
		// Reloading here picks up recordings changed while another activity was in front. The
		// adapter is created once and reads the field directly, so later resumes only need
		// notifyDataSetChanged.
		mAudioRecsList = mDbManager.loadAudioRecList(mPlace.mId);
		
		if (mAdapter == null) {
			mAdapter = new AudioRecAdapter();
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(mOnItemClickListener);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unloadBackground();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void getWidgetRefs() {
		setTitle(mPlace.mName);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Inflates the action bar menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audio_gallery_actionbar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Called whenever user selects a menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.recordAudio:
			startActivity(new Intent(AudioGallery.this, AudioRecorder.class).putExtra("place_id", mPlace.mId));
			break;
		case R.id.help:
			Intent intent = new Intent(this, AppGuideWebView.class);
			intent.putExtra("url", getResources().getString(R.string.help_galleries_url));
		 	startActivity(intent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Group 1, with id and order both i+1; for three entries the ids are 1, 2 and 3.
		for (int i=0; i<mLongClickActionsArray.length; i++) {
			menu.add(1, i+1, i+1, mLongClickActionsArray[i]);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		// position is the long-pressed row, an index into mAudioRecsList; only item id 1 acts,
		// other ids are consumed without effect.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
		int index = info.position;
		
		switch (aItem.getItemId()) {
		//delete selected recording
		case 1:
			showDeleteAudioRecConfimDialog(mAudioRecsList.get(index));
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Shows up an alert requesting user confirm to delete recording
	 */
	private void showDeleteAudioRecConfimDialog(final AudioRec audioRec) {			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);   
			builder.setTitle(R.string.app_name);
			builder.setMessage(getResources().getString(R.string.alert_delete_generic));
			// Not cancelable, so only the two buttons close the dialog.
			builder.setCancelable(false);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					//trigger delete task
					new DeleteAudioRecTask().execute(audioRec);
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			// The dialog is shown only if the activity is not finishing, so no window is attached
			// to an activity being torn down.
			runOnUiThread(new Runnable() {
	            public void run() {
	            	if (! isFinishing())
	            		builder.show();
	            }
	        });
		}
	
	
	/**
	 * Shows up an indeterminate progress dialog
	 */
	private void createIndetProgressDialog(final String message) {
		// The field is assigned inside the posted Runnable, so this check only sees a dialog once
		// that Runnable has run.
		if (mIndetProgressDialog == null || !mIndetProgressDialog.isShowing()) {
			runOnUiThread(new Runnable() {
	            public void run() {
	            	if (! isFinishing()) {
		            	// ProgressDialog.show already displays it, indeterminate and not
		            	// cancelable, so the following show call has no further visible effect.
		            	mIndetProgressDialog = ProgressDialog.show(AudioGallery.this, null, message, true, false);
		            	mIndetProgressDialog.show();
	            	}
	            }
	        });
		}
	}
	
	/**
	 * Closes the progress dialog
	 */
	private void closeIndetProgressDialog () {
		if (mIndetProgressDialog != null && mIndetProgressDialog.isShowing()) {
			mIndetProgressDialog.dismiss();
		}
		// Cleared even when nothing was showing, so the next createIndetProgressDialog builds a
		// new dialog.
		mIndetProgressDialog = null;
	}
	
	/**
	 * Method that sets up the selected background for the activity. It uses 
	 * different background images according to screen size.
	 */
	private void setBackground() {
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		Log.d("AudioGallery", "setBackground()--> screen width: " + screenWidth + 
				", height: " + screenHeight);
		
		// Only the width picks the image: 320 gives the _320 file, 600 gives _480, and 1080 gives
		// _720.
		if (screenWidth < 480)
			mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.background3_320);
		else if ( (screenWidth >= 480) && ( screenWidth < 720) )
			mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.background3_480);
		else mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.background3_720);
		
		mBackgroundDrawable = new BitmapDrawable(getResources(), mBackgroundBitmap);
		mBackground.setBackgroundDrawable(mBackgroundDrawable);
	}
	
	private void unloadBackground() {
		if (mBackground != null)
			mBackground.setBackgroundDrawable(null);
		// The drawable is detached first so the view never draws a recycled bitmap; setBackground
		// assigns a fresh bitmap before the next use.
		if (mBackgroundBitmap != null)
			mBackgroundBitmap.recycle();
		mBackgroundDrawable = null;
	}
	
	/**
	 * Adapter of audio recordings
	 */
	private class AudioRecAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Resources mRes;
		private Context mCtx;
		
		
		public AudioRecAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mRes = getResources();
			mCtx = getApplicationContext();			
		}

		public int getCount() {
			return mAudioRecsList.size();
		}

		/**
		 * Returns the position, not the record; getView reads the record from mAudioRecsList
		 * itself.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder viewHolder = null;
			
			// A new row is inflated only when there is no recycled view; recycled rows carry their
			// ViewHolder as tag, avoiding repeated findViewById calls.
			if (v == null) {
				viewHolder = new ViewHolder();
				v = mInflater.inflate(R.layout.audio_gallery_row, null);
				viewHolder.nameTv = (TextView)v.findViewById(R.id.nameTv);
				viewHolder.dateTv = (TextView)v.findViewById(R.id.dateTv);
				
				v.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder)v.getTag();
			}
			
			AudioRec audioRec = mAudioRecsList.get(position);
			//fill the fields
			viewHolder.nameTv.setText(audioRec.mFilename);
			// mShotTs is formatted with the locale flag set in onCreate.
			viewHolder.dateTv.setText(Utils.getFormattedDateHourFromTsToUser(audioRec.mShotTs, mItalianLocale));

			return v;
		}
	}
	
	/**
	 * AsyncTask which deletes audio recording db record and file
	 */
	private class DeleteAudioRecTask extends AsyncTask<AudioRec, Void, Boolean> {
		private AudioRec mAudioRec;
		
		@Override
		protected void onPreExecute() {
			createIndetProgressDialog(getResources().getString(R.string.recording_deleting_label));
		}
		
		@Override
		protected Boolean doInBackground(AudioRec... params) {
			boolean success = true;
			// Kept in a field so onPostExecute can find the same record in the list.
			mAudioRec = params[0];
			try {
				// The file is touched only when a database row was deleted; zero affected rows
				// gives false. The path is built from the travel name, the place date and name,
				// and the record's file name.
				int affectedRows = mDbManager.deleteAudioRec(mAudioRec.mId);
				if (affectedRows > 0) {
					Travel travel = mDbManager.loadTravel(mPlace.mTravelId);
					//construct the path of this audio file
					File audioFile = new File(Utils.getAudioRecPlaceDir(travel.mName,
																mPlace.mDate,
																mPlace.mName), mAudioRec.mFilename);
					
					Log.d("DeleteAudioRecTask", "doInBackground()--> audio file path completo: " + audioFile.getAbsolutePath());
					
					// A file that does not exist counts as success, so a record without a file is
					// still reported deleted; any exception above gives false.
					if (audioFile.exists())
						success = audioFile.delete();
				}
				else
					success = false;
			}
			catch(Exception e) {
				success = false;
			}
			
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			closeIndetProgressDialog();
			if (success) {
				int i=0;
				boolean found = false;
				// Matches by mId rather than by row position, so the right entry is removed even
				// if the list was reloaded while the task ran; the loop stops at the first match.
				while (!found && i<mAudioRecsList.size()) {
					if (mAudioRecsList.get(i).mId == mAudioRec.mId) {
						found = true;
						//remove from model
						mAudioRecsList.remove(i);
					}
					else i++;
				}
				// The adapter may still be null if onResume has not created it.
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
				
				Toast.makeText(getApplicationContext(), 
						getResources().getString(R.string.recording_deleted_label), 
						Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(getApplicationContext(), 
						getResources().getString(R.string.recoridng_delete_failed_label), 
						Toast.LENGTH_SHORT).show();
				
			}
		}
	}
	
	private static class ViewHolder {
		TextView nameTv;
		TextView dateTv;
	}
}
