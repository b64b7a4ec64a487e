package smart.travel.notes.geo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;

import smart.trial.activities.R;
import smart.trial.activities.Start;

/**
 * classe l'intent receiver delle proximity dei punti del path
 *
 */
public class ProximityIntentReceiver extends BroadcastReceiver {
	// modalita di proximity
	private final static int VIBRATION_MODE_INDEX = 1; // 0 (0-None) , 1 (1-Vibration), 2 (2-Sound)
	/**
	 * Must match the notification mode preference indexes; any other value, such as 0, gives no
	 * vibration and no sound.
	 */
	private final static int SOUND_MODE_INDEX = 2;
	// variabili
	private MediaPlayer mMediaPlayer; // sound mediaplayer
	private Vibrator mVibrator;
	private int mProximityModeIndex; // (0-None) , 1 (1-Vibration), 2 (2-Sound)
	/**
	 * Incremented before each notification, so the id mCounter + 212 differs every time and
	 * earlier notifications are not replaced. For example, the first alert gets id 213 and the
	 * second gets 214.
	 */
	private int mCounter; // numero di proximity alerts scaturite (univoco)
	private Context mContext;
	private AudioManager mAudioManager;
	
	public ProximityIntentReceiver(Context context, int proximityModeIndex) {
		Log.d("ProximityIntentReceiver", "ProximityIntentReceiver()");
		this.mContext = context;
		this.mCounter = 0;
		this.mProximityModeIndex = proximityModeIndex;
		// nel caso di vibrazione prendo il servizio Vibrator
		if (mProximityModeIndex == VIBRATION_MODE_INDEX) {
			// Fetched only in vibration mode; onReceive checks it for null before use.
			mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		}
		// in caso invece di suono preparo il media player
		else if (mProximityModeIndex == SOUND_MODE_INDEX) {
			try {
				// leggo la suoneria di allarme di default
				Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
				// If any step throws, mAudioManager may stay null, and playSound then does
				// nothing.
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(mContext, uri);
				// prepared once: after playing, the player can start again without a new prepare
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mMediaPlayer.setLooping(false);
				mMediaPlayer.prepare();
				mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * metodi chiamato dall'intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The extra is true on entering the radius and false on leaving it; when it is missing,
		// the event is treated as leaving.
		Boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
		Log.d("ProximityIntentReceiver()", "onReceive()--> intent action: " + intent.getAction());
		if (entering) {
			Log.d(this.getClass().getSimpleName(), "onReceive()--> entering");
			// in caso vibrazione
			if (mProximityModeIndex == VIBRATION_MODE_INDEX) {
				if (mVibrator != null) {
					mVibrator.vibrate(500L);
				}
			}
			// oppure suono
			else if (mProximityModeIndex == SOUND_MODE_INDEX) {
				playSound();
			}
			// leggo i parametri dall'intent
			double lat = intent.getDoubleExtra("lat", 0);
			// Keys match the extras set by ProximityAlertService.addProximityAlert.
			double lon = intent.getDoubleExtra("lon", 0);
			String name = intent.getStringExtra("name");
			double id = intent.getDoubleExtra("id", -1);
			Log.d("ProximityIntentReceiver", "onReceive()--> dati poi: " + lat + ", " + lon + ", name: " + name + ", id: " + id);
			// istanzio la notifica
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			try {
				// fixed intent: opens the app
				Intent intentFixed = new Intent(context, Start.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentFixed, 0);
				// When pendingIntent is null, no notification is posted and mCounter is not
				// advanced.
				if (pendingIntent != null) {
					// creo la notifica
					Notification notification = createNotification(context, pendingIntent, name);
					// notifico la notifica
					mCounter += 1;
					notificationManager.notify(mCounter + 212, notification);
				}
			} catch (java.lang.Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.d(this.getClass().getSimpleName(), "onReceive()--> exiting");
		}
	}
	
	/**
	 * crea una nuova notifica con l'icona del proximity
	 */
	private Notification createNotification(Context context, PendingIntent pendingIntent, String name) {
		// creo la notifica
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.notification_proximity)
		.setContentTitle(context.getResources().getString(R.string.proximity_alert))
		.setContentText(context.getResources().getString(R.string.proximity_reached_message) + " " + name);
		// imposto l'intent in caso di attivazione notifica
		builder.setContentIntent(pendingIntent);
		return builder.build();
	}

	/**
	 * play del sonoro sul canale stream 4 (alarm)
	 */
	public void playSound() {
		try {
			// suono solo se c'è volume
			if (mMediaPlayer != null && mAudioManager != null && mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				// Plays only when the alarm stream volume is non-zero, so a silenced alarm volume
				// suppresses the sound.
				mMediaPlayer.start();
			}
		} catch (java.lang.Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After release the player is null, so later playSound calls do nothing.
	 */
	public void stopSound() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}
