/*
 * Shows the days of one travel, chosen from an action-bar drop-down, above a pager that switches
 * between a list page and a map page. onCreate loads the travel whose id arrives as a double
 * Intent extra, closing the screen if it is not found, and creates an ad view unless the
 * ad-removal item was purchased. Each onResume reloads the days from the database and rebuilds the
 * drop-down with one entry per day plus a final all-days entry, then may move the selection to
 * today's day. The change-view menu item flips mCurrentPageIndex between the two pages and keeps
 * the icon and map-type button in step.
 */
package smart.travel.notes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import smart.travel.notes.fragments.DaysMapFragment;
import smart.travel.notes.model.Day;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Travel;
import smart.travel.notes.utils.SwipeDisabledViewPager;
import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class DaysList extends ActionBarActivity {
	
	/**constants**/
	private final int SHOW_LIST_FRAGMENT = 0;
	private final int SHOW_MAP_FRAGMENT = 1;
	
	/**member variables**/
	private Travel mTravel = null;
	private DbManager mDbManager = null;
	private List<Day> mDaysList = null;
	private int mCurrentPageIndex;
	/**
	 * A drop-down position: 0 to size-1 are days, and size is the all-days entry.
	 */
	private int mCurrentDayIndex;
	private boolean mItalianLocale;
	
	/**widgets**/
	private SwipeDisabledViewPager mViewPager = null;
	private Button mMapTypeBtn = null;
    private AdView mAdView = null;	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.days_list_layout);
		
		mDbManager = DbManager.getInstance(getApplicationContext());
		mDbManager.openDb();
		
		// -1 is the fallback id when the extra is missing; a null travel from loadTravel leads to
		// the error toast and finish below.
		double id = getIntent().getDoubleExtra("travel_id", -1);
		mTravel = mDbManager.loadTravel(id);

		String isoLocale = Locale.getDefault().getLanguage();
		// The same language test CustomApplication stores in Utils.mIsItalianLocale, kept here in
		// a field of this screen.
		mItalianLocale = isoLocale.equalsIgnoreCase("it");
		
		if (mTravel == null) {
    		Toast.makeText(getApplicationContext(), 
    				getResources().getString(R.string.travel_not_loaded_error), 
    				Toast.LENGTH_LONG).show();
			finish();
		}
		else {
			mCurrentDayIndex = 0;
			mCurrentPageIndex = 0;
			
			getWidgetRefs();
			initViewPager();
			
			// The ad view is created only when the remove_ads lookup returns false; otherwise
			// mAdView stays null and each lifecycle call below skips it.
			boolean purchasedRemoveAds = mDbManager.getPurchasedItemStatusByProductID("remove_ads");
			if (purchasedRemoveAds == false) {
				mAdView = Utils.createAdView(this);
			}
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
		
		// Runs on every resume, so the list and drop-down are rebuilt from the database each time
		// the screen comes back.
		prepareDaysList();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mAdView != null) {
			mAdView.pause();
		}
	}
	
	
	@Override
	public void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}

	
	/**
	 * get references to the widgets
	 */
	private void getWidgetRefs() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setDisplayShowTitleEnabled(false);
		//code to show the 'backarrow' action bar button
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		mViewPager = (SwipeDisabledViewPager) findViewById(R.id.pager);
		mMapTypeBtn = (Button) findViewById(R.id.mapTypeBtn);
		// Hidden until changeView switches to the map page.
		mMapTypeBtn.setVisibility(View.GONE);
	}
	
	
    private void prepareDaysList() {
    	if (mDaysList != null) {
    		mDaysList.clear();
    		mDaysList = null;
    	}
    	
        mDaysList = mDbManager.loadDays(mTravel.mId);
        
		// A null or empty list shows an error and closes the screen; the return stops the
		// drop-down from being built with no days.
		if (mDaysList == null || mDaysList.size() == 0) {
    		Toast.makeText(getApplicationContext(), 
    				getResources().getString(R.string.days_not_loaded_error), 
    				Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		ActionBar actionBar = getSupportActionBar();
		
		// One slot more than there are days: for 3 days the array has 4 entries, indexes 0 to 2
		// for formatted dates and 3 for the localized all-days label.
		String[] daysArray = new String[mDaysList.size() + 1];
		for (int i = 0; i < mDaysList.size(); ++i) {
			daysArray[i] = Utils.getFormattedShortDate(mDaysList.get(i).mDate, getApplicationContext(), mItalianLocale);
		}
		if (mItalianLocale) {
			daysArray[daysArray.length-1] = "Tutti i giorni";
		}
		else {
			daysArray[daysArray.length-1] = "All days";
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(),
		android.R.layout.simple_spinner_dropdown_item, daysArray);
		// Installs the adapter; mOnNavListener records each later choice in mCurrentDayIndex.
		actionBar.setListNavigationCallbacks(adapter, mOnNavListener);  
		
		Calendar todayCal = Calendar.getInstance(Locale.getDefault());
		int[] today = {
				todayCal.get(Calendar.DAY_OF_MONTH),
				todayCal.get(Calendar.MONTH),
				todayCal.get(Calendar.YEAR),
				};
		
		// The search runs only while the index is below the last day: for 5 days an index of 0 to
		// 3 triggers it, while 4 or the all-days index 5 is kept.
		if (mCurrentDayIndex < mDaysList.size() - 1) {
			int i = 0;
			mCurrentDayIndex = 0;
			boolean found = false;
			// i and mCurrentDayIndex advance together until a day matches today; if today is the
			// third day both stop at 2.
			while (i < mDaysList.size() && !found) {
				int[] dayDate = mDaysList.get(i).mDate;
				// Compared as day of month, month, year, with Calendar.MONTH zero-based, so a
				// day's mDate matches only when it holds its month in the same zero-based form.
				if (today[0] == dayDate[0]) {
					if (today[1] == dayDate[1]) {
						if (today[2] == dayDate[2]) {
							found = true;
						}
					}
				}
				if (!found) {
					i++;
					mCurrentDayIndex++;
				}
			}
			
			// No match means today is not one of the travel's days, so the first day is selected.
			if (!found) {
				mCurrentDayIndex = 0;
			}
		}
		
		actionBar.setSelectedNavigationItem(mCurrentDayIndex);
	}


    /**
     * on every time displays option menu, change the icon
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem changeViewItem = menu.findItem(R.id.changeView);
		
    	// Shows the icon of the page the item switches to: the map icon while the list is showing,
    	// the list icon while the map is.
    	switch(mCurrentPageIndex) {
    		case SHOW_LIST_FRAGMENT:
    			changeViewItem.setIcon(R.drawable.map);
    			break;
    			
    		case SHOW_MAP_FRAGMENT:
    			changeViewItem.setIcon(R.drawable.list);
    			break;
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
    }
    
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.days_list_actionbar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}	
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean returnVal = true; 
    	
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
                
            case R.id.changeView:
        		changeView(item);
                break;
            
            case R.id.addPlace:
            	break;
            	
            case R.id.help:
            	Intent intent = new Intent(this, AppGuideWebView.class);
            	intent.putExtra("url", getResources().getString(R.string.help_days_list_url));
            	startActivity(intent);
            	break;            	
               
            default:
            	// Unhandled items go to the superclass, and its result is returned; handled items
            	// return true.
            	returnVal = super.onOptionsItemSelected(item);
                break;
        }
        return returnVal;
    }
    
		
	/**
	 * toggle tra showing the days list/map
	 */
    private void changeView(MenuItem item) {
    	// Each call swaps between page 0 and page 1 and updates the icon and map-type button to
    	// match before moving the pager.
    	switch(mCurrentPageIndex) {
    		case SHOW_LIST_FRAGMENT:
    			mCurrentPageIndex = SHOW_MAP_FRAGMENT;
    			item.setIcon(R.drawable.list);
    			if (mMapTypeBtn != null) {
    				mMapTypeBtn.setVisibility(View.VISIBLE);
    			}
    			break;
    			
    		case SHOW_MAP_FRAGMENT:
    			mCurrentPageIndex = SHOW_LIST_FRAGMENT;
    			item.setIcon(R.drawable.map);
    			if (mMapTypeBtn != null) {
    				mMapTypeBtn.setVisibility(View.GONE);
    			}
    			break;
    			
    		default: break;
    	}
    	
    	mViewPager.setCurrentItem(mCurrentPageIndex);
    }    
    

    private void initViewPager() {
		mViewPager.setOffscreenPageLimit(1);     //this keeps the rembered page and the current the others will be destroyed 
		mViewPager.setCurrentItem(mCurrentPageIndex);
    }
    
    
    private ActionBar.OnNavigationListener mOnNavListener = new ActionBar.OnNavigationListener() {
        @Override
        public boolean onNavigationItemSelected(int index, long itemId) {
        	// Only stores the chosen position; an index equal to the day count is the all-days
        	// entry.
        	mCurrentDayIndex = index;
        	Log.d("OnNavigationListener", "onNavigationItemSelected()--> index: " + mCurrentDayIndex);
        	return true;
            }
        };

    
    /**
     * change the type of the map
     * @param v
     */
    public void changeMapType(View v) {
    	int mapType = Utils.getMapType(getApplicationContext());
    	Log.d("DaysList", "changeMapType()--> mapType: " + mapType);
    	
    	DaysMapFragment daysMapFragment = null;
    	if (daysMapFragment != null) {
	    	switch (mapType) {
				case Constants.MAP_TYPE_HYBRID:
					daysMapFragment.changeMapType(1);
					Utils.setMapType(Constants.MAP_TYPE_NORMAL, getApplicationContext());
					break;
					
				case Constants.MAP_TYPE_NORMAL:
					daysMapFragment.changeMapType(2);
					Utils.setMapType(Constants.MAP_TYPE_SATELLITE, getApplicationContext());
					break;
					
				case Constants.MAP_TYPE_SATELLITE:
					daysMapFragment.changeMapType(3);
					Utils.setMapType(Constants.MAP_TYPE_TERRAIN, getApplicationContext());
					break;
					
				case Constants.MAP_TYPE_TERRAIN:
					daysMapFragment.changeMapType(4);
					Utils.setMapType(Constants.MAP_TYPE_HYBRID, getApplicationContext());
					break;
			}
    	}
    }	
    
	
}
