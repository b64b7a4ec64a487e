package smart.travel.notes.geo;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.POI;
import smart.travel.notes.utils.Utils;

public class ProximityAlertService extends Service {
	// constants
	private final String PROXIMITY_ALERT_INTENT = "smart.travel.notes.ProximityAlert";
	/**
	 * Minimum interval in ms between location updates; the minimum distance passed with it is 0,
	 * so only time limits the updates.
	 */
	private final long LOCATION_UPDATE_TIME = 15000; // 15 seconds
	// variables
	private List<PendingIntent> mPendingIntentsList;
	/**
	 * Set again from preferences on every start, before any alert is added, because
	 * addProximityAlert reads it as the alert radius.
	 */
	private int PROXIMITY_ALERT_RADIUS_METERS;
	private LocationManager mLocManager;
	private DbManager mDbManager;
	private ProximityIntentReceiver mProximityIntentReceiver;
	/**
	 * True when registering the network provider threw IllegalArgumentException, which happens
	 * when that provider is not present on the device.
	 */
	private boolean mBuggedNetworkProvider;
	private BackgroundThread mBackgroundThread;

	/**
	 * registra gli aggiornamenti di posizione, apre il db e avvia il thread in background
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("ProximityAlertService", "onCreate()");
		// istanzio il location manager
		mLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// sul location manager posso registrare un notifier di due tipi differenti:
		// * NETWORK PROVIDER
		// * GPS PROVIDER
		// quindi vado a leggere il tipo scelto nelle preferenze
		if (Utils.getProximityAlertCoordProviderIndex(getApplicationContext()) == 1) {
			// uso il gps
			mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_TIME, 0, mLocationListener);
		}
		// oppure IN AGGIUNTA il network provider (se non disponibile viene solo segnalato nel log)
		mBuggedNetworkProvider = false;
		// The network provider is always requested, in addition to GPS when the preference index
		// is 1, so a missing provider must not stop the service from being created.
		try {
			mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_TIME, 0, mLocationListener);
		} catch (IllegalArgumentException e) {
			mBuggedNetworkProvider = true;
			e.printStackTrace();
		} finally {
			if (mBuggedNetworkProvider) {
				Log.d("ProximityAlertService", "onCreate()--> CAN'T ENABLE NETWORK_PROVIDER: bugged Android!!!");
			}
		}
		// istanzio e apro il db
		mDbManager = DbManager.getInstance(getApplicationContext());
		// The database is opened once here for the whole service lifetime, because onStartCommand
		// loads the POIs from it.
		mDbManager.openDb();
		// il thread in background resta attivo per tutta la durata del service
		mBackgroundThread = new BackgroundThread();
		// Runs until onDestroy sets running to false.
		mBackgroundThread.start();
	}

	/**
	 * registra il receiver e crea le proximity alert per i POI del viaggio passato nell'intent
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("ProximityAlertService", "onStartCommand()");
		boolean error = false;
		// With no intent there is no travel id, so the receiver is not registered and no alerts
		// are created.
		if (intent == null) {
			Log.d("ProximityAlertService", "onStartCommand()--> intent null");
			error = true;
			stopSelf();
		}
		if (!error) {
			// leggo il travel id
			double travelId = intent.getDoubleExtra("travel_id", -1);
			if ((flags & START_FLAG_REDELIVERY) != 0) {
				Log.d("ProximityAlertService", "onStartCommand()--> START_FLAG_REDELIVERY il service è stato riavviato!");
			}
			// creo la lista di proximity alert
			if (mPendingIntentsList == null)
				mPendingIntentsList = new ArrayList<PendingIntent>();
			// imposto il filtro in ricezione degli intent proximity
			IntentFilter i = new IntentFilter(PROXIMITY_ALERT_INTENT);
			// istanzio l'intent receiver che riceve gli intent di proximity
			unregistProximityIntentReceiver();
			mProximityIntentReceiver = new ProximityIntentReceiver(getApplicationContext(),
					Utils.getProximityAlertNotificationModeIndex(getApplicationContext()));
			// e quindi lo vado a registrare quando arrivano notifiche su "PROXIMITY_INTENT" da quando viene avviato a quando viene stoppato
			registerReceiver(mProximityIntentReceiver, i);
			// creo le "proximity alerts" per ogni punto del path (il nome del punto lo passo come parametro del pending intent)
			createAlertsForPOIsList(travelId);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * ricevendo al distruzione rimuove le proximity alert
	 */
	@Override
	public void onDestroy() {
		// cancello il proximity receiver
		unregistProximityIntentReceiver();
		// The receiver is unregistered before the alerts are removed, so an alert fired during
		// teardown is not handled.
		super.onDestroy();
		Log.d("ProximityAlertService", "onDestroy()");
		try {
			// cancello il proximity intent
			if (mPendingIntentsList != null) {
				// Each alert is removed through the same PendingIntent that was used to add it,
				// which is why the list keeps them all.
				for (int i = 0; i < mPendingIntentsList.size(); i++) {
					mLocManager.removeProximityAlert(mPendingIntentsList.get(i));
				}
				mPendingIntentsList.clear();
			}
			// cancello il listener del locationmanager
			mLocManager.removeUpdates(mLocationListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (java.lang.Exception e) {
		}
		// fermo il backgroundthread
		if (mBackgroundThread != null)
			mBackgroundThread.running = false;
	}

	/**
	 * cancello il proximity receiver
	 */
	private void unregistProximityIntentReceiver() {
		// cancello il proximity receiver
		try {
			// unregisterReceiver throws IllegalArgumentException if the receiver was never
			// registered, for example after a start with a null intent; the catch absorbs that.
			unregisterReceiver(mProximityIntentReceiver);
		} catch (java.lang.Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// The service is only started, never bound.
		return null;
	}

	/**
	 * crea le proximity alerts per ogni POI del viaggio
	 */
	private void createAlertsForPOIsList(double travelId) {
		// ricerco il valore del raggio per la proximity alert sulle settings
		PROXIMITY_ALERT_RADIUS_METERS = readProximityAlertIndex();
		// A radius of -1 means the alert is disabled or the preference index is unknown, so no
		// alerts are created.
		if (PROXIMITY_ALERT_RADIUS_METERS > 0) {
			Log.d("ProximityAlertService", "createAlertsForPOIsList()--> proximity alert radius: " + PROXIMITY_ALERT_RADIUS_METERS);
			// vado alla ricerca di tutti i punti del path
			List<POI> poisList = mDbManager.loadPOIs(travelId);
			if (poisList != null) {
				for (int i = 0; i < poisList.size(); i++) {
					// The list index is used as the request code. Extras are not part of a
					// PendingIntent's identity, so equal codes would return the same PendingIntent
					// for every POI.
					addProximityAlert(poisList.get(i), i);
				}
			}
		}
	}

	/**
	 * aggiunge una proximity alert per il punto indicato usando
	 * latitudine e longitudine del punto
	 */
	private void addProximityAlert(final POI poi, int requestId) {
		// l'intent
		Intent intent = new Intent(PROXIMITY_ALERT_INTENT);
		// These keys and value types must match what ProximityIntentReceiver.onReceive reads.
		intent.putExtra("lat", poi.mLat);
		intent.putExtra("lon", poi.mLon);
		intent.putExtra("name", poi.mTitle);
		intent.putExtra("id", poi.mId);
		// il pending intent
		PendingIntent proximityIntent = PendingIntent.getBroadcast(this, requestId, intent, 0);
		// aggiungo il pending intent nella lista
		mPendingIntentsList.add(proximityIntent);
		// aggiungo la proximity alert
		mLocManager.addProximityAlert(poi.mLat, poi.mLon, PROXIMITY_ALERT_RADIUS_METERS, -1, proximityIntent);
		// Expiration -1 keeps the alert registered until removeProximityAlert is called in
		// onDestroy.
		Log.d("ProximityAlertService", "addProximityAlert()--> aggiunto proximity alert per punto: " + poi.mLat + ", " + poi.mLon + " - nome: " + poi.mTitle);
	}

	/**
	 * ricerca il valore della proximity alert nelle preferenze
	 * e lo converte nel raggio in metri (-1 se disattivata)
	 */
	private int readProximityAlertIndex() {
		// Maps the preference index to a radius: 1→500, 2→1000, 3→2000, 4→5000 meters. Any other
		// value, including 0, stays -1.
		int index = -1;
		int proxAlertIndex = Utils.getProximityAlertIndex(getApplicationContext());
		switch (proxAlertIndex) {
		case 1:
			index = 500;
			break;
		case 2:
			index = 1000;
			break;
		case 3:
			index = 2000;
			break;
		case 4:
			index = 5000;
			break;
		}
		return index;
	}

	/**
	 * Crea un thread in background che rimane attivo per tutta la durata
	 * del service
	 *
	 */
	private final class BackgroundThread extends Thread {
		/**
		 * Fixed when the thread object is created, so actualTime counts from service creation.
		 */
		private long startTime = System.currentTimeMillis();
		private long actualTime;
		/**
		 * Cleared by onDestroy; the loop notices within about one sleep period (1000 ms).
		 */
		public volatile boolean running = true;

		/**
		 * ogni 1000ms aggiorna il tempo trascorso dall'avvio
		 */
		public void run() {
			while (running) {
				actualTime = System.currentTimeMillis() - startTime;
				try {
					// An interrupt is ignored; only running ends the loop.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	/*
	 * listener degli aggiornamenti della posizione: scrive i dati della posizione nel log
	 */
	public final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// getExtras() may be null; a missing "satellites" key also reads as 0.
			Log.d(LocationListener.class.getSimpleName(), "onLocationChanged()--> lat, lon: " + location.getLatitude() + ", " + location.getLongitude()
					+ " provider: " + location.getProvider() + " altitude: " + location.getAltitude() + " accuracy: " + location.getAccuracy() + " timemillis: "
					+ Utils.getFormattedDateHourFromTs(location.getTime(), true) + " speed: " + location.getSpeed() + " num of sats in fix: "
					+ (location.getExtras() != null ? location.getExtras().getInt("satellites") : 0));
		}
		@Override
		public void onProviderDisabled(String provider) {
		}
		@Override
		public void onProviderEnabled(String provider) {
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
}
