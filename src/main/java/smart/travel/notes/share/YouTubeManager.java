/*
 * Copies a recorded video into the device media store, with a title and a description that links
 * to the app's store page, then hands the new media URI to the YouTube app through a send intent.
 * A single shared instance is kept, and it always works through the activity passed most recently.
 */
package smart.travel.notes.share;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import smart.travel.notes.model.Video;
import smart.trial.activities.R;

/**
 * YouTube class for video sharing on YouTube app
 */
public class YouTubeManager 
{
	
	private Activity mActivity;
	private static YouTubeManager mYouTubeMan = null;
	
	/**
	 * Obtain a YouTubeManager instance
	 */
	public static YouTubeManager getInstance(Activity activity)
	{
		if(mYouTubeMan == null)
		{
			mYouTubeMan = new YouTubeManager(activity);
		}
		// Rebinding on every call, not only on creation, keeps the manager from using an activity
		// that has since been replaced.
		mYouTubeMan.mActivity = activity;
		return mYouTubeMan;
	}
	
	private YouTubeManager(Activity activity)
	{
		mActivity = activity;
	}
	
	/**
	 * upload video on youtube
	 */
	public void uploadVideo(Video videoToUpload)
	{
		Log.d("YouTubeManager", "uploadVideo()");
		ContentValues content = new ContentValues();
		// DATE_ADDED is stored in whole seconds, so the millisecond clock is divided by 1000.
		content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis()/1000);
		// The media store takes a concrete type and keeps its own file, so the video is copied
		// into it below.
		content.put("mime_type", "video/mp4"); 
		content.put(MediaStore.Video.Media.TITLE, videoToUpload.mFilename);
		String appStoreUrl = "https://play.google.com/store/apps/details?id=" + mActivity.getPackageName();
		content.put(MediaStore.Video.Media.DESCRIPTION, mActivity.getResources().getString(R.string.sent_from_label)+" "+appStoreUrl);
		ContentResolver resolver = mActivity.getContentResolver();
		Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new FileInputStream(videoToUpload.getVideoPath());
			out = resolver.openOutputStream(uri);
			byte[] buffer = new byte[8192];
			// Copies in 8192-byte chunks until read returns -1 at end of file; a 20000-byte video
			// is written as 8192, 8192 and 3616 bytes.
			for(int n; (n = in.read(buffer)) > 0; )
			{
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			closeQuietly(in);
			closeQuietly(out);
			// Removes the partly written media store entry so no broken video is left behind;
			// returning here means no intent is sent.
			resolver.delete(uri, null, null);
			return;
		}
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "SmartTravelNotes");		
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		sendIntent.setDataAndType(uri, "video/*");
		// Limits the intent to the YouTube app; startActivity throws ActivityNotFoundException if
		// that app is absent.
		sendIntent.setPackage("com.google.android.youtube");
		mActivity.startActivity(sendIntent);
	}
	
	/**
	 * Skips null streams and only logs close errors, so cleanup cannot throw past the original
	 * failure.
	 */
	private static void closeQuietly(java.io.Closeable c)
	{
		if(c == null)
		{
			return;
		}
		try
		{
			c.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
}
