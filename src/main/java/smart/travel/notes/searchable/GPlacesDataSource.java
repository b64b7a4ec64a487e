/*
 * Queries the Google Places nearby search for a position and hands the parsed places to a
 * listener. The constructor turns the saved radius setting into meters. downloadDataFromGplaces
 * joins the chosen type names, builds the request URL through createRequestURL and starts a
 * PlacesDownloadTask. That task calls onStart on the UI thread, then in the background sends the
 * request, checks the JSON status, parses the results and downloads each place icon into
 * GooglePlacesItem objects. Back on the UI thread it calls onEnd with the list and its size, or
 * onError when the shared mError flag was set.
 */
package smart.travel.notes.searchable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;

public class GPlacesDataSource {

	//	Constants
	private static final int READ_TIMEOUT = 10000;
	/**
	 * Timeouts in milliseconds for the icon downloads made while parsing; the search request
	 * itself goes through HttpClient and does not use them.
	 */
	private static final int CONNECT_TIMEOUT = 10000;

	/**
	 * Starts with '//' and has no scheme because doInBackground passes it as the scheme-specific
	 * part of an https URI. The three %s slots take latitude, longitude and radius, in that order.
	 */
	private final String BASE_URL = "//maps.googleapis.com/maps/api/place/nearbysearch/json?location=%s,%s&radius=%s&sensor=false";

	//	Member variables
	private GplacesProgressListener mProgressListener;
	private PlacesDownloadTask mDownloadTask;
	private int SEARCH_RADIUS_METERS;

	//	Interface for notify the DataSource progress to the main thread
	public interface GplacesProgressListener {

		void onStart();
		void onEnd(List<GooglePlacesItem> wikiMarkers, int numElem);
		void onError();
		void onNotFound();
	}

	public GPlacesDataSource(GplacesProgressListener listener, Context ctx) {
		mProgressListener = listener;

		//	Get the current search radius in meters.
		int searchRadiusIndex = Utils.getSearchRadiusIndex(ctx);
		// Settings index 0 to 3 gives 5, 10, 20 or 30 km, stored in meters; any other index leaves
		// the radius at 0.
		switch (searchRadiusIndex) {
		case 0:
			SEARCH_RADIUS_METERS = 5000;
			break;
		case 1:
			SEARCH_RADIUS_METERS = 10000;
			break;
		case 2:
			SEARCH_RADIUS_METERS = 20000;
			break;
		case 3:
			SEARCH_RADIUS_METERS = 30000;
			break;
		}
	}

	/**
	 * gplacesTypes is index-aligned with Constants.GooglePlacesTypes.types, and each true flag
	 * adds that name with '|' between names. With flags {true, false, true} the string is types[0]
	 * + "|" + types[2]; with no flag set it stays empty and the URL carries an empty types value.
	 */
	public void downloadDataFromGplaces(double lat, double lon, boolean[] gplacesTypes) {
		String types = "";
		for(int i = 0; i < gplacesTypes.length; i++) {
			if(gplacesTypes[i]) {
				if(types.length() > 0) {
					types += "|";
				}
				types += Constants.GooglePlacesTypes.types[i];
			}
		}

		String searchUrl = createRequestURL(lat, lon, SEARCH_RADIUS_METERS, types);
		Log.d(GPlacesDataSource.class.getSimpleName(), "downloadDataFromGplaces()--> search url: " + hideKey(searchUrl));
		mDownloadTask = new PlacesDownloadTask(searchUrl);
		// The types string is passed only so the task can log it; the URL was already given to the
		// constructor.
		mDownloadTask.execute(types);
	}

	public void cancelDownload() {
	}

	/**
	 * Example: lat 45.5, lon 9.2 and radius 5000 fill the template as
	 * location=45.5,9.2&radius=5000, then the types and key parameters are appended. The result
	 * has no scheme and unescaped '|' separators; both are dealt with when the task builds its
	 * URI.
	 */
	public String createRequestURL(double lat, double lon, int radius, String types) {

		String baseUrl = BASE_URL;
		baseUrl = String.format(baseUrl, String.valueOf(lat), String.valueOf(lon), String.valueOf(radius));
		baseUrl+="&types="+types;
		baseUrl+="&key=YOUR_API_KEY";
		return baseUrl;
	}

	//	Hide the API key when the url is logged
	private static String hideKey(String url) {
		// Everything from '&key=' onward becomes '&key=***'; a URL without that parameter is
		// returned unchanged.
		int keyIndex = url.indexOf("&key=");
		return keyIndex < 0 ? url : url.substring(0, keyIndex) + "&key=***";
	}

	private class PlacesDownloadTask extends AsyncTask<String, Void, Integer> {

		/**
		 * Written on the background thread and read in onPostExecute after doInBackground returns.
		 */
		private boolean mError = false;
		private String typesString = "";
		private List<GooglePlacesItem> mPlacesItems;
		private String mUrl;

		public PlacesDownloadTask(String url) {
			mPlacesItems = new ArrayList<GooglePlacesItem>();
			mUrl = url;
		}

		@Override
		protected void onPreExecute() {
			if (mProgressListener != null) {
				mProgressListener.onStart();
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			typesString = params[0];
			Log.d(PlacesDownloadTask.class.getSimpleName(), "run()--> types: "+typesString);
			int result = 0;

			URI uri;
			try {
				// The three-argument URI constructor puts 'https:' in front of the scheme-less URL
				// and quotes characters not allowed in a URI, such as the '|' between type names,
				// so HttpGet receives a valid address.
				uri = new URI("https", mUrl, null);
				Log.d(PlacesDownloadTask.class.getSimpleName(), "run()--> uri: "+hideKey(uri.toString()));
				HttpGet httpGet = new HttpGet(uri);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = null;
				response = httpClient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				String rawResult = convertStreamToString(entity.getContent());

				Log.d("GooglePlacesManager","*********************************************************************************************************************");
				Log.d("GooglePlacesManager", "response: "+rawResult);
				Log.d("GooglePlacesManager","*********************************************************************************************************************");

				// Any network or parse failure is caught below and reported as an error.
				JSONObject jsonObject = new JSONObject(rawResult);
				result = parse(jsonObject);

			} catch (Exception e) {
				e.printStackTrace();
				mError = true;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// mError is set when the request or its answer fails, or when the response status is
			// anything but "OK" or "ZERO_RESULTS" (no place found: an empty list).
			if(!mError) {

				Log.d(PlacesDownloadTask.class.getSimpleName(), "onPostExecute()");
				if (mProgressListener != null) {
					mProgressListener.onEnd(mPlacesItems, result);
				}

			} else {
				if (mProgressListener != null) {
					mProgressListener.onError();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Returns how many items were collected. Each result entry is parsed in its own try, so a
		 * malformed entry is skipped and does not stop the rest.
		 */
		private int parse(JSONObject jsonObject) {
			JSONArray jsonArray = null;
			try {

				String status = jsonObject.getString("status");
				// ZERO_RESULTS goes on to read results; if that array is missing, the
				// JSONException caught below ends parsing with an empty list.
				if(!status.equals("OK") && !status.equals("ZERO_RESULTS")) {
					mError = true;
					return 0;
				}

				jsonArray = jsonObject.getJSONArray("results");

				int len = jsonArray.length();

				for(int i = 0; i < len; i++) {
					GooglePlacesItem gPlacesItem = null;
					try {
						JSONObject obj = jsonArray.getJSONObject(i);
						String address = "";
						// Absent keys keep these defaults, so a place without geometry is stored
						// at 0.0, 0.0.
						double lat = 0.0;
						double lon = 0.0;
						String iconUrl = "";
						String id = "";
						String name = "";
						String rating = "";
						Bitmap icon = null;
						String types[] = null;

						if(obj.has("vicinity")) {
							address = obj.getString("vicinity");
						}
						if(obj.has("geometry")) {
							JSONObject geometry = obj.getJSONObject("geometry");
							JSONObject location = geometry.getJSONObject("location");
							lat = location.getDouble("lat");
							lon = location.getDouble("lng");
						}
						// The icon is fetched synchronously on this background thread, one request
						// per place. If the fetch fails, icon stays null and the place is still
						// kept.
						if(obj.has("icon")) {
							iconUrl = obj.getString("icon");
							URLConnection connection = null;
							InputStream inputStream = null;
							try {
								connection = new URL(iconUrl).openConnection();
								connection.setReadTimeout(READ_TIMEOUT);
								connection.setConnectTimeout(CONNECT_TIMEOUT);
								inputStream = connection.getInputStream();
								icon = BitmapFactory.decodeStream(inputStream);
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								try {
									inputStream.close();
								} catch (Exception e1) {}
								try {
									if (connection instanceof HttpURLConnection) {
										((HttpURLConnection) connection).disconnect();
									}
								} catch (Exception e1) {}
							}
						}
						if(obj.has("id")) {
							id = obj.getString("id");
						}
						if(obj.has("name")) {
							name = obj.getString("name");
						}
						if(obj.has("rating")) {
							rating = obj.getString("rating");
						}
						if(obj.has("types")) {
							JSONArray typesJsonArray = obj.getJSONArray("types");
							types = new String[typesJsonArray.length()];
							for(int j = 0; j < types.length; j++) {
								types[j]  = typesJsonArray.getString(j);
							}
						}

						// Joined with '|' only for the log line below; the item keeps the array.
						String typesStr = "";
						if(types != null && types.length > 0) {
							for(int k = 0; k < types.length; k++) {
								typesStr += types[k];
								if(k < types.length-1) {
									typesStr += "|";
								}
							}
						}

						Log.d(PlacesDownloadTask.class.getSimpleName(), "parse()--> address: "+address+" lat: "+lat+" lon: "+lon+" iconUrl: "+iconUrl+" name: "+name+" rating: "+rating+" types: "+typesStr);

						// The item is built before the photo block. An error there, such as an
						// empty photos array at index 0, is caught below, but the item is still
						// added, just without mPhotoRef.
						gPlacesItem = new GooglePlacesItem(address, lat, lon, iconUrl, id, name, rating, icon, types);

						//	Keep the reference of the first photo
						if(obj.has("photos")) {
							JSONArray photosArray = obj.getJSONArray("photos");
							JSONObject photosDataObj = photosArray.getJSONObject(0);
							JSONArray attributionsArray = photosDataObj.getJSONArray("html_attributions");
							String htmlAtt[] = new String[attributionsArray.length()];
							for(int k = 0; k < htmlAtt.length; k++) {
								htmlAtt[k]  = attributionsArray.getString(k);
							}
							gPlacesItem.mPhotoRef = photosDataObj.getString("photo_reference");
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					// Null only when a field read before the constructor threw; such an entry is
					// dropped.
					if(gPlacesItem != null) {
						mPlacesItems.add(gPlacesItem);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			Log.d("GooglePlacesManager", "# elementi: " + mPlacesItems.size());

			return mPlacesItems.size();
		}

		private String convertStreamToString(InputStream is) {
			// Reads line by line with an 8192-char buffer and adds '\n' after each line. On a read
			// error it returns the text read so far; close is called in every case.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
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
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return sb.toString();
		}

	}
}
