/*
 * Lists the places saved for one day of a travel, or for all its days, and keeps the list, its
 * empty-state views and a screen-sized background in step with the host TravelControlPanel. The
 * host's current day index picks the mode: an index equal to the size of the days list means all
 * days, and any other index selects that day. Places come from the database manager and are
 * reloaded after each deletion, which is confirmed through a long-press context menu. Row
 * thumbnails are measured first and then decoded off the UI thread, going through the host's
 * memory cache.
 */
package smart.travel.notes.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;

import smart.travel.notes.PlaceView;
import smart.travel.notes.TravelControlPanel;
import smart.travel.notes.model.Day;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Picture;
import smart.travel.notes.model.Place;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class DaysListFragment extends Fragment {
	
	/**
	 * Suffix added to each picture path to form the memory cache key, so that the cropped list
	 * thumbnails are kept apart from any entry keyed by the bare path.
	 */
	private final String LIST = "LIST";
	
	private ListView mListView;
	private TextView mNoPlacesTv;
	private Button mNoPlacesBtn;
	private String[] mLongClickActionsArray;
	private View mBackground;
	private TravelControlPanel mActivity;
	private Drawable mBackgroundDrawable;
	private Bitmap mBackgroundBitmap;
	private Day mDay;
	private List<Place> mPlacesList;
	private PlacesAdapter mPlacesAdapter;
	/**
	 * Records whether the list currently holds every day's places (true) or a single day's
	 * (false).
	 */
	private boolean mAllDaysLoaded;
	
	public static DaysListFragment newInstance() {
		
        Log.d("DaysListFragment", "newInstance()" );
        
        DaysListFragment newFragment = new DaysListFragment();
		
		return newFragment;
	}
	
	@Override
	public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		
		mLongClickActionsArray = getResources().getStringArray(R.array.days_list_long_click);
		// The cast requires the fragment to be hosted by a TravelControlPanel, since every load,
		// create and cache call below goes through it.
		mActivity = (TravelControlPanel) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.d("DaysListFragment", "onCreateView()");
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.days_list_fragment_layout, container, false);
		
		mBackground = (View) rootView.findViewById(R.id.backgroundLayout);
		
		mListView = (ListView) rootView.findViewById(R.id.listView);
		
		mNoPlacesBtn = (Button) rootView.findViewById(R.id.noPlacesBtn);
		mNoPlacesBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.createPlace();
			}
		});
		
		mNoPlacesTv = (TextView) rootView.findViewById(R.id.noPlacesTv);
		
		registerForContextMenu(mListView);
		
		// An index one past the last day is the all-days choice; in that case the first day only
		// supplies the travel id, so the days list must not be empty.
		if (mActivity.getCurrentDayIndex()==mActivity.getDaysList().size()) {
			loadAllDays(mActivity.getDaysList().get(0).mTravelId);
		} else {
			updatePlacesAdapter(mActivity.getDaysList().get(mActivity.getCurrentDayIndex()));
		}
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Log.d("DaysListFragment", "onResume()");
		
		setBackground();
	}
    
    @Override
    public void onPause() {
        super.onPause();
        
        Log.d("DaysListFragment", "onPause()");
    }
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		Log.d("StartSelectionFragment", "onDetach()");
		
		unloadBackground();
	}
	
	/**
	 * Switches the list to one day and chooses the empty-state view by date: only today's empty
	 * list shows the button for creating a place, and any other day shows the text.
	 */
	public void updatePlacesAdapter(Day day) {

		mDay = day;
		mAllDaysLoaded = false;
		
		mPlacesList = mActivity.getDbManager().loadPlaces(mDay.mId, true);
		
		if (mPlacesList!=null && mPlacesList.size()>0) {
			mNoPlacesTv.setVisibility(View.GONE);
			mNoPlacesBtn.setVisibility(View.GONE);
		} else {
			if (Utils.isToday(mDay.mDate)) {
				mNoPlacesBtn.setVisibility(View.VISIBLE);
				mNoPlacesTv.setVisibility(View.GONE);
			} else {
				mNoPlacesBtn.setVisibility(View.GONE);
				mNoPlacesTv.setVisibility(View.VISIBLE);
			}
		}
		
		// The adapter is built once and reads mPlacesList on every call, so later loads only need
		// to replace the list and notify it.
		if (mPlacesAdapter == null) {
			mPlacesAdapter = new PlacesAdapter();
			mListView.setAdapter(mPlacesAdapter);
			mListView.setOnItemClickListener(mOnItemClickListener);
		}
		
		mPlacesAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * All-days mode never offers the create button, and the text appears only when the travel has
	 * no places at all.
	 */
	public void loadAllDays(double travelId) {
		
		mAllDaysLoaded = true;
		
		mPlacesList = mActivity.getDbManager().loadAllPlaces(travelId, true);
		
		mNoPlacesBtn.setVisibility(View.GONE);
		mNoPlacesTv.setVisibility(mPlacesList!=null && mPlacesList.size()>0 ? View.GONE : View.VISIBLE);
		if (mPlacesAdapter == null) {
			mPlacesAdapter = new PlacesAdapter();
			mListView.setAdapter(mPlacesAdapter);
			mListView.setOnItemClickListener(mOnItemClickListener);
		}
		
		mPlacesAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Reloads the places of the day already in mDay without changing the empty-state views, so
	 * mDay must have been set by the public overload first.
	 */
	private void updatePlacesAdapter() {
		
		mPlacesList = mActivity.getDbManager().loadPlaces(mDay.mId, true);
		
		if (mPlacesAdapter == null) {
			mPlacesAdapter = new PlacesAdapter();
			mListView.setAdapter(mPlacesAdapter);
		}
		
		mPlacesAdapter.notifyDataSetChanged();
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Item ids and order start at 1, so id 1 is the first entry of the days_list_long_click
		// array.
		for (int i = 0; i < mLongClickActionsArray.length; i++) {
			menu.add(1, i + 1, i + 1, mLongClickActionsArray[i]);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The position indexes mPlacesList directly because getItem and getItemId in the adapter
		// also use plain positions.
		int index = info.position;
		
		switch (item.getItemId()) {
		// Only the first menu entry has an action; any other selection is consumed without effect.
		case 1:
			// delete poi
			if (mPlacesList != null 
					&& mPlacesList.size()>0) {
				confirmDeleteDialog(mPlacesList.get(index).mId);
			}
			break;

		default:
			break;
		}
		
		return true;
	}
	
	private void setBackground(){
		
		int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		
		Log.d("DaysList", "setBackground()--> screen width: " + screenWidth +  ", height: " + screenHeight);
		
		// Picks the background asset by screen width: below 480 uses the 320 image, 480 to 719
		// uses the 480 image, and 720 and above uses the 720 image; a width of 600, for example,
		// loads the 480 image.
		if (screenWidth < 480){
			
			mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.background3_320);
		} else if (screenWidth < 720){
			
			mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.background3_480);
		} else {
			
			mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.background3_720);
		}
		
		// Called on every resume, so a new bitmap is decoded each time and the old one is only
		// released in unloadBackground on detach.
		mBackgroundDrawable = new BitmapDrawable(getResources(), mBackgroundBitmap);
		
		mBackground.setBackgroundDrawable(mBackgroundDrawable);
	}
	
	private void unloadBackground(){
		
		if (mBackground!=null){
			// The view is detached from the drawable before the bitmap is recycled, so that
			// nothing draws a recycled bitmap.
			mBackground.setBackgroundDrawable(null);
		}
		
		if (mBackgroundBitmap!=null){
			mBackgroundBitmap.recycle();
		}
		
		mBackgroundDrawable = null;
	}
	
	public void confirmDeleteDialog(final double id) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);		
        builder.setTitle(R.string.app_name);	        
        builder.setMessage(getResources().getString(R.string.alert_delete_generic));	        
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_launcher);
        
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				
				// Feedback and a reload happen only when the database reports at least one deleted
				// row.
				if (DbManager.getInstance(mActivity).deletePlace(id) > 0) {
					
					Toast.makeText(mActivity, getResources().getString(R.string.place_deleted_label), Toast.LENGTH_SHORT).show();
					
					// The reload follows the same rule as onCreateView, so the list stays in
					// whichever mode, single day or all days, it was showing.
					if (mActivity.getCurrentDayIndex()==mActivity.getDaysList().size()) {
						loadAllDays(mActivity.getTravel().mId);
					} else {
						updatePlacesAdapter(mActivity.getDaysList().get(mActivity.getCurrentDayIndex()));
					}
				}
			}
		});
        
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
        
        builder.show();	        
	}
	
	/**
	 * Opens the tapped place in PlaceView, passing the Place object itself as a Serializable
	 * extra.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int pos, long itemId) {
			
			if (mPlacesList!=null 
					&& mPlacesList.size()>0) {
				
				Intent intent = new Intent(getActivity(), PlaceView.class);
				intent.putExtra("place", (Serializable) mPlacesList.get(pos));
				startActivity(intent);
			}
		}
	};
	
	private static class ViewHolder {
		
		TextView nameTv;
		TextView dateTimeTv;
		TextView altitudeTv;
		TextView addressTv;
		ImageView thumbIv;
	}
	
	/**
	 * Waits until the thumbnail ImageView has been measured, so that the decode can be sized to
	 * the view's real width and height.
	 */
	private class ThumbOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
		
		private ImageView mIv;
		private int mPos;
		
		public ThumbOnPreDrawListener(ImageView iv, int pos) {
			
			mIv = iv;
			mPos = pos;
		}
		
		@Override
		public boolean onPreDraw() {
			
			// Removing the listener first makes it run only once for each bind; returning true
			// lets the pending draw go ahead.
			mIv.getViewTreeObserver().removeOnPreDrawListener(this);
			
			// Only one picture per place is loaded for the thumbnail; places with no picture keep
			// the blank image set in getView.
			Picture pic = mActivity.getDbManager().loadOnePicture(mPlacesList.get(mPos).mId);
			
			if (pic != null) {
				new BitmapWorkerTask(mIv, mIv.getMeasuredWidth(), mIv.getMeasuredHeight(), mPos).execute(pic.getPicPath());
			}
			
			return true;
		}
		
	}
	
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		
		/**
		 * Only a weak reference is held, so a running task does not keep a scrolled-away row view
		 * in memory.
		 */
		private final WeakReference<ImageView> imageViewReference;
		
		private int mIvWidth;
		private int mIvHeight;
		
		private int mPos;
		private String path = "";
		
		public BitmapWorkerTask(ImageView imageView, int ivWidth, int ivHeight, int pos) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			
			mIvWidth = ivWidth;
			mIvHeight = ivHeight;
			mPos = pos;
		}
		
		@Override
		protected Bitmap doInBackground(String... path) {
			
			this.path = path[0];
			
			Bitmap bmp = null;
			
			// The cache is reached through mActivity only while the fragment is still attached;
			// once detached, the bitmap is decoded again and is not cached.
			if (getActivity() != null){
				bmp = mActivity.getBitmapFromMemCache(this.path + LIST);
			}
			
			if (bmp == null){
			
				bmp = Utils.decodeSampledBitmapFromPath(this.path, mIvWidth, mIvHeight); 
				
				// A null result from the decode skips the cache, and onPostExecute then leaves the
				// view unchanged.
				if (bmp == null) {
					return null;
				}
				
				Log.d("BitmapWorkerTask", "doInBackground()--> iv width: "+mIvWidth+" iv height: "+mIvHeight);
				Log.d("BitmapWorkerTask", "doInBackground()--> dimensioni bitmap: "+bmp.getWidth()+" x "+bmp.getHeight());
				
				if (mIvHeight>0) {
					// A bitmap taller than the view is cut to the view's height from its vertical
					// middle, and to the view's width from the left edge unless the view is wider.
					// For example, a 200x300 bitmap in a 100x150 view gives createBitmap(bmp, 0,
					// 75, 100, 150).
					if (bmp.getHeight()>mIvHeight) {
						
						// crop... da migliorare perche' mostra solo la parte centrale
						
						if (mIvWidth>bmp.getWidth()) {
							bmp = Bitmap.createBitmap(bmp, 0, (bmp.getHeight()-mIvHeight)/2, bmp.getWidth(), mIvHeight);
						} else {
							bmp = Bitmap.createBitmap(bmp, 0, (bmp.getHeight()-mIvHeight)/2, mIvWidth, mIvHeight);
						}
						
						Log.d("BitmapWorkerTask", "doInBackground()--> bmp croppata w x h: "+bmp.getWidth()+" x "+bmp.getHeight());
					}
				}
				
				if (getActivity() != null){
					mActivity.addBitmapToMemoryCache(this.path + LIST, bmp);
				}
			}
			
			return bmp;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null && imageView.isShown()) {
					// Rows are recycled, and getView updates the tag with each bind, so a result
					// for a position the view no longer shows is dropped.
					if (mPos == (Integer) imageView.getTag()) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}
	}
	
	/**
	 * Adapts mPlacesList to the rows; getCount requires the list to be non-null, which each load
	 * method sets before notifying the adapter.
	 */
	private class PlacesAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private Context mCtx = getActivity().getApplicationContext();
		
		private String mAbsString = getActivity().getResources().getString(R.string.above_sea_level_label);
		
		public PlacesAdapter() {}
		
		@Override
		public int getCount() {
			return mPlacesList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than a Place; callers look places up in mPlacesList
			// themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder;
			
			View v = convertView;
	        
	        if (v == null) {
	        	
	        	viewHolder = new ViewHolder();
	        	
	            v = mInflater.inflate(R.layout.days_list_fragment_row, null);
	            
	            viewHolder.nameTv = (TextView) v.findViewById(R.id.nameTv);
	            viewHolder.dateTimeTv = (TextView) v.findViewById(R.id.dateTimeTv);
	            viewHolder.altitudeTv = (TextView) v.findViewById(R.id.altitudeTv);
	            viewHolder.addressTv = (TextView) v.findViewById(R.id.addressTv);
	            viewHolder.thumbIv = (ImageView) v.findViewById(R.id.thumbIv);
	            
	            v.setTag(viewHolder);
	            
	        } else {
	        	
	        	viewHolder = (ViewHolder) v.getTag();
	        }
	        
	        // Clears any thumbnail left over from a recycled row before the new one has been
	        // loaded.
	        viewHolder.thumbIv.setImageBitmap(null);
	        
	        viewHolder.nameTv.setText(mPlacesList.get(position).mName);
            viewHolder.dateTimeTv.setText(Utils.getFormattedDateFromTs(mPlacesList.get(position).mCreationTs, Utils.mIsItalianLocale)
            		+", "
            		+Utils.getFormattedHourFromTs(mPlacesList.get(position).mCreationTs, Utils.mIsItalianLocale));
            // Altitude is cut to whole metres, so 123.9 is shown as "123m" followed by the
            // above-sea-level label.
            viewHolder.altitudeTv.setText((int) mPlacesList.get(position).mAltitude
            		+"m "
            		+ mAbsString);
            viewHolder.addressTv.setText(mPlacesList.get(position).mAddress 
            		+ ", " 
            		+ mPlacesList.get(position).mLocality);
            
            // The tag records which position this ImageView now shows, and BitmapWorkerTask
            // compares it with its own position before setting the bitmap.
            viewHolder.thumbIv.setTag(position);
            viewHolder.thumbIv.getViewTreeObserver().addOnPreDrawListener(new ThumbOnPreDrawListener(viewHolder.thumbIv, position));
			
            return v;
		}
	}
}
