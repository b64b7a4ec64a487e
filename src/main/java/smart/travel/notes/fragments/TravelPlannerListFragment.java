package smart.travel.notes.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import smart.travel.notes.FlickrViewer;
import smart.travel.notes.GooglePlaceViewer;
import smart.travel.notes.TravelControlPanel;
import smart.travel.notes.UserPoiViewer;
import smart.travel.notes.WikipediaBrowser;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.POI;
import smart.travel.notes.model.Travel;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

/**
 * Shows the POIs saved for one travel. The travel comes only from the arguments bundle under
 * "travel", so create this fragment through newInstance.
 */
public class TravelPlannerListFragment extends Fragment {

	// activity
	private TravelControlPanel mActivity;
	// view
	private ListView mListView;
	private POIAdapter mPOIAdapter;
	// database manager
	private DbManager mDbManager;
	// data
	private List<POI> mPOIsList;
	private Travel mTravel;

	/**
	 * The travel is stored as a Serializable argument so that the fragment can read it back after
	 * the system recreates it.
	 */
	public static TravelPlannerListFragment newInstance(final Travel travel) {
		TravelPlannerListFragment fragment = new TravelPlannerListFragment();
		Bundle args = new Bundle();
		args.putSerializable("travel", travel);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// open database
		mDbManager = DbManager.getInstance(getActivity().getApplicationContext());
		// The database must be open before the first onResume, because updateSavedPOIsList calls
		// loadPOIs on it.
		mDbManager.openDb();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("TravelPlannerList", "onCreateView()");

		// activity
		mActivity = (TravelControlPanel) getActivity();

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.travel_planner_list_fragment_layout, container, false);

		mListView = (ListView) rootView.findViewById(R.id.listView);

		// mTravel is set here, and onResume runs after onCreateView, so mTravel.mId is ready when
		// the list is first loaded.
		mTravel = (Travel) getArguments().getSerializable("travel");

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// The list is reloaded on every resume, so changes made in the viewer activities show up
		// when the user comes back to this screen.
		updateSavedPOIsList();
	}

	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();		
	}
	

	/** Aggiorna la ListView relativa ai poi salvati. */
	public void updateSavedPOIsList() {
		// lista dei poi di un viaggio
		if(mPOIsList != null)
		{
			mPOIsList.clear();
			mPOIsList = null;
		}
			
		// The adapter reads mPOIsList on every call, so assigning a new list here and calling
		// notifyDataSetChanged is enough to redraw the rows.
		mPOIsList = mDbManager.loadPOIs(mTravel.mId);
		Log.d("TravelPlannerList", "onResume()--> # poi: " + mPOIsList.size());

		// update Adapter
		if (mPOIAdapter == null) {
			mPOIAdapter = new POIAdapter();
			mListView.setAdapter(mPOIAdapter);
			mListView.setOnItemClickListener(mOnItemClickListener);
			mListView.setOnItemLongClickListener(mLongClickListener);
		}

		mPOIAdapter.notifyDataSetChanged();
	}
	

	/** Classe che gestisce le azioni in corrispondenza della pressione di un item della listview dei poi di un viaggio.
	 * Implementa l'interfaccia AdapterView.OnItemClickListener. */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		/** Callback method to be invoked when an item in this AdapterView has been clicked. This call back method launches the viewer activity
		 * that matches the type of the POI. */
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			if (mPOIsList != null) {
				if (mPOIsList.size() > 0) {
					
					POI poi = mPOIsList.get(pos);
					Intent intent;
					
					// The viewer depends on poi.mType: 1 user POI, 2 Wikipedia, 3 Flickr, 4 Google
					// Places. Any other type does nothing on click.
					switch (poi.mType) {
					case 1:
						intent = new Intent(getActivity(), UserPoiViewer.class);
						intent.putExtra("user_poi", poi);
						intent.putExtra("travel_id", mTravel.mId);
						// Each viewer is started from the activity with request code 209, so its
						// result reaches the activity's onActivityResult and not this fragment.
						getActivity().startActivityForResult(intent, 209);
						break;
					case 2:
						intent = new Intent(getActivity(), WikipediaBrowser.class);
						intent.putExtra("user_poi", poi);
						intent.putExtra("travel_id", mTravel.mId);
						getActivity().startActivityForResult(intent, 209);
						break;
					case 3:
						intent = new Intent(getActivity(), FlickrViewer.class);
						intent.putExtra("user_poi", poi);
						intent.putExtra("travel_id", mTravel.mId);
						getActivity().startActivityForResult(intent, 209);
						break;
					case 4:
						intent = new Intent(getActivity(), GooglePlaceViewer.class);
						// The Google Places viewer reads the POI from "gplaces_poi". The other
						// viewers read it from "user_poi".
						intent.putExtra("gplaces_poi", poi);
						intent.putExtra("travel_id", mTravel.mId);
						getActivity().startActivityForResult(intent, 209);
						break;

					default:
						break;
					}
					
				}
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener mLongClickListener = new AdapterView.OnItemLongClickListener() {

		// The host activity is the TravelControlPanel here. Returning true consumes the long click,
		// so no item click follows it.
		public boolean onItemLongClick(final AdapterView<?> arg0, final View arg1, int pos, final long arg3){
			if(pos < mPOIsList.size() ){
				POI poi = mPOIsList.get(pos);
				mActivity.confirmDeleteDialog(poi.mId);
		    }
			return true;
	    }
		
	};
	
	/** Classe che permette di costruire a mano gli elementi relativi all'interno della ListView dei Poi di un Tour. 
	 * Per ciascun elemento viene mostrato un titolo con colore differente a seconda del tipo di POI salvato. Inoltre viene mostrata 
	 * un'icona che indica la tipologia di POI (ad es. Wikipedia POI è associata al logo di Wikipedia etc). */
	private class POIAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Resources mRes;

		public POIAdapter() {
			Log.d("POIAdapter", "POIAdapter()");
			mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mRes = getResources();
		}

		@Override
		public int getCount() {
			return mPOIsList.size();
		}

		@Override
		public Object getItem(int position) {
			return mPOIsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are list positions, not POI ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Rows are recycled. The holder is stored in the view tag so the findViewById lookups
			// run only once per row view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.poi_list_fragment_row, null);

				holder.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
				holder.descriptionTv = (TextView) convertView.findViewById(R.id.descriptionTv);
				holder.thumbIv = (ImageView) convertView.findViewById(R.id.thumbIv);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			// Bind the data efficiently with the holder

			POI poi = mPOIsList.get(position);

			// Colour and icon follow the POI type. Types 3 and 4 set the image only when
			// mThumbName is not null and that file exists in Utils.getPOIDir().
			holder.thumbIv.setImageDrawable(null);
			switch (poi.mType) {
			case 1:
				holder.nameTv.setTextColor(getResources().getColor(R.color.dark_green));
				holder.thumbIv.setImageResource(R.drawable.user_icon);
				break;
			case 2:
				holder.thumbIv.setImageBitmap(BitmapFactory.decodeResource(mRes, R.drawable.wiki_icon));
				holder.nameTv.setTextColor(getResources().getColor(R.color.wiki_color));
				break;
			case 3:
				if (poi.mThumbName != null) {
					File f = new File(Utils.getPOIDir(), poi.mThumbName);
					if (f.exists()) {
						Bitmap thumb = BitmapFactory.decodeFile(f.getAbsolutePath());
						holder.thumbIv.setImageBitmap(thumb);
					}
				}
				holder.nameTv.setTextColor(getResources().getColor(R.color.flickr_color));
				break;
			case 4:
				if (poi.mThumbName != null) {
					File f = new File(Utils.getPOIDir(), poi.mThumbName);
					if (f.exists()) {
						Bitmap thumb = BitmapFactory.decodeFile(f.getAbsolutePath());
						holder.thumbIv.setImageBitmap(thumb);
					}
				}
				holder.nameTv.setTextColor(getResources().getColor(R.color.gplaces_color));
				break;

			default:
				break;
			}

			holder.nameTv.setText(poi.mTitle);

			// Wikipedia POIs always show mDescription. Other POIs show mDescription when it is
			// set. Otherwise they show "address, locality", or the address alone, and when there
			// is no address the text is cleared.
			if (poi.mType != 2 && poi.mDescription == null)
				if (poi.mAddress != null)
					if (poi.mLocality != null)
						holder.descriptionTv.setText(poi.mAddress + ", " + poi.mLocality);
					else
						holder.descriptionTv.setText(poi.mAddress);
				else {
					holder.descriptionTv.setText("");
				} else
				holder.descriptionTv.setText(poi.mDescription);

			// The image tag holds the row position.
			holder.thumbIv.setTag( position);
			return convertView;
		}
	}

	/** Helper class: mantiene in memoria gli elementi relativi a ogni singola POI della ListView. */
	private static class ViewHolder {
		TextView nameTv;
		TextView descriptionTv;
		ImageView thumbIv;
	}
}
