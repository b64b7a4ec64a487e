package smart.travel.notes.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

import smart.travel.notes.Slideshow;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Picture;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class PictureFragment extends Fragment  {

	// databases reference
	private DbManager mDbManager;

	// resources
	private Resources mRes;

	// global variables
	private Picture mPicture;
	private Slideshow mActivity;

	// the layout which contains informations of the Picture
	private LinearLayout mPicInfosLayout;

	// the EditText used to change the given description
	private EditText mDescrEt;

	// the LinearLayout which contain the edit description box and buttons
	private LinearLayout mPicDescrLayout;

	// the textview relative to the picture complete path and its resolution
	private TextView mInfosTv;

	// used to close the pictures informations
	private Button mCloseInfosBtn;

	private Button mConfirmBtn;
	private Button mCancelBtn;

	// language variable
	private boolean mItalianLocale;

	/**
	 * Create a new istance of the fragment and set the sicture ID as 
	 * a fragment argument.
	 * @param pictureId
	 * @return
	 */
	public static PictureFragment newInstance(double pictureId) {

		// The ID is stored under "picture_id" as a double; onCreateView reads it with the same key
		// and type, so both must change together.
		PictureFragment newFragment = new PictureFragment();

		// put picture ID argument
		Bundle argsBundle = new Bundle();
		argsBundle.putDouble("picture_id", pictureId);
		newFragment.setArguments(argsBundle);

		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		//inflate the main layout
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.picture_fragment_layout, container, false);

		// informations views and button
		mPicInfosLayout = (LinearLayout) rootView.findViewById(R.id.pictureInfoLayout);
		mInfosTv = (TextView) rootView.findViewById(R.id.infosTv);
		mCloseInfosBtn = (Button) rootView.findViewById(R.id.closeInfoBtn);
		mCloseInfosBtn.setOnClickListener(mCloseInfoListener);

		// description and relative edit views
		mPicDescrLayout = (LinearLayout) rootView.findViewById(R.id.pictureDescrLayout);
		mDescrEt = (EditText) rootView.findViewById(R.id.picDescrEt);
		mConfirmBtn = (Button) rootView.findViewById(R.id.confirmBtn);
		mCancelBtn = (Button) rootView.findViewById(R.id.cancelBtn);

		mConfirmBtn.setOnClickListener(mConfirmDescrListener);
		mCancelBtn.setOnClickListener(mCancelDescrListener);

		// get device's language
		mItalianLocale = Locale.getDefault().getLanguage().equalsIgnoreCase("it") ? true : false;

		// init db manager
		mDbManager = DbManager.getInstance(getActivity().getApplicationContext());
		mDbManager.openDb();

		// get resources
		mRes = getResources();

		// get the activity
		mActivity = (Slideshow) getActivity();

		// read the picture ID from the fragment argument
		double id = getArguments().getDouble("picture_id");
		// mPicture may be null here; only the pre-draw callback checks it, while showPictureInfos,
		// showPictureDescr and the confirm listener assume it is set.
		mPicture = mDbManager.loadPicture(id);

		// set the Picture bitmap
		final ImageView pictureIv = (ImageView) rootView.findViewById(R.id.pictureIv);

		// Measured width and height are 0 before layout, so decoding waits for the first pre-draw
		// to size the bitmap to the view.
		pictureIv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Removing the listener first makes this run once; otherwise every redraw would
				// start a new decode task.
				pictureIv.getViewTreeObserver().removeOnPreDrawListener(this);

				if (mPicture == null) {
					Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.picture_loading_error), Toast.LENGTH_SHORT).show();

				} else {
					// inits the async task to decode the picture and set it on the activity
					BitmapWorkerTask task = new BitmapWorkerTask(pictureIv, 
							pictureIv.getMeasuredWidth(), pictureIv.getMeasuredHeight());
					task.execute(mPicture.getPicPath());
				}

				// Returning true lets the current frame draw.
				return true;
			}
		});

		return rootView;
	}

	/**
	 * Show the picture informations like resolution, bytes, gps position.
	 */
	public void showPictureInfos() {

		// get picture file resolution
		File bitmapFile = new File(mPicture.getPicPath());

		// get file lenght
		double lengthKb = bitmapFile.length() / 1024.0;
		// convert Kb to Mb
		int length = (int) lengthKb;
		// Kilobytes to megabytes with two decimals, dividing by 1000. Example: 2,621,440 bytes
		// gives 2560 KB, 2560 / 10.0 = 256.0, rounded 256, / 100.0 = 2.56.
		double lengthMb = Math.round((length / 10.0)) / 100.0;

		// just get picture resolution
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mPicture.getPicPath(), options);

		// fill infos text view
		StringBuilder sb = new StringBuilder();

		sb.append(mRes.getString(R.string.complete_path_label) + " " +
				bitmapFile.getAbsolutePath() + "\n");

		// If the file cannot be decoded, the resolution line is left out and the other lines still
		// show.
		if (options.outWidth > 0 && options.outHeight > 0) {
			sb.append(mRes.getString(R.string.original_resolution_label) + " " +
					options.outWidth + " x " + options.outHeight + "\n");
		}

		sb.append(mRes.getString(R.string.disk_space_label) + " " +
				lengthMb + " Mb\n");

		sb.append(mRes.getString(R.string.gps_coords_label) + " " + mPicture.mLat
				+ ", " + mPicture.mLon + "\n");

		// Date and hour use Italian formatting only when the device language is "it".
		sb.append(mRes.getString(R.string.shoot_time_label) + " " +
				Utils.getFormattedDateFromTs(mPicture.mShotTs, mItalianLocale) + " " + 
				Utils.getFormattedHourFromTs(mPicture.mShotTs, mItalianLocale));

		mInfosTv.setText(sb.toString());

		// show informations layout
		mPicInfosLayout.setVisibility(View.VISIBLE);
	}


	/**
	 * Hide the picture informations.
	 */
	public void hidePictureInfos() {

		mPicInfosLayout.setVisibility(View.GONE);
	}


	/**
	 * Show the EditText used to insert a description to the Picture.
	 */
	public void showPictureDescr() {

		// if present show the already existing description
		if (mPicture.mDescr != null && !mPicture.mDescr.equals("")) {
			// A null or empty description leaves the EditText's current text untouched, so text
			// from an earlier cancelled edit can remain.
			mDescrEt.setText(mPicture.mDescr);
		}
		
		// show informations layout
		mPicDescrLayout.setVisibility(View.VISIBLE);
	}


	/**
	 * Hide the EditText used to insert a description to the Picture.
	 */
	public void hidePictureDescr() {

		mPicDescrLayout.setVisibility(View.GONE);
	}
	
	
	/**
	 * True when either the description panel or the info panel is visible.
	 */
	public boolean areInfosOrDescrShowed() {
		
		return (mPicDescrLayout.getVisibility() == View.VISIBLE ||
				mPicInfosLayout.getVisibility() == View.VISIBLE);
	}


	/**
	 * Inner class so it can reach mActivity to show and hide the progress circle around the
	 * decode.
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

		private final WeakReference<ImageView> imageViewReference;

		private int mIvWidth;
		private int mIvHeight;

		public BitmapWorkerTask(ImageView imageView, int ivWidth, int ivHeight) { 

			// weak reference to the ImageView to allow it to be GC if the user move away from the activity
			imageViewReference = new WeakReference<ImageView>(imageView);

			// image view dimensions
			mIvWidth = ivWidth;
			mIvHeight = ivHeight;
		}

		/**
		 * Only the first path is decoded; extra arguments are ignored.
		 */
		@Override
		protected Bitmap doInBackground(String... path) {

			// decode the given bitmap from path with the given dimensions
			return Utils.decodeSampledBitmapFromPath(path[0], mIvWidth, mIvHeight);
		}

		@Override
		protected void onPreExecute() {

			if (mActivity != null)
				mActivity.showProgressCircle();
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			if (mActivity != null)
				mActivity.hideProgressCircle();

			if (imageViewReference != null && bitmap != null) {

				ImageView imageView = imageViewReference.get();

				// The bitmap is dropped if the view has been collected or is no longer shown.
				if (imageView != null && imageView.isShown()) {

					imageView.setImageBitmap(bitmap); }
			}
		}
	}


	private View.OnClickListener mCloseInfoListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// hide informations
			hidePictureInfos();
		}
	};

	private View.OnClickListener mConfirmDescrListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// save new description
			if (mDbManager.updatePictureDescr(mPicture.mId, mDescrEt.getText().toString())) {
				// The toast appears only when the update reports success; the edit panel closes in
				// either case.
				Toast.makeText(getActivity(), mRes.getString(R.string.picture_descr_updated_toast), Toast.LENGTH_SHORT).show();
			}
			
			// hide descr edit
			hidePictureDescr();
		}
	};

	
	private View.OnClickListener mCancelDescrListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// hide descr edit
			hidePictureDescr();
		}
	};

}
