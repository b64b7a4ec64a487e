/*
 * Runs the Flickr OAuth handshake and photo upload in the background, reporting each stage to a
 * FlickrManagerListener on the main thread. initialOauth gets a request token, saves it through
 * Utils and returns an authorization URL. getAccessOauth then trades that token, its secret and
 * the verifier for an access token, which is saved with the user's name and id. uploadPictures
 * reads the saved access token and uploads each picture as a resized JPEG. One shared instance
 * holds the context and listener until shutdown clears it.
 */
package smart.travel.notes.share;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.REST;
import com.googlecode.flickrjandroid.RequestContext;
import com.googlecode.flickrjandroid.auth.Permission;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;
import com.googlecode.flickrjandroid.uploader.UploadMetaData;
import com.googlecode.flickrjandroid.uploader.Uploader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import smart.travel.notes.model.Picture;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class FlickrManager {
	/**
	 * Each task calls a Start method from onPreExecute before its network work, and a Done, Failed
	 * or End method from onPostExecute after it.
	 */
	public static interface FlickrManagerListener {
		void initialOauthStart();
		void initialOauthDone(String authUrl);
		void initualOuathFailed(String result);
		void accessOauthStart();
		void accessOauthDone();
		void accessOauthFailed();
		void uploadPicturesStart(int numOfPictures);
		void uploadedPicture(int pictNum);
		void uploadPicturesEnd(int[] flickrRsp);
	}
	
	private Context mContext;
	private FlickrManagerListener mListener;
	/**
	 * Shared instance: getInstance creates it and shutdown sets it back to null, so the next
	 * getInstance builds a fresh one.
	 */
	private static FlickrManager mFlickrMan = null;

	//------------------------------------------------------------
	// constructors
	
	private FlickrManager(Context ctx, FlickrManagerListener listener) {
		this.mContext = ctx;
		this.mListener = listener;
	}
	
	//------------------------------------------------------------
	// getter/setters
	
	public static FlickrManager getInstance(Context ctx, FlickrManagerListener listener) {
		// Once an instance exists, later calls return it and ignore the context and listener they
		// pass.
		if (mFlickrMan==null) {
			mFlickrMan = new FlickrManager(ctx, listener);
		}
		return mFlickrMan;
	}
	
	public Flickr getFlickr() {
		Flickr flickr = null;
		try {
			// A new client is built on every call; if the parser setup throws, the exception is
			// swallowed and null is returned.
			flickr = new Flickr("YOUR_FLICKR_API_KEY", "YOUR_FLICKR_API_SECRET", new REST());
		} catch (ParserConfigurationException e) {
		}

		return flickr;
	}

	public Flickr getFlickrAuthed(String token, String secret) {
		Flickr flickr = getFlickr();
		// The access credentials go into the RequestContext, not into the returned client, so
		// calls made after this read them from there.
		RequestContext requestContext = RequestContext.getRequestContext();
		OAuth auth = new OAuth();
		auth.setToken(new OAuthToken(token, secret));
		requestContext.setOAuth(auth);
		return flickr;
	}

	
	//------------------------------------------------------------
	// methods
	
	public void removeAccessToken() {
		Utils.removeFlickrOAuthAccessToken(this.mContext);
	}

	public void shutdown() {
		mFlickrMan = null;
	}
	
	public void initialOauth() {
		// The outcome arrives later through initialOauthDone or initualOuathFailed, not through a
		// return value.
		new OAuthReqTokenTask().execute();
	}
	
	public void getAccessOauth(String reqToken, String reqTokenSecret, String reqVerifier) {
		// The order matters: doInBackground reads the token, the secret and the verifier from
		// positions 0, 1 and 2.
		new OAuthAccessTokenTask().execute(reqToken, reqTokenSecret, reqVerifier);
	}

	
	// upload pictures in background: (1)Pass numOfPictures to determine activity indicator steps
	public void uploadPictures(Picture[] picsArray) {
		// The count is passed separately so onPreExecute can report the total before any picture
		// is sent.
		new UploadPicturesTask(picsArray.length).execute(picsArray);
	}

	//------------------------------------------------------------
	// asynctask(s) 
	
	private class OAuthReqTokenTask extends AsyncTask<Void, Void, String> {
		protected void onPreExecute() {
			if (mListener!=null) mListener.initialOauthStart();
		}
	
		@Override
		protected String doInBackground(Void... params) {
	        Log.d("OAuthReqTokenTask","doInBackground()");
	        // Flickr sends the browser to this URL after the user authorizes, carrying the token
	        // and verifier.
	        String callBackUrl = "smart-travel-notes-oauth://callback";
	        Flickr f = getFlickr();
	        try {
	            OAuthToken oauthToken = f.getOAuthInterface().getRequestToken(callBackUrl);
	            // The request token and secret are stored so they can be handed to getAccessOauth
	            // once the verifier comes back.
	            Utils.saveFlickrOAuthRequestToken(mContext, oauthToken.getOauthToken(), oauthToken.getOauthTokenSecret());
	            // Write permission is requested because the access token is later used for
	            // uploads.
	            URL oauthUrl = f.getOAuthInterface().buildAuthenticationUrl(Permission.WRITE, oauthToken);
	            return oauthUrl.toString();
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } catch (FlickrException e) {
	            e.printStackTrace();
	        }
			// Every caught failure ends here, and onPostExecute treats the "error" prefix as
			// failure.
			return "error";
		}
	
		@Override
	    protected void onPostExecute(String result) {
			// A null result or one starting with "error" goes to the failure callback; any other
			// string is passed on as the authorization URL.
			if(result!=null && !result.startsWith("error")) {
			    if (mListener!=null) mListener.initialOauthDone(result);
			} else {
			    if (mListener!=null) mListener.initualOuathFailed(result);
			}
	    }
		
	}		
	
	private class OAuthAccessTokenTask extends AsyncTask<String, Void,Boolean>{
		protected void onPreExecute() {
			if (mListener!=null) mListener.accessOauthStart();
		}

		@Override
		protected Boolean doInBackground(String... params) {
	        Flickr f = getFlickr();
	        String reqToken = params[0];
	        String reqTokenSecret = params[1];
	        String reqVerifier = params[2];
	        try {
				OAuth accessOAuth = f.getOAuthInterface().getAccessToken(reqToken, reqTokenSecret, reqVerifier);
				if (accessOAuth != null) {
					User user = accessOAuth.getUser();
					OAuthToken oauthAccessToken = accessOAuth.getToken();
					if (user != null && oauthAccessToken != null) {
						// Credentials are saved only when the username, id, token and secret are
						// all non-empty; otherwise false is returned and nothing is stored.
						if (user.getUsername().equals("") || user.getId().equals("") || oauthAccessToken.getOauthToken().equals("") ||  oauthAccessToken.getOauthTokenSecret().equals("")) {
							return false;
						} else {
							Utils.saveFlickrOAuthAccessToken(mContext, user.getUsername(), user.getId(), oauthAccessToken.getOauthToken(), oauthAccessToken.getOauthTokenSecret());
							return true;
						}
					} else {
						return false;
					}
				} else {
					return false;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (FlickrException e) {
				e.printStackTrace();
			}
	        return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// doInBackground returns true only after saving credentials, so true reliably means
			// the access token is stored.
			if(result) {
			    if (mListener!=null) mListener.accessOauthDone();
			} else {
			    if (mListener!=null) mListener.accessOauthFailed();
			}
	    }

	}
	
	private class UploadPicturesTask extends AsyncTask<Picture, Integer,int[]> {
		private int mNumOfPics;

		public UploadPicturesTask(int numOfPics) {
			this.mNumOfPics = numOfPics;
		}

		protected void onPreExecute() {
			if (mListener!=null) mListener.uploadPicturesStart(mNumOfPics);
		}

		@Override
		protected int[] doInBackground(Picture... pictures) {
			// pass number of pictures sent (position 0) and success/failed counter (initial: 0)
			int[] result = new int[2];
			// Slot 0 holds the number of pictures sent and slot 1 counts successes; for example,
			// three pictures with one failed upload give [3, 2].
			result[0] = pictures.length;

			Uploader uploader = new Uploader("YOUR_FLICKR_API_KEY", "YOUR_FLICKR_API_SECRET");
			UploadMetaData uploadMetaData = new UploadMetaData();
			String picFlickrId = "";

			// get the flickr user oauth credentials and set them into the RequestContext
			OAuth oautAccess = Utils.getFlickrOAuthAccessToken(mContext);
			// Uploads are signed with the access token saved by OAuthAccessTokenTask, so
			// getAccessOauth must have succeeded first.
			RequestContext.getRequestContext().setOAuth(oautAccess);

			Resources res = mContext.getResources();
			for (int i=0; i<pictures.length; i++) {
				Picture pic = pictures[i];
				final String app_url = "https://play.google.com/store/apps/details?id="+ mContext.getPackageName();
				// Every picture gets the same title and description, built from string resources
				// and the package name.
				uploadMetaData.setTitle(res.getString(R.string.sent_from_label) + " " + res.getString(R.string.app_name));
				uploadMetaData.setDescription(app_url);
				
				// The picture is downscaled to fit 960x720 and re-encoded as JPEG at quality 75.
				// The bitmap is recycled once its bytes are captured.
				Bitmap bitmap = Utils.decodeSampledBitmapFromPath(pic.getPicPath(), 960, 720);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
				bitmap.recycle();
				byte[] pictureData = baos.toByteArray();

				try {
					picFlickrId = uploader.upload(pic.mFilename, pictureData, uploadMetaData);
					Log.d("UploadPicturesTask", "doInBackground()--> picture flickr Id: "+ picFlickrId);
					
					// Reached only when upload returns without throwing; a caught exception leaves
					// the counter unchanged.
					++result[1]; // success counter +1
					
				} catch (FlickrException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				}

				// Progress is published after every picture, whether or not it failed, so the last
				// value equals the number of pictures.
				publishProgress(i+1);
			}

			return result;
		}

		@Override
		protected void onPostExecute(int[] result) {
			if (mListener!=null) mListener.uploadPicturesEnd(result);
		}

		@Override
		public void onProgressUpdate(Integer... value) {
			if (mListener!=null) mListener.uploadedPicture(value[0]);
		}

	}
	
}
