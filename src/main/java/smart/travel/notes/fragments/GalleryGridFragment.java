package smart.travel.notes.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import smart.travel.notes.PhotoGallery;
import smart.travel.notes.Slideshow;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Picture;
import smart.travel.notes.model.Place;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

/*
 * Fragment per la visualizzazione della lista di foto di un luogo in modalita' griglia
 * 
 */
public class GalleryGridFragment extends Fragment {
	
	private DbManager mDbManager;
	private GalleryGridAdapter mGridAdapter;
	private Place mPlace;
	private ListView mGridListView;
	private List<Picture> mPicturesList;
	private List<DoublePicture> mDoublePicturesList;
	private List<Boolean> mSelectedPictureList;
	private Resources mRes;
	private boolean mItalianLocale;
	
	
	/**
	 * The place id is stored as a double under "place_id". onCreateView reads it back with the
	 * same key and type, so both must change together.
	 */
	public static GalleryGridFragment newInstance(double placeId) {
		Log.d("GalleryGridFragment", "newInstance()");
		GalleryGridFragment newFragment = new GalleryGridFragment();
		Bundle argsBundle = new Bundle();
		argsBundle.putDouble("place_id", placeId);
		newFragment.setArguments(argsBundle);
		return newFragment;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mRes = getResources();
		// This flag is passed to every date and hour formatter in the adapter. Only a default
		// language of "it" (any case) sets it.
		mItalianLocale = Locale.getDefault().getLanguage().equalsIgnoreCase("it") ? true : false;
		
		mDbManager = DbManager.getInstance(getActivity().getApplicationContext());
		// The database is opened here, before loadPlace and before every later loadPictures call
		// that runs on resume.
		mDbManager.openDb();
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.photo_gallery_fragment_grid_layout, container, false);
		double id = getArguments().getDouble("place_id");
		
		mPlace = mDbManager.loadPlace(id);
		
		getWidgetRefs(rootView);
		
		return rootView;
	}
	
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// preparo la lista delle doppie foto
		prepareDoublePicturesList();
		
		// This runs after prepareDoublePicturesList, so the adapter built on the next draw already
		// sees the fresh pairs and selection flags.
		initGridListView();
		
	}


	@Override
	public void onStop() {
		
		super.onStop();
		
	}
	
	
	/**
	 * Prelevo i riferimenti ai widget presenti nel layout del fragment
	 * @param	root vista padre
	 */
	private void getWidgetRefs(ViewGroup root) {
		mGridListView = (ListView) root.findViewById(R.id.listView1);
		mGridListView.setPadding(0, 2, 0, 2);
	}
	
	
	/**
	 * Imposto la lista a griglia delle vignette prelevando
	 * prima la larghezza effettiva che ha la ListView mGridListView
	 */
	private void initGridListView() {
		
		// The list width is 0 until layout has run, so the adapter is built in a pre-draw callback
		// where the real width is known.
		mGridListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
	        @Override
	        public boolean onPreDraw() {
	            // Removing layout listener to avoid multiple calls
	        	mGridListView.getViewTreeObserver().removeOnPreDrawListener(this);
	        	
	        	// prelevo la larghezza effettiva della ListView
	        	Rect mGridListBounds = new Rect();
	    		// The hit rect gives the view's bounds in parent coordinates; right minus left is
	    		// its laid-out width.
	    		mGridListView.getHitRect(mGridListBounds);
	    		final int gridListWidth = mGridListBounds.right - mGridListBounds.left;
	    		Log.d("GalleryGridFragment", "onPreDraw()--> width:" + gridListWidth);
	    		
	            // imposto la lista a griglia
	    		if (mGridAdapter == null) {
	    			// The adapter is created only on the first draw, so thumbnail sizes stay fixed
	    			// at that first measured width for later resumes.
	    			mGridAdapter = new GalleryGridAdapter(gridListWidth);
	    		} 
	    		mGridListView.setAdapter(mGridAdapter);
	    		mGridAdapter.notifyDataSetChanged();
	            
	            return true;
	        }
	    });		
	}
	
	
	/**
	 * Preparo la lista delle doppie foto
	 */
	private void prepareDoublePicturesList() {
		// This rebuilds both the row pairs and the selection flags from the database. Any earlier
		// selection is lost.
		mPicturesList = mDbManager.loadPictures(mPlace.mId);
		
		final int numPics = mPicturesList.size();
		
		// preparo la lista per gli elementi selezionati
		if (mSelectedPictureList != null) {
			mSelectedPictureList.clear();
		} else {
			mSelectedPictureList = new ArrayList<Boolean>();
		}
		// There is one flag per picture, indexed like mPicturesList. Every absolute position in
		// the rows and holders points into both lists.
		for (int i = 0; i < numPics; i++) {
			mSelectedPictureList.add(false);
		}
		
		if (mDoublePicturesList != null) {
			mDoublePicturesList.clear();
		} else {
			mDoublePicturesList = new ArrayList<DoublePicture>();
		}
		
		// Index 0 is always a single full-width row, and the rest are paired as (1,2), (3,4), and
		// so on. With 6 pictures the rows are [0] [1,2] [3,4] [5]. With 5 they are [0] [1,2]
		// [3,4]. With 0 there are no rows.
		if (numPics % 2 == 0) {
			// numero pari di foto
			for (int i = 0; i < numPics; i++) {
				// The last-index test comes before the pairing test. With an even count the last
				// index is odd, and pairing it would read i + 1 past the end. With 2 pictures the
				// rows are [0] [1].
				if (i == 0 || i == numPics - 1) {
					// prima ed ultima entry della lista
					// non ho elementi a destra
					mDoublePicturesList.add(new DoublePicture(mPicturesList.get(i), null, i, -1));
				} else {
					if ((i % 2) == 1) {
						mDoublePicturesList.add(new DoublePicture(mPicturesList.get(i), mPicturesList.get(i + 1), i, i + 1));
					}
				}
			}
		} else {
			// numero dispari di foto
			for (int i = 0; i < numPics; i++) {
				if (i == 0) {
					// prima entry della lista
					// non ho elementi a destra
					mDoublePicturesList.add(new DoublePicture(mPicturesList.get(i), null, i, -1));
				} else {
					// With an odd count the last index is even and is never paired, so i + 1
					// always stays in range.
					if ((i % 2) == 1) {
						mDoublePicturesList.add(new DoublePicture(mPicturesList.get(i), mPicturesList.get(i + 1), i, i + 1));
					}
				}
			}
		}
	}
	
	
	/**
	 * Resetto il flag specifico per ogni entry della lista
	 */
	public void exitFromSelection() {
		
		// risetto la lista degli elementi selezionati
		if (mSelectedPictureList != null) {
			mSelectedPictureList.clear();
		} else {
			mSelectedPictureList = new ArrayList<Boolean>();
		}
		// The flags are sized to the current mPicturesList, so that list must already be loaded.
		for (int i = 0; i < mPicturesList.size(); i++) {
			mSelectedPictureList.add(false);
		}
		
		// notifico al GridAdapter la 'dataset changed'
		if (mGridAdapter != null) {			
			mGridAdapter.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Ritorna un array con le Picture selezionate
	 * @return	Picture[]
	 */
	public Picture[] getSelectedPicsList() {
		
		List<Picture> tempList = new ArrayList<Picture>();
		// Pictures come back in database order, not click order. If nothing is selected the array
		// is empty.
		for (int i = 0; i < mSelectedPictureList.size(); i++) {
			if (mSelectedPictureList.get(i)) {
				tempList.add(mPicturesList.get(i));
			}
		}
		
		Picture[] selectedPicsArray = new Picture[tempList.size()];
		tempList.toArray(selectedPicsArray);
		return selectedPicsArray;
	}
	
	
	/**
	 * Refresho del Grid Adapter in seguito alla eliminazione multipla di una o piu' foto scelte dall'utente
	 */
	public void refreshGridListAdapterAfterMultipleDelete() {
		
		// ri-preparo la lista di foto
		prepareDoublePicturesList();
		// resetto la lista degli elementi selezionati
		if (mSelectedPictureList != null) {
			for (int i = 0; i < mSelectedPictureList.size(); i++) {
				mSelectedPictureList.set(i, false);
			}
		}
		
		// refresho gli item della ListView (GridView)
		if (mGridAdapter != null) {
			mGridAdapter.notifyDataSetChanged();
		}
		
	}
	
	
	/**************************************************************************************
	 *	CLASSI E CALLBACK PER LA GESTIONE DELLA LISTVIEW
	 **************************************************************************************/
	
	private static class ViewHolder {
		
		/**
		 * leftPos and rightPos are absolute indices into mPicturesList. rightPos is -1 when the
		 * row has no right picture.
		 */
		public RelativeLayout leftLayout;
		public RelativeLayout rightLayout;
		public int leftPos = -1;
		public int rightPos = -1;
		public int pos = -1;
		public ImageView leftIv;
		public ImageView rightIv;
		public TextView leftTv;
		public TextView rightTv;
	}
	
	
	private class DoublePicture {
		
		public Picture mLeftPic;
		public Picture mRightPic;
		public boolean mSelectedLeft = false;
		public boolean mSelectedRight = false;
		public int mLeftPos;
		public int mRightPos;
		
		/**
		 * Costruttore
		 * @param	leftPic Picture per l'elemento di sinistra
		 * @param	rightPic Picture per l'elemento di destra
		 * @param	leftPos indice della posizione assoluta della Picture di sinistra nella lista di Picture prelevata dal DB
		 * @param	rightPos indice della posizione assoluta della Picture di destra nella lista di Picture prelevata dal DB
		 */
		public DoublePicture(Picture leftPic, Picture rightPic, int leftPos, int rightPos) {
			
			mLeftPic = leftPic;
			mRightPic = rightPic;
			mLeftPos = leftPos;
			mRightPos = rightPos;
		}
		
	}
	
	
	/**
	 * It decodes off the UI thread, and the weak reference means a pending task does not keep the
	 * ImageView alive.
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		
        private final WeakReference<ImageView> imageViewReference;
        private String path = "";
        private int mIvWidth;
        private int mIvHeight;

        /**
         * Costruttore
         * @param 	imageView
         * @param	ivWidth larghezza reale della ImageView
         * @param	ivHeight altezza reale della ImageView
         */
        public BitmapWorkerTask(ImageView imageView, int ivWidth, int ivHeight) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
            imageView.setTag(this);
            mIvWidth = ivWidth;
            mIvHeight = ivHeight;
        }

        @Override
        protected Bitmap doInBackground(String... path) {
        	
            this.path = path[0];
            Bitmap bmp = null;
            Bitmap bmpCropped = null;
           
            if (getActivity() != null) {
            	// The cache key is the file path, and cached entries are already cropped, so a
            	// cache hit skips decoding and cropping.
            	bmp = ((PhotoGallery) getActivity()).getBitmapFromMemCache(this.path);
            }
            
            if (bmp == null) {
            	bmp = smart.travel.notes.utils.Utils.decodeSampledBitmapFromPath(this.path, mIvWidth, mIvHeight);
            	if (bmp == null) return null;
            	Log.d("BitmapWorkerTask", "doInBackground()--> iv width: " + mIvWidth + " iv height: " + mIvHeight);
            	Log.d("BitmapWorkerTask", "doInBackground()--> dimensioni bitmap: " + bmp.getWidth() + " x " + bmp.getHeight());
            	
            	// ritaglio la bitmap se necessario
            	if (mIvHeight > 0 && bmp.getHeight() > mIvHeight) {
            		if (mIvWidth > bmp.getWidth()) {
            			bmpCropped = Bitmap.createBitmap(bmp, 0, (bmp.getHeight() - mIvHeight) / 2, bmp.getWidth(), mIvHeight);
            		} else {
            			bmpCropped = Bitmap.createBitmap(bmp, 0, (bmp.getHeight() - mIvHeight) / 2, mIvWidth, mIvHeight);
            		}
            		bmp = bmpCropped;
            		Log.d("BitmapWorkerTask", "doInBackground()--> bmp croppata w x h: " + bmp.getWidth() + " x " + bmp.getHeight());
            	}
            	
            	if (getActivity() != null) {
    				((PhotoGallery) getActivity()).addBitmapToMemoryCache(this.path, bmp);
    			}
            }

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if ((imageViewReference != null) && (bitmap != null)) {
                final ImageView imageView = imageViewReference.get();
                // The image is applied only if the view is still on screen when decoding ends.
                if ((imageView != null) && (imageView.getTag() == this) && ((ImageView) imageView).isShown()) {
                	((ImageView) imageView).setImageBitmap(bitmap);
                }
            }
        }
    }
	
	
	/**
	 * Adapter per la lista degli elementi (doppie foto in formato vignetta)
	 */
	private class GalleryGridAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private final int mPad = 3;
		private int mSingleThumbWidth;
		private int mDoubleThumbWidth;
		private int mThumbHeight;
		
		public GalleryGridAdapter(int gridListWidth) {
			
			mInflater = (LayoutInflater) GalleryGridFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// mPad << 1 is the padding on both sides. A width of 720 gives a single thumbnail of
			// 714, a double thumbnail of 354, and a height of 283 (354 * 0.8).
			mSingleThumbWidth = gridListWidth - (mPad << 1);
			mDoubleThumbWidth = (gridListWidth / 2) - (mPad << 1);
			// Both row types share this height, so single and paired rows are the same height.
			mThumbHeight = (int) (mDoubleThumbWidth * 0.80d);
			
		}
		
		@Override
		public int getCount() {
			return mDoublePicturesList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder;
			
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.photo_gallery_row_double_thumb_layout, null);
				
				viewHolder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.leftLayout);
				viewHolder.leftIv = (ImageView) convertView.findViewById(R.id.leftPictureIv);
				viewHolder.leftTv = (TextView) convertView.findViewById(R.id.leftDescrTv);
				
				viewHolder.rightLayout = (RelativeLayout) convertView.findViewById(R.id.rightLayout);
				viewHolder.rightIv = (ImageView) convertView.findViewById(R.id.rightPictureIv);
				viewHolder.rightTv = (TextView) convertView.findViewById(R.id.rightDescrTv);
				
				// The holder is stored on the row root. The click listeners reach it through the
				// parent of the clicked side layout, so the side layouts must stay direct children
				// of the root.
				convertView.setTag(viewHolder);			
				
			} else {
				viewHolder = (ViewHolder) convertView.getTag();				
	        }
			
			// A recycled row may still hold another position's sizes, image, background and
			// positions, so every field below is set on every call.
			viewHolder.pos = position;
			
			// prendo la data (testo)
			viewHolder.leftTv.setText(new StringBuilder(String.valueOf(Utils.getFormattedDateFromTs(mDoublePicturesList.get(position).mLeftPic.mShotTs, mItalianLocale))).append(" ").append(
					Utils.getFormattedHourFromTs(mDoublePicturesList.get(position).mLeftPic.mShotTs, mItalianLocale)).toString());
			
			// imposto sempre e comunque i LayoutParams della ImageView
			if (mDoublePicturesList.get(position).mRightPic != null) {
				// A row without a right picture gives the left thumbnail the full single width.
				viewHolder.leftIv.setLayoutParams(new RelativeLayout.LayoutParams(mDoubleThumbWidth, mThumbHeight));
			} else {
				viewHolder.leftIv.setLayoutParams(new RelativeLayout.LayoutParams(mSingleThumbWidth, mThumbHeight));
			}
			
			// imposto comunque sempre la bitmap a null
			viewHolder.leftIv.setImageBitmap(null);
			// scateno l'obtain della foto
			if (mDoublePicturesList.get(position).mRightPic != null) {
				(new BitmapWorkerTask(viewHolder.leftIv, mDoubleThumbWidth, mThumbHeight)).execute(mDoublePicturesList.get(position).mLeftPic.getPicPath());
			} else {
				(new BitmapWorkerTask(viewHolder.leftIv, mSingleThumbWidth, mThumbHeight)).execute(mDoublePicturesList.get(position).mLeftPic.getPicPath());
			}
			
			// setto sempre il padding al layout di sinistra
			viewHolder.leftLayout.setPadding(mPad, mPad, mPad, mPad);
			
			// setto l'OnClickListener
			viewHolder.leftLayout.setOnClickListener(mThumbOnClickListener);
			viewHolder.leftLayout.setOnLongClickListener(mThumbOnLongClickListener);
			// Tag 0 marks the left side and tag 1 the right. The listeners use it to choose
			// leftPos or rightPos.
			viewHolder.leftLayout.setTag(R.id.tag_layout_rel_pos_id, 0);
			
			// setto la posizione del binder
			viewHolder.leftPos = mDoublePicturesList.get(position).mLeftPos;
			// setto il flag in base alla corretta posizione del binder
			if (mSelectedPictureList.get(mDoublePicturesList.get(position).mLeftPos)) {
				viewHolder.leftLayout.setBackgroundResource(R.drawable.selected_thumb);
			} else {
				// A resource id of 0 removes the background, clearing any selection frame left
				// from a recycled row.
				viewHolder.leftLayout.setBackgroundResource(0);
			}
			
			// se ci sono elementi a destra
			if (mDoublePicturesList.get(position).mRightPic != null) {
				viewHolder.rightLayout.setVisibility(View.VISIBLE);
				
				// prendo la data (testo)
				viewHolder.rightTv.setText(new StringBuilder(String.valueOf(Utils.getFormattedDateFromTs(mDoublePicturesList.get(position).mRightPic.mShotTs, mItalianLocale))).append(" ").append(
						Utils.getFormattedHourFromTs(mDoublePicturesList.get(position).mRightPic.mShotTs, mItalianLocale)).toString());
				
				viewHolder.rightIv.setLayoutParams(new RelativeLayout.LayoutParams(mDoubleThumbWidth, mThumbHeight));
				viewHolder.rightIv.setImageBitmap(null);
				
				(new BitmapWorkerTask(viewHolder.rightIv, mDoubleThumbWidth, mThumbHeight)).execute(mDoublePicturesList.get(position).mRightPic.getPicPath());
			
				// setto sempre il padding al layout di destra
				viewHolder.rightLayout.setPadding(mPad, mPad, mPad, mPad);
				
				// setto l'OnClickListener
				viewHolder.rightLayout.setOnClickListener(mThumbOnClickListener);
				viewHolder.rightLayout.setOnLongClickListener(mThumbOnLongClickListener);
				viewHolder.rightLayout.setTag(R.id.tag_layout_rel_pos_id, 1);
				
				// setto la posizione del binder
				viewHolder.rightPos = mDoublePicturesList.get(position).mRightPos;
				// setto il flag in base alla corretta posizione del binder
				if (mSelectedPictureList.get(mDoublePicturesList.get(position).mRightPos)) {
					viewHolder.rightLayout.setBackgroundResource(R.drawable.selected_thumb);
				} else {
					viewHolder.rightLayout.setBackgroundResource(0);
				}
				
			} else {
				viewHolder.rightLayout.setVisibility(View.GONE);
				// This keeps a stale right index from surviving on a recycled row that is now
				// single.
				viewHolder.rightPos = -1;
			}
			
			return convertView;
		}
		
	}
	
	
	/**
	 * 	Callback setta su ogni vignetta di ogni elemento
	 */
	private View.OnClickListener mThumbOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// prelevo ViewHolder
			ViewHolder viewHolder = (ViewHolder) ((View) v.getParent()).getTag();
			// v is the left or right layout, so the tag says which absolute position was tapped.
			int relPos = ((Integer) v.getTag(R.id.tag_layout_rel_pos_id)).intValue();
			int absPos = 0;
			if (relPos == 0) {
				absPos = viewHolder.leftPos;
			} else if (relPos == 1) {
				absPos = viewHolder.rightPos;
			}
			
			if (((PhotoGallery) getActivity()).isSelectionActive()) {
				// la selezione e' attiva
				
				if (mSelectedPictureList.get(absPos)) {
					// l'elemento era selezionato => lo de-seleziono
					mSelectedPictureList.set(absPos, false);
					// resetto il background e l'immagine per la icon
					// di selezione utente
					if (relPos == 0) {
						// findViewById also matches the view itself, so this is v when its id is
						// leftLayout.
						v.findViewById(R.id.leftLayout).setBackgroundResource(0);
					} else if (relPos == 1) {
						v.findViewById(R.id.rightLayout).setBackgroundResource(0);
					}
				} else {
					// l'elemento NON era selezionato => lo seleziono
					mSelectedPictureList.set(absPos, true);
					// setto il background a quello relativo ad un elemento selezionato
					if (relPos == 0) {
						v.findViewById(R.id.leftLayout).setBackgroundResource(R.drawable.selected_thumb);
					} else if (relPos == 1) {
						v.findViewById(R.id.rightLayout).setBackgroundResource(R.drawable.selected_thumb);
					}
				}

				// The whole flag list is recounted so the title reflects the true total after each
				// toggle.
				int count = 0;				
				for (int i = 0; i < mSelectedPictureList.size(); i++) {
					if (mSelectedPictureList.get(i)) {
						count++;
					}
				}
				
				if (getActivity() != null) {
					((PhotoGallery) getActivity()).updateTitle(count);
				}
				
			} else {
				// apro la activity per la slideshow
				Intent intent = new Intent(getActivity(), Slideshow.class);
				intent.putExtra("place_id", mPlace.mId);
				// The absolute index is passed on, so the slideshow can start at the same picture
				// in database order.
				intent.putExtra("picture_pos", absPos);
				startActivity(intent);
			}
			
		}
	};
	
	
	private View.OnLongClickListener mThumbOnLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			// prelevo il ViewHolder
			ViewHolder viewHolder = null;
			
			// A false result means selection was switched off. All flags are cleared and every row
			// is redrawn to drop the frames.
			if (!((PhotoGallery) getActivity()).changeSelectionMode()) {
				// la selezione non e' partita => l'ho spenta
				
				// re-setto la lista che mi ricorda quali sono gli elementi selezionati
				for (int i = 0; i < mSelectedPictureList.size(); i++) {
					mSelectedPictureList.set(i, false);
				}
				
				// call dell'activity a chi di competenza per aggiornare il titolo
				if (getActivity() != null) {
					((PhotoGallery) getActivity()).updateTitle(0);
				}
				
				// refresh della list view
				if (mGridAdapter != null) {
					mGridAdapter.notifyDataSetChanged();
				}
				
				
			} else {
				// la selezione e' partita
				viewHolder = (ViewHolder) ((View) v.getParent()).getTag();
				Log.d("OnLongClickListener", "onLongClick()--> position: " + viewHolder.pos);
				Log.d("OnLongClickListener", "onLongClick()--> left position: " + viewHolder.leftPos);
				Log.d("OnLongClickListener", "onLongClick()--> right position: " + viewHolder.rightPos);
				
				// setto a true lo stato dell'elemento
				int relPos = ((Integer) v.getTag(R.id.tag_layout_rel_pos_id)).intValue();
				if (relPos == 0) {
					// The long-pressed thumbnail becomes the first selected item.
					mSelectedPictureList.set(viewHolder.leftPos, true);
					v.findViewById(R.id.leftLayout).setBackgroundResource(R.drawable.selected_thumb);
				} else if (relPos == 1) {
					mSelectedPictureList.set(viewHolder.rightPos, true);
					v.findViewById(R.id.rightLayout).setBackgroundResource(R.drawable.selected_thumb);
				}
			}
			
			// eseguo sempre il conteggio degli items selezionati
			int count = 0;
			for (int i = 0; i < mSelectedPictureList.size(); i++) {
				if (mSelectedPictureList.get(i)) {
					count++;
				}
			}
			
			// call dell'activity a chi di competenza per aggiornare il titolo
			if (getActivity() != null) {
				((PhotoGallery) getActivity()).updateTitle(count);
			}
			
			// Returning true consumes the long press, so the click listener does not also fire.
			return true;
		}
	};
	
}
