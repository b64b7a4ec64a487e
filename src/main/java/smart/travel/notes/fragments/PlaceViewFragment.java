/*
 * Shows one saved place: onCreateView opens the database, loads the place and its pictures, then
 * fills the text views, the take button and the action spinner. When no address is stored and a
 * fix and network exist, GeocoderAsyncTask reverse-geocodes the coordinates, stores the result and
 * shows it. When pictures exist, a one-shot pre-draw listener waits until the image view is
 * measured, creates a mosaic bitmap and canvas of that size, and starts one DrawBmpTask per tile;
 * each task paints into the shared canvas and redisplays the bitmap. Clicks on the take button,
 * icons and spinner start activities or call the hosting PlaceView activity.
 */
package smart.travel.notes.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import smart.travel.notes.AudioGallery;
import smart.travel.notes.AudioRecorder;
import smart.travel.notes.NoteEditor;
import smart.travel.notes.PhotoGallery;
import smart.travel.notes.PlaceView;
import smart.travel.notes.VideoGallery;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Note;
import smart.travel.notes.model.Picture;
import smart.travel.notes.model.Place;
import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

/**
 * The host activity must be a PlaceView, because the spinner and take-button handlers cast
 * getActivity() to it.
 */
public class PlaceViewFragment extends Fragment {

	private DbManager mDbManager;
	private Place mPlace;
	private int mPlacePos;
	private int mPlacesNum;
	private List<Picture> mPicturesList;
	private Resources mRes;
	private TextView mNameTv;
	private TextView mCreationDateTv;
	private TextView mAddressTv;
	private TextView mAltitudeTv;
	private TextView mGpsTv;
	private TextView mNoteTv;
	private TextView mPlacePosTv;
	private ImageView mPlaceIv;
	private ImageView mPhotoIv;
	private ImageView mVideoIv;
	private ImageView mSpeechIv;
	private ImageView mNoteIv;
	private ImageView mTakeIv;
	private Spinner mSpinner;
	/**
	 * Passed to the Utils date and hour formatters so they pick the Italian format.
	 */
	private boolean mItalianLocale;
	/**
	 * Kept so onDestroy can cancel a geocoding request that is still running.
	 */
	private GeocoderAsyncTask mGeocoderTask;
	/**
	 * Created in onPreDraw with the measured size of the image view; every DrawBmpTask paints its
	 * tile into it through mCanvas and then shows it.
	 */
	private Bitmap mMosaicBmp;
	private Canvas mCanvas;
	
	
	/**
	 * Values go into the arguments bundle so they survive fragment recreation; onCreateView reads
	 * them back under the same keys, the id with getDouble.
	 */
	public static PlaceViewFragment newInstance(double id, int pos, int numPlaces) {
		Log.d("PlaceViewFragment", "newInstance()");
		PlaceViewFragment f = new PlaceViewFragment();
		Bundle args = new Bundle();
		args.putDouble("place_id", id);
		args.putInt("place_pos", pos);
		args.putInt("num_places", numPlaces);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mItalianLocale = Locale.getDefault().getLanguage().equalsIgnoreCase("it");
		mDbManager = DbManager.getInstance(getActivity().getApplicationContext());
		// Opened before any load call below; those calls read through this manager.
		mDbManager.openDb();
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.placeview_fragment_layout, container, false);
        Bundle bundle = getArguments();
        double id = bundle.getDouble("place_id");
        mPlacePos = bundle.getInt("place_pos");
        mPlacesNum = bundle.getInt("num_places");
        // mPlace must be non-null from here on, since mPlace.mId is dereferenced on the next line
        // and in most handlers.
        mPlace = mDbManager.loadPlace(id);
        mPicturesList = mDbManager.loadPictures(mPlace.mId);
        // Must run after mPlace and mPicturesList are set, because it reads the place fields to
        // fill the texts.
        getWidgetRefs(rootView);
        if (mPicturesList.size() > 0) {
        	// The view has no measured size yet; the listener runs just before the first draw,
        	// when getMeasuredWidth and getMeasuredHeight are valid.
        	mPlaceIv.getViewTreeObserver().addOnPreDrawListener(new MyOnPreDrawListener(mPlaceIv));
        }
        return rootView;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("PlaceViewFragment", "onResume()");
	    // Reloaded on every resume so text saved in NoteEditor shows when the user comes back.
	    loadNote();
	}

	@Override
	public void onPause() {
	    super.onPause();
	    Log.d("PlaceViewFragment", "onPause()");
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    Log.d("PlaceViewFragment", "onStop()");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("PlaceViewFragment", "onDestroy()");
		// cancel(true) may interrupt the background thread, and a cancelled AsyncTask skips
		// onPostExecute, so no toast or database write happens after destruction.
		if ((mGeocoderTask != null) && (!mGeocoderTask.isCancelled())) {
			mGeocoderTask.cancel(true);
			mGeocoderTask = null;
		}
	}
	
	/**
	 * Rebuilds the mosaic from the current picture list; the next pre-draw creates a new bitmap
	 * and canvas, replacing the previous ones.
	 */
	public void refreshImage() {
		Log.d("PlaceViewFragment", "refreshImage()");
		mPicturesList = mDbManager.loadPictures(mPlace.mId);
        if (mPicturesList.size() > 0) {
        	mPlaceIv.getViewTreeObserver().addOnPreDrawListener(new MyOnPreDrawListener(mPlaceIv));
        }
	}
	
	private void loadNote() {
		Note note = mDbManager.loadNoteByPlace(mPlace.mId);
		// With no note or null content the text view keeps its current text.
		if ((note != null) && (note.mContent != null)) {
			mNoteTv.setText(note.mContent);
		}
	}
	
	private void getWidgetRefs(ViewGroup rootView) {
		mRes = getResources();
		mNameTv = (TextView)rootView.findViewById(R.id.nameTv);
		mCreationDateTv = (TextView)rootView.findViewById(R.id.creationDateTv);
		mAddressTv = (TextView)rootView.findViewById(R.id.addressTv);
		mAltitudeTv = (TextView)rootView.findViewById(R.id.altitudeTv);
		mGpsTv = (TextView)rootView.findViewById(R.id.gpsTv);
		mNoteTv = (TextView)rootView.findViewById(R.id.noteTv);
		// Set the texts
		mNameTv.setText(mPlace.mName);
		// Creation date
		mCreationDateTv.setText(mRes.getString(R.string.place_creation_on) + " " +
								Utils.getFormattedDateWidthDayWeek(mPlace.mDate, getActivity().getApplicationContext(), mItalianLocale) + " " +
								mRes.getString(R.string.place_creation_at) + " " +
								Utils.getFormattedHourFromTs(mPlace.mCreationTs, mItalianLocale));
		// Address
		if ((mPlace.mAddress == null) || mPlace.mAddress.equals("")) {
			// Launch a reverse geocoder background task
			if ((mPlace.mLat != 0.0) && Utils.haveNetworkConnection(getActivity())) {
				// A latitude of exactly 0.0 is treated as "no fix". The provider string only names
				// the Location; the geocoding task reads just latitude and longitude.
				Location loc = new Location(mPlace.mGpsProvider);
				loc.setLatitude(mPlace.mLat);
				loc.setLongitude(mPlace.mLon);
				loc.setAccuracy((float)mPlace.mAccuracy);
				loc.setAltitude(mPlace.mAltitude);
				// Stored in the field so it can be cancelled; execute must be called once per task
				// instance.
				mGeocoderTask = new GeocoderAsyncTask(loc);
				mGeocoderTask.execute();
			}
		} else {
			mAddressTv.setText(mPlace.mAddress + ", " + mPlace.mLocality);
		}
		// Altitude
		mAltitudeTv.setText(mRes.getString(R.string.place_altitude) + " " + (int)mPlace.mAltitude + "m " + mRes.getString(R.string.above_sea_level_label));
		// GPS coords
		if (mPlace.mLat != 0.0) {
			// Casting to int truncates toward zero to three decimals: 45.46427 gives 45464 and
			// shows 45.464, -73.98765 gives -73987 and shows -73.987.
			int lat = (int)(mPlace.mLat*1000);
			int lon = (int)(mPlace.mLon*1000);
			mGpsTv.setText(mRes.getString(R.string.place_gps) + " " +
						   (lat/1000.0) + "° " + mRes.getString(R.string.place_lat) + ", " +
						   (lon/1000.0) + "° " + mRes.getString(R.string.place_lon) +
						   " (" + mRes.getString(R.string.place_accuracy) + " " + (int)mPlace.mAccuracy + " m)");
		} else {
			mGpsTv.setText(mRes.getString(R.string.place_gps) + " " + mRes.getString(R.string.not_available_label));
		}
		mPlaceIv = (ImageView)rootView.findViewById(R.id.imageIv);
		mPhotoIv = (ImageView)rootView.findViewById(R.id.photoIv);
		mVideoIv = (ImageView)rootView.findViewById(R.id.videoIv);
		mSpeechIv = (ImageView)rootView.findViewById(R.id.speechIv);
		mNoteIv = (ImageView)rootView.findViewById(R.id.noteIv);
		mTakeIv = (ImageView)rootView.findViewById(R.id.takeIv);
		// mTakeListener acts on the tag set by initTakeBtnAction or the spinner listener, so the
		// tag must be set before the first click.
		mTakeIv.setOnClickListener(mTakeListener);
		mPhotoIv.setOnClickListener(mGalleriesOnClickListener);
		mVideoIv.setOnClickListener(mGalleriesOnClickListener);
		mSpeechIv.setOnClickListener(mGalleriesOnClickListener);
		mNoteIv.setOnClickListener(mGalleriesOnClickListener);
		// Setup the take spinner
		mSpinner = (Spinner)rootView.findViewById(R.id.actionChooserSpin);
		// Item order in multimedia_actions must match positions 0 to 4 used by initTakeBtnAction
		// and mSpinnerListener: photo, import, video, speech, note.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.multimedia_actions, R.drawable.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		mSpinner.setAdapter(adapter);
		mSpinner.setOnItemSelectedListener(mSpinnerListener);
		// Restores the last chosen action so the button and spinner match it.
		int action = Utils.getTakeBtnAction(getActivity().getApplicationContext());
		initTakeBtnAction(action);
	}
	
	/**
	 * Keeps three things in step: the tag read on click, the button icon and the spinner position.
	 * An action with no matching case still sets the tag but leaves the icon and spinner
	 * unchanged.
	 */
	public void initTakeBtnAction(int action) {
		Log.d("PlaceViewFragment", "initTakeBtnAction()--> action: " + action);
		if (mTakeIv != null)
			mTakeIv.setTag(action);
		switch (action) {
			case Constants.TAKE_BTN_PHOTO:
				mTakeIv.setImageResource(R.drawable.picture);
				mSpinner.setSelection(0);
				break;
			case Constants.TAKE_BTN_IMPORT:
				mTakeIv.setImageResource(R.drawable._import);
				mSpinner.setSelection(1);
				break;
			case Constants.TAKE_BTN_VIDEO:
				mTakeIv.setImageResource(R.drawable.video);
				mSpinner.setSelection(2);
				break;
			case Constants.TAKE_BTN_SPEECH:
				mTakeIv.setImageResource(R.drawable.speech);
				mSpinner.setSelection(3);
				break;
			case Constants.TAKE_BTN_NOTE:
				mTakeIv.setImageResource(R.drawable.note);
				mSpinner.setSelection(4);
				break;
		}
	}
	
	// BACKGROUND TASKS
	
	// AsyncTask to reverse geocode the place location
	private class GeocoderAsyncTask extends AsyncTask<Void, Void, Boolean> {
		
		private Location mLocation;
		/**
		 * Built when the task is constructed on the UI thread, using the current activity and
		 * default locale.
		 */
		private Geocoder mGeocoder = new Geocoder(getActivity(), Locale.getDefault());
		private String[] addressesArray;
		
		public GeocoderAsyncTask(Location location) {
			mLocation = location;
		}
		
		protected Boolean doInBackground(Void... arg) {
			boolean error = false;
			try {
		    	// Asks for at most one result; an empty or null list leaves addressesArray null
		    	// and is not an error.
		    	List<Address> addressesList = mGeocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
			    if (addressesList != null && addressesList.size() > 0) {
			        Address address = addressesList.get(0);
			        addressesArray = new String[2];
			        addressesArray[0] = address.getAddressLine(0);
			        addressesArray[1] = address.getAddressLine(1);
			        Log.d("GeocoderAsyncTask", "doInBackground()--> " + addressesArray[0] + ", " + addressesArray[1]);
			    }
		    } catch (IOException e) {
		        // IOException means the geocoding service could not be reached; the method then
		        // returns true, which onPostExecute treats as failure.
		        Log.d("GeocoderAsyncTask", "doInBackground()--> Impossible to connect to Geocoder", e);
		        error = true;
		    } catch (IllegalArgumentException e) {
				e.printStackTrace();
				// Geocoder throws IllegalArgumentException for latitude or longitude out of range.
				error = true;
		    }
			return error;
		}
		
		protected void onPostExecute(Boolean err) {
			// With no result and no error, empty strings are stored, so the address is still empty
			// on the next view and geocoding runs again.
			String address = "";
			String locality = "";
			if (addressesArray != null) {
				address = addressesArray[0];
				locality = addressesArray[1];
			}
			if (err) {
				// The fragment may be detached by the time the task finishes, so the toast is
				// shown only with a live activity.
				if (getActivity() != null)
					Toast.makeText(getActivity().getApplicationContext(), mRes.getString(R.string.service_not_available_label), Toast.LENGTH_SHORT).show();
			} else {
				// Saves the address, locality and current time so later views read the stored
				// address instead of geocoding again.
				mDbManager.updatePlaceAddress(mPlace.mId, address, locality, System.currentTimeMillis());
				updateAddressOnUI(address, locality);
			}
		}
	}
	
	// Draws a mosaic of the place pictures once the image view has been measured
	private class MyOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
		
		private ImageView mIv;
		private int mSize;
		private int mIvWidth;
		private int mIvHeight;
		
		
		/**
		 * The picture count is taken at construction; later list changes need a new listener, as
		 * refreshImage does.
		 */
		public MyOnPreDrawListener(ImageView iv) {
			mIv = iv;
			mSize = 0;
			if (mPicturesList != null && mPicturesList.size() > 0) {
				mSize = mPicturesList.size();
			}
		}
		
		@Override
		public boolean onPreDraw() {
			// Removed at once so the mosaic is built only once per listener, not before every
			// frame.
			mIv.getViewTreeObserver().removeOnPreDrawListener(this);
			if (mSize == 0)
				return true;
			mIvWidth = mIv.getMeasuredWidth();
			mIvHeight = mIv.getMeasuredHeight();
			// Same size as the view, four bytes per pixel: a 1000x600 view needs about 2.4 MB.
			mMosaicBmp = Bitmap.createBitmap(mIvWidth, mIvHeight, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mMosaicBmp);
			int quadLeftTopWidth = 0;
		    int quadLeftTopHeight = 0;
		    int quadLeftBottomHeight = 0;
		    int quadRightTopWidth = 0;
		    int quadRightBottomWidth = 0;
		    int quadRightBottomHeight = 0;
		    int quadCenterWidth = 0;
		    int quadCenterHeight = 0;
		    int quadDiffWidth = 1;
		    int quadBorderWidth = 0;
		    int quadBorderHeight = 0;
		    int quadCenterLeft = 0;
		    int quadCenterTop = 0;
			if (mSize == 1) {
				// Full Image
				new DrawBmpTask(mIv, mIvWidth, mIvHeight, 0, 0, null)
							 .execute(mPicturesList.get(0).getPicPath());
		    } else if (mSize == 2) {
				// Two images
		    	quadLeftTopWidth = (int)(mIvWidth*0.7);
		    	// With two pictures the first fills the view and the second covers the top-left
		    	// 70%: in a 1000x600 view, 700x420 at (0,0).
		    	quadLeftTopHeight = (int)(mIvHeight*0.7);
		    	new DrawBmpTask(mIv, mIvWidth, mIvHeight, 0, 0, null)
		    				 .execute(mPicturesList.get(0).getPicPath());
		    	new DrawBmpTask(mIv, quadLeftTopWidth, quadLeftTopHeight, 0, 0, null)
		    				.execute(mPicturesList.get(1).getPicPath());
		    } else if (mSize == 3) {
				// Three images
		    	quadLeftTopWidth = (int)(mIvWidth*0.7);
		    	quadLeftTopHeight = (int)(mIvHeight*0.7);
		    	// The third picture sits in the bottom-right half: in a 1000x600 view, 500x300 at
		    	// (500,300), overlapping the 70% tile.
		    	quadRightBottomWidth = (int)(mIvWidth*0.5);
		    	quadRightBottomHeight = (int)(mIvHeight*0.5);
		    	new DrawBmpTask(mIv, mIvWidth, mIvHeight, 0, 0, null)
		    				.execute(mPicturesList.get(0).getPicPath());
		    	new DrawBmpTask(mIv, quadLeftTopWidth, quadLeftTopHeight, 0, 0, null)
		    				.execute(mPicturesList.get(1).getPicPath());
		    	new DrawBmpTask(mIv, quadRightBottomWidth, quadRightBottomHeight,
		    							 mIvWidth-quadRightBottomWidth, mIvHeight-quadRightBottomHeight, null)
		    				 .execute(mPicturesList.get(2).getPicPath());
		    } else if (mSize == 4) {
				// Four images
		    	quadLeftTopWidth = (int)(mIvWidth*0.7);
		    	quadLeftTopHeight = (int)(mIvHeight*0.7);
		    	// For a 1000x600 view: 700x420 at (0,0), 700x180 at (0,420), a right strip 300x330
		    	// at (700,0) using the bottom-right height, and 550x330 at (450,270), which
		    	// overlaps the others.
		    	quadLeftBottomHeight = (int)(mIvHeight*0.3);
		    	quadRightTopWidth = (int)(mIvWidth*0.3);
		    	quadRightBottomWidth = (int)(mIvWidth*0.55);
		    	quadRightBottomHeight = (int)(mIvHeight*0.55);
		    	new DrawBmpTask(mIv, quadLeftTopWidth, quadLeftTopHeight, 0, 0, null)
				   			.execute(mPicturesList.get(0).getPicPath());
		    	new DrawBmpTask(mIv, quadLeftTopWidth, quadLeftBottomHeight,
		    							 0, quadLeftTopHeight, null)
		    				.execute(mPicturesList.get(1).getPicPath());
		    	new DrawBmpTask(mIv, quadRightTopWidth, quadRightBottomHeight,
		    							 quadLeftTopWidth, 0, null)
		    				.execute(mPicturesList.get(2).getPicPath());
		    	new DrawBmpTask(mIv, quadRightBottomWidth, quadRightBottomHeight,
		    							 mIvWidth-quadRightBottomWidth, mIvHeight-quadRightBottomHeight, null)
		    				.execute(mPicturesList.get(3).getPicPath());
		    } else if (mSize >= 5) {
		    	// Five or more images
		    	quadCenterWidth = (int)(mIvWidth*0.5);
		    	quadCenterHeight = (int)(mIvHeight*0.5);
		    	// Centre tile is half size and centred: in a 1000x600 view, 500x300 at (250,150),
		    	// drawn over the four quadrants. Only the first five pictures are used.
		    	quadCenterLeft = (mIvWidth-quadCenterWidth)/2;
		    	quadCenterTop = (mIvHeight-quadCenterHeight)/2;
		    	quadBorderWidth = (int)(mIvWidth*0.5);
		    	quadBorderHeight = (int)(mIvHeight*0.5);
		    	// The left quadrants are quadDiffWidth (one pixel) narrower, leaving a one-pixel
		    	// column at x=499 in a 1000-wide view.
		    	new DrawBmpTask(mIv, quadBorderWidth-quadDiffWidth, quadBorderHeight, 0, 0, null)
				   			.execute(mPicturesList.get(0).getPicPath());
		    	new DrawBmpTask(mIv, quadBorderWidth-quadDiffWidth, quadBorderHeight,
		    							 0, mIvHeight-quadBorderHeight, null)
					 		.execute(mPicturesList.get(1).getPicPath());		    	
		    	new DrawBmpTask(mIv, quadBorderWidth, quadBorderHeight,
		    							mIvWidth-quadBorderWidth, 0, null)
		    				.execute(mPicturesList.get(2).getPicPath());
		    	new DrawBmpTask(mIv, quadBorderWidth, quadBorderHeight,
		    							 mIvWidth-quadBorderWidth, mIvHeight-quadBorderHeight, null)
		    				.execute(mPicturesList.get(3).getPicPath());
		    	// Tiles that overlap are covered by whichever task finishes later, so the centre
		    	// tile ends up on top only if its task completes last.
		    	new DrawBmpTask(mIv, quadCenterWidth, quadCenterHeight, quadCenterLeft, quadCenterTop, null)
		    				.execute(mPicturesList.get(4).getPicPath());
			}
			return true;
		}
	}
	
	private class DrawBmpTask extends AsyncTask<String, Void, Bitmap> {
		
		private int mWidth;
		private int mHeight;
		private int mLeft;
		private int mTop;
		private Rect mSourceRect;
		private Rect mDestRect;
		private Paint mPaint;
		private ImageView mIv;
		
		/**
		 * A null paint is passed by every caller; Canvas.drawBitmap accepts null and draws with
		 * default settings.
		 */
		public DrawBmpTask(ImageView iv, int width, int height, int left, int top, Paint paint) {
			mIv = iv;
			mWidth = width;
			mHeight = height;
			mLeft = left;
			mTop = top;
			// The source rect takes the top-left width x height of the decoded bitmap, so a
			// decoded image larger than the tile is cropped rather than shrunk.
			mSourceRect = new Rect(0, 0, mWidth, mHeight);
			mDestRect = new Rect(mLeft, mTop, mLeft+mWidth, mTop+mHeight);
			mPaint = paint;
		}
		
		protected Bitmap doInBackground(String... path) {
			// Decodes a down-sampled copy sized for the tile to limit memory; a null result skips
			// the tile.
			Bitmap bitmap = Utils.decodeSampledBitmapFromPath(path[0], mWidth, mHeight);
			return bitmap;
		}
		
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				Log.d("DrawBmpTask", "onPostExecute()--> bitmap width: " + bitmap.getWidth() + " height: " + bitmap.getHeight());
				// Upscales when either side is short, ignoring aspect ratio: a 400x300 decode for
				// a 700x420 tile becomes exactly 700x420.
				if ((bitmap.getWidth() < mWidth) || (bitmap.getHeight() < mHeight)) {
					// Scale the image correctly
					bitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
				}
				mCanvas.drawBitmap(bitmap, mSourceRect, mDestRect, mPaint);
				// The pixels are now copied into the mosaic, so the decoded bitmap is released at
				// once.
				bitmap.recycle();
				// The mosaic is the same Bitmap object each time; clearing and setting it again
				// makes the ImageView show the newly drawn tile.
				mIv.setImageBitmap(null);
				mIv.invalidate();
				mIv.setImageBitmap(mMosaicBmp);
			}
		}
	}
	
	// EVENT LISTENERS 
	
	private View.OnClickListener mGalleriesOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each target activity gets the place id under the "place_id" extra; clicks on other
			// views fall through and do nothing.
			switch (v.getId()) {
				case R.id.photoIv:
					startActivity(new Intent(getActivity(), PhotoGallery.class)
									.putExtra("place_id", mPlace.mId));
					break;
				case R.id.videoIv:
					startActivity(new Intent(getActivity(), VideoGallery.class)
								  .putExtra("place_id", mPlace.mId));
					break;
				case R.id.noteIv:
					startActivity(new Intent(getActivity(), NoteEditor.class)
							  		.putExtra("place_id", mPlace.mId));
					break;
				case R.id.speechIv:
					startActivity(new Intent(getActivity(), AudioGallery.class)
				  						.putExtra("place_id", mPlace.mId));
					break;
			}
		}
	};
	
	private AdapterView.OnItemSelectedListener mSpinnerListener = new AdapterView.OnItemSelectedListener() {
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	      	// Positions follow the multimedia_actions array; each case updates the icon and tag
	      	// and saves the choice through PlaceView.updateTakeBtnAction.
	      	switch (pos) {
	      		case 0:	// Picture
	      			mTakeIv.setImageResource(R.drawable.picture);
	      			mTakeIv.setTag(Constants.TAKE_BTN_PHOTO);
	      			((PlaceView)getActivity()).updateTakeBtnAction(Constants.TAKE_BTN_PHOTO);
	      			break;
	      		case 1: // Import
	      			mTakeIv.setImageResource(R.drawable._import);
	      			mTakeIv.setTag(Constants.TAKE_BTN_IMPORT);
	      			((PlaceView)getActivity()).updateTakeBtnAction(Constants.TAKE_BTN_IMPORT);
	      			break;
	      		case 2: // Video
	      			mTakeIv.setImageResource(R.drawable.video);
	      			mTakeIv.setTag(Constants.TAKE_BTN_VIDEO);
	      			((PlaceView)getActivity()).updateTakeBtnAction(Constants.TAKE_BTN_VIDEO);
	      			break;
	      		case 3: // Speech
	      			mTakeIv.setImageResource(R.drawable.speech);
	      			mTakeIv.setTag(Constants.TAKE_BTN_SPEECH);
	      			((PlaceView)getActivity()).updateTakeBtnAction(Constants.TAKE_BTN_SPEECH);
	      			break;
	      		case 4: // Note
	      			mTakeIv.setImageResource(R.drawable.note);
	      			mTakeIv.setTag(Constants.TAKE_BTN_NOTE);
	      			((PlaceView)getActivity()).updateTakeBtnAction(Constants.TAKE_BTN_NOTE);
	      			break;
	      	}
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent) {
	        // Do nothing.
	    }
	};
	
	private View.OnClickListener mTakeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is an Integer set by initTakeBtnAction or the spinner listener.
			int action = (Integer)v.getTag();
			switch (action) {
				// Photo, import and video are handled by the PlaceView activity; speech and note
				// open activities directly with the place id.
				case Constants.TAKE_BTN_PHOTO:
					((PlaceView)getActivity()).launchImageCaptureIntent();
					break;
				case Constants.TAKE_BTN_IMPORT:
					// Pick a picture from gallery
					((PlaceView)getActivity()).pickPictureFromGallery();
					break;
				case Constants.TAKE_BTN_VIDEO:
					((PlaceView)getActivity()).launchVideoRecIntent();
					break;
				case Constants.TAKE_BTN_SPEECH:
					// Launch speech activity
					startActivity(new Intent(getActivity(), AudioRecorder.class)
										.putExtra("place_id", mPlace.mId));
					break;
				case Constants.TAKE_BTN_NOTE:
					startActivity(new Intent(getActivity(), NoteEditor.class)
										.putExtra("place_id", mPlace.mId));
					break;
			}
		}
	};

	public void updatePlaceInfoOnUI() {
		// Posts to the UI thread so callers on other threads can request a refresh; the place is
		// reloaded from the database first.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPlace = mDbManager.loadPlace(mPlace.mId);
				// Set the texts
				mNameTv.setText(mPlace.mName);
				// An empty stored address leaves the current address text in place. Unlike
				// getWidgetRefs, the GPS line here omits accuracy and the creation date is not
				// refreshed.
				if ((mPlace.mAddress != null) && !mPlace.mAddress.equals("")) {
					mAddressTv.setText(mPlace.mAddress + ", " + mPlace.mLocality);
				}
				mAltitudeTv.setText(mRes.getString(R.string.place_altitude) + " " + (int)mPlace.mAltitude + "m " + mRes.getString(R.string.above_sea_level_label));
				// GPS coords
				if (mPlace.mLat != 0.0) {
					int lat = (int)(mPlace.mLat*1000);
					int lon = (int)(mPlace.mLon*1000);
					mGpsTv.setText(mRes.getString(R.string.place_gps) + " " + (lat/1000.0) + "° " + mRes.getString(R.string.place_lat) + ", " +
								   (lon/1000.0) + "° " + mRes.getString(R.string.place_lon));
				} else {
					mGpsTv.setText(mRes.getString(R.string.place_gps) + " " + mRes.getString(R.string.not_available_label));
				}
			}
		});
	}
	
	private void updateAddressOnUI(final String address, final String locality) {
		// Called from onPostExecute, already on the UI thread, where runOnUiThread runs the
		// Runnable immediately.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAddressTv.setText(address + ", " + locality);
			}
		});
	}
}
