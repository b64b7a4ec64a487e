/*
 * Edits an existing travel's start date, end date and short description, then saves them to the
 * database. onCreate loads the travel by the id in the intent, and getWidgetRefs fills the widgets
 * and wires their listeners. checkForDates then decides whether the start date may still be
 * changed. Date picks go through one shared DatePickerDialog and mDateSetListener, which check the
 * pick and write it into mTravel's date arrays and change flags. Save runs UpdateTravelTask, which
 * works on the database off the UI thread. Back and Cancel ask for confirmation whenever any
 * change flag is set.
 */
package smart.travel.notes;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import smart.travel.notes.model.Day;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Place;
import smart.travel.notes.model.Travel;
import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

/**
 * Date arrays on mTravel are read as [day, month, year], with a zero-based month as Calendar.set
 * expects; an end year of -1 means the end date is not available.
 */
public class TravelEdit extends ActionBarActivity
{

	//Dialog ID and which date is being picked
	private static final int DATE_DIALOG_ID = 1001;
	/**
	 * Stored in mWhichDateInserting so that the shared listener and onCreateDialog know which of
	 * the two dates the picker is setting.
	 */
	private static final int START_DATE = 1002;
	private static final int END_DATE = 1003;
	
	private Resources mRes;
	private Travel mTravel;
	private Calendar mToday;
	/**
	 * Chooses between the "day month year" and "month, day year" layouts in updateDisplay.
	 */
	private boolean mItalianLocale;
	/**
	 * Indexed directly by the zero-based month from the date arrays, so it needs twelve entries.
	 */
	private String[] mMonthsArray;
	private boolean mFirstDateChangeable;
	private boolean mLastDateChangeable;
	private int mWhichDateInserting;
	/**
	 * Built only once, by onCreateDialog; showDialog reuses it afterwards, so the button handlers
	 * reseed it with updateDate before each show.
	 */
	private DatePickerDialog mDatePickerDialog;
	//To check if some changes (i.e. name, dates, description) have been made; default is false.
	private boolean mTravelNameChanged;
	private boolean mShortDescrChanged;
	private boolean mStartDateChanged;
	private boolean mEndDateChanged;
	
	//Progress dialog shown while saving the modifications
	private ProgressDialog mIndetProgressDialog;
	
	//For original Start Dates: store it (DD, MM, YYYY)
	private int[] mStartDateOrig;
	
	//For original End Dates: store it (DD, MM, YYYY)
	private int[] mEndDateOrig;
	
	//Travel length as a number of calendar days between Start and End Date
	private int mTravelLength;
	
	//Database Manager
	private DbManager mDbManager;
	
	//Admob AdView
	private AdView mAdView;
	
	//UI Widgets
	private TextView mNameTv;
	private TextView mStartDateTv;
	private TextView mEndDateTv;
	private TextView mLengthTv;
	private EditText mShortDescrEt;
	private TextView mRemCharsTv;
	private Button mGetNewStartDateBtn;
	private Button mGetNewEndDateBtn;
	private Button mSaveBtn;
	private Button mCancelBtn;
	private Button mDeleteGhostTrackBtn;
	
	//Callbacks
	//Date Picker Callback
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		// Runs after the user confirms a date; a rejected pick shows a toast and returns before
		// mTravel, the change flags or the Save button are touched.
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			if (mWhichDateInserting == START_DATE)
			{
				Calendar todayDate = Calendar.getInstance();
				Calendar firstDate = Calendar.getInstance();
				firstDate.set(year, monthOfYear, dayOfMonth);
				// Both calendars start from the current time, and firstDate is created after
				// todayDate. So picking today compares equal or later and passes; only an earlier
				// day is rejected.
				if (firstDate.compareTo(todayDate) == -1)
				{
					Toast.makeText(TravelEdit.this, TravelEdit.this.getResources().getString(R.string.start_date_not_valid_error), Toast.LENGTH_LONG).show();
					return;
				}
				// With no end date (year -1) there is nothing to check against, and the travel
				// counts as one day.
				if (mTravel.mEndDate[2] != -1)
				{
					Calendar lastDate = Calendar.getInstance();
					lastDate.set(mTravel.mEndDate[2], mTravel.mEndDate[1], mTravel.mEndDate[0]);
					// The start is rejected only when it falls later than the end and
					// Utils.equalTwoCalendars also reports the two as not equal.
					if (firstDate.compareTo(lastDate) == 1 && !Utils.equalTwoCalendars(firstDate, lastDate))
					{
						Toast.makeText(TravelEdit.this, TravelEdit.this.getResources().getString(R.string.start_date_after_end_date_error), Toast.LENGTH_LONG).show();
						return;
					}
					// Both ends are counted: if Utils.daysBetween returns 2 for a start on the
					// 10th and an end on the 12th, the length is 3.
					mTravelLength = Utils.daysBetween(firstDate, lastDate) + 1;
				}
				else mTravelLength = 1;
				mTravel.mStartDate[2] = year;
				mTravel.mStartDate[1] = monthOfYear;
				mTravel.mStartDate[0] = dayOfMonth;
				updateDisplay();
				mStartDateChanged = true;
				mSaveBtn.setEnabled(true);
			}
			else if (mWhichDateInserting == END_DATE)
			{
				Calendar lastDate = Calendar.getInstance();
				lastDate.set(year, monthOfYear, dayOfMonth);
				Calendar firstDate = Calendar.getInstance();
				firstDate.set(mTravel.mStartDate[2], mTravel.mStartDate[1], mTravel.mStartDate[0]);
				// Same rule in the other direction: the end is rejected only when it is earlier
				// than the start and not reported equal to it.
				if (lastDate.compareTo(firstDate) == -1 && !Utils.equalTwoCalendars(lastDate, firstDate))
				{
					Toast.makeText(TravelEdit.this, TravelEdit.this.getResources().getString(R.string.end_date_not_valid_error), Toast.LENGTH_LONG).show();
					return;
				}
				else
				{
					mTravel.mEndDate[2] = year;
					mTravel.mEndDate[1] = monthOfYear;
					mTravel.mEndDate[0] = dayOfMonth;
					updateDisplay();
					mTravelLength = Utils.daysBetween(firstDate, lastDate) + 1;
					mEndDateChanged = true;
					mSaveBtn.setEnabled(true);
				}
			}
			// Picks the singular or plural label, so a length of 1 reads "1" plus day_label.
			if (mTravelLength > 1) mLengthTv.setText(String.valueOf(mTravelLength) + " " + TravelEdit.this.getResources().getString(R.string.days_label));
			else mLengthTv.setText(String.valueOf(mTravelLength) + " " + TravelEdit.this.getResources().getString(R.string.day_label));
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The travel must be loaded before getWidgetRefs, which reads mTravel. checkForDates runs
		// after it because it disables a button that getWidgetRefs looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_edit_layout);
		
		mRes = getResources();
		Locale def = Locale.getDefault();
		mItalianLocale = def.getLanguage().equalsIgnoreCase("IT");
		mMonthsArray = mRes.getStringArray(R.array.months);
		mToday = Calendar.getInstance();
		mDbManager = DbManager.getInstance(getApplicationContext());
		mDbManager.openDb();
		//Receive intent and extract original travel info
		double travelId = getIntent().getDoubleExtra("travel_id", -1);
		mTravel = mDbManager.loadTravel(travelId);
		// These hold the same array objects as mTravel, not copies.
		mStartDateOrig = mTravel.mStartDate;
		mEndDateOrig = mTravel.mEndDate;
		
		mShortDescrChanged = false;
		mEndDateChanged = false;
		mStartDateChanged = false;
		mTravelNameChanged = false;
		
		getWidgetRefs();
		checkForDates();
		
		// The ad is created only when the remove_ads purchase is not recorded. Otherwise mAdView
		// stays null, hence the null checks in the lifecycle methods.
		boolean purchasedRemoveAds = mDbManager.getPurchasedItemStatusByProductID("remove_ads");
		if (!purchasedRemoveAds) mAdView = Utils.createAdView(TravelEdit.this);
	}
	
	/** Called when returning to the activity */
	@Override
	protected void onResume()
	{
		super.onResume();
		if (mAdView != null) mAdView.resume();
	}

	/** Called when leaving the activity */
	@Override
	protected void onPause()
	{
		super.onPause();
		if (mAdView != null) mAdView.pause();
	}

	/** Called before the activity is destroyed */
	@Override
	public void onDestroy()
	{
		// Destroy the AdView.
		if (mAdView != null) mAdView.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		// Leaves at once only when no change flag is set; otherwise confirmCloseDialog lets the
		// user discard or stay.
		if (!mTravelNameChanged && !mStartDateChanged && !mEndDateChanged && !mShortDescrChanged)
		{
			finish();
			return;
		}
		confirmCloseDialog();
	}

	/**
	 * Besides looking up the widgets, fills them from mTravel and installs every listener. The
	 * Save button is left disabled until an edit happens.
	 */
	private void getWidgetRefs()
	{
		setTitle(mRes.getString(R.string.travel_editor_label));
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		mNameTv = (TextView) findViewById(R.id.nameTv);
		mDeleteGhostTrackBtn = (Button) findViewById(R.id.deleteGhostTrackBtn);
		mStartDateTv = (TextView) findViewById(R.id.startDateTv);
		mEndDateTv = (TextView) findViewById(R.id.endDateTv);
		mShortDescrEt = (EditText) findViewById(R.id.descrEt);
		mLengthTv = (TextView) findViewById(R.id.lengthTv);
		mRemCharsTv = (TextView) findViewById(R.id.remCharsTv);
		mGetNewStartDateBtn = (Button) findViewById(R.id.getNewStartDateBtn);
		mGetNewEndDateBtn = (Button) findViewById(R.id.getNewEndDateBtn);
		mSaveBtn = (Button) findViewById(R.id.saveBtn);
		mCancelBtn = (Button) findViewById(R.id.cancelBtn);
		
		updateDisplay();
		mNameTv.setText(mTravel.mName);
		mShortDescrEt.setText(mTravel.mDescr);
		// Shows the allowance left, Constants.TRAVEL_DESCR_MAX_CHARS minus the current text
		// length.
		mRemCharsTv.setText(String.valueOf(Constants.TRAVEL_DESCR_MAX_CHARS - mShortDescrEt.getText().length()) + " " + getResources().getString(R.string.remaining_chars));
		
		Calendar startDate = Calendar.getInstance();
		Calendar endDate = Calendar.getInstance();
		startDate.set(mTravel.mStartDate[2], mTravel.mStartDate[1], mTravel.mStartDate[0]);
		endDate.set(mTravel.mEndDate[2], mTravel.mEndDate[1], mTravel.mEndDate[0]);
		// Initial length from the stored dates, counted inclusively as in the date listener.
		mTravelLength = Utils.daysBetween(startDate, endDate) + 1;
		if (mTravelLength > 1) mLengthTv.setText(String.valueOf(mTravelLength) + " " + getResources().getString(R.string.days_label));
		else mLengthTv.setText(String.valueOf(mTravelLength) + " " + getResources().getString(R.string.day_label));
		
		// Added after setText, so loading the stored description does not mark it as changed or
		// enable Save.
		mShortDescrEt.addTextChangedListener(new TextWatcher()
		{
			// Each keystroke recomputes the remaining count, enables Save and writes the text
			// straight into mTravel.mDescr.
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				mRemCharsTv.setText(String.valueOf(Constants.TRAVEL_DESCR_MAX_CHARS - s.length()) + " " + getResources().getString(R.string.remaining_chars));
				mShortDescrChanged = true;
				mSaveBtn.setEnabled(true);
				mTravel.mDescr = s.toString();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
			}
		});

		mGetNewStartDateBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mWhichDateInserting = START_DATE;
				// On the first click the dialog is still null; onCreateDialog then seeds it with
				// the start date itself.
				if (mDatePickerDialog != null) mDatePickerDialog.updateDate(mTravel.mStartDate[2], mTravel.mStartDate[1], mTravel.mStartDate[0]);
				showDialog(DATE_DIALOG_ID);
			}
		});

		mGetNewEndDateBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mWhichDateInserting = END_DATE;
				if (mDatePickerDialog != null)
				{
					/**
					 * If the End Date is unavailable (year set to -1), set the Date Picker Dialog
						with the Travel's Start Date, OR load Travel's End date. */
					if (mTravel.mEndDate[2] != -1) mDatePickerDialog.updateDate(mTravel.mEndDate[2], mTravel.mEndDate[1], mTravel.mEndDate[0]);
					else mDatePickerDialog.updateDate(mTravel.mStartDate[2], mTravel.mStartDate[1], mTravel.mStartDate[0]);
				}
				showDialog(DATE_DIALOG_ID);
			}
		});
		
		mSaveBtn.setEnabled(false);
		mSaveBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hands the current mTravel values and the id to the task; the date arrays are
				// passed as references.
				new UpdateTravelTask(mTravel.mName, mTravel.mDescr, mTravel.mStartDate, mTravel.mEndDate).execute(new Double[]{mTravel.mId});
			}
		});
		
		mCancelBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Same rule as onBackPressed.
				if (!mTravelNameChanged && !mStartDateChanged && !mEndDateChanged && !mShortDescrChanged)
				{
					finish();
					return;
				}
				else confirmCloseDialog();
			}
		});
		
		// If the travel has any ghost track, enable the button "Delete Ghost Track", otherwise disable it.
		if (mDbManager.hasTravelGhostTrack(mTravel.mId))
		{
			mDeleteGhostTrackBtn.setEnabled(true);
			mDeleteGhostTrackBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					confirmGhostTrackDeleteDialog();
				}
			});
		}
		else mDeleteGhostTrackBtn.setEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.travel_edit_actionbar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// The Up arrow goes through onBackPressed, so unsaved changes still prompt.
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.help:
			Intent intent = new Intent(this, AppGuideWebView.class);
			intent.putExtra("url", getResources().getString(R.string.help_travel_editor_url));
			startActivity(intent);
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Compares mToday, captured in onCreate, with the start date. A start already in the past is
	 * locked. A start on today is locked only if the first day returned by loadDays already has
	 * places. A later start stays editable, and the end date is always editable.
	 */
	private void checkForDates()
	{
		Calendar startDate = Calendar.getInstance();
		Calendar endDate = Calendar.getInstance();
		startDate.set(mTravel.mStartDate[2], mTravel.mStartDate[1], mTravel.mStartDate[0]);
		endDate.set(mTravel.mEndDate[2], mTravel.mEndDate[1], mTravel.mEndDate[0]);
		
		//If today's date is after the Start Date, or today's date is equal to the Travel's start and the first day
		//already has places assigned, then disable button "Choose Another Date".
		if ((mToday.after(startDate) && !Utils.equalTwoCalendars(mToday, startDate)))
		{
			mFirstDateChangeable = false;
			mGetNewStartDateBtn.setEnabled(false);
		}
		else if (Utils.equalTwoCalendars(mToday, startDate))
		{
			List<Day> daysList = mDbManager.loadDays(mTravel.mId);
			// With no days loaded on a start-today travel, the button keeps whatever state it
			// already had.
			if (daysList != null && daysList.size() > 0)
			{
				Day thisDay = daysList.get(0);
				List<Place> placesList = mDbManager.loadPlaces(thisDay.mId, false);
				if (placesList.size() > 0)
				{
					mFirstDateChangeable = false;
					mGetNewStartDateBtn.setEnabled(false);
				}
				else
				{
					mFirstDateChangeable = true;
					mGetNewStartDateBtn.setEnabled(true);
				}
			}
		}
		else mFirstDateChangeable = true;
		
		mLastDateChangeable = true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dia = null;
		switch (id)
		{
		case DATE_DIALOG_ID:
			if (mWhichDateInserting == START_DATE) mDatePickerDialog = new DatePickerDialog(this, mDateSetListener, mTravel.mStartDate[2], mTravel.mStartDate[1], mTravel.mStartDate[0]);
			else if (mTravel.mEndDate[2] != -1) mDatePickerDialog = new DatePickerDialog(this, mDateSetListener, mTravel.mEndDate[2], mTravel.mEndDate[1], mTravel.mEndDate[0]);
			else mDatePickerDialog = new DatePickerDialog(this, mDateSetListener, mTravel.mStartDate[2], mTravel.mStartDate[1], mTravel.mStartDate[0]);
			// Not cancelable, so the user must press Set or the picker's own cancel button to
			// leave.
			mDatePickerDialog.setCancelable(false);
			dia = mDatePickerDialog;
			break;

		default:
			break;
		}
		return dia;
	}

	/**
	 * Writes both dates from mTravel; with an end year of -1 the end line shows that raw value.
	 */
	private void updateDisplay()
	{
		if (mItalianLocale)
		{
			mStartDateTv.setText(new StringBuilder().append(mTravel.mStartDate[0]).append(" ").append(mMonthsArray[mTravel.mStartDate[1]]).append(" ").append(mTravel.mStartDate[2]));
			mEndDateTv.setText(new StringBuilder().append(mTravel.mEndDate[0]).append(" ").append(mMonthsArray[mTravel.mEndDate[1]]).append(" ").append(mTravel.mEndDate[2]));
		}
		else
		{
			mStartDateTv.setText(new StringBuilder().append(mMonthsArray[mTravel.mStartDate[1]]).append(", ").append(mTravel.mStartDate[0]).append(" ").append(mTravel.mStartDate[2]));
			mEndDateTv.setText(new StringBuilder().append(mMonthsArray[mTravel.mEndDate[1]]).append(", ").append(mTravel.mEndDate[0]).append(" ").append(mTravel.mEndDate[2]));
		}
	}
	
	/**
	 * OK closes the editor and drops every unsaved edit; Cancel only closes the alert.
	 */
	public void confirmCloseDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(getResources().getString(R.string.alert_mod_done));
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				finish();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * The check keeps a second call from stacking another dialog while one is showing. The
	 * isFinishing check stops a dialog from being shown over a closing activity.
	 */
	private void createIndetProgressDialog(final String message)
	{
		// Procedure to be sure that the dialog is not null and is not showing before creating it.
		if (mIndetProgressDialog == null || !mIndetProgressDialog.isShowing())
		{
			// We run this part of the code on the UI thread to make sure the progress dialog is created
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (!isFinishing())
					{
						// The arguments make the dialog indeterminate and not cancelable.
						mIndetProgressDialog = ProgressDialog.show(TravelEdit.this, null, message, true, false);
						mIndetProgressDialog.show();
					}
				}
			});
		}
	}

	/**
	 * The reference is cleared even when the dialog is not showing, so the next
	 * createIndetProgressDialog call will create one.
	 */
	private void closeIndetProgressDialog()
	{
		if (mIndetProgressDialog != null && mIndetProgressDialog.isShowing())
		{
			mIndetProgressDialog.dismiss();
		}
		mIndetProgressDialog = null;
	}

	public void confirmGhostTrackDeleteDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(getResources().getString(R.string.delete_ghost_track_label) + "?");
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// All Ghost tracks are deleted
				int DEL = mDbManager.deleteGhosTrack(mTravel.mId);
				Log.d("OnClickListener", "onClick()--> # ghost track entries cancellate: "+DEL);
				if(DEL > 0){
					Toast.makeText(getApplicationContext(), R.string.ghost_track_deleted_successfully_label, Toast.LENGTH_SHORT).show();
					// Exiting from Travel Editor with a positive result
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * onPreExecute shows the progress dialog on the UI thread, and doInBackground does the
	 * database work. onPostExecute closes the dialog and either finishes or reports the failure.
	 */
	private class UpdateTravelTask extends AsyncTask<Double, Void, Boolean>
	{
		private String mName;
		private String mDescr;
		private int[] mStartDate;
		private int[] mEndDate;
		private double mId;

		public UpdateTravelTask(String name, String descr, int[] startDate, int[] endDate)
		{
			this.mName = name;
			this.mDescr = descr;
			this.mStartDate = startDate;
			this.mEndDate = endDate;
		}

		@Override
		protected void onPreExecute()
		{
			createIndetProgressDialog(mRes.getString(R.string.travel_updating_label));
		}

		@Override
		protected Boolean doInBackground(Double... params)
		{
			// The travel id arrives as the single task parameter.
			mId = (double) params[0];
			boolean res = true;
			/**
			 * If the Start or End Date has changed, update the travel's days
			 * to the new date range before updating the travel record.
			 **/
			try
			{
				// Reads the activity's change flags. When a date changed, the day rows are rebuilt
				// for the new range before the travel record itself is rewritten.
				if (mStartDateChanged || mEndDateChanged)
				{
					Calendar dayStartDate = Calendar.getInstance();
					Calendar dayLastDate = Calendar.getInstance();
					dayStartDate.set(mStartDate[2], mStartDate[1], mStartDate[0]);
					dayLastDate.set(mEndDate[2], mEndDate[1], mEndDate[0]);
					mDbManager.updateTravelDays(mName, mId, dayStartDate, dayLastDate);
				}
				// Update Db table Travel
				mDbManager.updateTravelRecord(mId, mStartDate, mEndDate, mName, mDescr);
			}
			catch (Exception e)
			{
				// Any exception from either database call turns into a false result, which keeps
				// the editor open with a failure toast.
				res = false;
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			closeIndetProgressDialog();
			if (result)
			{
				// The toast uses the application context, so it still shows after the activity has
				// finished.
				finish();
				Toast.makeText(getApplicationContext(), mRes.getString(R.string.travel_update_success_label), Toast.LENGTH_SHORT).show();
			}
			else Toast.makeText(getApplicationContext(), mRes.getString(R.string.travel_update_failed_label), Toast.LENGTH_SHORT).show();
		}
	}
}
