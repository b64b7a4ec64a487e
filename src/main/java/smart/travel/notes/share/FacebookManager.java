/*
 * Shares content on Facebook through the SDK's active Session, with one lazily created instance
 * that holds the calling Activity and a listener. Status and image sharing first check that the
 * open session grants both publish permissions. If it does not, they register a status callback,
 * request the permissions with code 207, and publish from that callback once the session holds
 * them. Bulk picture upload runs in an AsyncTask that uploads the pictures one after another with
 * blocking requests and reports progress for each. Every listener call is guarded by a null check,
 * so releaseFacebookManager can detach the listener while requests are still in flight.
 */
package smart.travel.notes.share;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import smart.travel.notes.model.Picture;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class FacebookManager {

	
	/**
	 * Shared instance. Once it is set, later getInstance calls ignore their arguments, so the
	 * Activity and listener from the first call stay until releaseFacebookManager clears it.
	 */
	private static FacebookManager mFacebookMan;

	private Activity mActivity;
	/**
	 * Both permissions are required. The checks use containsAll, so a session that grants only one
	 * of them still triggers a permission request.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_stream", "publish_actions");

	// listener to be set by the activity which uses the FacebookManager in order to inform it about the sharing updates
	private FacebookManagerListener mListener;

	/**
	 * Refreshed from Session.getActiveSession on each publish or upload call, and read by the
	 * upload task on its background thread.
	 */
	private Session mSession;

	/**
	 * True while a publish-permission request is outstanding. It is reset when the status callback
	 * fires or when another share call begins.
	 */
	private boolean pendingAnnounce = false;
	
	// boolean indicating whether the current language is italian
	private boolean mItalianLocale;

	/**
	 * Returns the existing instance unchanged when there is one, so a new Activity or listener
	 * passed here is not stored.
	 */
	public static FacebookManager getInstance(Activity act, FacebookManagerListener listener) {
		if (mFacebookMan == null) {
			mFacebookMan = new FacebookManager(act, listener);
		}

		return mFacebookMan;
	}
	
	/**
	 * Clears both the static reference and the listener, so pending request callbacks of this
	 * instance skip their listener calls.
	 */
	public void releaseFacebookManager() {
		mFacebookMan = null;
		mListener = null;
	}
	
	private FacebookManager(Activity act, FacebookManagerListener listener) {
		mActivity = act;
		mListener = listener;
		// Evaluated once at construction, and formatDescription uses it to pick the altitude
		// wording.
		mItalianLocale = Locale.getDefault().getLanguage().equalsIgnoreCase("it");
	}

	/**
	 * Publishes the image; if the session lacks the publish permissions, they are requested first
	 * and the image is published once the session status changes.
	 */
	public void shareImageOnWall(final String fullpath, final String message) {
		Log.d("FacebookManager", "shareImageOnWall()");
		pendingAnnounce  = false;
		
		Session session = Session.getActiveSession();
		// With a null or closed session the call returns without publishing and without any
		// listener call.
		if ((session != null) && session.isOpened()) {
			List<String> permissions = session.getPermissions();
			if (!permissions.containsAll(PERMISSIONS)) {
				Log.d("FacebookManager", "shareImageOnWall()--> la sessione NON contiene già le permissions necessarie, le richiedo");
				pendingAnnounce = true;
				// The callback runs once, and publishes only if the session is open and now holds
				// the permissions.
				final Session.StatusCallback mStatCallback = new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						session.removeCallback(this);
						pendingAnnounce = false;
						Log.d("StatusCallback", "call()--> session status has changed");
						// If the permissions are refused, the session can stay open without them;
						// then nothing is published and the listener is never told.
						if (state.isOpened() && session.getPermissions().containsAll(PERMISSIONS))
							FacebookManager.this.publishImageOnWall(fullpath, message);
					}
				};
				session.addCallback(mStatCallback);
				// Uses the same request code, 207, as handleAnnounce.
				requestPublishPermissions(mActivity, session, PERMISSIONS, 207);
			} else {
				Log.d("FacebookManager", "shareImageOnWall()--> la sessione contiene già le permissions necessarie, pubblico lo status");
				publishImageOnWall(fullpath, message);
			}
		} else {
			Log.d("FacebookManager", "shareImageOnWall()--> sessione nulla o chiusa, esco");
		}
		
	}
	
	public void publishImageOnWall(final String fullpath, final String message) {
		Log.d("FacebookManager", "publishImageOnWall() ");
		// Takes the session current at publish time, which may be the one reopened by the
		// permission request.
		mSession = Session.getActiveSession();

		// get the permissions associated to the current session
		List<String> permissions = mSession.getPermissions();
		for (int i=0; i<permissions.size(); ++i) {
			Log.d("FacebookManager", "publishImageOnWall()--> permission: " + permissions.get(i));
		}

		// The first decode targets 960x720. On OutOfMemoryError it retries once at 640x480, and a
		// second failure propagates to the caller.
		Bitmap mBitmap;
		try {
			mBitmap = Utils.decodeSampledBitmapFromPath(fullpath, 960, 720);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			mBitmap = Utils.decodeSampledBitmapFromPath(fullpath, 640, 480);	
		}

		// success is false only when the response carries a FacebookRequestError, and
		// shareImageEnd is sent in both cases.
		Request uploadPictureToAlbum = Request.newUploadPhotoRequest(mSession, mBitmap, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				Log.d("FacebookManager", "Request.Callback().onCompleted()--> " + response.toString());
				FacebookRequestError error = response.getError();
				boolean success = true;
				if (error != null) {
					Log.d("FacebookManager" , "Request.Callback().onCompleted()--> error code: " + error.getErrorCode() + " error message: " + error.getErrorMessage());
					success = false;
				}

				// in any case, update ui
				if (mListener != null)
					mListener.shareImageEnd(success);
			}
		});


		URL linkURL = null;
		try {
			linkURL = new URL("http://travel-blog.example/");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		Bundle params = uploadPictureToAlbum.getParameters();
		params.putString("name", message + " - " + linkURL.toString());

		// shareImageStart is sent before executeAsync, so the listener always sees the start
		// before the matching end.
		if (mListener != null)
			mListener.shareImageStart();

		uploadPictureToAlbum.executeAsync();

	}


	/**
	 * launched to send the coordinates to the wall.
	 * 
	 * Note: if the session lacks the publish permissions, they are requested first
	 * and the status is published once the session status changes.
	 */
	public void handleAnnounce(double lati, double longi, double altitu, String uploadedMex) {
		Log.d("FacebookManager", "handleAnnounce()");
		pendingAnnounce = false;

		Session session = Session.getActiveSession();
		if ((session != null) && session.isOpened()) {			
			// Final copies let the anonymous status callback capture the coordinates for the
			// deferred publishStatus call.
			final double lat = lati;
			final double longit = longi;
			final double altit = altitu;
			
			String pkgName = mActivity.getPackageName();
			// si aggiunge il link all'app su google play
			final String playLink = "https://play.google.com/store/apps/details?id=" + pkgName;
			final String message = uploadedMex + "-" + mActivity.getResources().getString(R.string.sent_from_label)
					+ " " + playLink;
			

			List<String> permissions = session.getPermissions(); // gives the permission associated to the current session
			Log.d("FacebookManager", "handleAnnounce()--> numero di permissions associate alla sessione corrente: " + permissions.size());

			for (int i=0; i<permissions.size(); ++i) {
				Log.d("FacebookManager", "handleAnnounce()--> permission: " + permissions.get(i));
			}

			if (!permissions.containsAll(PERMISSIONS)) {
				Log.d("FacebookManager", "handleAnnounce()--> la sessione NON contiene già le permissions necessarie, le richiedo");
				pendingAnnounce  = true;

				final Session.StatusCallback mStatCallback = new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						session.removeCallback(this);
						pendingAnnounce  = false;
						Log.d("StatusCallback", "call()--> session status has changed");
						if (state.isOpened() && session.getPermissions().containsAll(PERMISSIONS))
							FacebookManager.this.publishStatus(lat, longit, altit, message);
					}
				};
				session.addCallback(mStatCallback);
				requestPublishPermissions(mActivity, session, PERMISSIONS, 207);
				// Returns without publishing. publishStatus runs later from the callback, using
				// the captured coordinates and the composed message.
				return;
			} else {
				Log.d("FacebookManager", "handleAnnounce()--> la sessione contiene già le permissions necessarie, pubblico lo status");
				publishStatus(lat, longit, altit, message);
			}
		} else {
			Log.d("FacebookManager", "handleAnnounce()--> sessione nulla o chiusa, esco");
		}
	}



	/**
	 * Does nothing for a null session. Otherwise it asks the SDK to add the given publish
	 * permissions, tagged with the caller's request code.
	 */
	public static void requestPublishPermissions(Activity activity, Session session, List<String> permissions,
			int requestCode) {
		Log.d("FacebookManager", "requestPublishPermissions() ");
		if (session != null) {
			Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(
					activity, permissions)
					.setRequestCode(requestCode);

			session.requestNewPublishPermissions(reauthRequest);
		}
	}

	
	/**
	 * Read-permission counterpart of requestPublishPermissions, with the same null-session
	 * behaviour.
	 */
	private static void requestReadPermissions(Activity activity, Session session, List<String> permissions,
			int requestCode) {
		if (session != null) {
			Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(
					activity, permissions)
			.setRequestCode(requestCode);
			
			session.requestNewReadPermissions(reauthRequest);
		}
	}



	/**
	 * pubblica lo status con il messaggio e, se disponibili, la descrizione delle coordinate
	 * 
	 * @param lat
	 * @param longit
	 * @param altitu
	 */
	public void publishStatus(double lat, double longit, double altitu, String message) {
		Log.d("FacebookManager", "publishStatus() ");
		mSession = Session.getActiveSession();

		// get the permissions associated to the current session
		List<String> permissions = mSession.getPermissions();
		for (int i=0; i<permissions.size(); ++i) {
			Log.d("FacebookManager", "publishStatus()--> permission: " + permissions.get(i));
		}

		// As in the image path, success is false only when the response has an error, and
		// updateStatusEnd is sent either way.
		Request statusUpdate = Request.newStatusUpdateRequest(mSession, "oh yeah", new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				Log.d("FacebookManager", "Request.Callback().onCompleted()--> " + response.toString());
				FacebookRequestError error = response.getError();
				boolean success = true;
				if (error != null) {
					Log.d("FacebookManager" , "Request.Callback().onCompleted()--> error code: " + error.getErrorCode() + " error message: " + error.getErrorMessage());
					success = false;
				}

				// in any case, update ui
				if (mListener != null)
					mListener.updateStatusEnd(success);
			}
		});


		URL picurl = null;
		URL linkurl = null;
		try {
			picurl = new URL("http://4.bp.blogspot.com/-qjnWA8nPwLg/UMr-RLyF1oI/AAAAAAAAHgI/AlTNA0PAUDQ/s1600/Sfondi-neve-2.jpg");
			linkurl = new URL("http://travel-blog.example/");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		Log.d("FacebookManager", "publishStatus()--> picture url: " + picurl.toString());

		// The message, link, picture and caption are set on the request's own parameter Bundle
		// before it runs.
		Bundle params = statusUpdate.getParameters();
		params.putString("message", message);
		params.putString("name", "STN2");
		params.putString("link", linkurl.toString());
		// -1 means no coordinates available
		if (lat != -1){
			params.putString("description", formatDescription(lat, longit, altitu));
		}
		params.putString("picture", picurl.toString());
		params.putString("caption", "Cicloturismo e oltre");


		// avvisa l'utente che lo status sta venendo scritto
		if (mListener != null)
			mListener.updateStatusStart();

		statusUpdate.executeAsync();
	}
	
	
	private String formatDescription(double latit, double longit, double altit) {
		// Multiplies by 1000 and casts to int, which truncates toward zero to three decimals. For
		// example, 45.12389 becomes 45123 and prints as 45.123, and -7.0009 becomes -7000 and
		// prints as -7.0.
		int lati = (int)(latit * 1000);
		int longi = (int)(longit * 1000);
		
		StringBuilder sbuild = new StringBuilder();
		sbuild.append("Gps: " + (lati / 1000.0) + "° lat, " + (longi / 1000.0) + "° lon\r\n");
		
		// TODO should we show the altitude in feet if it's the case? 
		if (altit != -999) {
			if (mItalianLocale) 
				sbuild.append("Altitudine: " + (int)altit + " m slm");
			else // the default format is metres above sea level
				sbuild.append("Altitude: " + (int)altit + " m asl");
		}
		
		return sbuild.toString();
	}



	/**
	 * Posts the message directly, without the permission check used by handleAnnounce. It always
	 * reports success, whatever the response.
	 */
	public void publishSimpleStatusWithoutPermission(final String message) {
		Log.d("FacebookManager", "publishSimpleStatusWithoutPermission() ");
		Session activeSession = Session.getActiveSession();
		Request request = Request.newStatusUpdateRequest(activeSession,
				message, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				Log.d("FacebookManager", "Request.Callback().onCompleted()--> " + response.toString());

				// update ui whatever the response
				if (mListener != null)
					mListener.updateStatusEnd(true);

			}
		});

		if (mListener != null)
			mListener.updateStatusStart();


		request.executeAsync();
	}



	/**
	 * Starts the task only for an open session; otherwise it returns without any listener call.
	 * The array length becomes the total passed to uploadPicturesStart.
	 */
	public void uploadPictures(Picture[] picsArray) {
		mSession = Session.getActiveSession();
		if (mSession != null && mSession.isOpened()) {
			UploadPicturesTask task = new UploadPicturesTask(picsArray.length);
			task.execute(picsArray);	
		}

	}



	/**
	 *
	 * Called when the AsyncTask starts
	 * 		onPreExecute()
	 * Called to initiate the background activity (it may call publishProgress to update the progress bar)
	 * 		doInBackground(Params...)
	 * This is called each time publishProgress is called
	 * 		onProgressUpdate(Progress...)
	 * Called when the AsyncTask is finished
	 * 		onPostExecute()
	 */
	private class UploadPicturesTask extends AsyncTask<Picture, Integer, int[]> {

		/**
		 * Total number of pictures, passed to the listener from onPreExecute on the UI thread
		 * before the background work starts.
		 */
		private int mNumOfPics;

		public UploadPicturesTask(int numOfPics) {
			mNumOfPics = numOfPics;
		}

		@Override
		protected void onPreExecute() {
			if (mListener != null)
				mListener.uploadPicturesStart(mNumOfPics);
		}

		@Override
		protected int[] doInBackground(Picture... pictures) {
			// Index 0 holds the number of pictures and index 1 counts uploads whose response had
			// no error. For example, three pictures with one failure return {3, 2}.
			int[] bytesLengthAndValidation = new int[2];
			bytesLengthAndValidation[0] = pictures.length;

			Log.d("UploadPicturesTask", "doInBackground()");
			for (int i = 0; i < pictures.length; i++) {				
				Bitmap bitmap = Utils.decodeSampledBitmapFromPath(pictures[i].getPicPath(), 
						960,
						720);
				
				// code the image as byte array
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The JPEG bytes, at quality 75, are taken before recycle, because a recycled
				// bitmap can no longer be compressed. Those bytes go into the "picture" parameter.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
				bitmap.recycle();
				bitmap = null;
				byte[] bitmapByte = stream.toByteArray();

				Resources res = mActivity.getResources();
				String pkgName = mActivity.getPackageName();
				// si aggiunge il link all'app su google play
				final String playLink = "https://play.google.com/store/apps/details?id=" + pkgName;
				Request request = Request.newUploadPhotoRequest(mSession, bitmap, null);
				Bundle params = request.getParameters();
				String name = res.getString(R.string.sent_from_label) + " " + 
						res.getString(R.string.app_name) + ": " + playLink;

				params.putString("name", name);
				params.putByteArray("picture", bitmapByte);

				// executeAndWait blocks this background thread, so pictures upload one at a time
				// in array order.
				Response response = request.executeAndWait();

				if (response.getError() != null) {
					Log.d("UploadPicturesTask", "doInBackground()--> error: " + response.getError());
				} else {
					Log.d("UploadPicturesTask", "doInBackground()--> response: upload done");

					bytesLengthAndValidation[1]++;
				}

				// Progress is published after each picture, failed or not, counting from 1. After
				// the second of three pictures the listener receives 2.
				publishProgress((i + 1));
			}

			return bytesLengthAndValidation;
		}

		@Override
		protected void onPostExecute(int[] bytesLengthAndValidation) {
			// Runs on the UI thread after the whole loop, with the total and success counts.
			if (mListener != null)
				mListener.uploadPicturesEnd(bytesLengthAndValidation);

		}

		@Override
		public void onProgressUpdate(Integer... progressNumber) {
			if (mListener != null)
				mListener.uploadedPicture(progressNumber[0]);
		}

	}



	/**
	 * Each operation reports a start and an end. End methods get a success flag, or for uploads
	 * the {total, succeeded} array.
	 */
	public interface FacebookManagerListener {

		abstract void updateStatusStart();

		abstract void updateStatusEnd(boolean success);

		abstract void shareImageStart();

		abstract void shareImageEnd(boolean success);

		abstract void uploadPicturesStart(int length);

		abstract void uploadedPicture(int progressNumber);

		abstract void uploadPicturesEnd(int[] bytesLengthAndValidation);


	}


}
