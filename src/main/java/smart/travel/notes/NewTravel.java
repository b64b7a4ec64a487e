package smart.travel.notes;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Travel;
import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class NewTravel extends ActionBarActivity {
	private TextView mLengthTv,mRemCharsTv;
	private Button mPickStartDateBtn, mPickEndDateBtn, mClearStartDateBtn, mClearEndDateBtn, mSaveBtn,mResetBtn;
	private EditText mNameEt, mDescrEt;
	
	private DbManager mDbManager;

	private String[] mMonthsArray;
	private boolean mItalianLocale;

	private AdView mAdView;
	
	//Variable used to show an indeterminate progress dialog during saving operation:
	private ProgressDialog mIndetProgressDialog;

	//Used to store date data:
	private DatePickerDialog mDatePickerDialog;
	private int mWhichDateInserting, mTravelLength;
	/**
	 * Dates are stored as {day, zero-based month, year}, the same order and month base as
	 * Calendar.DAY_OF_MONTH, MONTH and YEAR.
	 */
	private int[] mStartDate = new int[3];		
	/**
	 * A year of -1 means no end date has been chosen. Save copies the start date into it in that
	 * case.
	 */
	private int[] mEndDate = new int[]{-1,-1,-1};
	
	//Used in order to know whether the user canceled the date picker or not:
	private boolean mDatePickCanceled = false;
	
	//Constants used in order to distinguish between start date and end date:
	private static final int START_DATE = 1002;
	private static final int END_DATE = 1003;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_travel_layout);
		
		mDbManager = DbManager.getInstance(getApplicationContext());
		mDbManager.openDb();
				
		mTravelLength = 1;
		
		// Indexed by the zero-based Calendar month, so it needs 12 entries starting with January.
		mMonthsArray = getResources().getStringArray(R.array.months);
		
		
		//Retrieve references to widgets in the UI:
		getWidgetRefs();
		
		//Check if current device locale is italian or not:
		mItalianLocale = Locale.getDefault().getLanguage().equalsIgnoreCase("it");
		
		initDate();
		
		//Set listener to listen for "Save" button press:
		mSaveBtn.setOnClickListener(mSaveListener);
		
		//Set listener to listen for "Reset" button press:
		mResetBtn.setOnClickListener(mResetListener);
		
		//Set remaning chars text view:
		mRemCharsTv.setText(Constants.TRAVEL_DESCR_MAX_CHARS+" "+getResources().getString(R.string.remaining_chars));
		
		//Initialize text views and edit texts properly: 
		mNameEt.clearFocus();
		mNameEt.setCursorVisible(false);
		
		mNameEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				mNameEt.setCursorVisible(hasFocus);
			}
		});
		
		mNameEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, 
					  int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, 
			                int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				//If text size > 0 then enable save button.
				//Otherwise disable it
				mSaveBtn.setEnabled(s.length() > 0 ? true : false);
			}
		});
		
		mDescrEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, 
					  int before, int count) {
				mRemCharsTv.setText((Constants.TRAVEL_DESCR_MAX_CHARS-s.length())+" "+getResources().getString(R.string.remaining_chars));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, 
			                int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});		

		mClearStartDateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the start date resets it to today, which the date picker would also
				// accept, so only the end-date check is needed.
				Calendar startDate = Calendar.getInstance();
        	
				mStartDate[0] = startDate.get(Calendar.DAY_OF_MONTH);
				mStartDate[1] = startDate.get(Calendar.MONTH);
				mStartDate[2] = startDate.get(Calendar.YEAR);
				
				if(mItalianLocale)
					mPickStartDateBtn.setText(mStartDate[0]+" "+mMonthsArray[mStartDate[1]]+" "+mStartDate[2]);
				else
					mPickStartDateBtn.setText(mMonthsArray[mStartDate[1]]+", "+mStartDate[0]+" "+mStartDate[2]);
				
				if(mEndDate[2] != -1){ //If the end date has been set
					Calendar endDateTmp = Calendar.getInstance();
					endDateTmp.set(mEndDate[2], mEndDate[1], mEndDate[0]);
					
					//Check if the start date is before the end date.	
					if(startDate.compareTo(endDateTmp) == 1 && !Utils.equalTwoCalendars(startDate, endDateTmp)){
						Toast.makeText(NewTravel.this,getResources().getString(R.string.start_date_after_end_date_error),
								Toast.LENGTH_LONG).show();
						return;
					}
					else
						mTravelLength = Utils.daysBetween(startDate, endDateTmp)+1;
				}
				else
					mTravelLength = 1;
					
				//Update the value of "length" text view:
				if(mTravelLength > 1)
					mLengthTv.setText(mTravelLength+" "+getResources().getString(R.string.days_label));
				else
					mLengthTv.setText(mTravelLength+" "+getResources().getString(R.string.day_label));
				
			}
		});
	
		mClearEndDateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPickEndDateBtn.setText(getResources().getString(R.string.choose_opt));
				
				mEndDate[2] = mEndDate[1] = mEndDate[0] = -1;
				
				mTravelLength = 1;
				
				//Reset display for the field indicating the travel length:
				mLengthTv.setText(mTravelLength+" "+getResources().getString(R.string.day_label));
			}
		});
		
		
		//Check if ads have to be removed:
		boolean purchasedRemoveAds = mDbManager.getPurchasedItemStatusByProductID("remove_ads");
		
		// Without a purchase mAdView stays null, which is why every lifecycle call on it is
		// null-checked.
		if (!purchasedRemoveAds)
			mAdView = Utils.createAdView(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mAdView != null)
			mAdView.resume();
		
		//Check if current device locale is italian or not:
		mItalianLocale = Locale.getDefault().getLanguage().equalsIgnoreCase("it");
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (mAdView != null)
			mAdView.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		closeIndetProgressDialog();
	}

	@Override
	public void onDestroy() {
		// The ad view is released before super.onDestroy() tears down the activity.
		if (mAdView != null)
			mAdView.destroy();
		 
		super.onDestroy();
	}

	private void getWidgetRefs(){
		//Set up action bar:
		final ActionBar actionBar = getSupportActionBar();
		
		setTitle(getResources().getString(R.string.create_travel_label));
		actionBar.setDisplayHomeAsUpEnabled(true);
			
		//Get refs to widgets represented in the layout:
		mPickStartDateBtn = (Button) findViewById(R.id.pickDateStartBtn);
		mPickEndDateBtn = (Button) findViewById(R.id.pickDateEndBtn);
		mClearStartDateBtn = (Button) findViewById(R.id.clearStartDateBtn);
		mClearEndDateBtn = (Button) findViewById(R.id.clearEndDateBtn);
		mLengthTv = (TextView) findViewById(R.id.lengthTv);
		mSaveBtn = (Button) findViewById(R.id.saveBtn);
		mResetBtn = (Button) findViewById(R.id.resetBtn);
		mRemCharsTv = (TextView) findViewById(R.id.remCharsTv);
		mNameEt = (EditText) findViewById(R.id.nameEt);
		mDescrEt = (EditText) findViewById(R.id.descrEt);	
		
		//Disable "Save" button:
		mSaveBtn.setEnabled(false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.new_travel_actionbar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:
				finish();
				break;
				
			case R.id.help:
				//Show the guide about travel creation
				Intent helpIntent = new Intent(this, AppGuideWebView.class);
				helpIntent.putExtra("url", getResources().getString(R.string.help_new_travel_url));
				startActivity(helpIntent);
				break;
				
			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	private void initDate() {
        //Add listeners to "Pick a date" buttons
        mPickStartDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	//Use this var in order to know which date has to be displayed in the dialog
    			mWhichDateInserting = START_DATE;
    			
    			// onCreateDialog() runs only on the first showDialog() for this id, and the cached
    			// dialog is reused later. Each later opening therefore has to push the current
    			// date into it here.
    			if(mDatePickerDialog != null)
    	    		mDatePickerDialog.updateDate(mStartDate[2], mStartDate[1], mStartDate[0]);
            	
                showDialog(DATE_DIALOG_ID);
            }
        });
        
        mPickEndDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	//Use this var in order to know which date has to be displayed in the dialog
    			mWhichDateInserting = END_DATE;
    			
    			if(mDatePickerDialog != null){
    	    		// With no end date yet, the picker opens on the start date, the earliest valid
    	    		// end.
    	    		if(mEndDate[2] != -1)
    	    			mDatePickerDialog.updateDate(mEndDate[2], mEndDate[1], mEndDate[0]);
    	    		else
        	    		mDatePickerDialog.updateDate(mStartDate[2], mStartDate[1], mStartDate[0]);
    			}
            	
                showDialog(DATE_DIALOG_ID);
            }
        });

        
    	//Get current date
    	Calendar cal = Calendar.getInstance();
    	mStartDate[0] = cal.get(Calendar.DAY_OF_MONTH);
    	mStartDate[1] = cal.get(Calendar.MONTH);
    	mStartDate[2] = cal.get(Calendar.YEAR);
    	
    	
    	//Display the current date on the button for pick the start date
    	if(mItalianLocale)
  		  mPickStartDateBtn.setText(mStartDate[0]+" "+mMonthsArray[mStartDate[1]]+" "+mStartDate[2]);
    	else
    		mPickStartDateBtn.setText(mMonthsArray[mStartDate[1]]+", "+mStartDate[0]+" "+mStartDate[2]);
    	
    	
    	//Display the "choose opt" on the button for pick the end date
    	mPickEndDateBtn.setText(getResources().getString(R.string.choose_opt));
    	
    	//Display the travel length
    	if(mTravelLength > 1)
    		mLengthTv.setText(mTravelLength+" "+getResources().getString(R.string.days_label));
    	else
    		mLengthTv.setText(mTravelLength+" "+getResources().getString(R.string.day_label));
    }
	
	private static final int DATE_DIALOG_ID = 1001;
	
	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
            // The dialog opens on the start date the first time. Later openings are set by the
            // button listeners.
            mDatePickerDialog = new DatePickerDialog(this, mDateSetListener, 
            										mStartDate[2], mStartDate[1], mStartDate[0]);
            
            //Avoid users to exit the dialog without choose a valid date
            mDatePickerDialog.setCancelable(false);
            
            return mDatePickerDialog;

        }
        
        return null;
    }
	
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				if(mWhichDateInserting == START_DATE){
					Calendar today = Calendar.getInstance();
					Calendar startDate = Calendar.getInstance();
					startDate.set(year, monthOfYear, dayOfMonth);
					
					// Rejects days before today. Today itself passes because startDate is created
					// after today and keeps a later time of day.
					if(startDate.compareTo(today) == -1){
						//Illegal choice
						Toast.makeText(NewTravel.this, 
								getResources().getString(R.string.start_date_not_valid_error), 
								Toast.LENGTH_LONG).show();
						// Returning before the fields are written leaves the previous valid start
						// date and length in place.
						return;
					} else if(mEndDate[2] != -1){
						Calendar endDateTemp = Calendar.getInstance();
						endDateTemp.set(mEndDate[2], mEndDate[1], mEndDate[0]);
						
						//Check if the start date is before the end date.	
						if(startDate.compareTo(endDateTemp) == 1 && !Utils.equalTwoCalendars(startDate, endDateTemp)){
							Toast.makeText(NewTravel.this,
									getResources().getString(R.string.start_date_after_end_date_error),
									Toast.LENGTH_LONG).show();
							return;
						} else
							mTravelLength = Utils.daysBetween(startDate, endDateTemp)+1;
					} else
						mTravelLength = 1;
						
					// Stored only after every check passed, so a rejected choice never changes the
					// saved state.
					mStartDate[2] = year;
					mStartDate[1] = monthOfYear;
					mStartDate[0] = dayOfMonth;
	
					//Update the displayed date 
	    			updateDisplay();
				} else if(mWhichDateInserting == END_DATE){
					//Check if the date inserted is legal:
					Calendar endDate = Calendar.getInstance();
					endDate.set(year, monthOfYear, dayOfMonth);
					
					Calendar startDateTemp = Calendar.getInstance();
					startDateTemp.set(mStartDate[2], mStartDate[1], mStartDate[0]);
					
					//Check if the end date is before the start date.	
					if(endDate.compareTo(startDateTemp) == -1 && !Utils.equalTwoCalendars(endDate, startDateTemp)){
						Toast.makeText(NewTravel.this,
								getResources().getString(R.string.end_date_not_valid_error),
								Toast.LENGTH_LONG).show();
						return;
					}
		    				
					//Populate global var
					mEndDate[2] = year;
					mEndDate[1] = monthOfYear;
					mEndDate[0] = dayOfMonth;
					
					//Update the displayed date
	    			updateDisplay();
					
	    			// Computed from the stored start date, e.g. a start on the 3rd and an end on
	    			// the 5th give a length of 3.
	    			mTravelLength = Utils.daysBetween(startDateTemp, endDate)+1;
				}
				
				//Update the value of "length" text view: 
				if(mTravelLength > 1)
					mLengthTv.setText(mTravelLength+" "+getResources().getString(R.string.days_label));
				else
					mLengthTv.setText(mTravelLength+" "+getResources().getString(R.string.day_label));
		}
	};
	
	private void updateDisplay(){
		if(mWhichDateInserting == START_DATE){
			if(mItalianLocale)
	  			  mPickStartDateBtn.setText(mStartDate[0]+" "+mMonthsArray[mStartDate[1]]+" "+mStartDate[2]);
	  		else
	  			mPickStartDateBtn.setText(mMonthsArray[mStartDate[1]]+", "+mStartDate[0]+" "+mStartDate[2]);
		} else if(mWhichDateInserting == END_DATE){
			if(mItalianLocale)
	  			mPickEndDateBtn.setText(mEndDate[0]+" "+mMonthsArray[mEndDate[1]]+" "+mEndDate[2]);
	  		else
	  			mPickEndDateBtn.setText(mMonthsArray[mEndDate[1]]+", "+mEndDate[0]+" "+mEndDate[2]);
		}
	}
	
	//Saving operation implementation.
	//If the travel is saved, create its days and open the control panel for it
	
	private View.OnClickListener mSaveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String name = mNameEt.getText().toString();
			
			/*Check whether a travel name is available or not.
			 * In case it is not, show a toast to tell the user about the error*/
			if(name.length() == 0)
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.travel_name_not_available_error), 
						   	   Toast.LENGTH_LONG).show();
			
			else{
				// The travel name is also used as a directory name, so an existing directory
				// blocks saving a second travel with that name.
				File travelDir = new File(Utils.getAppDir(), Utils.removeReservedChars(name));
				
				if(travelDir.exists()){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.directory_with_same_name_exists), 
							Toast.LENGTH_LONG).show();
					
					return;
				} 
				
				// Without an end date the travel lasts one day, so the end equals the start and
				// mTravelLength stays 1.
				if(mEndDate[0] == -1){ //End date is not provided, 1 day trip
					mEndDate[0] = mStartDate[0];
					mEndDate[1] = mStartDate[1];
					mEndDate[2] = mStartDate[2];
				}
				
				double id = mDbManager.saveTravel(new Travel(name, mDescrEt.getText().toString(), mStartDate, mEndDate, System.currentTimeMillis(), 0L));
				
				// -1 from saveTravel means nothing was stored, so no directory or days are
				// created.
				if (id == -1)
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.saving_error), 
							Toast.LENGTH_LONG).show();
				else {
					//Creation of a directory for current travel inside application main directory:
					Utils.getTravelDir(name);
				
					//Create days of the travel:
					new CreateDaysTask().execute(id);
				}
			}
		};
	};
	
	private View.OnClickListener mResetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Reset vars:
			mTravelLength = 1;
			
			//Reset the text fields:
			mDescrEt.setText("");
			// Emptying the name fires its TextWatcher, which disables Save again.
			mNameEt.setText("");
			
			// initDate() resets the start date and the button texts but not this array, so it is
			// cleared here.
			mEndDate[0] = mEndDate[1] = mEndDate[2] = -1;
			
			//Set default date in the interface:
			initDate();
		}
	};
	
	/**
	 * Creates one day row per day of the travel off the UI thread, then opens the control panel
	 * for the new travel.
	 */
	private class CreateDaysTask extends AsyncTask<Double, Void, Void> {
		private double mId;
		private final int[] mTaskStartDate = mStartDate.clone();
		private final int mTaskLength = mTravelLength;
		
		@Override
		protected void onPreExecute() {
			//Show indeterminate progress dialog to avoid the user to interact with the interface:
			createIndetProgressDialog(getResources().getString(R.string.alert_creating_days));
		}
		
		@Override
		protected Void doInBackground(Double... id) {
			mId = id[0];
			
			// Uses copies of the start date and length taken when the task was created, so
			// later changes in the activity do not affect the days created here.
			mDbManager.createDays(mId, mTaskStartDate, mTaskLength);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void params) {
			//Dismiss indetermined progress dialog:
			closeIndetProgressDialog();
			
			//Call editing travel activity passing the id of the travel just created:
			startActivity(new Intent(NewTravel.this, TravelControlPanel.class).putExtra("travel_id", mId));
				
			// Closes this screen so Back from the control panel does not return to a form whose
			// travel is already saved.
			finish();
		};
	}
	
	private void createIndetProgressDialog(String message) {
		// Skips showing a dialog on a finishing activity, and never stacks a second dialog over
		// one already showing. The arguments make it indeterminate and not cancelable.
		if (!isFinishing() && (mIndetProgressDialog == null || !mIndetProgressDialog.isShowing()))
			mIndetProgressDialog = ProgressDialog.show(NewTravel.this, getResources().getString(R.string.app_name), 
															message, true, false); 
	}
	
	private void closeIndetProgressDialog() {
		if (mIndetProgressDialog != null && mIndetProgressDialog.isShowing())
			mIndetProgressDialog.dismiss();
			
		// Always cleared, so a later create call builds a fresh dialog after onStop().
		mIndetProgressDialog = null;
	}
}
