/*
 * Shows the videos recorded for one place as a list with thumbnails, and lets the user record new
 * videos, delete them or share one to YouTube. The place id comes in the launching intent, and
 * DbManager supplies the place and its videos. The adapter indexes both mVideoList and the
 * parallel mSelectedVideoList of flags by row position. A long press enters a selection mode that
 * swaps the action bar items, and updateTitle(0) is the only way out of it. Thumbnails are decoded
 * off the UI thread and kept in a cache keyed by row position, which lives only between onResume
 * and onPause.
 */
package smart.travel.notes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Place;
import smart.travel.notes.model.Video;
import smart.travel.notes.share.YouTubeManager;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class VideoGallery extends ActionBarActivity {
	
	
	private DbManager mDbManager;
	private ListView mListView;
	private ProgressDialog mProgressDialog;
	private YouTubeManager mYouTubeMan;
	
	/**
	 * Flags parallel to mVideoList, one per row; the click handlers keep at most one of them set
	 * to true.
	 */
	private List<Video> mVideoList;
	private List<Boolean> mSelectedVideoList;
	/**
	 * Thumbnail size, measured from a laid-out row's ImageView; zero means not yet measured, which
	 * makes getView wait for a pre-draw pass.
	 */
	private int mThumbWidth;
	private int mThumbHeight;
	private Place mPlace;
	private VideoListAdapter mVideoAdapter;
	private Resources mRes;
	private boolean mItalianLocale;
	/**
	 * Target file URI handed to the capture intent and read back in onActivityResult.
	 */
	private Uri mVideoUri;
	private boolean mSelectionOn;
	/**
	 * Null outside the onResume–onPause window; every cache helper checks for null, so background
	 * tasks that finish after a pause just skip caching.
	 */
	private LruCache<String, Bitmap> mMemoryCache = null;
	
	/**
	 * These three items are null until onCreateOptionsMenu runs, so changeSelectionMode must not
	 * be called before that.
	 */
	private MenuItem mShootVidItem;
	private MenuItem mDeleteItem;
	private MenuItem mShareItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_gallery_layout);
		mDbManager = DbManager.getInstance(getApplicationContext());
		mDbManager.openDb();
		
		// The id travels as a double extra and defaults to -1 when missing; if no place loads, the
		// activity closes.
		double id = getIntent().getDoubleExtra("place_id",-1);
		mPlace = mDbManager.loadPlace(id);
		// Finishing inside onCreate skips onResume, so no receiver gets registered in this case.
		if(mPlace == null) finish(); //abort
		else{
			mVideoList = mDbManager.loadVideos(mPlace.mId);
			mSelectedVideoList = new ArrayList<Boolean>();
			// One false flag per loaded video, so that mSelectedVideoList.get(pos) in getView
			// stays in range.
			for(int i=0;i<mVideoList.size();i++){
				mSelectedVideoList.add(false);
			}
			mItalianLocale = Locale.getDefault().getLanguage().equalsIgnoreCase("it");
			getWidgetRefs();
			initList();
		}
	
	}//fine onCreate
	
	@Override
	protected void onResume() {
		super.onResume();
		// Drops any selection made before the pause, because updateTitle(0) switches the mode off
		// and resets every flag.
		if(mSelectionOn)
			updateTitle(0);
		registerReceiver();
		// A new cache is built on each resume because onPause throws the old one away.
		initLruCache();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		clearLruCache();
	}
	
	@Override
	protected void onDestroy() {
	
		super.onDestroy();
		// Unregistering a receiver that was never registered throws; a null mPlace means onCreate
		// finished before onResume could register it.
		if(mPlace != null) unregistReceiver();
	}
	
	
	@Override
	public void onBackPressed() {
		// In selection mode Back only ends the selection and the activity stays open.
		if(mSelectionOn)
			updateTitle(0);
		else
			finish();
	}

	private void getWidgetRefs() {
		setTitle(mPlace.mName);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mRes = getResources();
		mListView = (ListView) findViewById(R.id.listView1);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.video_gallery_actionbar_menu,menu);
		mShootVidItem = (MenuItem) menu.findItem(R.id.shootVid);
		mDeleteItem = (MenuItem) menu.findItem(R.id.delete);
		mShareItem = (MenuItem) menu.findItem(R.id.share);
		mShootVidItem.setVisible(true);
		mDeleteItem.setVisible(false);
		mShareItem.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.share:
			if(!Utils.haveNetworkConnection(getApplicationContext())){
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_no_internet), Toast.LENGTH_SHORT).show();		
				return true;
			}
			showShareOptionsDialog();
			return true;
		case R.id.delete:
			// The flagged videos are copied into an array before the dialog opens, and the delete
			// task gets that array even after the flags are reset.
			if(mSelectionOn){
				List<Video> videos = new ArrayList<Video>();
				for(int i=0;i<mSelectedVideoList.size();i++){
					if(mSelectedVideoList.get(i)){
						videos.add(mVideoList.get(i));
					}
				}
				Video[] selectedVidsArray = new Video[videos.size()];
				videos.toArray(selectedVidsArray);
				createDeleteConfirmationDialog(selectedVidsArray);
			}
			return true;
		case R.id.shootVid:
			launchVideoRecIntent();
			return true;
		// Up behaves like Back: it leaves selection mode first and closes the screen only outside
		// it.
		case android.R.id.home: 
			if(mSelectionOn)
				updateTitle(0);
			else
				finish();
			return true;
		case R.id.help:
			Intent intent = new Intent(this,AppGuideWebView.class);
			intent.putExtra("url", getResources().getString(R.string.help_galleries_url));
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}//fine onOptionSelected
	
	private void initList() {
		
		mVideoAdapter = new VideoListAdapter();
		mListView.setAdapter(mVideoAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long rowId) {
				// In selection mode a tap toggles the row, and a tap on an unselected row first
				// clears every other flag, so the selection never holds more than one video.
				// Outside selection mode a tap opens the player with that video's id.
				if(mSelectionOn){
					if(!mSelectedVideoList.get(pos)){
						//l'elemento non è selezionato: deseleziono gli altri e seleziono questo
						for(int i=0;i<mSelectedVideoList.size();i++){
							mSelectedVideoList.set(i, false);
						}
						view.setBackgroundResource(R.drawable.selected_thumb);
						mSelectedVideoList.set(pos, true);
						// Redraws the visible rows so a row highlighted earlier loses its
						// background.
						if(mVideoAdapter != null)
							mVideoAdapter.notifyDataSetChanged();
						updateTitle(1);
						return;
					}
					//l'elemento è già  stato selezionato: lo deseleziono
					view.setBackgroundResource(0);
					mSelectedVideoList.set(pos, false);
					updateTitle(0);
				}
				else
					startActivity(new Intent(VideoGallery.this,VideoPlayer.class).putExtra("video_id", mVideoList.get(pos).mId));

			}
		});
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int pos, long rowId) {
				// Entering selection mode marks the pressed row; the count loop then finds 1,
				// since every flag was false before, which gives the singular title. A long press
				// while already in selection mode just ends it.
				if(!mSelectionOn){
					changeSelectionMode();		
					view.setBackgroundResource(R.drawable.selected_thumb);
					mSelectedVideoList.set(pos, true);
					int count = 0;
					for(int i=0;i<mSelectedVideoList.size();i++){
						if(mSelectedVideoList.get(i))
							++count;
					}
					updateTitle(count);
					return true;
				}
				updateTitle(0);
				return true;
			}
		});
	}
	
	/**
	 * Flips the mode rather than setting it, so each call must happen only when the mode should
	 * change. It is reached from the long-press handler to enter and from updateTitle(0) to leave,
	 * and it returns the new state.
	 */
	private boolean changeSelectionMode(){
		if(!mSelectionOn){
			mSelectionOn = true;
			mShootVidItem.setVisible(false);
			mDeleteItem.setVisible(true);
			mShareItem.setVisible(true);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setHomeButtonEnabled(false);
			actionBar.setIcon(R.drawable.selected);
		}
		else{
			mSelectionOn = false;
			mShootVidItem.setVisible(true);
			mDeleteItem.setVisible(false);
			mShareItem.setVisible(false);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.back);
		}
		return mSelectionOn;
	}
	
	/**
	 * A count of 1 or more only changes the title, using the singular or plural label. Zero or
	 * less restores the place name, flips selection mode and clears the flags, so it must be
	 * called only while selection mode is on.
	 */
	private void updateTitle(int number) {
		if(number == 1)
			setTitle(number + " " + getResources().getString(R.string.selected_one));
		else if(number > 1)
			setTitle(number + " " + getResources().getString(R.string.selected_more));
		else{
			setTitle(mPlace.mName);
			changeSelectionMode();
			exitAdapterFromSelection();
		}
	}


	/**
	 * Rebuilds the flags as all false, sized from the current mVideoList.
	 */
	private void exitAdapterFromSelection() {
		if(mSelectedVideoList != null)
			mSelectedVideoList.clear();
		else
			mSelectedVideoList = new ArrayList<Boolean>();
		for(int i=0;i<mVideoList.size();i++){
			mSelectedVideoList.add(false);
		}
		if(mVideoAdapter != null)
			mVideoAdapter.notifyDataSetChanged();
	}

	private class VideoListAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
		
		public VideoListAdapter(){
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return mVideoList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row view gets a ViewHolder, which is stored as its tag at the end of getView;
			// a recycled view reuses it.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.video_gallery_row_layout, null);
				viewHolder = new ViewHolder();
				viewHolder.thumbIv = (ImageView) convertView.findViewById(R.id.thumbIv);
				viewHolder.filenameTv = (TextView) convertView.findViewById(R.id.filenameTv); 
				viewHolder.dateTimeTv = (TextView) convertView.findViewById(R.id.dateTimeTv); 
				viewHolder.sizeTv = (TextView) convertView.findViewById(R.id.sizeTv); 
				viewHolder.resTv = (TextView) convertView.findViewById(R.id.resTv); 
				viewHolder.lengthTv = (TextView) convertView.findViewById(R.id.lengthTv);
			}else viewHolder = (ViewHolder) convertView.getTag();
			
			// Clearing the old bitmap and tagging the ImageView with its current position lets a
			// late BitmapWorkerTask for a recycled row see that the view now shows another
			// position and drop its result.
			viewHolder.thumbIv.setImageBitmap(null);
			viewHolder.thumbIv.setTag(pos);
			// Before the first measure the view has no size yet, so the task waits for a pre-draw
			// listener that reads the size; after that the stored size is used directly.
			if(mThumbWidth == 0){
				viewHolder.thumbIv.getViewTreeObserver().addOnPreDrawListener(new ThumbPreDrawListener(viewHolder.thumbIv, pos));
			}
			else{				
				new BitmapWorkerTask(viewHolder.thumbIv, mThumbWidth,mThumbHeight).execute(pos);
			}

			viewHolder.filenameTv.setText(mVideoList.get(pos).mFilename);
			// Date and time come from the same shot timestamp and are formatted the Italian way
			// when the device language is Italian.
			viewHolder.dateTimeTv.setText(Utils.getFormattedDateFromTs(mVideoList.get(pos).mShotTs,mItalianLocale)+" "+Utils.getFormattedHourFromTs(mVideoList.get(pos).mShotTs,mItalianLocale));
			viewHolder.sizeTv.setText(mRes.getString(R.string.size_label) + " " + mVideoList.get(pos).mMbSize + " Mb");
			viewHolder.resTv.setText(mRes.getString(R.string.resolution_label) + " " + mVideoList.get(pos).mResolution);
			viewHolder.lengthTv.setText(mRes.getString(R.string.length_label)+" "+ Utils.getFormattedHourFromTsSpecial(mVideoList.get(pos).mLengthMillis,true));
			convertView.setTag(viewHolder);
			
			// The background follows the flag, so a recycled view doesn't keep a stale highlight.
			if(mSelectedVideoList.get(pos)){
				convertView.setBackgroundResource(R.drawable.selected_thumb);
			}else convertView.setBackgroundResource(0);
			return convertView;
		}
		
	}//fine inner class VideoListAdapter
	
	private static class ViewHolder{
		public ImageView thumbIv;
		public TextView filenameTv;
		public TextView dateTimeTv;
		public TextView sizeTv;
		public TextView resTv;
		public TextView lengthTv;
	}
	
	/**
	 * Loads one row's thumbnail. It checks the cache first; otherwise it grabs a frame from the
	 * video file, shrinks it to the view width and caches it under the position key.
	 */
	class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
		
	    private final WeakReference<ImageView> imageViewReference;
	    private int mIvWidth;
	    private int mIvHeight;
	    private int mPos;

	    public BitmapWorkerTask(ImageView imageView, int ivWidth,int ivHeight) {
	        // Use a WeakReference to ensure the ImageView can be garbage collected
	        imageViewReference = new WeakReference<ImageView>(imageView);
	        mIvWidth = ivWidth;
	        mIvHeight = ivHeight;
	    }

	    // Decode image in background.
	    @Override
	    protected Bitmap doInBackground(Integer... pos) {
	    	// Kept for onPostExecute, which compares it with the ImageView's tag.
	    	mPos = pos[0];
	    	// Keys are positions as strings, so a cached thumbnail is right only while row order
	    	// stays the same; for that reason the delete task empties the cache.
	    	Bitmap bmp = getBitmapFromMemCache(String.valueOf(pos[0]));	    	
	    	if(bmp==null){
	    		File file = new File(mVideoList.get(pos[0]).getVideoPath());   	
	        	// A missing file gives no thumbnail, and null is never cached, so a later bind
	        	// tries again.
	        	if(!file.exists())
	        		return null;
	        	File videoFile = new File(mVideoList.get(pos[0]).getVideoPath());
	        	FileInputStream fis = null;
	        	MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	        	// Set only once the retriever has a source; without one, getFrameAtTime is not
	        	// called.
	        	boolean sourceSet = false;
	        	try {
					fis = new FileInputStream(videoFile);
					retriever.setDataSource(fis.getFD());	
					sourceSet = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally{
	        		// The stream is closed right after setDataSource, whether or not that call
	        		// succeeded.
	        		if(fis != null)
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
	        	}
	        	// Running out of memory while grabbing or scaling the frame is caught, so the row
	        	// just stays without an image.
	        	try{
	        		bmp = sourceSet ? retriever.getFrameAtTime() : null;
	        		if(bmp != null){
	        			// The frame is scaled only when it is larger than the view in both
	        			// dimensions. The ratio is the frame's own width/height, so a
	        			// 1920x1080 frame in a 200x150 view becomes 200x112 and keeps its
	        			// aspect.
	        			if(bmp.getWidth() > mIvWidth && bmp.getHeight() > mIvHeight){
	        				Log.d("BitmapWorkerTask", "doInBackground()--> image view w x h: "+mIvWidth+" x "+mIvHeight);
	        				Log.d("BitmapWorkerTask", "doInBackground()--> bmp pre scaling w x h: "+bmp.getWidth()+" x "+bmp.getHeight());
	        				double ratio = ((double)bmp.getWidth())/bmp.getHeight();
		        			int dstHeight = (int) (mIvWidth / ratio);
		        			bmp = Bitmap.createScaledBitmap(bmp, mIvWidth, dstHeight, true);	
		        			Log.d("BitmapWorkerTask", "doInBackground()--> bmp post scaling w x h: "+bmp.getWidth()+" x "+bmp.getHeight());
	        			}	      
	        		}
	        	}
	        	catch(OutOfMemoryError err){
	        		err.printStackTrace();
	        	}
	        	finally{
	        		try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
	        	}    
	        	// Only frames that were grabbed get cached; while the cache is null after onPause,
	        	// the call does nothing.
	        	if(bmp != null){
	        		addBitmapToMemoryCache(String.valueOf(pos[0]), bmp);	 
	        	}
	    	}
        	return bmp;
	    }


	    // Once complete, see if ImageView is still around and set bitmap.
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	    	if (imageViewReference != null && bitmap != null) {
	            final ImageView imageView = imageViewReference.get();
	            // isShown skips views that are no longer on screen, and the tag check skips views
	            // recycled for a different row since the task started.
	            if (imageView != null && imageView.isShown() && Integer.valueOf(mPos).equals(imageView.getTag())) {
	                imageView.setImageBitmap(bitmap);
	            }
	        }
	    	
	    }
	}//fine inner class BitmapWorkerTask
	
	/**
	 * Fires on the ImageView's first pre-draw, when its measured size is known, and starts the
	 * thumbnail task with that size.
	 */
	private class ThumbPreDrawListener implements ViewTreeObserver.OnPreDrawListener{
		
		private ImageView mIv;
		private int mPos;
		
		public ThumbPreDrawListener(ImageView iv, int pos) {
			mIv = iv;
			mPos = pos;
		}
		
		 @Override
	        public boolean onPreDraw() {
	            // Removed first, so this listener fires only once for this view.
	            mIv.getViewTreeObserver().removeOnPreDrawListener(this);
	            // Writes the shared size fields, and from then on getView starts tasks directly.
	            // Rows bound before this pass each have their own listener and measure as well.
	            mThumbWidth = mIv.getMeasuredWidth();
				mThumbHeight = mIv.getMeasuredHeight();
	            BitmapWorkerTask task = new BitmapWorkerTask(mIv, mThumbWidth, mThumbHeight);
	            task.execute(mPos);
	            // Returning true lets the current drawing pass go ahead.
	            return true;
	        }
		
	}//fine classe interna ThumbPreDrawListener
	
	/**
	 * Deletes the given videos in the background behind a horizontal progress dialog, then reloads
	 * the list and reports how many deletions succeeded out of how many were asked.
	 */
	private class DeleteSelectedVidsTask extends AsyncTask<Video, Integer, int[]>{
		
		int mSize;
		
		public DeleteSelectedVidsTask(int size) {
			mSize = size;
		}
		
		@Override
		protected void onPreExecute() {
			String message = getResources().getString(R.string.alert_delete);
			if(mSize == 1)
				 message += " "+mSize+" "+getResources().getString(R.string.video_label);
			else
				 message += " "+mSize+" "+getResources().getString(R.string.videos_label);
			// onPreExecute runs on the UI thread, so the dialog is requested before any deletion
			// starts; 1 video gets the singular label and 3 get the plural.
			createProgressDialog(message, mSize);
		}
		
		@Override
		protected int[] doInBackground(Video... videos) {
			// result[0] is the number asked for and result[1] counts the deletions DbManager
			// reports as successful; for example, 3 videos with one failure give "2/3" in the
			// toast.
			int[] result = new int[2];
			result[0] = videos.length;
			for(int i=0;i<videos.length;i++){
				if(mDbManager.deleteVideo(videos[i]))
					++result[1];
				// Reports the zero-based index of the video just processed.
				publishProgress(i);
			}
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer ... value){
			updateProgressDialog(value[0]);
		}
		
		@Override
		protected void onPostExecute(final int[] result) {
			closeProgressDialog();
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					String message = result[1] + "/"+ result[0] +" "+getResources().getString(R.string.videos_delete_success);
					Toast.makeText(getApplicationContext(),message,Toast.LENGTH_LONG).show();
					// Positions shift after a deletion, so the position-keyed thumbnails are
					// dropped before the list is reloaded.
					removeAllPicsFromCache();
					mVideoList = mDbManager.loadVideos(mPlace.mId);
					if(mVideoAdapter != null)
						mVideoAdapter.notifyDataSetChanged();
				}
			});         
		}
		
	}//fine inner class DeleteSelectedVidsTask
	
	@SuppressLint("NewApi")
	private void initLruCache() {
		
        // maxMemory is the heap limit in bytes, and dividing by 1024 gives KB, the same unit
        // sizeOf uses; a 64 MB heap gives 65536 KB and a cache of 8192 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        Log.d("VideoGallery", "initLruCache()--> available VM memory KB: "+maxMemory+" - cache size: "+cacheSize);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counts four bytes per pixel, in KB; a 200x112 thumbnail counts as 200*112*4/1024
                // = 87 KB.
                return (bitmap.getWidth()* bitmap.getHeight()*4) / 1024;
            }
        };
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
    	if(mMemoryCache != null){
    		// An entry already stored under the same key is kept, not replaced.
    		if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
            Log.d("VideoGallery", "addBitmapToMemoryCache()--> lru cache size: "+mMemoryCache.size());
    	}
    }

	public Bitmap getBitmapFromMemCache(String key) {
    	return mMemoryCache == null ? null : mMemoryCache.get(key);
    }
	
	/**
	 * Throws the cache away instead of just emptying it, so the helpers treat caching as off until
	 * the next onResume builds a new one.
	 */
	public void clearLruCache(){
		if(mMemoryCache != null)
        	mMemoryCache.evictAll();
		mMemoryCache = null;
	}
    
    /**
     * Empties the cache but keeps it, for use while the activity is resumed.
     */
    public void removeAllPicsFromCache(){
    	if(mMemoryCache != null)
        	mMemoryCache.evictAll();
    }
	
	public void launchVideoRecIntent(){   
        // Recording needs at least one camera, front or rear.
        if(!Utils.hasRearCamera(getApplicationContext()) && !Utils.hasFrontCamera(getApplicationContext())){
        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.camera_hw_not_available_toast), Toast.LENGTH_LONG).show();
        	return;
        }

    	boolean b = Utils.isIntentAvailable(getApplicationContext(), MediaStore.ACTION_VIDEO_CAPTURE);
    	if(b){

			// The file is named after the current time in milliseconds and created empty in the
			// place's video folder before the capture app runs, so EXTRA_OUTPUT points at an
			// existing file; a failed creation is only logged.
			String filename = String.valueOf(System.currentTimeMillis())+".mp4";
			File mediaFile = new File(Utils.getVideoPlaceDir(mPlace.mTravelName, mPlace.mDate, mPlace.mName),filename);
			try {
				mediaFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}	
			mVideoUri = Uri.fromFile(mediaFile);
			Log.d("PlaceView","launchVideoRecIntent()--> video uri: "+mVideoUri.toString());
    		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    		intent.putExtra(MediaStore.EXTRA_OUTPUT, mVideoUri);
            // Request code 202 is the one onActivityResult matches on.
            startActivityForResult(intent, 202);
    	}
    	else{
    		Log.d("PlaceView","launchVideoRecIntent()--> ACTION_VIDEO_CAPTURE intent non disponibile");
    	}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 202) {
            if (resultCode == RESULT_OK){
            	//se non c'è una Uri salvata, la prendo dall'intent di ritorno
            	if(mVideoUri == null){
            		// If no URI was stored, the one returned by the capture app is used; with
            		// neither, the save fails with a toast.
            		mVideoUri = data != null ? data.getData() : null;
            		if(mVideoUri == null){
            			Toast.makeText(getApplicationContext(), getResources().getString(R.string.video_save_error), Toast.LENGTH_SHORT).show();
            			return;
            		}
            	}
            	Uri newUri = Utils.handleImageUri(mVideoUri);
            	String videoUriStr = newUri.toString();
            	videoUriStr = videoUriStr.replace("content:/", "");
    			videoUriStr = videoUriStr.replace("file://", "");   	
    			videoUriStr = videoUriStr.replace("%20", " ");
    			
    			File file = new File(videoUriStr);
            	
            	if(!file.exists()){
            		Toast.makeText(getApplicationContext(), getResources().getString(R.string.video_save_error), Toast.LENGTH_SHORT).show();
            	}
            	else{
            		String destName = file.getName();
                	String destDir = Utils.getVideoPlaceDir(mPlace.mTravelName, mPlace.mDate, mPlace.mName);
					
    				MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
    				mediaMetadataRetriever.setDataSource(getApplicationContext(), mVideoUri);
    				// The duration metadata is in milliseconds, the unit stored as the video
    				// length.
    				long duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) ;
    				
    				long kbytes = file.length() / 1024;
    				double megabytes = kbytes;
    				int megabytesInt = (int) megabytes;
    				// Rounds the size to two decimals by dividing KB by 1000: 5120 KB gives 512.0,
    				// which rounds to 512, then 5.12.
    				megabytes = (double) Math.round((double)megabytesInt/10) / 100; 
    				String resolution = "0x0";
    				// The width and height keys exist only from API 14; older devices store "0x0".
    				if(Build.VERSION.SDK_INT >= 14){
    					resolution = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
    							+ "x" + mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
    				}
    				try { mediaMetadataRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
                	
                	// Location fields are stored as zero, and title, description and external URL
                	// as empty strings.
                	double id = mDbManager.createVideo(mPlace.mId, 
                			destName, 
                			destDir, 
                			"", //title 
                			"", //desc
                			mPlace.mDate,
                			System.currentTimeMillis(),
                			0, //lat 
                			0, //lng
                			0, //alt
                			0, //acc
                			"", //external url
                			duration,
                			megabytes,
                			resolution);
                	
                	// A return of -1 means the insert failed.
                	if(id != -1){
                		mVideoList = mDbManager.loadVideos(mPlace.mId);
                		if(mVideoAdapter != null)
                			mVideoAdapter.notifyDataSetChanged();
                		// Rebuilds the flags, all false, to match the reloaded list.
                		mSelectedVideoList.clear();
            			for(int i=0;i<mVideoList.size();i++){
            				mSelectedVideoList.add(false);
            			}
                		Toast.makeText(getApplicationContext(), getResources().getString(R.string.video_saved_successfully_toast), Toast.LENGTH_SHORT).show();
                	}
                	else
                		Toast.makeText(getApplicationContext(), getResources().getString(R.string.video_save_error), Toast.LENGTH_SHORT).show();
            	}
                
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_canceled_toast), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_error_toast), Toast.LENGTH_SHORT).show();
            }
        }
	}
	
	/**
	 * The listener holds on to the array, so the task deletes those videos even though
	 * updateTitle(0) clears the flags first.
	 */
	private void createDeleteConfirmationDialog(final Video[] selectedVidsArray){
	 	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VideoGallery.this);
	 
			// set title
			alertDialogBuilder.setTitle(getResources().getString(R.string.app_name));
			alertDialogBuilder.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
			// set dialog message
			alertDialogBuilder
				.setMessage(getResources().getString(R.string.alert_delete_video))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.dismiss();
						// Leaves selection mode before deleting, so the action bar and the flags
						// are reset while the task runs.
						updateTitle(0);
						new DeleteSelectedVidsTask(selectedVidsArray.length).execute(selectedVidsArray);
					}
				  })
				.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.dismiss();
					}
				});
	
				// create alert dialog
				AlertDialog dialog = alertDialogBuilder.create();
	
				// show it
				dialog.show();
	}//fine createDeleteConfirmationDialog
	
	private void createProgressDialog(final String message, final int max) {
		// A dialog that is already showing is left in place, not replaced.
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// Skips showing a dialog on an activity that is finishing.
					if (!isFinishing()) {
						mProgressDialog = new ProgressDialog(
								VideoGallery.this);
						mProgressDialog.setProgress(0);
						mProgressDialog.setMax(max);

						mProgressDialog.setTitle(getResources().getString(
								R.string.app_name));
						mProgressDialog.setCancelable(false); 

						mProgressDialog.setMessage(message);
						mProgressDialog
								.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mProgressDialog.setIcon(R.drawable.ic_launcher);

						mProgressDialog.show();								
					}
				}
			});
		}
	}//fine createProgressDialog
	
	private void updateProgressDialog(int value) {
	
		if (mProgressDialog != null && mProgressDialog.isShowing())			
				mProgressDialog.setProgress(value);
	}
	
	private void closeProgressDialog() {
	
		if (mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();
		// Cleared so the next createProgressDialog builds a new dialog.
		mProgressDialog = null;
	}
	
	/**
	 * Finishes a share that first had to install YouTube. When the YouTube package is added while
	 * this receiver is registered, the first flagged video is uploaded; with nothing flagged it
	 * stops.
	 */
	private BroadcastReceiver mPackageReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Intent.ACTION_PACKAGE_ADDED.equals(action)){
				Uri data = intent.getData();
				// For ACTION_PACKAGE_ADDED the data URI has the "package" scheme and the package
				// name as its scheme-specific part.
				String pkgName = data.getSchemeSpecificPart();
				if(pkgName.equals("com.google.android.youtube")){
					Log.d("PackageReceiver", "onReceive()--> ACTION_PACKAGE_ADDED YouTube app");
					
						
					List<Video> videos = new ArrayList<Video>();
					for(int i=0;i<mSelectedVideoList.size();i++){
						if(mSelectedVideoList.get(i)){
							videos.add(mVideoList.get(i));
						}
					}
					Video[] selectedVidsArray = new Video[videos.size()];
					videos.toArray(selectedVidsArray);
					
					//nessun video selezionato: niente da caricare
					if(selectedVidsArray.length == 0)
						return;
					
					mYouTubeMan = YouTubeManager.getInstance(VideoGallery.this);
					mYouTubeMan.uploadVideo(selectedVidsArray[0]);
					
				}
			}
		}
		
	};//fine receiver
	
	public void registerReceiver(){
		Log.d("VideoGallery", "registerReceiver()");
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry a "package" data URI and reach only filters that declare that
		// scheme.
		intentFilter.addDataScheme("package");
		registerReceiver(mPackageReceiver, intentFilter);
	}
	
	public void unregistReceiver(){
		unregisterReceiver(mPackageReceiver);
	}
	
	private boolean installYouTubeAppIntent(String packageName){
		
		boolean b = false;
		Uri uri = Uri.parse("market://details?id="+packageName);
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
		 
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		 
		if(activities.size()<=0){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(VideoGallery.this, getResources().getString(R.string.market_non_disp_str), Toast.LENGTH_LONG).show();
				}
			});
		}
		else{		 
			try {
			   startActivity(intent);
			   b = true;
			}catch (ActivityNotFoundException e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(VideoGallery.this, getResources().getString(R.string.market_non_installato_str), Toast.LENGTH_LONG).show();
					}
				});
				
			}
			  
		}
		return b;
		
	}
	
	/**
	 * Lists share targets from a string array, and only the first entry, YouTube, is handled. If
	 * the app is installed, the first flagged video is uploaded; if not, the store opens when the
	 * device is online, and mPackageReceiver does the upload once the install arrives.
	 */
	private void showShareOptionsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.share_position_label);
		builder.setItems(R.array.share_options_3,new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				
				//YouTube
				case 0:
					if(Utils.isAppInstalled(getApplicationContext(), "com.google.android.youtube")){
						List<Video> videos = new ArrayList<Video>();
						for(int i=0;i<mSelectedVideoList.size();i++){
							if(mSelectedVideoList.get(i)){
								videos.add(mVideoList.get(i));
							}
						}

						Video[] selectedVidsArray = new Video[videos.size()];
						videos.toArray(selectedVidsArray);

						mYouTubeMan = YouTubeManager.getInstance(VideoGallery.this);
						mYouTubeMan.uploadVideo(selectedVidsArray[0]);
					}
					else if(Utils.haveNetworkConnection(getApplicationContext())){
						installYouTubeAppIntent("com.google.android.youtube");
					}
					else{
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(VideoGallery.this, getResources().getString(R.string.alert_no_internet), Toast.LENGTH_LONG).show();
							}
						});
					}
					break;	
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}//fine Activity classe
