/*
 * Static helpers for the notes app. They build the folder tree on external storage: the app root,
 * then travel, day and place folders, then media subfolders. They also convert and format [day,
 * zero-based month, year] date arrays and millisecond timestamps, and keep settings, blog
 * credentials and OAuth tokens in the default SharedPreferences. Other helpers copy files, read
 * and write EXIF data, decode down-sampled bitmaps and load banner and interstitial ads. The
 * folder getters call one another, so asking for a place's pictures folder runs mkdir on every
 * missing level from the app root down. Each preference setter pairs with a getter on the same key
 * that supplies a default when the key is absent. Three public static fields are the state shared
 * across callers.
 */
package smart.travel.notes.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dropbox.client2.session.AccessTokenPair;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import smart.travel.notes.model.Day;
import smart.travel.notes.model.GpsLocation;
import smart.travel.notes.model.WordpressAccount;
import smart.trial.activities.R;

import twitter4j.auth.AccessToken;

/**
 * Every method except isItalianLocale is static, so the class is used without an instance.
 */
public class Utils {

	/**
	 * Last known position, kept in a public static field so any component can read or replace it;
	 * no method in this class touches it.
	 */
	public static GpsLocation mLastGpsLocation;
	
	/**
	 * Current interstitial. The load listener reads this field rather than a captured reference,
	 * so it acts on whichever ad the most recent createInterstitial call created.
	 */
	public static InterstitialAd mInterstitial;
	
	/**
	 * Locale flag that getDaysArray passes to the date formatter to choose the Italian day-month
	 * order. It defaults to false, and no method here assigns it; isItalianLocale() computes its
	 * own answer and leaves this field unchanged.
	 */
	public static boolean mIsItalianLocale = false;
    
	/**
	 * Returns null without creating anything if the activity's layout has no adMobAnchor
	 * LinearLayout. Otherwise it adds a smart banner to that layout and starts an asynchronous
	 * load, so the returned view may still be empty when the caller gets it.
	 */
	public static AdView createAdView(Activity activity) {
		LinearLayout llAnchor = (LinearLayout) activity.findViewById(R.id.adMobAnchor);
		
		if(llAnchor == null)
			return null;
		
		AdView adView = new AdView(activity);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/BANNER_AD_UNIT_ID");
		
		llAnchor.addView(adView);
		
		// Create an ad request.
		AdRequest.Builder adReqBuilder = new AdRequest.Builder();
		AdRequest adRequest = adReqBuilder.build();

		// Start loading the ad in the background.
		adView.loadAd(adRequest);
			
		return adView;
	}
	
	/**
	 * Creates a new interstitial, stores it in mInterstitial and requests an ad. The listener
	 * shows the ad as soon as it loads, so calling this method alone puts a full-screen ad on
	 * screen once loading succeeds.
	 */
	public static void createInterstitial(final Activity activity) {
		mInterstitial = new InterstitialAd(activity);
		mInterstitial.setAdUnitId("ca-app-pub-0000000000000000/INTERSTITIAL_AD_UNIT_ID");
		
		AdRequest.Builder adReqBuilder = new AdRequest.Builder();
		AdRequest adRequest = adReqBuilder.build();

		// The listener is attached before loadAd is called so the load callback already has a
		// listener to reach.
		mInterstitial.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdLoaded() {
				Log.d("AdListener", "onAdLoaded()");
				
				// Checks the shared field again before showing, because the load succeeded on
				// whatever instance the field held when this ad was created.
				if(mInterstitial != null && mInterstitial.isLoaded())
					mInterstitial.show();
			}
		});
		
		mInterstitial.loadAd(adRequest);
	}
	
	/**
	 * Compares only the language code of the default locale, ignoring case, so any region variant
	 * of Italian such as it_CH also returns true.
	 */
	public boolean isItalianLocale() {
		String currentLanguage = Locale.getDefault().getLanguage();

		return currentLanguage.equalsIgnoreCase("it");
	}

	/**
	 * Root folder of all app data on external storage. mkdir runs only when the folder is missing,
	 * and the path is returned even if creation failed, so callers get a path, not a guarantee
	 * that the folder exists.
	 */
	public static String getAppDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "smart_travel_notes");

		if(!dir.exists()) 
			dir.mkdir();

		return dir.getPath();
	}

	/**
	 * Calls getAppDir first so the parent exists, because File.mkdir creates only the last level
	 * of a path.
	 */
	public static String getTempDir() {
		File dir = new File(getAppDir(), "temp");

		if(!dir.exists()) 
			dir.mkdir();

		return dir.getPath();
	}
	
	public static String getPOIDir() {
		File dir = new File(getAppDir(), "poi");

		if(!dir.exists()) 
			dir.mkdir();

		return dir.getPath();
	}

	/**
	 * The travel name goes through removeReservedChars, so names that differ only in reserved
	 * characters, for example "a/b" and "a-b", map to the same folder "a_b".
	 */
	public static String getTravelDir(String travelName) {
		File dir = new File(getAppDir(), removeReservedChars(travelName));

		if(!dir.exists()) 
			dir.mkdir();

		return dir.getPath();
	}
	
	public static String getExportDir() {
		File dir = new File(getAppDir(), "exported_travels");

		if(!dir.exists()) 
			dir.mkdir();

		return dir.getPath();
	}

	/**
	 * The folder is named day_month_year, with the zero-based month in date[1] written one-based:
	 * {10, 7, 2012} gives "10_8_2012". The travel name is sanitised here and again in
	 * getTravelDir; doing it twice gives the same result because '_' is not a reserved character.
	 */
	public static String getDayDir(String travelName, int[] date) {
		File dir = new File(getTravelDir(Utils.removeReservedChars(travelName)),
				Integer.toString(date[0]) + "_" + Integer.toString(date[1] + 1) + "_" + Integer.toString(date[2]));

		if(!dir.exists()) 
			dir.mkdir();

		return dir.getPath();
	}

	/**
	 * The place name is sanitised like the travel name, so a place called "Rome: centre" gets the
	 * folder "Rome_ centre" inside the day folder.
	 */
	public static String getPlaceDir(String travelName, int[] date, String placeName) {
		File dir = new File(Utils.getDayDir(removeReservedChars(travelName), date), removeReservedChars(placeName));

		if(!dir.exists()) 
			dir.mkdir();

		return dir.getPath();
	}

	/**
	 * Each media getter (pictures, video, audio) walks the whole chain from the app root down to
	 * the place folder, creating any missing level before adding its own subfolder.
	 */
	public static String getPhotoPlaceDir(String travelName, int[] date, String placeName) {
		File dir = new File(Utils.getPlaceDir(travelName, date, placeName), "pictures");

		if(!dir.exists()) 
			dir.mkdir();

		return dir.getPath();
	}

	public static String getVideoPlaceDir(String travelName, int[] date, String placeName) {
		File dir = new File(Utils.getPlaceDir(travelName, date, placeName), "video");

		if(!dir.exists()) 
			dir.mkdir();

		return dir.getPath();
	}
	
	public static String getAudioRecPlaceDir(String travelName, int[] date, String placeName) {
		File dir = new File(Utils.getPlaceDir(travelName, date, placeName), "audio");
		
		if(!dir.exists())
			dir.mkdir();
		
		return dir.getPath();
	}

	/**
	 * Deletes the children depth-first before the folder itself, because File.delete does not
	 * remove a non-empty directory. A plain file is simply deleted, and the result of delete is
	 * not checked.
	 */
	public static void deleteDirRecursively(File dir) {
		if(dir.isDirectory()) {
			File[] childrens = dir.listFiles();
			for(File file : childrens)
				deleteDirRecursively(file);
		}

		dir.delete();
	}
	
	/**
	 * Return a String based on input date day - month - year separated by " - ".
	 * @param date the date passed as an array
	 */
	public static String convertDateIntoDbString(int[] date) {
		// The month is written as stored, zero-based, unlike in the day folder name: {10, 7, 2012}
		// gives "10 - 7 - 2012", and convertDateToIntArray turns that back into the same array.
		return date[0] + " - " + date[1] + " - " + date[2];
	}

	/**
	 * Return an int array from input string
	 * @param date the date passed as a String
	 */
	public static int[] convertDateToIntArray(String date) {
		// Splits on the exact " - " separator that convertDateIntoDbString writes. A string with
		// fewer than two separators leaves token[2] out of bounds, and any non-numeric part throws
		// NumberFormatException.
		String[] token = date.split(" - ");

		int[] int_date = {
				Integer.valueOf(token[0]),
				Integer.valueOf(token[1]),
				Integer.valueOf(token[2])};

		return int_date;
	}

	/**
	* This method takes an input date and return the date as a formatted String.
	*/
	public static String getFormattedDate(int[] date, Context ctx, boolean isItStringLocale) {
		// date[1] indexes the months resource directly, so the zero-based month maps to entry 0
		// for the first month.
		String[] months = ctx.getResources().getStringArray(R.array.months);

		if(isItStringLocale)
			return date[0] + " " + months[date[1]] + " " + date[2]; // 10 Agosto 2012
		else
			return months[date[1]] + ", " + date[0] + " " + date[2]; // August, 10 2012
	}

	/**
	 * Return the date as a formatted Short String.
	 * @param date the input date
	 * @param isItStringLocale true if locale is italian, false otherwise
	 */
	public static String getFormattedShortDate(int[] date, Context ctx, boolean isItStringLocale) {
		// Uses the same two layouts as getFormattedDate, but with the short month names from
		// months_short.
		String[] months = ctx.getResources().getStringArray(R.array.months_short);

		if(isItStringLocale)
			return date[0] + " " + months[date[1]] + " " + date[2]; // 10 Ago 2012
		else
			return months[date[1]] + ", " + date[0] + " " + date[2]; // Aug, 10 2012
	}

	/**
	 * Return a String containing day of week, date.
	 * @param date the input date
	 * @param isItStringLocale true if locale is italian, false otherwise
	 */
	public static String getFormattedDateWidthDayWeek(int[] date, Context ctx, boolean isItStringLocale) {
		String dayWeekDate = "";
		
		// Calendar.set(year, month, day) takes a zero-based month, which matches date[1]. The
		// time-of-day fields keep the current time, which does not affect the weekday.
		Calendar cal = Calendar.getInstance();
		cal.set(date[2], date[1], date[0]);
		
		// The weekdays resource is read with Monday at index 0, while Calendar numbers SUNDAY as 1
		// and MONDAY as 2. The chain below maps between the two and puts Sunday at index 6.
		String[] dayWeek = ctx.getResources().getStringArray(R.array.weekdays);
		
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		
		if(dayOfWeek == Calendar.MONDAY)
			dayWeekDate = dayWeek[0] + ", ";
		else if(dayOfWeek == Calendar.TUESDAY)
			dayWeekDate = dayWeek[1] + ", ";
		else if(dayOfWeek == Calendar.WEDNESDAY)
			dayWeekDate = dayWeek[2] + ", ";
		else if(dayOfWeek == Calendar.THURSDAY)
			dayWeekDate = dayWeek[3] + ", ";
		else if(dayOfWeek == Calendar.FRIDAY)
			dayWeekDate = dayWeek[4] + ", ";
		else if(dayOfWeek == Calendar.SATURDAY)
			dayWeekDate = dayWeek[5] + ", ";
		else if(dayOfWeek == Calendar.SUNDAY)
			dayWeekDate = dayWeek[6] + ", ";
		
		dayWeekDate += getFormattedShortDate(date, ctx, isItStringLocale);
		
		return dayWeekDate;
	}

	/**
	 * Puts the month first unless the Italian flag is set, and uses the device time zone, so the
	 * same timestamp can fall on a different day on a device in another zone.
	 */
	public static String getFormattedDateFromTs(long timestamp, boolean isItStringLocale) {
		String format = "MM/dd/yyyy"; // date format: month/day/year
		if(isItStringLocale)
			format = "dd/MM/yyyy";
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
		df.setTimeZone(TimeZone.getDefault());
		String date = df.format(new Date(timestamp)).toString();

		return date;
	}

	/**
	 * Gives a 12-hour clock with an AM/PM marker by default, and a 24-hour clock with seconds for
	 * the Italian flag.
	 */
	public static String getFormattedHourFromTs(long timestamp, boolean isItStringLocale) {
		String format = "h:mm a"; // hour format: hour:minutes am/pm
		if(isItStringLocale)
			format = "HH:mm:ss";
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
		df.setTimeZone(TimeZone.getDefault());
		String hour = df.format(new Date(timestamp)).toString();

		return hour;
	}
	
	/**
	 * Formats in UTC instead of the device zone, so a value counted from zero comes out as plain
	 * elapsed time: 3,723,000 ms gives "01:02:03" in the 24-hour form, with no shift by the local
	 * offset.
	 */
	public static String getFormattedHourFromTsSpecial(long timestamp, boolean isItStringLocale) {
		String format = "h:mm a"; // hour format: hour:minutes am/pm
		if(isItStringLocale)
			format = "HH:mm:ss";
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		String hour = df.format(new Date(timestamp)).toString();

		return hour;
	}

	/**
	 * Uses only underscores as separators, with no slashes or colons, so the result can be part of
	 * a file name; the Italian flag swaps the day and month order.
	 */
	public static String getFormattedDateHourFromTs(long timestamp, boolean isItStringLocale) {
		String format = "MM_dd_yyyy_HH_mm_ss"; // date format: month_day_year_hour_minutes_seconds
		if(isItStringLocale)
			format = "dd_MM_yyyy_HH_mm_ss";
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
		df.setTimeZone(TimeZone.getDefault());
		String date = df.format(new Date(timestamp)).toString();

		return date;
	}

	/**
	 * Same day and month order rule as getFormattedDateFromTs, with a 24-hour time appended in
	 * every case.
	 */
	public static String getFormattedDateHourFromTsToUser(long timestamp, boolean isItStringLocale) {
		String format = "MM/dd/yyyy HH:mm:ss"; // date format: month/day/year HH:mm:ss
		if(isItStringLocale)
			format = "dd/MM/yyyy HH:mm:ss";
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
		df.setTimeZone(TimeZone.getDefault());
		String date = df.format(new Date(timestamp)).toString();

		return date;
	}

	/**
	 * Renders in UTC, and milliseconds are always written as ".000", e.g.
	 * "2012-08-10T14:05:09.000Z".
	 */
	public static String getKmlTimestamp(long timestamp) {
		// The trailing Z is only correct because the formatter is switched to UTC on the next
		// lines; without setTimeZone, local time would be labelled as UTC.
		String format = "yyyy-MM-dd'T'HH:mm:ss"; // date format: year-month-dayThour:minutes:seconds
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date = df.format(new Date(timestamp)).toString();
		date += ".000Z"; // concat z string
		return date;
	}

	/**
	 * Produces the same [day, zero-based month, year] layout used by Day.mDate, getDayDir and
	 * isToday, computed in the device time zone.
	 */
	public static int[] getDateArrayFromTimestamp(long timeindex) {
		Calendar imageCal = Calendar.getInstance();
		imageCal.setTimeInMillis(timeindex);

		int[] date = {
				imageCal.get(Calendar.DATE),
				imageCal.get(Calendar.MONTH),
				imageCal.get(Calendar.YEAR)};

		return date;
	}
	
	/**
	 * Returns true if any network whose type name is WIFI or MOBILE is connected. Connected
	 * networks of any other type name do not count.
	 */
	public static boolean haveNetworkConnection(Context ctx) {
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                haveConnectedMobile = true;
	    }
	    
	    return haveConnectedWifi || haveConnectedMobile;
	}
	
	/**
	 * Remove some illegal chars from input string.
	 * @param string is the input string
	 */
	public static String removeReservedChars(String string) {
		// String.replace matches literally, not as a regex, so the backslash and '*' need no
		// escaping. Each listed character becomes '_', so "a/b:c" becomes "a_b_c".
		String[] reservedChars = { "|", "\\", "?", "*", "<", "\"", ":", ">", "'", "-", "/" };
		
		for (int i = 0; i < reservedChars.length; i++) {
			string = string.replace(reservedChars[i], "_");
		}

		return string;
	}
	
	/**
	 * Return the number of days between the two dates.
	 * @param startDate, the start date
	 * @param endDate, the end date
	 */
	public static int daysBetween(Calendar startDate, Calendar endDate) {
		// Counts by adding one day at a time to a clone until it reaches the end's calendar date,
		// so the cost grows with the distance. The clone keeps the caller's startDate unchanged.
		// The time of day does not count once the clone reaches the end date. The result is 0 when
		// the end falls on the same day as the start or before it.
		int daysBetween = 0;

		Calendar dateStart = (Calendar) startDate.clone();

		while(dateStart.before(endDate) && !equalTwoCalendars(dateStart, endDate)) {
			dateStart.add(Calendar.DATE, 1);
			daysBetween++;
		}

		return daysBetween;
	}
	
	/**
	 * Compare two calendars. 
	 * @param firstDate, the first date 
	 * @param lastDate, the last date
	 */
	public static boolean equalTwoCalendars(Calendar firstDate, Calendar lastDate) {
		
		// Compares only the year, month and day-of-month fields, each read in its own calendar's
		// zone; hours and minutes are ignored.
		if(firstDate.get(Calendar.YEAR) == lastDate.get(Calendar.YEAR) &&
			firstDate.get(Calendar.MONTH) == lastDate.get(Calendar.MONTH) &&
				firstDate.get(Calendar.DATE) == lastDate.get(Calendar.DATE))
			return true;
		else
			return false;
	}
	
	/**
	 * Return true is input date is today.
	 * @param date the date to check
	 */
	public static boolean isToday(int[] date) {
		// Both calendars start from the current instant, so only the three fields set below can
		// differ. Calendar.set recomputes lazily, so the order of the three calls does not matter.
		Calendar todayCal = Calendar.getInstance();
		Calendar dateCal = Calendar.getInstance();
		
		dateCal.set(Calendar.DATE, date[0]);
		dateCal.set(Calendar.MONTH, date[1]);
		dateCal.set(Calendar.YEAR, date[2]);
		
		return equalTwoCalendars(todayCal, dateCal);
	}
	
	/**
	 * Check if some app exists for a specific intent
	 * @param context, the app context
	 * @param action, the intent action 
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		// MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, which
		// are the ones startActivity can launch for an implicit intent built from this action
		// alone.
		boolean found = false;
		
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		 
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		 
		if (list.size() > 0)
			found = true;
		
		Log.d("Utils", "isIntentAvailable()--> check for intent: " + action + " availability: " + found);
		
		return found;
	}
	
	/**
	 * Check if some app exists
	 * @param ctx, the app context
	 * @param uri, the package name of the app to check
	 */
	public static boolean isAppInstalled(Context ctx, String uri) {
		// An installed app is detected by getPackageInfo succeeding; NameNotFoundException means
		// no package has that name. The returned info is discarded, so the GET_ACTIVITIES flag
		// only changes what is fetched.
		PackageManager pm = ctx.getPackageManager();
		boolean isAppInstalled = false;
		
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES); 
			isAppInstalled = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			isAppInstalled = false;
		}
		
		return isAppInstalled;
	}
	
	/**
	 * Streams the file in 1024-byte chunks. The nested try/finally closes the output before the
	 * input, and closes each one even if a read or write throws. FileOutputStream creates or
	 * truncates the destination. IOException reaches the caller, while IllegalArgumentException is
	 * only printed.
	 */
	public static void copyFile(String srcPath, String destPath) throws IOException {
		try {
			File src = new File(srcPath);
			File dest = new File(destPath);
			
			Log.d("Utils", "copyFile()--> src file: " + src.getAbsolutePath() + " dest file: " + dest.getAbsolutePath());
		    
			InputStream in = new FileInputStream(src);
		    try {
		    OutputStream out = new FileOutputStream(dest);
		    try {
	
		    // Transfer bytes from in to out
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
		    }
		    finally {
		        out.close();
		    }
		    }
		    finally {
		        in.close();
		    }
		}
		catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies through FileChannels with a single transferFrom call sized to the whole source.
	 * Opening a FileOutputStream on an existing destination truncates it, so no trailing bytes
	 * from an older, longer file remain.
	 */
	public static void copyFileFast(File sourceFile, File destFile) throws IOException {
	    if(!destFile.exists())
	        destFile.createNewFile();

	    FileChannel source = null;
	    FileChannel destination = null;

	    try {
	        source = new FileInputStream(sourceFile).getChannel();
	        destination = new FileOutputStream(destFile).getChannel();
	        destination.transferFrom(source, 0, source.size());
	        
	        Log.d("Utils", "copyFileFast()--> source: " + sourceFile.getAbsolutePath() + " dest: " + destFile.getAbsolutePath());
	    }
	    finally {
	        if(source != null)
	            source.close();
	        if(destination != null)
	            destination.close();
	    }
	}
	
	/**
	 * Builds a multi-line text with one "Label: value" line per tag and a blank line between
	 * groups. A tag missing from the file shows an empty value, through getExifTag, rather than
	 * "null".
	 */
	public static String readExifData(String filepath) throws IOException {
		ExifInterface exif = new ExifInterface(filepath);

		String ext = "Date & Time: " + getExifTag(exif, ExifInterface.TAG_DATETIME) + "\n\n";
		ext +=  "Flash: " + getExifTag(exif, ExifInterface.TAG_FLASH) + "\n";
		ext +=  "Focal Length: " + getExifTag(exif, ExifInterface.TAG_FOCAL_LENGTH) + "\n\n";
		ext +=  "GPS Datestamp: " + getExifTag(exif,ExifInterface.TAG_GPS_DATESTAMP) + "\n";
		ext +=  "GPS Latitude: " + getExifTag(exif,ExifInterface.TAG_GPS_LATITUDE) + "\n";
		ext +=  "GPS Latitude Ref: " + getExifTag(exif,ExifInterface.TAG_GPS_LATITUDE_REF) + "\n";
		ext +=  "GPS Longitude: " + getExifTag(exif,ExifInterface.TAG_GPS_LONGITUDE) + "\n";
		ext +=  "GPS Longitude Ref: " + getExifTag(exif,ExifInterface.TAG_GPS_LONGITUDE_REF) + "\n";
		ext +=  "GPS Processing Method: " + getExifTag(exif,ExifInterface.TAG_GPS_PROCESSING_METHOD) + "\n";
		ext +=  "GPS Timestamp: " + getExifTag(exif,ExifInterface.TAG_GPS_TIMESTAMP) + "\n\n";
		ext +=  "Image Length: " + getExifTag(exif,ExifInterface.TAG_IMAGE_LENGTH) + "\n";
		ext +=  "Image Width: " + getExifTag(exif,ExifInterface.TAG_IMAGE_WIDTH) + "\n\n";
		ext +=  "Camera Make: " + getExifTag(exif,ExifInterface.TAG_MAKE) + "\n";
		ext +=  "Camera Model: " + getExifTag(exif,ExifInterface.TAG_MODEL) + "\n";
		ext +=  "Camera Orientation: " + getExifTag(exif,ExifInterface.TAG_ORIENTATION) + "\n";
		ext +=  "Camera White Balance: " + getExifTag(exif,ExifInterface.TAG_WHITE_BALANCE) + "\n";

		return ext;
	}
	
	private static String getExifTag(ExifInterface exif, String tag) {
		String attribute = exif.getAttribute(tag);
		
		return (null != attribute ? attribute : "");
	}
	
	/**
	 * Writes the position as three rationals: degrees, minutes, and seconds in thousandths. For
	 * latitude 12.3456: degrees 12, minutes floor(0.3456*60)=20, seconds (0.3456-20/60)*3600000,
	 * about 44160, meaning 44.16 seconds. num3 is a double, so its numerator is written with a
	 * decimal point.
	 */
	public static void saveExifData(String filepath, double latitude, double longitude) throws IOException {
		ExifInterface exif = new ExifInterface(filepath);
	    
	    // Only latitude is tested here. A latitude of exactly 0 skips every GPS tag even when
	    // longitude is non-zero, and saveAttributes still rewrites the file.
	    if(latitude != 0) {
	    	// EXIF stores degrees/minutes/seconds as positive values, the sign goes in the ref tags
	    	double absLat = Math.abs(latitude);
	    	double absLon = Math.abs(longitude);
	    	
		    int num1Lat = (int)Math.floor(absLat);
		    int num2Lat = (int)Math.floor((absLat - num1Lat) * 60);
		    double num3Lat = (absLat - ((double)num1Lat+((double)num2Lat/60))) * 3600000;
		    
		    int num1Lon = (int)Math.floor(absLon);
		    int num2Lon = (int)Math.floor((absLon - num1Lon) * 60);
		    double num3Lon = (absLon - ((double)num1Lon+((double)num2Lon/60))) * 3600000;
		    
		    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, num1Lat+"/1,"+num2Lat+"/1,"+num3Lat+"/1000");
		    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, num1Lon+"/1,"+num2Lon+"/1,"+num3Lon+"/1000");
		    
		    // The sign is carried by the ref tags. Any latitude that is not positive becomes "S",
		    // and a longitude of exactly 0 is written as "W".
		    if(latitude > 0)
		    	exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		    else
		    	exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
	
		    if (longitude > 0)
		    	exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		    else
		    	exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
	    }

	    exif.saveAttributes();
	}
	
	 /**
	  * Returns the smaller of the two rounded ratios. For a 4000x3000 image and a 1000x1000
	  * request, the width ratio is 4 and the height ratio 3, so 3 is used. Because the ratios are
	  * rounded, a 1400-pixel edge against a 1000 request gives 1, which means no reduction.
	  */
	 private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    if(height > reqHeight || width > reqWidth) {
	        // Calculate ratios of height and width to requested height and width
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);
	
	        // Choose the smallest ratio as inSampleSize value, this will guarantee
	        // a final image with both dimensions larger than or equal to the
	        // requested height and width.
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
	    
	    Log.d("Utils", "calculateInSampleSize()--> inSampleSize: " + inSampleSize);
	
	    return inSampleSize;
	}
	
	/**
	 * Decodes in two passes. The first pass, with inJustDecodeBounds set, only fills outWidth and
	 * outHeight and allocates no pixels; the second decodes with the computed sample size. On
	 * OutOfMemoryError it retries once with double the sample size, and a second failure
	 * propagates. The result is null if the file cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
		Bitmap mBitmap = null;
		
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, options);
	
	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	    Log.d("Utils", "decodeSampledBitmapFromPath()--> image path: " + path);
	    Log.d("Utils", "decodeSampledBitmapFromPath()--> inSampleSize: " + options.inSampleSize + 
	    		" required dimensions: " + reqWidth + " x " + reqHeight);
	
	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    
	    try {
	    	mBitmap = BitmapFactory.decodeFile(path, options);
	    }
	    catch (OutOfMemoryError e) {
	    	options.inSampleSize *= 2;
	    	Log.d("Utils", "decodeSampledBitmapFromPath()-->  effettuo il resampling con inSampleSize = " + options.inSampleSize);
	    	mBitmap = BitmapFactory.decodeFile(path, options);
	    }
	    	
	    return mBitmap;
	}
	
	/**
	 * Same two-pass decode and single retry as decodeSampledBitmapFromPath, reading from a
	 * resource id instead of a file path.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resourceId, int reqWidth, int reqHeight) {
		Bitmap mBitmap = null;
		
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(res, resourceId, options);
	
	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	    Log.d("Utils", "decodeSampledBitmapFromResource()--> inSampleSize: " + options.inSampleSize + 
	    		" required dimensions: " + reqWidth + " x " + reqHeight);
	
	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    
	    try {
	    	mBitmap = BitmapFactory.decodeResource(res, resourceId, options);
	    }
	    catch (OutOfMemoryError e) {
	    	options.inSampleSize *= 2;
	    	Log.d("Utils", "decodeSampledBitmapFromResource()-->  effettuo il resampling con inSampleSize = " + options.inSampleSize);
	    	mBitmap = BitmapFactory.decodeResource(res, resourceId, options);
	    }
	    	
	    return mBitmap;
	}
	
	/**
	 * Stores the three values as plain strings in the default preferences. commit writes
	 * synchronously, so a getWordpressAccount call right after this one sees the new values.
	 */
	public static void setWordpressAccount(Context ctx, String username, String pwd, String blogUrl) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = preferences.edit();
		 
		editor.putString("smart.travel.notes.wordpressUsername", username);
		editor.putString("smart.travel.notes.wordpressPassword", pwd);
		editor.putString("smart.travel.notes.wordpressBlogUrl", blogUrl);
		 
		editor.commit(); // commit changes
	}
	
	/**
	 * Returns null unless all three keys are present, so a partly saved account counts as no
	 * account.
	 */
	public static WordpressAccount getWordpressAccount(Context ctx) {
		WordpressAccount account = null;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		String username = preferences.getString("smart.travel.notes.wordpressUsername", null);
		String pwd = preferences.getString("smart.travel.notes.wordpressPassword", null);
		String blogUrl = preferences.getString("smart.travel.notes.wordpressBlogUrl", null);
		
		if((null != username) && (null != pwd) && (null != blogUrl)) {
			account = new WordpressAccount(username, pwd, blogUrl);
		}
		
		return account;
	}
	
	public static void setTakeBtnAction(Context ctx, int action) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = preferences.edit();
		 
		editor.putInt("smart.travel.notes.takeBtnAction", action);
		 
		editor.commit(); // commit changes
	}
	
	/**
	 * When nothing has been saved, returns Constants.TAKE_BTN_PHOTO.
	 */
	public static int getTakeBtnAction(Context ctx) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		return preferences.getInt("smart.travel.notes.takeBtnAction", Constants.TAKE_BTN_PHOTO);
	}
	
	/**
	 * Int setting keyed by name; the search radius defaults to 1, while every other index getter
	 * in this class defaults to 0.
	 */
	public static int getSearchRadiusIndex(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getInt("smart.travel.notes.searchRadiusIndex", 1);
	}

	public static void setSearchRadiusIndex(Context ctx, int index) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
			
		editor.putInt("smart.travel.notes.searchRadiusIndex", index);
			
		editor.commit();
	}
	
	public static int getSearchResultsIndex(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getInt("smart.travel.notes.searchResultsIndex", 0);
	}

	public static void setSearchResultsIndex(Context ctx, int index) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
			
		editor.putInt("smart.travel.notes.searchResultsIndex", index);
			
		editor.commit();
	}
	
	public static int getProximityAlertIndex(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getInt("smart.travel.notes.proximityAlertIndex", 0);
	}

	public static void setProximityAlertIndex(Context ctx, int index) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
			
		editor.putInt("smart.travel.notes.proximityAlertIndex", index);
			
		editor.commit();
	}
	
	public static int getProximityAlertCoordProviderIndex(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getInt("smart.travel.notes.proximityAlertCoordProviderIndex", 0);
	}

	public static void setProximityAlertCoordProviderIndex(Context ctx, int index) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
			
		editor.putInt("smart.travel.notes.proximityAlertCoordProviderIndex", index);
			
		editor.commit();
	}
	
	public static int getProximityAlertNotificationModeIndex(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getInt("smart.travel.notes.proximityAlertNotificationModeIndex", 0);
	}

	public static void setProximityAlertNotificationModeIndex(Context ctx, int index) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
			
		editor.putInt("smart.travel.notes.proximityAlertNotificationModeIndex", index);
			
		editor.commit();
	}
	
	public static int getPlaceCoordsProviderIndex(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getInt("smart.travel.notes.placeCoordsProviderIndex", 0);
	}

	public static void setPlaceCoordsProviderIndex(Context ctx, int index) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
			
		editor.putInt("smart.travel.notes.placeCoordsProviderIndex", index);
			
		editor.commit();
	}
	
	public static int getGpsRecFreqIndex(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getInt("smart.travel.notes.gpsRecFreqIndex", 0);
	}

	public static void setGpsRecFreqIndex(Context ctx, int index) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
			
		editor.putInt("smart.travel.notes.gpsRecFreqIndex", index);
			
		editor.commit();
	}
	
	public static int getMilestoneDistIndex(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getInt("smart.travel.notes.milestoneDistIndex", 0);
	}

	public static void setMilestoneDistIndex(Context ctx, int index) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
			
		editor.putInt("smart.travel.notes.milestoneDistIndex", index);
			
		editor.commit();
	}
	
	/**
	 * Persisted int counter; reading it, changing it and saving it back is left to the caller.
	 */
	public static int getInterstitialCounter1(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getInt("smart.travel.notes.interCounter1", 0);
	}

	public static void setInterstitialCounter1(Context ctx, int index) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
			
		editor.putInt("smart.travel.notes.interCounter1", index);
			
		editor.commit();
	}
	
	/**
	 * Saves the token pair from the first OAuth step. The access step stores its secret under a
	 * different key, so the two steps never overwrite each other.
	 */
	public static void saveFlickrOAuthRequestToken(Context ctx, String token, String tokenSecret) {
		Log.d("Utils", "saveFlickrOAuthRequestToken()--> reqToken: " + token);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("smart.travel.notes.FlickrOAuthReqToken", token);
		editor.putString("smart.travel.notes.FlickrOAuthTokenSecret", tokenSecret);
		
		editor.commit();
	}
	
	/**
	 * Returns "" rather than null when no request secret has been saved.
	 */
	public static String getFlickrRequestTokenSecret(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getString("smart.travel.notes.FlickrOAuthTokenSecret", "");
	}
	
	public static void saveFlickrOAuthAccessToken(Context ctx, String username, String userId,
													String token, String tokenSecret) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("smart.travel.notes.FlickrOAuthAccessUsername", username);
		editor.putString("smart.travel.notes.FlickrOAuthAccessId", userId);
		editor.putString("smart.travel.notes.FlickrOAuthAccessToken", token);
		// The key is spelled "Acceess", and the getter and the remover use the same spelling;
		// changing it in only one place would leave stored tokens unreachable.
		editor.putString("smart.travel.notes.FlickrOAuthAcceessTokenSecret", tokenSecret);
		
		editor.commit();
	}
	
	/**
	 * Returns null only when both the token and the secret are empty or absent; if just one is
	 * stored, the result carries an empty value for the other. A User is attached only when a user
	 * id was saved.
	 */
	public static OAuth getFlickrOAuthAccessToken(Context ctx) {
		OAuth oauth = new OAuth();
		OAuthToken oauthAccessToken = new OAuthToken();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		String token = settings.getString("smart.travel.notes.FlickrOAuthAccessToken", "");
	    String tokenSecret = settings.getString("smart.travel.notes.FlickrOAuthAcceessTokenSecret", "");
		if (token.equals("") && tokenSecret.equals("")) {
			oauth = null;
		}
		else {
			String username = settings.getString("smart.travel.notes.FlickrOAuthAccessUsername", "");
			String userId = settings.getString("smart.travel.notes.FlickrOAuthAccessId", "");

			if (!userId.equals("")) {
				User user = new User();
				user.setUsername(username);
				user.setId(userId);
				oauth.setUser(user);
			}

			oauthAccessToken.setOauthToken(token);
			oauthAccessToken.setOauthTokenSecret(tokenSecret);
			oauth.setToken(oauthAccessToken);
		}
		
		return oauth;
	}
	
	/**
	 * Removes all four access keys written by saveFlickrOAuthAccessToken, so
	 * getFlickrOAuthAccessToken returns null afterwards.
	 */
	public static void removeFlickrOAuthAccessToken(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.remove("smart.travel.notes.FlickrOAuthAccessToken");
		editor.remove("smart.travel.notes.FlickrOAuthAcceessTokenSecret");
		editor.remove("smart.travel.notes.FlickrOAuthAccessUsername");
		editor.remove("smart.travel.notes.FlickrOAuthAccessId");
		
		editor.commit();
	}
	
	/**
	 * Mirrors the Flickr request-token step, with separate keys, so the two services do not
	 * overwrite each other's tokens.
	 */
	public static void saveTwitterOAuthRequestToken(Context ctx, String reqToken, String reqTokenSecret) {
		Log.d("Utils", "saveTwitterOAuthRequestToken()--> reqToken: " + reqToken);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("smart.travel.notes.TwitterOAuthReqToken", reqToken);
		editor.putString("smart.travel.notes.TwitterOAuthTokenSecret", reqTokenSecret);
		
		editor.commit();
	}
	
	public static String getTwitterRequestTokenSecret(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getString("smart.travel.notes.TwitterOAuthTokenSecret", "");
	}
	
	public static void saveTwitterOAuthAccessToken(Context ctx, String accessToken, String accessTokenSecret) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("smart.travel.notes.TwitterOAuthAccessToken", accessToken);
		editor.putString("smart.travel.notes.TwitterOAuthAcceessTokenSecret", accessTokenSecret);

		editor.commit();
	}
	
	public static void removeTwitterOAuthAccessToken(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		editor.remove("smart.travel.notes.TwitterOAuthAccessToken");
		editor.remove("smart.travel.notes.TwitterOAuthAcceessTokenSecret");

		editor.commit();
	}
	
	/**
	 * Returns "" rather than null when no access token has been saved.
	 */
	public static String getTwitterOAuthAccessTokenString(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getString("smart.travel.notes.TwitterOAuthAccessToken", "");
	}
	
	public static String getTwitterOAuthAccessTokenSecretString(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getString("smart.travel.notes.TwitterOAuthAcceessTokenSecret", "");
	}
	
	/**
	 * Reads the key "oauth_verifier" without the smart.travel.notes prefix used by every other key
	 * here; returns "" when it is absent.
	 */
	public static String getTwitterOAuthVerifier(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getString("oauth_verifier", "");
	}
	
	/**
	 * Same rule as the Flickr getter: null only when both the token and the secret are empty.
	 */
	public static AccessToken getTwitterOAuthAccessToken(Context ctx) {
		AccessToken at = null;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		String token = settings.getString("smart.travel.notes.TwitterOAuthAccessToken", "");
		String tokenSecret = settings.getString("smart.travel.notes.TwitterOAuthAcceessTokenSecret", "");
		if (token.equals("") && tokenSecret.equals("")) {
			at = null;
		}
		else {
			at = new AccessToken(token, tokenSecret);
		}
		return at;
	}
	
	public static void saveDropBoxAccessTokenPair(Context ctx, String key, String secret) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("smart.travel.notes.DropBoxOauthAccessTokenKey", key);
		editor.putString("smart.travel.notes.DropBoxOauthAccessTokenSecret", secret);
		
		editor.commit();
	}
	
	/**
	 * Unlike the Twitter and Flickr getters, this one needs both the key and the secret to be
	 * non-empty; if either is empty, it returns null.
	 */
	public static AccessTokenPair getDropBoxOAuthAccessToken(Context ctx) {
		AccessTokenPair atp = null;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		String tokenKey = settings.getString("smart.travel.notes.DropBoxOauthAccessTokenKey", "");
		String tokenSecret = settings.getString("smart.travel.notes.DropBoxOauthAccessTokenSecret", "");
		if (!tokenKey.equals("") && !tokenSecret.equals("")) {
			atp = new AccessTokenPair(tokenKey, tokenSecret);
		}

		return atp;
	}
	
	/**
	 * FEATURE_CAMERA refers to the back-facing camera, so a device with only a front camera
	 * returns false here.
	 */
	public static boolean hasRearCamera(Context ctx) {
		 return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	public static boolean hasFrontCamera(Context ctx) {
		return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}
	
	/**
	 * Reverse-geocodes on a new background thread so the network lookup does not block the caller.
	 * Nothing is returned to the caller; the outcome only reaches the log. When geocoder is null,
	 * no thread is started.
	 */
	public static void getAddressFromLocation(final Geocoder geocoder, final Location location, final Context context) { 	
		if(geocoder != null) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					Address address = null;
					try {
						// Asks for at most one matching address.
						List<Address> list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
						if ((null != list) && (list.size() > 0)) {
							address = (Address)list.get(0);

							String result = address.getAddressLine(0) + ", " + address.getLocality();
								
							Log.d("Utils", "getAddressFromLocation()--> result: " + result);
						}
					} 
					catch (IOException e) {
						Log.d("Utils", "getAddressFromLocation()--> Impossible to connect to Geocoder", e);
					}
					catch(IllegalArgumentException e) {
						e.printStackTrace();
					}
					finally {
						// Runs in finally, but address is only set once the lookup returned a
						// result, so a failed lookup skips this block. Address lines are written
						// up to getMaxAddressLineIndex, which is -1 when there are none. Locality,
						// postal code and country follow, and a null field appears as "null".
						if(address != null) {
							StringBuilder sb = new StringBuilder();
							try {
								for(int i = 0; i <= address.getMaxAddressLineIndex(); i++)
									sb.append(address.getAddressLine(i)).append("\n");
							}
							catch(IllegalArgumentException e) {
								e.printStackTrace();
							}
							
							sb.append(address.getLocality()).append("\n");
							sb.append(address.getPostalCode()).append("\n");
							sb.append(address.getCountryName());

							Log.d("GpsTrackingService", "getAddressFromLocation()--> " + sb.toString());
						}
					}
				}
			};
			
			thread.start();
		}
    }
	
	public static void setMapType(int mapType, Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		 
		editor.putInt("smart.travel.notes.mapType", mapType); // map type
		editor.commit(); // commit changes
	}
	
	/**
	 * When no map type has been saved, returns Constants.MAP_TYPE_NORMAL.
	 */
	public static int getMapType(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getInt("smart.travel.notes.mapType", Constants.MAP_TYPE_NORMAL);
	}
	
    /**
     * Returns true only for MEDIA_MOUNTED, so storage mounted read-only counts as not mounted.
     */
    public static boolean isSdCardMounted() {
		String status = Environment.getExternalStorageState();
		if (status.equals(android.os.Environment.MEDIA_MOUNTED))
		    return true;
		return false;
	}
    
    /**
     * Maps screen density to an icon size: ldpi and mdpi give 36, hdpi 48, xhdpi 72, xxhdpi 96 and
     * xxxhdpi 144. Any other density, such as tvdpi, falls back to 48 through the -1 sentinel.
     */
    public static int getIconSize(Activity activity) {
    	int iconSize = -1;
    	
    	DisplayMetrics metrics = new DisplayMetrics();
    	activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	
    	switch(metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			Log.d("Utils", "getIconSize()--> DENSITY_LOW");
			iconSize = 36;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			Log.d("Utils", "getIconSize()--> DENSITY_MEDIUM");
			iconSize = 36;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			Log.d("Utils", "getIconSize()--> DENSITY_HIGH");
			iconSize = 48;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			Log.d("Utils", "getIconSize()--> DENSITY_XHIGH");
			iconSize = 72;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			Log.d("Utils", "getIconSize()--> DENSITY_XXHIGH");
			iconSize = 96;
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			Log.d("Utils", "getIconSize()--> DENSITY_XXXHIGH");
			iconSize = 144;
			break;
		}
    	
    	if(iconSize == -1)
    		iconSize = 48; // hdpi is the default
    	
    	return iconSize;
    }
    
    /**
     * Shows hours only when they are non-zero: 125 gives "02:05" and 3725 gives "01:02:05". Hours
     * are not capped at 24, so 90000 gives "25:00:00".
     */
    public static String fromSecondsToTime(int sec) {
    	String number, hourStr, minStr, secStr;

		int seconds = sec % 60;
		int minutes = sec / 60;

		int hour = minutes / 60;
		minutes = minutes % 60;

		/* Seconds */
		if (seconds < 10) 
			secStr = "0" + seconds;
		else
			secStr = "" + seconds;

		/* Minutes */
		if (minutes < 10) 
			minStr = "0" + minutes;
		else
			minStr = "" + minutes;

		/* Hour */
		if (hour < 10)
			hourStr = "0" + hour;
		else
			hourStr = "" + hour;

		if (hour == 0)
			number = minStr + ":" + secStr;
		else
			number = hourStr + ":" + minStr + ":" + secStr;

		return number;
	}
    
	/**
	 * Convert string in md5 string.
	*/
	public static final String md5(final String s) {
		// Hashes the string's bytes in the platform default charset. Each byte is masked with 0xFF
		// so a negative byte such as -1 becomes "ff" rather than "ffffffff", and a single digit is
		// left-padded, for example "a" to "0a", giving 32 lowercase hex characters. Returns "" if
		// MD5 is not available.
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * When cleanBackStack is set, only the most recent back-stack entry is popped. popBackStack is
	 * asynchronous and is queued ahead of this transaction's commit, so the pop runs first.
	 */
	@SuppressLint("NewApi")
	public static void showFragment(FragmentManager fm, Fragment fragmentIstance, 
			String tagFragment, boolean cleanBackStack) {
		FragmentTransaction ft = fm.beginTransaction();
		
		if(cleanBackStack && fm.getBackStackEntryCount() > 0) 
			fm.popBackStack();
		
		// Only setCustomAnimations is guarded by the version check; the replace, addToBackStack
		// and commit below run on every version, whatever their indentation suggests.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			ft.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out, 
									R.animator.card_flip_left_in, R.animator.card_flip_left_out);
			
			ft.replace(R.id.fragmentAnchor, fragmentIstance, tagFragment);
			// Adding the transaction to the back stack lets Back undo the replacement, and that
			// entry is the one a later cleanBackStack call pops.
			ft.addToBackStack(null);
			ft.commit();
	}
	
	/**
	 * Returns the position of the first Day whose mDate equals today's [day, zero-based month,
	 * year]. When nothing matches, including for an empty list, it returns 0, the same as a match
	 * at the first position.
	 */
	public static int getTodayIndex(List<Day> days) {
		int todayIndex = 0;
		
		Calendar c = Calendar.getInstance(Locale.getDefault());
		int[] today = {(int) c.get(Calendar.DATE), (int) c.get(Calendar.MONTH),
										(int) c.get(Calendar.YEAR)};

		for (int i = 0; i < days.size(); i++) {
			int[] date = days.get(i).mDate;

			if ((today[0] == date[0]) &&
					(today[1] == date[1]) && (today[2] == date[2])) {
				todayIndex = i;
				break;
			}
		}
		
		Log.d("Utils", "getTodayIndex()--> day index: " + todayIndex);
		
		return todayIndex;
	}
	
    /**
     * Returns one label per day plus a final "all days" entry, so the array is one longer than the
     * list and index days.size() stands for all days. An empty list gives a one-element array. The
     * entry for today gets the today label appended in parentheses.
     */
    public static String[] getDaysArray(Activity activity, List<Day> days) {
    	String[] daysArray = new String[days.size() + 1];
    	
    	for(int i = 0; i < days.size(); i++) {
    		daysArray[i] = Utils.getFormattedShortDate(days.get(i).mDate, activity, 
					mIsItalianLocale);
    		
    		if(Utils.isToday(days.get(i).mDate))
    			daysArray[i] = daysArray[i] + " (" + activity.getResources().getString(R.string.today_label) + ")";
    	}
    	
    	daysArray[daysArray.length - 1] = activity.getResources().getString(R.string.all_days_label);
    	
    	return daysArray;
    }
    
    /**
     * Builds a generic ACTION_GET_CONTENT picker for the MIME type. If an activity resolves the
     * file-manager PICK_DATA action, the chooser is built around that action, with the generic
     * picker added as an extra choice. The pick comes back through the activity's onActivityResult
     * with request code 213, which the caller has to match.
     */
    public static void openFile(Activity activity, String minmeType) {
    	
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
        intent.setType(minmeType); 
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        
        Intent sIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        sIntent.putExtra("CONTENT_TYPE", minmeType);
        sIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        Intent chooserIntent;
        if (activity.getPackageManager().resolveActivity(sIntent, 0) != null) {
            chooserIntent = Intent.createChooser(sIntent, activity.getResources().getString(R.string.open_file_label));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intent });
        } 
        else 
        	chooserIntent = Intent.createChooser(intent, activity.getResources().getString(R.string.open_file_label));

        try {
            activity.startActivityForResult(chooserIntent, 213);
        } 
        catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Extracts a content://media Uri embedded in the path of the given Uri.
     * 
     * @param uri the Uri to handle
     * @return the extracted Uri, or the input Uri if its path has no "content"
     */
    public static Uri handleImageUri(Uri uri) {
    	Uri processedUri = uri;
    	
    	Pattern REAL_PATH = Pattern.compile("(content://media/.*\\d)");
    	
        if(uri.getPath().contains("content")) {
        	Matcher matcher = REAL_PATH.matcher(uri.getPath());
        	if (matcher.find())
               processedUri = Uri.parse(matcher.group(1));
            else 
            	throw new IllegalArgumentException("Cannot handle this URI");
        }
        
        return processedUri;
    }

	/**
	 * Decodes a raw resource into a bitmap and closes its stream.
	 */
	public static Bitmap decodeRawResource(Resources res, int resId) {
		InputStream is = res.openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
