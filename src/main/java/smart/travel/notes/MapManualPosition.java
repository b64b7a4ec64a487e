/*
 * Lets the user set a place's position by hand, either through the embedded map fragment or by
 * typing latitude and longitude. The Place arrives as the "place" extra and is handed to the map
 * fragment. updateUI writes each position with a nonzero latitude into that Place and into the
 * title. Saving returns the Place with RESULT_OK, while cancelling goes through a confirmation
 * dialog that returns RESULT_CANCELED. A collapsible coordinate panel switches between a closed
 * and an opened layout, and changeMapType cycles the stored map type.
 */
package smart.travel.notes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import smart.travel.notes.fragments.MapManualPositionFragment;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Place;
import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class MapManualPosition extends ActionBarActivity {

	// Layout
    private LinearLayout mClosedInputCoordsLayout;
    private ImageView mDownArrowIv;
    private LinearLayout mOpenedInputCoordsLayout;
    private ImageView mUpArrowIv;
    private EditText mInputLatEt;
    private EditText mInputLonEt;
    private Button mSaveBtn;
    private Button mCancelBtn;
    
	// resources
	private Resources mRes;
		
	// DB
	private DbManager mDbManager;
	
	// fragment
	private MapManualPositionFragment mMapFragment;
	
	// other
	private boolean mInputCoordsOpened;
	/**
	 * The place being edited; updateUI changes its coordinates in place and the save button
	 * returns this same object.
	 */
	private Place mPlace;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_man_pos_layout);

		mDbManager = DbManager.getInstance(getApplicationContext());
		mDbManager.openDb();
		
		// The caller must supply a Place under "place", since updateUI and the save button use
		// mPlace without a null check.
		mPlace = (Place) getIntent().getSerializableExtra("place");
		
		mRes = getResources();

		getWidgetRefs();
		
		mMapFragment = (MapManualPositionFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
		
		// The fragment may be missing from the layout, so it only gets the place when it was
		// found.
		if(mMapFragment != null) {
			mMapFragment.setArguments(mPlace);
		}
		
	}
	
	
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
		
		// this check is needed for managing the state in which coords input layout is opened
		if(mInputCoordsOpened) {
			// Back with the panel open closes the panel and shows the dialog 1000 ms later, after
			// the 600 ms hide in closeInputCoordsLayout has already run.
			mInputCoordsOpened = false;
			closeInputCoordsLayout();
			
			new Handler().postDelayed(new Runnable() { 
	            public void run() {
	            	confirmCloseDialog();
	            } 
			}, 1000); 
		} 
		else super.onBackPressed();
	}

	private void getWidgetRefs() {
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mClosedInputCoordsLayout = (LinearLayout) findViewById(R.id.closedInputCoordsLayout);
		mDownArrowIv = (ImageView) findViewById(R.id.downArrowIv);
		mOpenedInputCoordsLayout = (LinearLayout) findViewById(R.id.openedInputCoordsLayout);
		mUpArrowIv = (ImageView) findViewById(R.id.upArrowIv);
		mInputLatEt = (EditText) findViewById(R.id.inputLatEt);
		mInputLonEt = (EditText) findViewById(R.id.inputLonEt);
		mSaveBtn = (Button) findViewById(R.id.saveBtn);
		mCancelBtn = (Button) findViewById(R.id.cancelBtn);
		
		mInputCoordsOpened = false;
		
		mSaveBtn.setOnClickListener(mOnClickListener);
		mCancelBtn.setOnClickListener(mOnClickListener);
		mDownArrowIv.setOnClickListener(mOnClickListener);
		mUpArrowIv.setOnClickListener(mOnClickListener);
		
		mInputLonEt.setOnKeyListener(new View.OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				// if the enter key is pressed
		    	if (keyCode == KeyEvent.KEYCODE_ENTER) {
		    		// Only the key-down of Enter acts; the key-up is consumed by returning true so
		    		// it does nothing more.
		    		if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
		    		
		    		// Both fields must be non-empty. Text such as "45.5" and "9.19" moves the map,
		    		// while "45,5" makes Double.valueOf throw and shows the same toast as empty
		    		// input.
		    		if(mInputLatEt.getText().length() > 0 && mInputLonEt.getText().length() > 0) {
				    	try {
				    		double lat = Double.valueOf(mInputLatEt.getText().toString());
				    		double lon = Double.valueOf(mInputLonEt.getText().toString());
				    		
				    		updateUI(new LatLng(lat, lon));
				    		
				    		// The title and place are updated even when there is no map fragment
				    		// to move.
				    		if(mMapFragment != null)
				    			mMapFragment.moveMapTo(new LatLng(lat, lon));
				    	}
				    	catch (Exception e) {
				    		e.printStackTrace();
				    		Toast.makeText(getApplicationContext(), R.string.input_coords_not_valid, Toast.LENGTH_SHORT).show();
				    	}
		    		}
		    		else {
		    			Toast.makeText(getApplicationContext(), R.string.input_coords_not_valid, Toast.LENGTH_SHORT).show();
		    		}
		    		return true;
		        }
		    	return false;
			}
		});
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		 
	     public void onClick(View v) {
	    	 
	    	 switch (v.getId()) {
	    	 	
	    	 	case R.id.saveBtn:
	    	 		
	    	 		// update gps provider
	    	 		mPlace.mGpsProvider = Constants.GPS_PROVIDERS[2];
	    	 		
	    	 		// The edited Place replaces the "place" extra in the launching intent, which
	    	 		// is returned as the result.
	    	 		setResult(RESULT_OK, getIntent().putExtra("place", mPlace));
	    	 		finish();
	    	 		break;
	    	 	case R.id.cancelBtn:
	    	 		
	    	 		confirmCloseDialog();
	    	 		break;
	    	 	case R.id.downArrowIv:
	    	 		
	    	 		openInputCoordsLayout();
	    	 		break;
	    	 	case R.id.upArrowIv:
	    	 		
	    	 		closeInputCoordsLayout();
	    	 		break;
	    	 }
	     }
	};
	
	private void openInputCoordsLayout() {
	
		// The opened layout appears at once and the closed one is hidden 600 ms later, so both are
		// briefly visible together.
		mInputCoordsOpened = true;
		
		mOpenedInputCoordsLayout.setVisibility(View.VISIBLE);
		
		new Handler().postDelayed(new Runnable() { 
            public void run() {
            	mClosedInputCoordsLayout.setVisibility(View.GONE);
            } 
		}, 600); 
	}

	private void closeInputCoordsLayout() {
		
		// Mirrors openInputCoordsLayout: the closed layout shows first and the opened one is
		// hidden after 600 ms.
		mInputCoordsOpened = false;
		
		mClosedInputCoordsLayout.setVisibility(View.VISIBLE);
		
		new Handler().postDelayed(new Runnable() { 
            public void run() {
            	mOpenedInputCoordsLayout.setVisibility(View.GONE);
            } 
		}, 600); 
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    switch (item.getItemId()) {
	        
	    	case android.R.id.home:
	    		
				// Up leaves without the dialog and without setResult, so the caller gets Android's
				// default RESULT_CANCELED.
				finish();
				break;
	        default: 
	    }
	    // Returns true for every item, handled or not.
	    return true;
	}

	public void updateUI(LatLng latlng) {
		
		// A latitude of exactly 0 leaves both the title and the place unchanged, whatever the
		// longitude.
		if(latlng.latitude != 0) {
			
			// update title with new gps key point coords
			int lat = (int)(latlng.latitude*1000);
			int lon = (int)(latlng.longitude*1000);
			setTitle(mRes.getString(R.string.place_gps) + " " + (lat/1000.0) + "° " + mRes.getString(R.string.place_lat) + ", " + (lon/1000.0) + "° " + mRes.getString(R.string.place_lon));
			
			mPlace.mLat = latlng.latitude;
			mPlace.mLon = latlng.longitude;
		}
	}

	public void confirmCloseDialog() {
	    	
	    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	 
	    // Setting Dialog Title
	    alertDialog.setTitle(R.string.app_name);
	 
	    // Setting Dialog Message
	    alertDialog.setMessage(getResources().getString(R.string.alert_mod_done));
	 
	    // With cancel disabled the user must choose. OK returns RESULT_CANCELED and closes the
	    // activity, while Cancel only dismisses the dialog and stays.
	    alertDialog.setCancelable(false);
	    
	    // Setting Icon to Dialog
	    alertDialog.setIcon(R.drawable.ic_launcher);
	 
	    // Setting OK Button
	    alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	            
	    		public void onClick(DialogInterface dialog, int which) {
	    			
	    			dialog.dismiss();
	    			
	    			setResult(RESULT_CANCELED, getIntent());
	 	    		finish();
	            }
	    });
		 
	    // Setting CANCEL Button          
	    alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            
	    	public void onClick(DialogInterface dialog,int which) {
	    		
	            	dialog.dismiss();
			}
	    });
	            
	    // Showing Alert Message
	    alertDialog.show();
	}

	/**
	 * The View parameter is not read, and mMapFragment is used here without the null check that
	 * onCreate applies.
	 */
	public void changeMapType(View v) {
		
		// Each case applies a map type to the fragment and stores the next one, so repeated calls
		// advance. For example, a stored HYBRID applies 1 and stores NORMAL, and the next call
		// applies 2 and stores SATELLITE.
		int mapType = Utils.getMapType(getApplicationContext());
		
		Log.d("MapManualPositionFragment", "changeMapType()--> mapType: " + mapType);

		// cycle through the stored map types (2001..2004), applying the matching map type
		switch (mapType) {
		
			case Constants.MAP_TYPE_HYBRID:
				
				mMapFragment.changeMapType(1);
				
				Utils.setMapType(Constants.MAP_TYPE_NORMAL, getApplicationContext());
				
				break;

			case Constants.MAP_TYPE_NORMAL:
				
				mMapFragment.changeMapType(2);
				
				Utils.setMapType(Constants.MAP_TYPE_SATELLITE, getApplicationContext());
				
				break;

			case Constants.MAP_TYPE_SATELLITE:
				
				mMapFragment.changeMapType(3);
				
				Utils.setMapType(Constants.MAP_TYPE_TERRAIN, getApplicationContext());
				
				break;

			case Constants.MAP_TYPE_TERRAIN:
				
				mMapFragment.changeMapType(4);
				
				Utils.setMapType(Constants.MAP_TYPE_HYBRID, getApplicationContext());
				
				break;
			// A stored value matching none of the four types changes nothing and stores nothing,
			// so later calls also do nothing.
			default:
				break;
		}
	}
}
