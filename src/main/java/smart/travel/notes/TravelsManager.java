/*
 * Lists the saved travels from the database, opens a travel's control panel when its row is
 * tapped, and deletes a travel from a long-press context menu after a confirmation. onCreate opens
 * the DbManager singleton and builds an ad view only when the "remove_ads" purchase is not
 * recorded. onResume reloads mTravelsList from the database on every call, creates the adapter
 * once, and decodes a background bitmap chosen by screen width; onStop recycles that bitmap.
 * Deleting goes from the context menu to a confirmation dialog to DeleteTravelTask, which removes
 * the database row and the travel's folder off the UI thread, then drops the entry from
 * mTravelsList and refreshes the adapter.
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
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Travel;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class TravelsManager extends ActionBarActivity 
{
	private LinearLayout mBackground;
	private Drawable mBackgroundDrawable;
	/**
	 * Kept so unloadBackground can recycle the decoded bitmap when the activity stops.
	 */
	private Bitmap mBackgroundBitmap;

	private DbManager mDbManager;

	private ListView mListView;
	/**
	 * Replaced on every onResume; the adapter, the click listener and the context menu all index
	 * into this field by row position.
	 */
	private List<Travel> mTravelsList;
	private TravelsAdapter mTravelsAdapter; 
	/**
	 * Entry i becomes context menu item id i+1, so the first string maps to id 1, which is the
	 * only id onContextItemSelected acts on.
	 */
	private String[] mLongClickActionsArray;
	/**
	 * Passed to Utils.getFormattedDate for every date shown in the rows.
	 */
	private boolean mItalianLocale;
	/**
	 * Stays null when the remove_ads purchase is recorded, which is why every lifecycle call on it
	 * checks for null first.
	 */
	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travels_manager_layout);

		mBackground = (LinearLayout)findViewById(R.id.backgroundLayout);
		mDbManager = DbManager.getInstance(getApplicationContext());
		// The database must be open before the purchase lookup below and the travel queries in
		// onResume.
		mDbManager.openDb();

		mItalianLocale = Locale.getDefault().getLanguage().equalsIgnoreCase("it");
		mLongClickActionsArray  = getResources().getStringArray(R.array.travel_manager_long_click);
		
		getWidgetRefs();
		mListView = (ListView)findViewById(R.id.listView1);
		// A long press on a row now shows the menu built in onCreateContextMenu.
		registerForContextMenu(mListView);
		boolean purchasedRemoveAds = mDbManager.getPurchasedItemStatusByProductID("remove_ads");
		if(!purchasedRemoveAds)
		{
			mAdView = Utils.createAdView(this);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		setBackground();
		if(mAdView != null)
			mAdView.resume();
		
		// Reloading on each resume makes travels added or changed in other activities appear when
		// the user returns here.
		mTravelsList = mDbManager.loadAllTravels(true);
		
		// The adapter and click listener are set only on the first resume; later resumes only
		// notify, and the adapter picks up the new list because it reads the mTravelsList field
		// directly.
		if(mTravelsAdapter == null)
		{
			mTravelsAdapter = new TravelsAdapter(mTravelsList);
			mListView.setAdapter(mTravelsAdapter);
			mListView.setOnItemClickListener(mOnItemClickListener);
		}
		
		mTravelsAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		if(mAdView != null)
			mAdView.pause();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The bitmap is freed while the activity is hidden and decoded again by setBackground in
		// onResume.
		unloadBackground();
	}
	
	@Override
	public void onDestroy()
	{
		if(mAdView != null)
			mAdView.destroy();
		
		super.onDestroy();
	}
	
	private void getWidgetRefs()
	{
		setTitle(getResources().getString(R.string.travel_manager));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	
		getOverflowMenu();
	}
	
	private void getOverflowMenu() 
	{
	     try 
	     {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        // Reflection sets ViewConfiguration's private sHasPermanentMenuKey flag to false so
	        // the action bar shows its overflow button even on devices with a hardware menu key;
	        // if the field cannot be found or set, the exception is only printed and the default
	        // behaviour stays.
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if(menuKeyField != null) 
	        {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
	    } 
	    catch (Exception e) 
	    { 
	    	e.printStackTrace(); 
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.travel_manager_actionbar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Items handled here report true; any other id falls through to the superclass.
		boolean result = true;
		
	    // Handle presses on the action bar items
	    switch (item.getItemId()) 
	    {
	    	case R.id.help:
	    		Intent intent = new Intent(this, AppGuideWebView.class);
		    	intent.putExtra("url", getResources().getString(R.string.help_travels_manager_url));
		    	startActivity(intent);
	    		break;
	    		
	    	// The Up button just closes this activity and returns to the previous screen.
	    	case android.R.id.home:
	            finish();
	            break;
	        
	    	case R.id.importTravel:
    			startActivity(new Intent(this, TravelImport.class));
    			break;
	        
	        default:
	        	result = super.onOptionsItemSelected(item);
	        	break;
	    }

	    return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
	  super.onCreateContextMenu(menu, v, menuInfo);
	
	  for(int i = 0; i<mLongClickActionsArray.length; i++)
	  {
		  menu.add(1, i+1, i+1, mLongClickActionsArray[i]);
	  }
	}
	
	public boolean onContextItemSelected(MenuItem item) 
	{
	    // info.position is the long-pressed row index, used directly as an index into
	    // mTravelsList.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    int index = info.position;

	    switch(item.getItemId()) 
	    {
	      // Id 1 is the first long-click action; all other ids do nothing, and the method returns
	      // true in every case.
	      case 1:
	    	  Travel travelToDelete = mTravelsList.get(index);
	    	  showDeleteTravelConfimDialog(travelToDelete.mName, travelToDelete.mId);
	    	  break;
	      default:
	    	  break;
	    }
	    
	    return true;
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> parent, View view, int pos, long itemId) 
		{
			// The tapped travel's mId goes in the "travel_id" extra, and finish() removes this
			// screen so Back does not return to it.
			startActivity(new Intent(TravelsManager.this, TravelControlPanel.class).putExtra("travel_id", mTravelsList.get(pos).mId));
			finish();
		}
	};
	
	private void showDeleteTravelConfimDialog(final String travelName, final double travelId)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(TravelsManager.this);
		builder.setTitle(R.string.app_name);
	    builder.setMessage(getResources().getString(R.string.alert_delete_travel));
	    // Not cancelable, so only the OK or Cancel buttons close the dialog.
	    builder.setCancelable(false);
	    builder.setIcon(R.drawable.ic_launcher);
	    builder.setPositiveButton(getResources().getString(R.string.ok),
	        new DialogInterface.OnClickListener() 
	    	{
	            public void onClick(DialogInterface dialog, int which) 
	            { 
	            	dialog.dismiss();
	            	// The name is used to find the travel's folder and the id is the execute
	            	// parameter that identifies the database row.
	            	new DeleteTravelTask(travelName).execute(travelId);
	            }
	    	});
	    builder.setNegativeButton(getResources().getString(R.string.cancel),  new DialogInterface.OnClickListener() 
	    {
            public void onClick(DialogInterface dialog, int which) 
            { 
            	dialog.dismiss(); 
            }
    	});

	    runOnUiThread(new Runnable() 
	    {
			public void run() 
			{
				// Skipping show() while the activity is finishing avoids attaching a dialog to a
				// window that is going away.
				if(!TravelsManager.this.isFinishing())
					builder.show();
	   		}
	    });
	}
	
	private void createIndetProgressDialog(final String message)
    {
    	// A new dialog is created only when none is showing; the runnable builds an indeterminate,
    	// non-cancelable one.
    	if(mIndetProgressDialog == null || !mIndetProgressDialog.isShowing())
    	{
    		runOnUiThread(new Runnable() 
    		{
    			public void run() 
    			{
    		    	if(!TravelsManager.this.isFinishing())
    		    	{
    		    		mIndetProgressDialog = ProgressDialog.show(TravelsManager.this, null, message, true, false);
    		    		mIndetProgressDialog.show();
    		    	}
    			}
    		});
    	}
    }
    
    private void closeIndetProgressDialog()
    {
    	if((mIndetProgressDialog != null))
		{
    		if(mIndetProgressDialog.isShowing())
    			mIndetProgressDialog.dismiss();
		}
		
		// The field is cleared even when the dialog was not showing, so the next create call
		// always builds a fresh dialog.
		mIndetProgressDialog = null;
    }
	
	/**
	 * Sets a different background according to the screen width.
	 */
	private void setBackground()
	{
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		Log.d("TravelsManager", "setBackground()--> screen width: "+screenWidth+", height: "+screenHeight);
		
		// The width in pixels picks the image: 320 gives the 320 variant, 600 the 480 variant and
		// 1080 the 720 variant.
		if(screenWidth < 480)
			mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.background3_320);
		else if(screenWidth < 720)
			mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.background3_480);
		else 
			mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.background3_720);
		
		mBackgroundDrawable = new BitmapDrawable(getResources(), mBackgroundBitmap);  
		mBackground.setBackgroundDrawable(mBackgroundDrawable);            
	}
	
	private void unloadBackground()
	{
		if(mBackground != null)
			mBackground.setBackgroundDrawable(null);
		// The bitmap is recycled only after the view has dropped its drawable, so the view is not
		// left holding a recycled bitmap.
		if(mBackgroundBitmap != null)
			mBackgroundBitmap.recycle();
		
		mBackgroundDrawable = null;
	}
	
	//////////////////////// ADAPTER CLASS ///////////////////////////////////////////////
	 
	private class TravelsAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
	    private Resources mRes;
	    private Context mCtx;
	    
		public TravelsAdapter(List<Travel> travelsList)
		{
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mRes = getResources();
			mCtx = getApplicationContext();
		}
		
		public int getCount() 
		{
			// Counts the activity's current mTravelsList, so the list reassigned in onResume is
			// what the ListView shows.
			return mTravelsList.size();
		}

		public Object getItem(int pos) 
		{
			// Returns the position itself, not a Travel; the code here reads travels from
			// mTravelsList by position instead.
			return pos;
		}

		public long getItemId(int pos) 
		{
			return pos;
		}

		public View getView(int pos, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
		    
			// A newly inflated row caches its three TextViews in a ViewHolder stored as the view's
			// tag, and recycled rows reuse those cached views.
			if (convertView == null) 
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.travels_manager_row, null);
				holder.nameTv = (TextView)convertView.findViewById(R.id.nameTv);
				holder.descrTv = (TextView)convertView.findViewById(R.id.descrTv);
				holder.dateTv = (TextView)convertView.findViewById(R.id.dateTv);
				
				convertView.setTag(holder);
			} 
			else 
				holder = (ViewHolder)convertView.getTag();
			
			Travel travel = mTravelsList.get(pos);
			holder.nameTv.setText(travel.mName);
			holder.descrTv.setText(travel.mDescr);
			
			// An mEndDate[0] of -1 marks a travel with no end date; the row then shows the start
			// date in both the "from" and "to" places.
			if(travel.mEndDate[0] != -1)
				holder.dateTv.setText(mRes.getString(R.string.from)+" "+Utils.getFormattedDate(travel.mStartDate, mCtx, mItalianLocale)+" "+mRes.getString(R.string.to)+" "+Utils.getFormattedDate(travel.mEndDate, mCtx, mItalianLocale));
			else
				holder.dateTv.setText(mRes.getString(R.string.from)+" "+Utils.getFormattedDate(travel.mStartDate, mCtx, mItalianLocale)+" "+mRes.getString(R.string.to)+" "+Utils.getFormattedDate(travel.mStartDate, mCtx, mItalianLocale));
			
			return convertView;
		}
	}
	
	private static class ViewHolder
	{
		TextView nameTv;
		TextView descrTv;
		TextView dateTv;
	}
	
	////////////////////////// ASYNCH TASKS CLASSES //////////////////////////////////////
	
	private ProgressDialog mIndetProgressDialog;
	
	/** Task to delete a Travel. */
	private class DeleteTravelTask extends AsyncTask<Double, Void, Boolean>
	{
		private String mTravelName;
		/**
		 * Set from params[0] in doInBackground and read in onPostExecute to find the row to remove
		 * from the list.
		 */
		private double mTravelId;
		
		public DeleteTravelTask(String travelName)
		{
			mTravelName = travelName;
		}
		
		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before the background work starts.
			createIndetProgressDialog(getResources().getString(R.string.travel_deleting_label));
		}

		@Override
		protected Boolean doInBackground(Double... params) 
		{
			boolean success = true;
			
			mTravelId = params[0];
			
			try
			{
				// When no row was deleted, the task returns false and leaves the folder untouched.
				if(mDbManager.deleteTravel(mTravelId) == 0)
					return false;
				
				// A failure while deleting the folder is only printed, and success stays true
				// because the database row is already gone.
				try
				{
					// get the travel dir full path
					File travelDir = new File(Utils.getTravelDir(mTravelName));
					Log.d("DeleteTravelTask", "doInBackground()--> travel dir completa: "+travelDir.getAbsolutePath());
					Utils.deleteDirRecursively(travelDir.getAbsoluteFile());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			catch(Exception e)
			{
				// Any exception from the database delete reports failure.
				success = false;
			}
			
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			// The progress dialog is closed first, whether the delete succeeded or failed.
			closeIndetProgressDialog();
			
			if(success)
			{
				// remove the travel in list
				boolean travelFoundAndRemoved = false;
				int i = 0;
				// Removes the first travel whose mId equals the deleted id and stops there; if
				// none matches, the list is left unchanged.
				while(!travelFoundAndRemoved && i < mTravelsList.size())
				{
					Travel t = mTravelsList.get(i);
					if(t.mId == mTravelId)
					{
						travelFoundAndRemoved = true;
						mTravelsList.remove(i);
					}
					else
						i++;
				}
				
				if(mTravelsAdapter != null)
					mTravelsAdapter.notifyDataSetChanged(); 
				
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.travel_deleted_label), Toast.LENGTH_SHORT).show();
			}                      
			else
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.travel_delete_error), Toast.LENGTH_SHORT).show();
		}
	} 
}
