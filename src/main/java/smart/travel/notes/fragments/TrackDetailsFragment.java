/*
 * Shows one day of a travel's GPS track as a time chart of altitude and speed, built with
 * AChartEngine. On each resume the fragment picks the day from the host activity's day list and
 * current index. It then loads that day's sampled locations in an AsyncTask behind a progress
 * dialog and passes them to the inner GraphManager, which fills two time series and sets the axis
 * ranges. When the chosen day is today, updateGraph appends the latest fix held in Utils. Two
 * checkboxes hide or show each series and recolour the Y axis labels to match.
 */
package smart.travel.notes.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import smart.travel.notes.TravelControlPanel;
import smart.travel.notes.model.Day;
import smart.travel.notes.model.GpsLocation;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class TrackDetailsFragment extends Fragment{


	/**
	 * Checkbox state is copied into mAltitudeChecked and mSpeedChecked so that GraphManager can
	 * choose label colours from the state of the other series.
	 */
	private CheckBox mAltitudeCb, mSpeedCb;

	/**
	 * Set by isToday(); only when true does updateGraph append live fixes. It keeps its previous
	 * value if no day has been chosen yet.
	 */
	private boolean mIsToday;
	private boolean mAltitudeChecked;
	private boolean mSpeedChecked;
	/**
	 * Read from the arguments bundle in onCreateView and replaced by each loadTrack call.
	 */
	private double mTravelId;
	/**
	 * The day whose date the background task passes to the database and isToday compares with the
	 * current date. It is read on the task's worker thread.
	 */
	private Day mDay;
	/**
	 * At most one load runs at a time; loadTrack and onPause cancel the running task before it is
	 * replaced or dropped.
	 */
	private LoadTrackTask mLoadTrackTask;
	private ProgressDialog mIndetProgressDialog;
	private GraphManager mGraphManager;
	private TravelControlPanel mActivity;

	/**
	 * Passed unchanged to the database manager's loadTrack as its last argument.
	 */
	private final int SAMPLE_VALUE = 4;

	public TrackDetailsFragment() {}

	/**
	 * Keeps the travel id in the arguments bundle under "travel_id", so it is still there when the
	 * framework recreates the fragment and onCreateView reads it back.
	 */
	public static TrackDetailsFragment newInstance(double travelId){
		
		Log.d("TrackDetailsFragment","newInstance()");
		TrackDetailsFragment newFragment = new TrackDetailsFragment();
		Bundle argsBundle = new Bundle();
		argsBundle.putDouble("travel_id", travelId);
		newFragment.setArguments(argsBundle);
		return newFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException unless the host is a TravelControlPanel, which
		// supplies the day list, the day index and the database manager.
		mActivity = (TravelControlPanel) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		Log.d("TrackDetailsFragment","onCreateView()");
		
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.track_details_fragment_layout, container, false);

		mTravelId = getArguments().getDouble("travel_id");
		// GraphManager is built with the inflated view, because its constructor looks up the chart
		// container in it.
		mGraphManager = new GraphManager(rootView);
		
		getWidgetRefs(rootView);

		return rootView;
	}
	
	public void onResume() {
		super.onResume();
		Log.d("TrackDetailsFragment", "onResume()");
		// loadTrack runs before isToday because it sets mDay, and isToday compares against mDay.
		loadTrack(mTravelId);
		isToday();		
	}
	
	public void onPause(){
		super.onPause();
		Log.d("TrackDetailsFragment", "onPause()");
		// Cancelling with interruption makes AsyncTask call onCancelled instead of onPostExecute,
		// so the dialog is still closed and no stale track is drawn after the fragment returns.
		if(mLoadTrackTask != null){
			mLoadTrackTask.cancelTask();
			mLoadTrackTask = null;
		}
	}
	
	public void onStop(){
		super.onStop();
		Log.d("TrackDetailsFragment", "onStop()");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog that may still be showing, so it does not outlive the fragment.
		closeIndetProgressDialog();
	}

	private void getWidgetRefs(ViewGroup rootView) {

		mAltitudeCb = (CheckBox)rootView.findViewById(R.id.altitudeCb);
		mSpeedCb = (CheckBox)rootView.findViewById(R.id.speedCb);
		// The saved flags start from the layout's initial checkbox states, since the listener only
		// fires on later changes.
		mAltitudeChecked = mAltitudeCb.isChecked();
		mSpeedChecked = mSpeedCb.isChecked();
		mAltitudeCb.setOnCheckedChangeListener(mCheckBoxListener);
		mSpeedCb.setOnCheckedChangeListener(mCheckBoxListener);
	}

	private CompoundButton.OnCheckedChangeListener mCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Both checkboxes share this listener, and it tells them apart by view id. The flag is
			// stored before GraphManager is called because the visibility methods read the other
			// series' flag.
			switch (buttonView.getId()) {
			case R.id.altitudeCb:
				mAltitudeChecked = isChecked;
				if(mGraphManager != null){
					mGraphManager.setAltitudeSerieVisibility(isChecked);
				}
				break;
			case R.id.speedCb:
				mSpeedChecked = isChecked;
				if(mGraphManager != null){
					mGraphManager.setSpeedSerieVisibility(isChecked);
				}
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Empties both series and redraws, but keeps the axis limits and ranges, which the next
	 * addTrackToGraph recomputes from its first location.
	 */
	public void clearGraph(){
		Log.d("TrackDetailsFragment", "clearGraph()");
		if(mGraphManager != null){
			mGraphManager.removeAllData();
			mGraphManager.repaint();
		}
	}
	
	public void loadTrack(double travelId){
		Log.d("TrackDetailsFragment", "loadTrack()");
		mTravelId = travelId;
		// With no days there is nothing to load, and the previous graph and mDay stay as they
		// were.
		if(mActivity.getDaysList().size()==0){
			return;
		}
		
		// An index equal to the list size falls back to the first day. For example, with 3 days
		// and index 3, day 0 is loaded.
		if(mActivity.getCurrentDayIndex() == mActivity.getDaysList().size()){
			mDay = mActivity.getDaysList().get(0);
		}
		else{
			mDay = mActivity.getDaysList().get(mActivity.getCurrentDayIndex());
		}
		if(mLoadTrackTask != null){
			mLoadTrackTask.cancelTask();
			mLoadTrackTask = null;		
		}
		// Clearing before the new task starts stops the old track from being drawn under the new
		// one.
		clearGraph();
		mLoadTrackTask = new LoadTrackTask();
		mLoadTrackTask.execute(mTravelId);
	}

	public void updateGraph(){

		// Live fixes are added only while today's track is shown, so a past day's chart is never
		// extended.
		if(mIsToday && Utils.mLastGpsLocation!=null){
			if(mGraphManager!=null ){
				mGraphManager.addNewLocationToGraph(Utils.mLastGpsLocation);
			}
		}
	}
	
	/**
	 * Compares mDay.mDate element by element with the day of month, the zero-based Calendar month
	 * and the year, in that order.
	 */
	private void isToday(){

		Calendar todayCal = Calendar.getInstance(Locale.getDefault());
		int[] today = { todayCal.get(Calendar.DATE), 
				todayCal.get(Calendar.MONTH), todayCal.get(Calendar.YEAR)
		};

		if(mDay!=null){
			if(mDay.mDate[0]==today[0] && mDay.mDate[1]==today[1] && mDay.mDate[2]==today[2]){
				mIsToday = true;
			}
			else{
				mIsToday = false;
			}
		}
	}

	/**
	 * The database read runs in doInBackground off the UI thread; every view and dialog change
	 * runs in the UI-thread callbacks.
	 */
	private class LoadTrackTask extends AsyncTask<Double, Void, Void>{

		private GpsLocation[] locations = null;
		
		public void cancelTask(){
			cancel(true);
			Log.d("LoadTrackTask","cancelTask()");
		}

		@Override
		protected void onPreExecute() {
			createIndetProgressDialog(getResources().getString(R.string.loading_track_label));
		}

		@Override
		protected Void doInBackground(Double... travelId) {

			// Uses mDay as it is when the worker runs, and the location array it gets is drawn
			// only in onPostExecute.
			locations = mActivity.getDbManager().loadTrack(travelId[0], mDay.mDate, SAMPLE_VALUE);
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			closeIndetProgressDialog();
			
			// A null or empty result leaves the already cleared chart empty, apart from closing
			// the dialog.
			if(locations!=null && locations.length>0){
				Log.d("LoadTrackTask","onPostExecute()--> locations length: "
						+locations.length);
				if(mGraphManager!=null){
					mGraphManager.addTrackToGraph(locations);
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			closeIndetProgressDialog();
		}

	};

	/**
	 * Owns the chart view, the renderer and the two series. Series index 0 is altitude and index 1
	 * is speed in both the dataset and the renderer, and the Y label colours and titles follow
	 * that same order.
	 */
	private class GraphManager{

		private LinearLayout chartLayout = null;
		private XYMultipleSeriesRenderer multiRenderer = null;
		private GraphicalView chartView = null;
		private XYMultipleSeriesDataset dataset = null;
		private int linewidth = 3;

		private String[] serieNames = null;

		//variabili relative alla visualizzazione grafica dei valori sul grafico
		private double maxY = 100;
		/**
		 * Holds min then max. Both start at -1 and are overwritten from the first location of each
		 * loaded track.
		 */
		private double [] speedRange = {-1,-1};//variable to set range from min to max value of speed
		private double [] altitudeRange = {-1,-1};//variable to set range from min to max value of altitude
		private XYSeriesRenderer timeSeriesAltitudeRenderer = null;
		private XYSeriesRenderer timeSeriesSpeedRenderer = null;
		private TimeSeries timeSerieSpeed, timeSerieAltitude;

		public GraphManager(ViewGroup root) {

			chartLayout = (LinearLayout)root.findViewById(R.id.chartLayout);
			// Two Y scales: axis 0 is drawn on the left with labels in the altitude colour, and
			// axis 1 on the right with labels in the speed colour.
			multiRenderer = new XYMultipleSeriesRenderer(2);
			dataset = new XYMultipleSeriesDataset();
			serieNames = getResources().getStringArray(R.array.graph_series);

			multiRenderer.setShowLabels(true);
			multiRenderer.setLabelsColor(Color.WHITE);
			multiRenderer.setLabelsTextSize(20);
			multiRenderer.setXRoundedLabels(false);
			multiRenderer.setXLabels(5);
			multiRenderer.setYLabels(10);
			multiRenderer.setYAxisAlign(Paint.Align.LEFT, 0);
			multiRenderer.setYAxisAlign(Paint.Align.RIGHT, 1);
			multiRenderer.setYLabelsAlign(Paint.Align.RIGHT, 0);
			multiRenderer.setYLabelsAlign(Paint.Align.LEFT, 1);
			multiRenderer.setYLabelsVerticalPadding((float) -5.000);
			multiRenderer.setYLabelsPadding((float) 2.000);
			multiRenderer.setYLabelsColor(0,getResources().getColor(R.color.pantone_blue_curacao));
			multiRenderer.setYLabelsColor(1,getResources().getColor(R.color.pantone_peapod));
			multiRenderer.setXLabelsAngle(60);
			multiRenderer.setXLabelsPadding((float) 20.000);
			multiRenderer.setYTitle(serieNames[0],0);
			multiRenderer.setYTitle(serieNames[1],1);
			multiRenderer.setShowGrid(true);
			multiRenderer.setGridColor(Color.DKGRAY);
			multiRenderer.setZoomEnabled(true);
			multiRenderer.setZoomButtonsVisible(true);
			multiRenderer.setZoomRate((float) 1.05);
			// Panning is allowed only along the time axis.
			multiRenderer.setPanEnabled(true, false);
			multiRenderer.setShowLegend(false);	
			multiRenderer.setMargins(new int[] {10, 40, 40, 25});
			multiRenderer.setApplyBackgroundColor(true);
			multiRenderer.setBackgroundColor(getResources().getColor(R.color.white_solid));
			multiRenderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01));

			multiRenderer.setClickEnabled(true);
			multiRenderer.setSelectableBuffer(10);

			//renderer for time serie Altitude xy point drawn on the chart
			timeSerieAltitude = new TimeSeries(serieNames[0]);
			timeSeriesAltitudeRenderer = new XYSeriesRenderer();	
			timeSeriesAltitudeRenderer.setColor(getResources().getColor(R.color.pantone_blue_curacao));
			timeSeriesAltitudeRenderer.setPointStyle(PointStyle.POINT);
			timeSeriesAltitudeRenderer.setLineWidth(linewidth);
			timeSeriesAltitudeRenderer.setDisplayChartValues(false);
			timeSeriesAltitudeRenderer.setChartValuesTextSize(12);		
			// Each series gets one fill; the visibility methods later reach it as
			// getFillOutsideLine()[0].
			XYSeriesRenderer.FillOutsideLine fill0 = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
			fill0.setColor(Color.parseColor("#3355c3cb"));
			timeSeriesAltitudeRenderer.addFillOutsideLine(fill0);	
			multiRenderer.addSeriesRenderer(timeSeriesAltitudeRenderer);

			//renderer for time serie Speed xy point drawn on the chart
			timeSerieSpeed = new TimeSeries(serieNames[1]);
			timeSeriesSpeedRenderer = new XYSeriesRenderer();	
			timeSeriesSpeedRenderer.setColor(getResources().getColor(R.color.pantone_peapod));
			timeSeriesSpeedRenderer.setPointStyle(PointStyle.POINT);
			timeSeriesSpeedRenderer.setLineWidth(linewidth);
			timeSeriesSpeedRenderer.setDisplayChartValues(false);
			timeSeriesSpeedRenderer.setChartValuesTextSize(12);		
			XYSeriesRenderer.FillOutsideLine fill1 = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
			fill1.setColor(Color.parseColor("#3376c59d"));
			timeSeriesSpeedRenderer.addFillOutsideLine(fill1);	
			multiRenderer.addSeriesRenderer(timeSeriesSpeedRenderer);
			setLineStroke();

			dataset.addSeries(0, timeSerieAltitude);
			dataset.addSeries(1, timeSerieSpeed);

			// Checks that renderers and series pair one to one. Here both counts are two, because
			// altitude and speed were each added once, in the same order.
			if ((dataset == null || multiRenderer == null)
					|| (dataset.getSeriesCount() != multiRenderer.getSeriesRendererCount())) {
				throw new IllegalArgumentException(
						"Dataset and renderer should not be null and should have the same number"
								+ " of series");
			}

			if (chartView == null){
				Log.d("GraphManager", "GraphManager()--> incapsulo il grafico nella view");
				// "%tT" formats the time-axis labels as a 24-hour hours:minutes:seconds clock.
				chartView = ChartFactory.getTimeChartView(getActivity().getApplicationContext(), dataset, multiRenderer, "%tT");
				chartView.setBackgroundColor(getResources().getColor(R.color.white_solid));
				chartLayout.addView(chartView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));

				chartView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SeriesSelection seriesSelection = chartView.getCurrentSeriesAndPoint();
						if (seriesSelection != null) {
							seriesSelection.getSeriesIndex();
							seriesSelection.getPointIndex();
						}
					}
				});
			}
			else{
				Log.d("GraphManager", "GraphManager()--> ridisegno il grafico");
				chartView.repaint();
			}
		}

		/**
		 * Method to build the track drawn on the chart
		 * */
		public void addTrackToGraph(GpsLocation []locations){

			int size = locations.length;
			// The pan limits restrict horizontal panning to the span between the first and last
			// fix. The array is read by index here, before the size check below.
			multiRenderer.setPanLimits(new double[] { locations[0].getTime(), 
					locations[size-1].getTime(), 0, 0 });

			if(size>0 ){
				// Seeding both ends with the first location means the else-if in the loop never
				// misses a minimum: a value above the current max cannot also be below the min.
				speedRange[0] = speedRange[1] = locations[0].getSpeed();
				altitudeRange[0] = altitudeRange[1] = locations[0].getAltitude();

			}

			for(int i=0; i<size; i++){

				//find max and min value of altitude and speed
				if(locations[i].getAltitude()>altitudeRange[1]){
					altitudeRange[1] = locations[i].getAltitude();
				}
				else if(locations[i].getAltitude()<altitudeRange[0]){
					altitudeRange[0] = locations[i].getAltitude();
				}
				if(locations[i].getSpeed()>speedRange[1]){
					speedRange[1] = locations[i].getSpeed();
				}
				else if(locations[i].getSpeed()<speedRange[0]){
					speedRange[0] = locations[i].getSpeed();
				}

				// Each point is appended through addLocationToGraph, which also repaints, so a
				// long track redraws once per point.
				addLocationToGraph(locations[i]);
			}

			Log.d("GraphManager", "addTrackToGraph()--> speedRange, min: "+
					speedRange[0]+", max: "+speedRange[1]);
			Log.d("GraphManager", "addTrackToGraph()--> altitudeRange, min: "+
					altitudeRange[0]+", max: "+altitudeRange[1]);

			// maxY compares altitude with speed already scaled by 3.6. Example: altitude max 300
			// and speed max 10 (36 on the chart) gives 300 + 50 = 350. Altitude max 20 and speed
			// max 10 gives 36 + 20 = 56. Whenever the scaled speed max is not below the altitude
			// max, the speed branch sets maxY.
			if(altitudeRange[1]>speedRange[1]*3.6){
				maxY = altitudeRange[1];
				maxY += 50;
			}
			else{
				maxY = speedRange[1]*3.6;
				maxY += 20;
			}
			// Zoom is bounded to the track's time span and to plus or minus maxY vertically.
			multiRenderer.setZoomLimits(new double[] { locations[0].getTime(), 
					locations[size-1].getTime(), -maxY, maxY });

			// show the last hour of the track
			multiRenderer.setXAxisMin(locations[size-1].getTime()- 3600000L);	
			multiRenderer.setXAxisMax(locations[size-1].getTime());
			multiRenderer.setYAxisMin(0);
			// Axis tops leave headroom. For example, an altitude max of 300 gives 350 on axis 0,
			// and a speed max of 10 gives 10*3.6+20 = 56 on axis 1.
			multiRenderer.setYAxisMax(altitudeRange[1]+50,0);
			multiRenderer.setYAxisMax(speedRange[1]*3.6+20,1);
			chartView.repaint();
		}
		
		/**
		 * Method to add the location to graph
		 * */
		private void addLocationToGraph(GpsLocation l){

			timeSerieAltitude.add(new Date(l.getTime()),l.getAltitude());
			// Speed is plotted times 3.6, while speedRange keeps the unscaled value, so the range
			// is multiplied by 3.6 wherever it sets an axis.
			timeSerieSpeed.add(new Date(l.getTime()),l.getSpeed()*3.6);
			
			//find max value of altitude and speed
			if(l.getAltitude()>altitudeRange[1]){
				altitudeRange[1] = l.getAltitude();
				// Only the maxima are tracked here; minima are computed only in addTrackToGraph.
				maxY = altitudeRange[1]+50;
			}
			if(l.getSpeed()>speedRange[1]){
				speedRange[1] = l.getSpeed();
				maxY = speedRange[1]*3.6+20;
			}
			chartView.repaint();
		}

		/**
		 * Adds a new gps location on speed/altitude charts
		 * */
		public void addNewLocationToGraph(GpsLocation l){

			Log.d("GraphManager", "addNewLocationToGraph()--> aggiungo dato - altitude: "+l.getAltitude()+
					" speed: "+l.getSpeed()*3.6);
			timeSerieAltitude.add(new Date(l.getTime()),l.getAltitude());
			timeSerieSpeed.add(new Date(l.getTime()),l.getSpeed()*3.6);

			//find max value of altitude and speed
			if(l.getAltitude()>altitudeRange[1]){
				altitudeRange[1] = l.getAltitude();
				maxY = altitudeRange[1]+50;
			}
			if(l.getSpeed()>speedRange[1]){
				speedRange[1] = l.getSpeed();
				maxY = speedRange[1]*3.6+20;
			}
			
			// Only the X maximum moves to the new fix, so the visible window grows from its
			// current left edge rather than scrolling.
			multiRenderer.setXAxisMax(l.getTime());
			// Y axis tops use the same headroom as addTrackToGraph, so a new peak immediately
			// lifts the matching axis.
			multiRenderer.setYAxisMax(altitudeRange[1]+50,0);
			multiRenderer.setYAxisMax(speedRange[1]*3.6+20,1);
			chartView.repaint();
		}

		/**
		 * Method to remove all data from chart
		 * */
		public void removeAllData(){

			// Removes the points only; renderer limits and ranges stay until a track is loaded
			// again.
			timeSerieAltitude.clear();
			timeSerieSpeed.clear();
		}

		public void repaint(){

			if(chartView!=null){
				chartView.repaint();
			}
		}

		/**
		 * Method to set visibility altitude serie
		 * */
		public void setAltitudeSerieVisibility(boolean visible){

			// A hidden series is painted transparent rather than removed, so its data and axis
			// scales stay as they are. With speed still shown, both axis labels switch to the
			// speed colour.
			if(!visible){
				timeSeriesAltitudeRenderer.setColor(Color.TRANSPARENT);
				timeSeriesAltitudeRenderer.getFillOutsideLine()[0].setColor(Color.TRANSPARENT);
				if (mSpeedChecked){
					multiRenderer.setYLabelsColor(0,getResources().getColor(R.color.pantone_peapod));
					multiRenderer.setYLabelsColor(1,getResources().getColor(R.color.pantone_peapod));
				}				
			}else{
				timeSeriesAltitudeRenderer.setColor(getResources().getColor(R.color.pantone_blue_curacao));
				timeSeriesAltitudeRenderer.getFillOutsideLine()[0].setColor(Color.parseColor("#3355c3cb"));
				multiRenderer.setYLabelsColor(0,getResources().getColor(R.color.pantone_blue_curacao));
				multiRenderer.setYLabelsColor(1,getResources().getColor(R.color.pantone_peapod));
			}
			repaint();	
		}

		/**
		 * Method to set visibility speed serie
		 * */
		public void setSpeedSerieVisibility(boolean visible){

			if(!visible){
				timeSeriesSpeedRenderer.setColor(Color.TRANSPARENT);
				timeSeriesSpeedRenderer.getFillOutsideLine()[0].setColor(Color.TRANSPARENT);
				if(mAltitudeChecked){
					multiRenderer.setYLabelsColor(0,getResources().getColor(R.color.pantone_blue_curacao));
					multiRenderer.setYLabelsColor(1,getResources().getColor(R.color.pantone_peapod));
				}
			}else{
				timeSeriesSpeedRenderer.setColor(getResources().getColor(R.color.pantone_peapod));
				timeSeriesSpeedRenderer.getFillOutsideLine()[0].setColor(Color.parseColor("#3376c59d"));
				// When speed is shown again, the default colour pair returns only if altitude is
				// also checked; otherwise both label sets use the speed colour.
				if(mAltitudeChecked){
					multiRenderer.setYLabelsColor(0,getResources().getColor(R.color.pantone_blue_curacao));
					multiRenderer.setYLabelsColor(1,getResources().getColor(R.color.pantone_peapod));
				}
				else{
					multiRenderer.setYLabelsColor(0,getResources().getColor(R.color.pantone_peapod));
					multiRenderer.setYLabelsColor(1,getResources().getColor(R.color.pantone_peapod));
				}
			}
			repaint();	
		}

		/**
		 * Method to set the stroke dotted
		 * */
		public void setDottedStroke(){

			timeSeriesAltitudeRenderer.setStroke(BasicStroke.DOTTED);
			timeSeriesSpeedRenderer.setStroke(BasicStroke.DOTTED);
		}

		/**
		 * Method to set the stroke solid
		 * */
		public void setLineStroke(){

			// A null interval array gives a continuous line, with rounded caps and joins.
			timeSeriesAltitudeRenderer.setStroke(new BasicStroke(Paint.Cap.ROUND, Paint.Join.ROUND, 0, null, 0));
			timeSeriesSpeedRenderer.setStroke(new BasicStroke(Paint.Cap.ROUND, Paint.Join.ROUND, 0,null, 0));
		}
	}
	
	private void createIndetProgressDialog(final String message){
		
		// A new dialog is created only when none is showing, so overlapping loads show a single
		// dialog.
		if ((mIndetProgressDialog == null || !mIndetProgressDialog.isShowing())){
			if(getActivity() != null){
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The check skips the dialog when the activity is already finishing, since
						// the dialog needs the activity as its context. The dialog is
						// indeterminate and cannot be cancelled by the user.
						if(!getActivity().isFinishing()){
							mIndetProgressDialog = ProgressDialog.show(getActivity(), null, message, true, false);
							mIndetProgressDialog.show();
						}
					}
				});
			}
		}		
	}
	
	private void closeIndetProgressDialog(){
		
		if(mIndetProgressDialog != null && mIndetProgressDialog.isShowing()){
			mIndetProgressDialog.dismiss();
		}
		
		// The reference is cleared even when the dialog was not showing, so the next
		// createIndetProgressDialog always builds a new one.
		mIndetProgressDialog = null;
	}
}
