package smart.travel.notes.geo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.GpsLocation;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

/** Questa Classe rappresenta un Service che mantiene l'App sempre attiva per effettuare una registrazione dei punti GPS durante lo svolgimento del tour. */
public class GpsTrackingService extends Service {

	private BackgroundThread mBackgroundThread;
	private GpsLocationsBuffer mGpsLocationsBuffer;
	private DbManager mDbManager;
	
	private LocationManager mLocManager;	
	private boolean mBuggedNetworkProvider;
	/**
	 * The travel id is read as a double extra, so the sender must put a double. The value is -1
	 * when the extra is missing.
	 */
	private double mTravelId;

	/**
	 * Fixes are buffered in groups of 5. A database save starts each time the buffer fills.
	 */
	private final int BUFFER_SIZE = 5;
	/**
	 * Set in onCreate from the preference index. Index 0 and unknown indexes leave it at 0, so GPS
	 * fixes arrive as often as the provider gives them.
	 */
	private int MIN_TIME_UPDATE_MILLISEC = 0;	

	// Listeners to handle GPS location data
	public final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Log.d("LocationListener", "onLocationChanged()--> lat, lon: " + location.getLatitude() + ", " + location.getLongitude() + " provider: "
					+ location.getProvider() + " altitude: " + location.getAltitude() + " accuracy: " + location.getAccuracy() + " timemillis: "
					+ Utils.getFormattedDateHourFromTs(location.getTime(), true) + " speed: " + location.getSpeed()
					+ " num of sats in fix: " + (location.getExtras() != null ? location.getExtras().getInt("satellites") : 0) );

			// Called when a new location is found.
			mGpsLocationsBuffer.addLocation(location);

			// Send notification change
			sendBroadcast(new Intent("smart.travel.notes.NEW_LOCATION_AVAILABLE"));
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d("LocationListener", "onProviderDisabled()--> nome provider: " + provider);
			sendBroadcast(new Intent("smart.travel.notes_ON_PROVIDER_DISABLED"));
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d("LocationListener", "onProviderEnabled()--> nome provider: " + provider);
			sendBroadcast(new Intent("smart.travel.notes_ON_PROVIDER_ENABLED"));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				Log.d("LocationListener", "onStatusChanged()--> nome provider: " + provider + " OUT_OF_SERVICE");
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				Log.d("LocationListener", "onStatusChanged()--> nome provider: " + provider + " TEMPORARILY_UNAVAILABLE");
				break;
			case LocationProvider.AVAILABLE:
				Log.d("LocationListener", "onStatusChanged()--> nome provider: " + provider + " AVAILABLE");
				break;
			}
		}
	};
	
	// Listener to handle GPS status events.
	// GPS_EVENT_FIRST_FIX is received after the first fix since the service started.
	private final GpsStatus.Listener mGpsStatusListener = new GpsStatus.Listener() {

		@Override
		public void onGpsStatusChanged(int event) {
			GpsStatus status = mLocManager.getGpsStatus(null);

			switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				long timemillis = status.getTimeToFirstFix();
				Log.d("GpsStatusListener", "onGpsStatusChanged()--> GPS_EVENT_FIRST_FIX: " + Utils.getFormattedHourFromTs(timemillis, true));
				break;
			case GpsStatus.GPS_EVENT_STARTED:
				Log.d("GpsStatusListener", "onGpsStatusChanged()--> GPS_EVENT_STARTED");
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				Log.d("GpsStatusListener", "onGpsStatusChanged()--> GPS_EVENT_STOPPED");
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mLocManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		mGpsLocationsBuffer = new GpsLocationsBuffer(BUFFER_SIZE);
		mDbManager = DbManager.getInstance(getApplicationContext());
		mDbManager.openDb();
		
		// Start a new background thread that is used to send broadcasts of activity elapsed time
		mBackgroundThread = new BackgroundThread();
		mBackgroundThread.start();
		
		// Get the GPS frequency value (ms) from preferences
		int gpsRecFreqIndex = Utils.getGpsRecFreqIndex(getApplicationContext());
		
		switch (gpsRecFreqIndex){
		case 0: // immediate, but we save 5 GPSLocations each saving operation
			MIN_TIME_UPDATE_MILLISEC = 0;
			break;
		case 1: // every 5 seconds
			MIN_TIME_UPDATE_MILLISEC = 5000;
			break;
		case 2: // every 20 seconds
			MIN_TIME_UPDATE_MILLISEC = 20000;
			break;
		case 3: // every minute
			MIN_TIME_UPDATE_MILLISEC = 60000;
			break;
		case 4: // every 5 minutes
			MIN_TIME_UPDATE_MILLISEC = 300000;
			break;
		default:
			break;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("GpsTrackingService", "onStartCommand()");
		
		// Display GPS recording started notification
		showStartGpsRecNotification();

		boolean error = false;

		// If GpsTrackingService is restarted START_STICKY will cause onStartCommand to be invoked with a null Intent so we have to check for this.
		if (intent == null) {
			Log.d("GpsTrackingService", "onStartCommand()--> intent null");
			
			// Stop the service: without the intent the travel id is unknown.
			error = true;
			stopSelf();
		}
		
		// When the intent is null, no listener is registered and no travel id is read.
		if (!error) {
			mTravelId = intent.getDoubleExtra("travel_id", -1);
			
			if((flags & Service.START_FLAG_REDELIVERY) != 0)
			{
				Log.d("GpsTrackingService", "onStartCommand()--> START_FLAG_REDELIVERY il service è stato riavviato!");
			}
			
			// Register mLocationListener	        
			mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_UPDATE_MILLISEC, 0, mLocationListener);
			
			// Register for NETWORK_PROVIDER updates too; on some devices this request fails.
			mBuggedNetworkProvider = false;

			try {
				// A failure here only sets mBuggedNetworkProvider. GPS tracking goes on without
				// network fixes.
				mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
			} catch (IllegalArgumentException e){
				mBuggedNetworkProvider = true;
				e.printStackTrace();
			} finally {
				if (mBuggedNetworkProvider)
					Log.d("GpsTrackingService", "onStartCommand()--> CAN'T ENABLE NETWORK_PROVIDER: bugged Android!!!"); 
			}
			
			// Register mGpsStatusListener (apps targeting Android 12 or later get no GpsStatus events)
			try {
				mLocManager.addGpsStatusListener(mGpsStatusListener);
			} catch (UnsupportedOperationException e) {
				e.printStackTrace();
			}
		}

		// The default Service result restarts the service with a null intent, which is the case
		// checked above.
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("GpsTrackingService", "onDestroy()");
		
		// Display GPS recording stopped notification
		showStopGpsRecNotification();
		
		// Unregister Loc and GpsStatus listener(s)
		try {
			// Listener removal is wrapped so that any exception it throws is caught and the buffer
			// flush below still runs.
			mLocManager.removeUpdates(mLocationListener);
			mLocManager.removeGpsStatusListener(mGpsStatusListener);
		} catch (IllegalArgumentException e){
			e.printStackTrace();
		} catch(Exception e){
			// ignored
		} 

		// kill background thread that sends broadcast with elapsed time
		if (mBackgroundThread != null)
			mBackgroundThread.running = false;

		// store in the db the GpsLocations buffer
		if (mGpsLocationsBuffer != null) {
			mGpsLocationsBuffer.flushBuffer();
			mGpsLocationsBuffer = null;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private void showStartGpsRecNotification() {
		
		String svc = Context.NOTIFICATION_SERVICE;
		NotificationManager toDo = (NotificationManager) getSystemService(svc);
		 
		Intent launchAppIntent = new Intent("StartRecNotification");
		PendingIntent startPendingIntent = PendingIntent.getActivity(this, 0, launchAppIntent, 0);
		 
		NotificationCompat.Builder mBuilder =
			    new NotificationCompat.Builder(getApplicationContext())
			    .setSmallIcon(R.drawable.notification_play)
			    .setContentTitle(getResources().getString(R.string.app_name))
			    .setContentText(getResources().getString(R.string.gps_rec_start_toast));
		
		  // Intent is fired on click of the notification
		  mBuilder.setContentIntent(startPendingIntent);
		 
		  Notification notif = mBuilder.build();
		  // The start and stop notifications use different ids (210 and 211), so the stop
		  // notification does not replace the start one.
		  toDo.notify(210, notif);
	}
	
	private void showStopGpsRecNotification() {
		
		String svc = Context.NOTIFICATION_SERVICE;
		NotificationManager toDo = (NotificationManager) getSystemService(svc);
		 
		Intent launchAppIntent = new Intent("StopRecNotification");
		PendingIntent stopPendingIntent = PendingIntent.getActivity(this, 0, launchAppIntent, 0);
		
		NotificationCompat.Builder mBuilder =
			    new NotificationCompat.Builder(getApplicationContext())
			    .setSmallIcon(R.drawable.notification_stop)
			    .setContentTitle(getResources().getString(R.string.app_name))
			    .setContentText(getResources().getString(R.string.gps_rec_stop_toast));
		
		  // Intent is fired on click of the notification
		  mBuilder.setContentIntent(stopPendingIntent);
		 
		  Notification notif = mBuilder.build();
		  toDo.notify(211, notif);
		
	}

	private final class BackgroundThread extends Thread {
		private long startTime;
		private long actualTime;
		public volatile boolean running;

		public BackgroundThread() {
			running = true;
			startTime = System.currentTimeMillis();
		}

		@Override
		public void run() {
			while (running) {
				actualTime = System.currentTimeMillis() - startTime;
				// Sends the elapsed milliseconds since the thread was created, once per second,
				// for example 65000 after 65 s.
				sendBroadcast(new Intent("smart.travel.notes.TIME_FROM_REC_PRESSED").putExtra("smart.travel.notes.TIME_VALUE", actualTime));
				try {
					// An interrupt does not end the loop. Only running = false does, after the
					// current sleep of at most one second.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/** Classe interna che consente di effettuare una bufferizazione dei GpsLocations in modo da makeare più efficiente la scritture dei dati nel database, evitando di fare
	 * una scrittura per ciascun GpsLocation ricevuto. In questo modo i GpsLocations vengono immagazzinati in memoria secondo una logica FIFO fino alla concorrenza della dimensione
	 * massima consentita al buffer. Nel momento in cui si raggiunge la quantità massima consentita di GpsLocations in memoria, i punti memorizzati sono salvati nel database sotto
	 * forma di 'transazione' utilizzando un AsyncTask.
	 * All'atto della disattivazione del servizio GPS, anche nel caso in cui non sia stata raggiunta la dimensione massima consentita al buffer, viene avviato un AsyncTask per scrivere
	 * sul database i GpsLocations rimasti in memoria.  */
	private class GpsLocationsBuffer {

		/**
		 * A new array follows each one handed to a save. actualIndex goes back to 0 after each save starts.
		 */
		private GpsLocation[] gpsLocations;
		private int length;
		private int actualIndex;

		private Calendar dateCal;
		private int[] date;
		private int satsNum;

		public GpsLocationsBuffer(int length) {
			this.length = length;
			gpsLocations = new GpsLocation[length];
			actualIndex = 0;
			// The date uses the default time zone. Calendar.MONTH is 0-based, so the fifth day of
			// the third month gives date = {5, 2, year}.
			dateCal = Calendar.getInstance(Locale.getDefault());
			date = new int[3];
			satsNum = 0;
		}

		public void addLocation(Location location) {
			// inserisco il punto nell'array
			dateCal.setTimeInMillis(location.getTime());
			date = new int[3];
			date[0] = dateCal.get(Calendar.DAY_OF_MONTH);
			date[1] = dateCal.get(Calendar.MONTH);
			date[2] = dateCal.get(Calendar.YEAR);
			if (location.getExtras() != null)
				satsNum = location.getExtras().getInt("satellites");
			else
				satsNum = 0;
			
			gpsLocations[actualIndex] = new GpsLocation(mTravelId, date, location, satsNum, "", "" );
			// aggiorno l'ultima location acquisita dal sistema
			Utils.mLastGpsLocation = gpsLocations[actualIndex];

			actualIndex++;

			// salvo sul db GPSLocation
			if (actualIndex == length) {
				// With BUFFER_SIZE 5, every fifth fix starts one save, and the next fix goes into
				// slot 0 of a new array.
				new SaveGpsLocationsBufferTask().execute(gpsLocations);
				gpsLocations = new GpsLocation[length];
				actualIndex = 0;
			}
		}

		/** Flushes all gpsLocations stored in the buffer to the db. */
		public void flushBuffer() {		
			// Passes the whole array to the task: the slots from actualIndex on are null and skipped.
			if (gpsLocations != null)
				if (gpsLocations.length > 0)
					new SaveGpsLocationsBufferTask().execute(gpsLocations);

			actualIndex = 0;
		}

	}

	/** Classe interna che consente di salvare il contenuto del buffer dei GpsLocations nel database in modalità 'Asincrona', in modo da non 
	 * bloccare l'applicazione.*/
	private class SaveGpsLocationsBufferTask extends AsyncTask<GpsLocation, Void, Integer> {

		@Override
		protected Integer doInBackground(GpsLocation... gpsLocations) {
			int recordsNum = 0;
			
			// salvo sul db tutti i GpsLocations ricevuti
			recordsNum = mDbManager.saveGpsLocationsBuffer(gpsLocations);
			
			return recordsNum;
		}

		@Override
		protected void onPostExecute(Integer recordsNum) {
			// Runs on the main thread after the save has finished.
			Log.d("SaveGpsLocationsBufferTask", "onPostExecute()--> # record salvati: " + recordsNum);
		}

	}



}
