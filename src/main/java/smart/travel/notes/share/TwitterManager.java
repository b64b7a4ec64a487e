package smart.travel.notes.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import smart.travel.notes.model.Picture;
import smart.travel.notes.utils.Utils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

/**
 * Class that manages the interactions between the app and the twitter media
 * sharing.
 * 
 */
public class TwitterManager 
{
	/**
	 * Single shared instance; cleared by releaseTwitterManager() and shutdown() so the next
	 * getInstance() builds a new one.
	 */
	private static TwitterManager mTwMan = null;
	private Twitter mTwitter;
	private RequestToken mRequestToken;
	private Context mContext;
	private TwitterManagerListener mListener;
	/**
	 * Read once at construction, so a later change of the device language is not seen by this
	 * instance.
	 */
	private boolean mItalianLocale;

	/**
	 * Listner interface to be used with TwitterManager
	 */
	public static interface TwitterManagerListener
	{
		void initialOauthStart();
		void initialOauthDone(String uri);
		/**
		 * Receives the null or empty URI that caused the failure, not a readable message.
		 */
		void initualOuathFailed(String errorMessage);
		void accessOauthStart();
		void accessOauthDone();
		void accessOauthFailed();
		void updateStatusStart();
		void updateStatusEnd(boolean ok);
		void shareMapScreenshotStart();
		void shareMapScreenshotEnd(boolean ok);
		void uploadPicturesStart(int numOfPics);
		void uploadedPicture(int picProgress);
		/**
		 * Array is {pictures attempted, pictures tweeted}.
		 */
		void uploadPicturesEnd(int[] progress);
	}

	/**
	 * Obtain an instance of TwitterManager
	 */
	public static TwitterManager getInstance(Context ctx, TwitterManagerListener listener) 
	{
		// Once created, later calls return the existing instance and ignore the new context and
		// listener.
		if(mTwMan == null) 
		{
			mTwMan = new TwitterManager(ctx, listener);
		}		
		return mTwMan;
	}

	/**
	 * Constructor - save context and listener
	 */
	private TwitterManager(Context ctx, TwitterManagerListener listener) 
	{
		mContext = ctx;
		mListener = listener;
		mItalianLocale = (Locale.getDefault().getLanguage().equalsIgnoreCase("it"));
	}

	/**
	 * Release the TwitterManager instance
	 */
	public void releaseTwitterManager() 
	{
		// Every task checks mListener for null, so tasks still running after release finish
		// without notifying anyone.
		mTwMan = null;
		mListener = null;
	}

	/**
	 * Get the Twitter object authenticated.
	 */
	public void getTwitterAuthed() 
	{
		// Create a custom configuration
		Configuration conf = new ConfigurationBuilder()
							.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
							.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET")
							.build();
		AccessToken accessToken = Utils.getTwitterOAuthAccessToken(mContext);
		// Without a stored token mTwitter keeps whatever instance it already held.
		if (accessToken != null) 
		{
			mTwitter = new TwitterFactory(conf).getInstance();
			mTwitter.setOAuthAccessToken(accessToken);
		}
	}

	/**
	 * Start the initial OAuth process.
	 */
	public void initialOauth() 
	{
		// Must finish before authoriseNewUser(), which reuses the mRequestToken and mTwitter set
		// up by this task.
		new OAuthReqTokenTask().execute();
	}

	/**
	 * Complete the new user authorisation for twitter.
	 */
	public void authoriseNewUser(String oauthVerifier) 
	{
		new OAuthAccessTokenTask().execute(oauthVerifier);
	}

	/**
	 * shutdown twitter.
	 */
	public void shutdown() 
	{
		if(mTwitter != null) 
		{
			mTwitter.shutdown();
		}
		// The listener stays attached here, unlike releaseTwitterManager().
		mTwMan = null;
	}

	/**
	 * Clear the stored OAuth access token
	 */
	public void removeAccessToken() 
	{
		Utils.removeTwitterOAuthAccessToken(mContext);
	}

	/**
	 * Top level AsyncTask to update Twitter status.
	 * 
	 * @param message
	 *            The status to publish
	 */
	public void updateStatus(double latitude, double longitude, double altitude, String message)
	{
		Log.d("TwitterManager", "publishStatus() ");
		// Rebuilds mTwitter from the stored access token before every send, so a token saved by
		// OAuthAccessTokenTask is picked up.
		getTwitterAuthed();
		//Start the background activity
		new UpdateStatusTask().execute(new StatusObject(latitude, longitude, altitude, message));		

	}
	
	/**
	 * Status class holding location and status data
	 */
	private class StatusObject
	{
		private double lat, lon, alt;
		private String msg;
		
		public StatusObject(double latitude, double longitude, double altitude, String message)
		{
			lat = latitude;
			lon = longitude;
			alt = altitude;
			msg = message;
		}
	}

	/**
	 * Top level AsyncTask to upload a map screenshot.
	 * 
	 * @param fullpath
	 *            The path of the file to publish
	 */
	public void uploadMapScreenshot(String fullpath, String message)
	{
		Log.d("TwitterManager", "uploadMapScreenshot() ");
		getTwitterAuthed();
		//Start the asynchronous upload activity
		new UploadMapScreenshotTask(fullpath,message).execute();
	}

	/**
	 * Top level AsyncTask to upload all pictures linked to the POIs.
	 * 
	 * @param picsArray
	 *            An array of pictures to upload
	 */
	public void uploadPictures(Picture[] picsArray) 
	{
		getTwitterAuthed();
		//Start the asynchronous upload activity
		new UploadPicturesTask(picsArray.length).execute(picsArray);
	}

	/**
	 * Posts a picture on Twitpic and a publish the url of the uploaded picture
	 * on Twitter
	 */
	public void postPicture(Picture picture) 
	{
		
		//Prepare file to be uploaded
		Bitmap bitmap = Utils.decodeSampledBitmapFromPath(picture.getPicPath(), 960, 720);
		// Image is downsampled to about 960x720 and re-encoded as JPEG at quality 75 before
		// upload.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
		bitmap.recycle();
		byte[] pictureData = baos.toByteArray();
		String appStoreUrl = "https://play.google.com/store/apps/details?id=" + mContext.getPackageName();
		String imageDescription = appStoreUrl;
		Log.d("TwitterManager", "image description length: "+imageDescription.length());
	    Log.d("TwitterManager", "****************************************************************************");
		Log.d("TwitterManager", imageDescription);
		Log.d("TwitterManager", "****************************************************************************");
		// Always the same file name in the temp dir, so each upload overwrites the previous one.
		File tempFile = null;
		try 
		{
			tempFile = new File(Utils.getTempDir(), "tempFile.jpg");
			FileOutputStream fos = new FileOutputStream(tempFile);
			try {
				fos.write(pictureData);
				fos.flush();
			} finally {
				fos.close();
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		//upload the picture file to Twitpic
		String accessToken = Utils.getTwitterOAuthAccessTokenString(mContext.getApplicationContext());
		String accessTokenSecret = Utils.getTwitterOAuthAccessTokenSecretString(mContext.getApplicationContext());
		Configuration conf = new ConfigurationBuilder()
							 .setMediaProviderAPIKey("YOUR_TWITPIC_API_KEY")
							 .setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
							 .setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET")
							 .setOAuthAccessToken(accessToken)
							 .setOAuthAccessTokenSecret(accessTokenSecret).build();
		ImageUpload upload = new ImageUploadFactory(conf).getInstance(MediaProvider.TWITPIC);
		try 
		{
			//upload file
			String url = upload.upload(tempFile);
			Log.d("TwitterManager", "postPicture()--> url file upload: "+url);
			//publish status with uploaded file url
			sendTweet(url + " " + imageDescription);
		} 
		catch (TwitterException e) 
		{
			e.printStackTrace();
			Log.d("TwitterManager", "postPicture()--> Error during upload picture on TwitPic");
		}
	}

	/**
	 * Call to post a status update to twitter.
	 */
	public void sendTweet(String msg) throws TwitterException 
	{
		// Blocks on the network, so callers must be off the UI thread; postPicture() calls this on
		// its caller's thread.
		twitter4j.Status status = mTwitter.updateStatus(msg);
		Log.d("TwitterManager", "sendTweet()--> " + status.getText());
	}

	/**
	 * AsyncTask to asynchronously get the temporary request token
	 */
	private class OAuthReqTokenTask extends AsyncTask<Void, Void, String> 
	{
		@Override
		protected void onPreExecute()
		{
			if(mListener != null)
			{
				mListener.initialOauthStart();
			}
			//set connection
			Configuration conf = new ConfigurationBuilder()
								.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
								.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET").build();
			// Runs on the UI thread before doInBackground, so the fresh unauthenticated instance
			// is ready for the background request.
			mTwitter = new TwitterFactory(conf).getInstance();
			// Clears any access token so the request-token call is made only with the consumer
			// credentials.
			mTwitter.setOAuthAccessToken(null);
		}

		@Override
		protected String doInBackground(Void... params) 
		{
			String url = null;
			try 
			{
				// Twitter sends the browser back to this callback URI after authorisation; the app
				// must handle this scheme to receive the verifier.
				mRequestToken = mTwitter.getOAuthRequestToken("smarttravelnotes://oauth");
				url = mRequestToken.getAuthorizationURL();
			} 
			catch (TwitterException e) 
			{
				url = null;
				e.printStackTrace();
			}
			return url;
		}
		
		@Override
		protected void onPostExecute(String uri) 
		{
			// Both null (request failed) and empty count as failure.
			if(uri!=null && !uri.equals("")) 
			{
				if(mListener != null) 
				{
					mListener.initialOauthDone(uri);
				}            
			} 
			else 
			{
				if(mListener != null) 
				{
					mListener.initualOuathFailed(uri);
				}
			}
		}        
	}

	/**
	 * AsyncTask to asynchronously get the Access Token from Twitter
	 */
	private class OAuthAccessTokenTask extends AsyncTask<String, Void, Boolean> 
	{
		@Override
		protected void onPreExecute()
		{
			if(mListener != null)
			{
				mListener.accessOauthStart();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) 
		{
			Boolean authorized = false;
			try 
			{
				//Get the Access Token
				AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, params[0]);
				//store the access token for future use
				Utils.saveTwitterOAuthAccessToken(mContext, accessToken.getToken(), accessToken.getTokenSecret());
				authorized = true;
		        Log.d("OAuthAccessTokenTask", "doInBackground()--> authorized");
			}
			catch (TwitterException e) 
			{
				authorized = false;
				e.printStackTrace();
			}
			return authorized;
		}

		@Override
		protected void onPostExecute(Boolean authorized) 
		{
			if(authorized)
			{
				if(mListener != null)
				{
					mListener.accessOauthDone();
				}
			}
			else
			{
				if(mListener != null)
				{
					mListener.accessOauthFailed();
				}
			}
		}
	}


	/**
	 * AsyncTask to asynchronously publish a status update to Twitter
	 * 
	 */
	private class UpdateStatusTask extends AsyncTask<StatusObject, Void, Boolean> 
	{
		@Override
		protected void onPreExecute()
		{
			if(mListener != null)
			{
				mListener.updateStatusStart();
			}
		}

		@Override
		protected Boolean doInBackground(StatusObject... status)
		{
			Boolean ok = true;;
			try 
			{
				sendTweet(formatDescription(status[0].lat, status[0].lon, status[0].alt, status[0].msg));
			} 
			catch (TwitterException e) 
			{
				e.printStackTrace();
				ok = false;
				Log.d("UpdateStatusTask", "doInBackground()--> Error during upload picture on TwitPic");
			}
			return ok;
		}
		
		@Override
		protected void onPostExecute(Boolean ok)
		{
			if(mListener != null)
			{
				mListener.updateStatusEnd(ok);
			}
		}
		
		private String formatDescription(double latitude, double longitude, double altitude, String message)
		{
			StringBuilder sb = new StringBuilder();
			//Add the user given description
			sb.append(message+"\r\n");
			//If available, add latitude, longitude and altitude
			if(latitude != -1)
			{
				// Truncates toward zero to three decimals: 45.12389 gives 45123, printed as
				// 45.123; -7.4567 gives -7.456.
				int lat = (int)(latitude*1000.0);
				int lon = (int)(longitude*1000.0);
				sb.append("Gps: "+(lat/1000.0)+"°"+" lat, "+(lon/1000.0)+"°"+" lon\r\n");
				// -999 marks an unknown altitude
				if(altitude != -999.0) 
				{
					if(mItalianLocale) 
					{
						// Altitude is printed as whole metres, truncated.
						sb.append("Altitudine: "+(int)altitude+" m slm");
					} 
					else 
					{
						sb.append("Altitude: "+(int)altitude+" m asl");
					}
				}
			}
			
		    // Text of 136 chars or more is cut to 136 and "(..)" appended, giving at most 140
		    // chars; a 150-char text becomes 140.
		    return (sb.toString().length()>=136)?sb.toString().substring(0, 136)+"(..)":sb.toString();
		}
	}

	/**
	 * AsyncTask to asynchronously publish a picture on Twitpic and a status
	 * update with the uploaded picture url to Twitter
	 * 
	 */
	private class UploadMapScreenshotTask extends AsyncTask<Void, Void, Boolean> 
	{
		private String fullPath;
		private String message;
		
		public UploadMapScreenshotTask(String fullpath, String message)
		{
			this.fullPath = fullpath;
			this.message = message;
		}
		
		@Override
		protected void onPreExecute()
		{
			if(mListener != null)
			{
				mListener.shareMapScreenshotStart();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) 
		{
			Boolean ok = true;
			//Prepare file to be uploaded
			Bitmap bitmap = Utils.decodeSampledBitmapFromPath(fullPath, 960, 720);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
			bitmap.recycle();
			byte[] pictureData = baos.toByteArray();
			File tempFile = null;
			try 
			{
				// Writes the re-encoded JPEG back over the source file at fullPath, replacing the
				// original screenshot.
				tempFile = new File(fullPath);
				FileOutputStream fos = new FileOutputStream(tempFile);
				try {
					fos.write(pictureData);
					fos.flush();
				} finally {
					fos.close();
				}
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				// Result is false if either the file write or the upload/tweet fails.
				ok = false;
			}
			//upload the picture file to Twitpic
			String accessToken = Utils.getTwitterOAuthAccessTokenString(mContext.getApplicationContext());
			String accessTokenSecret = Utils.getTwitterOAuthAccessTokenSecretString(mContext.getApplicationContext());
			Configuration conf = new ConfigurationBuilder()
								 .setMediaProviderAPIKey("YOUR_TWITPIC_API_KEY")
								 .setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
								 .setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET")
								 .setOAuthAccessToken(accessToken)
								 .setOAuthAccessTokenSecret(accessTokenSecret).build();
			ImageUpload upload = new ImageUploadFactory(conf).getInstance(MediaProvider.TWITPIC);
			try 
			{
				//upload file
				String url = upload.upload(tempFile);
				Log.d("UploadMapScreenshotTask", "doInBackground()--> url file upload: "+url);
				//publish status with uploaded file url
				sendTweet(url + " " + message);
			} 
			catch (TwitterException e) 
			{
				e.printStackTrace();
				ok = false;
				Log.d("UploadMapScreenshotTask", "doInBackground()--> Error during upload picture on TwitPic");
			}
			return ok;
		}
		
		@Override
		protected void onPostExecute(Boolean ok)
		{
			if(mListener != null)
			{
				mListener.shareMapScreenshotEnd(ok);
			}
		}
	}

	/**
	 * AsyncTask to asynchronously publish a picture on Twitpic and a status
	 * update with the uploaded picture url to Twitter
	 * 
	 */
	private class UploadPicturesTask extends AsyncTask<Picture, Integer, int[]> 
	{
		private int mNumOfPics;

		public UploadPicturesTask(int numOfPics)
		{
			mNumOfPics = numOfPics;
		}

		@Override
		protected void onPreExecute()
		{
			if(mListener != null)
			{
				mListener.uploadPicturesStart(mNumOfPics);
			}
		}

		@Override
		protected int[] doInBackground(Picture... pictures) 
		{
			//keep track of uploaded pictures progress to update the dialog in postExecute
			int[] result = new int[2];
			// result[0] is set before the loop so the total is reported even when every upload
			// fails.
			result[0] = pictures.length;
			for(int i=0; i<pictures.length; i++) 
			{
				//Prepare file to be uploaded
				Bitmap bitmap = Utils.decodeSampledBitmapFromPath(pictures[i].getPicPath(), 960, 720);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
				bitmap.recycle();
				byte[] pictureData = baos.toByteArray();
				String imageDescription = "";
				
				File tempFile = null;
				try 
				{
					tempFile = new File(Utils.getTempDir(), "tempFile.jpg");
					FileOutputStream fos = new FileOutputStream(tempFile);
					try {
						fos.write(pictureData);
						fos.flush();
					} finally {
						fos.close();
					}
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				//upload the picture file to Twitpic
				String accessToken = Utils.getTwitterOAuthAccessTokenString(mContext.getApplicationContext());
				String accessTokenSecret = Utils.getTwitterOAuthAccessTokenSecretString(mContext.getApplicationContext());
				Configuration conf = new ConfigurationBuilder()
									 .setMediaProviderAPIKey("YOUR_TWITPIC_API_KEY")
									 .setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
									 .setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET")
									 .setOAuthAccessToken(accessToken)
									 .setOAuthAccessTokenSecret(accessTokenSecret).build();
				ImageUpload upload = new ImageUploadFactory(conf).getInstance(MediaProvider.TWITPIC);
				try 
				{
					//upload file
					String url = upload.upload(tempFile);
					//publish status with uploaded file url
					sendTweet(url + " " + imageDescription);
					// Counted only after both upload and tweet succeed; e.g. 5 pictures with 2
					// failures yield {5, 3}.
					result[1]++;
				} 
				catch (TwitterException e) 
				{
					e.printStackTrace();
					Log.d("TwitterManager", "postPicture()--> Error during upload picture on TwitPic");
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(int[] progress)
		{
			if(mListener != null)
			{
				mListener.uploadPicturesEnd(progress);
			}
		}

		@Override
		public void onProgressUpdate(Integer... value)
		{
			if(mListener != null)
			{
				mListener.uploadedPicture(value[0]);
			}
		}
	}

}
