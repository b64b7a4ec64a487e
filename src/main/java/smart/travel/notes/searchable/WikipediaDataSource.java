/*
 * Looks up Wikipedia articles near a position through the GeoNames findNearbyWikipediaJSON service
 * and reports them to a WikiProgressListener. The constructor maps the saved radius and
 * result-count settings to values. downloadDataFromWikipedia builds the query URL and runs a
 * DownloadWikiDataTask. In the background the task calls getMarkersFromUrl, which opens the
 * stream, reads it to text, parses the JSON root and turns each entry into a WikiMarker. Failures
 * to open or parse the response surface as NullPointerException, which the task catches and
 * reports as onError on the UI thread.
 */
package smart.travel.notes.searchable;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smart.travel.notes.utils.Utils;

public class WikipediaDataSource {

	//	Constants
	private final int MAX = 1000;
	private final String BASE_URL = "http://api.geonames.org/findNearbyWikipediaJSON";
	
	//	Constants for WIKI HTTP GET REQUEST
	private static final int READ_TIMEOUT = 10000;
	private static final int CONNECT_TIMEOUT = 10000;

	//	Member variables 
	private boolean mIsItalianLocale;
	private WikiProgressListener mProgressListener;
	private DownloadWikiDataTask mDownloadTask;
	private int SEARCH_RADIUS_KM;
	private int MAX_RESULTS;


	//	Interface for notify the DataSource progress to the main thread
	public interface WikiProgressListener {

		void onStart();
		void onEnd(List<WikiMarker> wikiMarkers);
		void onError();
		void onNotFound();
	}

	public WikipediaDataSource(WikiProgressListener listener, boolean isItalianLocale, Context ctx) {
		mIsItalianLocale = isItalianLocale;
		mProgressListener = listener;

		//	Get the current search radius in KM.
		int searchRadiusIndex = Utils.getSearchRadiusIndex(ctx);
		// Index 0 to 3 gives 5, 10, 20 or 30 km; any other index leaves the radius at 0.
		switch (searchRadiusIndex) {
		case 0:
			SEARCH_RADIUS_KM = 5;
			break;
		case 1:
			SEARCH_RADIUS_KM = 10;
			break;
		case 2:
			SEARCH_RADIUS_KM = 20;
			break;
		case 3:
			SEARCH_RADIUS_KM = 30;
			break;
		}

		//	Get the current search number of results
		int maxResultsIndex = Utils.getSearchResultsIndex(ctx);
		// Index 0 to 2 gives 10, 20 or 30 rows; any other index leaves MAX_RESULTS at 0.
		switch (maxResultsIndex) {
		case 0:
			MAX_RESULTS = 10;
			break;
		case 1:
			MAX_RESULTS = 20;
			break;
		case 2:
			MAX_RESULTS = 30;
			break;
		}
	}

	/**
	 * radiusKm is a float, so an int radius prints with a decimal. For example, lat 45.5, lon 9.2,
	 * radius 5, 10 rows and "en" give ?lat=45.5&lng=9.2&radius=5.0&maxRows=10&lang=en, followed by
	 * the username parameter.
	 */
	public  String createRequestURL(double lat, double lon, float radiusKm, int maxPlaces, String locale) {
		String baseUrl = BASE_URL +"?lat=";
		baseUrl += (lat + "&lng=");
		baseUrl += (lon + "&radius=");
		baseUrl += (radiusKm + "&maxRows=");
		baseUrl += (maxPlaces + "&lang=");
		baseUrl += (locale + "&username=example_user");
		return baseUrl;
	}

	private static InputStream getHttpGETInputStream(String urlString) {
		if (urlString == null) {
			throw new NullPointerException();
		}

		URLConnection connection = null;
		InputStream inputStream = null;

		try {
			if(urlString.startsWith("file://")) {
				inputStream = new FileInputStream(urlString.replace("file://", ""));
			} else {
				URL url = new URL(urlString);
				connection = url.openConnection();
				connection.setReadTimeout(READ_TIMEOUT);
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				inputStream = connection.getInputStream();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				inputStream.close();
			}
			catch (Exception e2) {
				// Swallow
			}

			try {
				if (connection instanceof HttpURLConnection) {
					((HttpURLConnection)connection).disconnect();
				}
			}
			catch (Exception e2) {
				// Swallow
			}
			inputStream = null;
		}
		return inputStream;
	}

	/**
	 * Reads the whole stream as lines joined with '\n' and closes it; a read error ends the loop
	 * and returns what was read so far.
	 */
	private String getHttpInputString(InputStream inputStream) {
		if (inputStream == null) {
			throw new NullPointerException();
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8192);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Returns an empty list when the root has no "geonames" array; a JSONException in the middle
	 * of the loop keeps the markers gathered so far.
	 */
	private List<WikiMarker> parseJson(JSONObject root) {
		if (root == null) {
			throw new NullPointerException();
		}

		JSONArray data = null;
		List<WikiMarker> markers = new ArrayList<WikiMarker>();

		// Extract the data we want from the root JSONObject
		try {
			if (root.has("geonames")) {
				data = root.getJSONArray("geonames");
			}

			if (data != null) {
				// Reads at most MAX entries; entries that processJSONObject rejects are skipped.
				for (int i = 0, top = Math.min(MAX, data.length()); i < top; i++) {
					JSONObject jo = data.getJSONObject(i);
					WikiMarker ma = processJSONObject(jo);
					if (ma != null) {
						markers.add(ma);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return markers;
	}

	private WikiMarker processJSONObject(JSONObject jo) {
		if (jo == null) {
			return null;
		}

		String title = "";
		String wikiUrl = "";
		String summary = "";
		double lat = 0;
		double lon = 0;
		double elevation = 0;
		double distance = 0;
		// Only title, lat and lng are required. Each field is read in its own try, so a missing or
		// mistyped field keeps its default ("" or 0) and the marker is still built.
		if (jo.has("title") && jo.has("lat") && jo.has("lng")) {
			try {
				title = jo.getString("title");
			} catch (JSONException e) { e.printStackTrace(); }
			try {
				lat = jo.getDouble("lat");
			} catch (JSONException e) { e.printStackTrace(); }
			try {
				lon = jo.getDouble("lng");
			} catch (JSONException e) { e.printStackTrace(); }
			try {
				elevation = jo.getDouble("elevation");
			} catch (JSONException e) { e.printStackTrace(); }
			try {
				wikiUrl = jo.getString("wikipediaUrl");
			} catch (JSONException e) { e.printStackTrace(); }
			try {
				summary = jo.getString("summary");
			} catch (JSONException e) { e.printStackTrace(); }
			try {
				distance = jo.getDouble("distance");
			} catch (JSONException e) { e.printStackTrace(); }

			return new WikiMarker(title, lat, lon, elevation, wikiUrl, summary, distance);
		}
		return null;
	}

	/**
	 * Runs the whole blocking chain on the caller's thread. A failed open or unparseable JSON ends
	 * in NullPointerException, which is how DownloadWikiDataTask detects failure.
	 */
	public List<WikiMarker> getMarkersFromUrl(String urlString) {
		if (urlString == null) {
			throw new NullPointerException();
		}

		InputStream inputStream = getHttpGETInputStream(urlString);

		if (inputStream == null) {
			throw new NullPointerException();
		}

		String inputString = getHttpInputString(inputStream);

		if (inputString == null) {
			throw new NullPointerException();
		}

		JSONObject root = null;
		try {
			root = new JSONObject(inputString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (root == null) {
			throw new NullPointerException();
		}

		List<WikiMarker> markers = parseJson(root);

		return markers;
	}

	public void downloadDataFromWikipedia(double lat, double lon) {
		//	Get the query language
		String lang = "en";
		// Only Italian and English article languages are requested.
		if (mIsItalianLocale) {
			lang = "it";
		}

		String searchUrl = createRequestURL(lat, lon, SEARCH_RADIUS_KM, MAX_RESULTS, lang);
		Log.d(WikipediaDataSource.class.getSimpleName(), "downloadDataFromWikipedia()--> searchUrl: " + searchUrl);
		mDownloadTask = new DownloadWikiDataTask();
		mDownloadTask.execute(searchUrl);
	}

	/**
	 * Interrupts the running task. Once it is cancelled, AsyncTask skips onPostExecute, so the
	 * listener receives no end or error callback.
	 */
	public void cancelDownload() {
		if (mDownloadTask != null && !mDownloadTask.isCancelled()) {
			mDownloadTask.cancel(true);
		}
	}
	private class DownloadWikiDataTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Stays null if getMarkersFromUrl threw.
		 */
		private List<WikiMarker> wikiMarkers = null;

		@Override
		protected void onPreExecute() {
			if (mProgressListener != null) {
				mProgressListener.onStart();
			}
		}

		@Override
		protected Boolean doInBackground(String ... url) {
			boolean result = true;

			try {
				// Only NullPointerException is caught, because it is the failure signal that
				// getMarkersFromUrl uses.
				wikiMarkers = getMarkersFromUrl(url[0]);
			} catch (NullPointerException e) {
				e.printStackTrace();
				result = false;
			} 

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A download that succeeded without entries is reported through onNotFound; a failed
			// one (which leaves wikiMarkers null) falls through to onError.
			if (result && (wikiMarkers == null || wikiMarkers.size() == 0)) {
				if (mProgressListener != null) {
					mProgressListener.onNotFound();
				}
			} else if (result) {
				if (mProgressListener != null) {
					mProgressListener.onEnd(wikiMarkers);
				}
			} else {
				if (mProgressListener != null) {
					mProgressListener.onError();
				}
			}
		}
	}
}
