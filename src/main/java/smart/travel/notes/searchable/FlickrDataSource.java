/*
 * Searches Flickr for photos near a GPS position and reports progress and results through a
 * FlickrProgressListener. The constructor turns the stored search-radius and result-count settings
 * into kilometres and page size. downloadDataFromFlickr builds the search URL and starts a
 * DownloadPhotoListTask. In the background that task fetches the search reply and parses it into
 * FlickrPhoto objects. For each photo it then requests the location and, when one comes back,
 * downloads the thumbnail; the listener calls run on the main thread through AsyncTask.
 */
package smart.travel.notes.searchable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

public class FlickrDataSource {
	
	/**
	 * Callbacks from the task, delivered on the main thread: onStart before the search, onUpdate
	 * per photo handled, then either onEnd with the list and the number of photos whose location
	 * was found, or onNotFound.
	 */
	public static interface FlickrProgressListener {
		public void onStart();

		public void onUpdate(int progress);

		public void onEnd(List<FlickrPhoto> list, int count);

		public void onNotFound();

		void onError();
	}

	private static final String FLICKR_API_KEY = "YOUR_FLICKR_API_KEY";

	private final String BASE_URL = "https://api.flickr.com/services/rest/?method=flickr.photos.search&api_key=";
	private final String LOC_BASE_URL = "https://api.flickr.com/services/rest/?method=flickr.photos.geo.getLocation&api_key=";
	private boolean mIsItalianLocale; // Locale
	/**
	 * Set by the constructor from the settings indexes; an index outside the handled cases leaves
	 * the field at 0.
	 */
	private int SEARCH_RADIUS_KM, MAX_RESULTS;

	private FlickrProgressListener mProgressListener;
	private DownloadPhotoListTask mDownloadTask;

	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 10 * 1000;
	
	private static FlickrDataSource mDataSource;
	
	public FlickrDataSource( FlickrProgressListener listener, boolean isItalianLocale, Context ctx )
	{
			mProgressListener = listener;
			mIsItalianLocale = isItalianLocale;

            // Maps the stored radius choice to kilometres, e.g. index 2 gives 20 km.
            int position = Utils.getSearchRadiusIndex(ctx);

            switch (position) {
                case 0: SEARCH_RADIUS_KM = 5; break;
                case 1: SEARCH_RADIUS_KM = 10; break;
                case 2: SEARCH_RADIUS_KM = 20; break;
                case 3: SEARCH_RADIUS_KM = 30; break;
            }

            // Maps the stored results choice to the page size, e.g. index 0 gives 10 results per
            // page.
            position = Utils.getSearchResultsIndex(ctx);

            switch (position){
                case 0: MAX_RESULTS = 10; break;
                case 1: MAX_RESULTS = 20; break;
                case 2: MAX_RESULTS = 30; break;
            }
	}

    /**
     * With lat 45.5, lon 9.2, radius 10 and maxResults 10 the query ends
     * "&lat=45.5&lon=9.2&radius=10&radius_units=km&per_page=10&format=json&nojsoncallback=1".
     * nojsoncallback=1 asks Flickr for plain JSON instead of a callback-wrapped reply.
     */
    public String createRequestURL(double latitude, double longitude,
                                   int searchRadiusKm, int maxResults) {
        return BASE_URL + FLICKR_API_KEY + "&lat=" + latitude
                + "&lon=" + longitude + "&radius=" + searchRadiusKm
                + "&radius_units=km&per_page=" + maxResults
                + "&format=json&nojsoncallback=1";
    }

    /**
     * Runs the whole search on the calling thread with blocking network I/O: open, read, parse,
     * extract. It is called from doInBackground. A null url, a stream that fails to open or a
     * reply that is not JSON ends in a NullPointerException, not a null return, and the task's
     * outer catch turns that into a not-found result.
     */
    public List<FlickrPhoto> getPhotosFromUrl(String url) {

        if (url == null)
            throw new NullPointerException();

        InputStream jsonInputStream = getHttpGETInputStream(url);

        if (jsonInputStream == null)
            throw new NullPointerException();

        String jsonStr = getHttpInputString(jsonInputStream);
        JSONObject json = null;
        if (jsonStr == null)
            throw new NullPointerException();

        try {
            // A reply that is not valid JSON leaves json null, which the check below turns into a
            // NullPointerException.
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (json == null)
            throw new NullPointerException();

        List<FlickrPhoto> list = parseJson(json);

        return list;
    }

    private static InputStream getHttpGETInputStream(String urlStr) {
        if (urlStr == null)
            throw new NullPointerException();
        URLConnection connection = null;
        InputStream inputStream = null;
        try {
            if (urlStr.startsWith("file://")) {
                inputStream = new FileInputStream(urlStr.replace("file://", ""));
            } else {
                URL url = new URL(urlStr);
                connection = url.openConnection();
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                inputStream = connection.getInputStream();
            }
        } catch (Exception e) {
            try {
                inputStream.close();
            } catch (Exception e2) {
            }
            try {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            } catch (Exception e2) {
            }
            e.printStackTrace();
            inputStream = null;
        }
        return inputStream;
    }

    /**
     * Reads the stream line by line into one string and ends each line with a newline. The stream
     * is closed in the finally block. An IOException partway through is logged and the text read
     * so far is returned, so a non-null stream never yields null.
     */
    private String getHttpInputString(InputStream inputStream) {

        if (inputStream == null) {
            throw new NullPointerException();
        }

        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( inputStream ), 8192 );
		String line;
		StringBuilder sb = new StringBuilder();

		try {

			while ((line = bufferedReader.readLine()) != null) {
				sb.append( line + "\n" );
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
		}

		return sb.toString();
	}

    /**
     * Pulls the photos.photo array out of a search reply. A Flickr error reply carrying stat and
     * message is logged and yields an empty list. Entries that processJSONObject rejects are
     * skipped, and a JSONException partway through returns the photos collected so far.
     */
    private List<FlickrPhoto> parseJson(JSONObject json) {

        if (json == null) {
            throw new NullPointerException();
        }

        FlickrPhoto flickrPhoto = null;
        List<FlickrPhoto> list = new ArrayList<FlickrPhoto>();
        JSONObject photos = null;
        JSONArray jsonArray = null;

        try {

            if (json.has("photos")) {
                photos = json.getJSONObject("photos");
            } else if( json.has("stat") && json.has("message") ) {
                Log.d("FlickrDataSource", "parseJson()--> "+json.getString("stat")+" "+json.getString("message"));
                return list;
            }

            if (photos.has("photo")) {
                jsonArray = photos.getJSONArray("photo");
            }

            if (jsonArray != null) {
                int len = jsonArray.length();

                for (int i = 0; i < len; i++) {

                    JSONObject jo = jsonArray.getJSONObject(i);
                    flickrPhoto = processJSONObject(jo);

                    if (flickrPhoto != null) {
                        list.add(flickrPhoto);

                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Builds a FlickrPhoto from one array entry, or returns null when the entry lacks id, secret,
     * server or farm. owner and title are optional and stay "" when missing. Android's getString
     * also turns a numeric value such as farm into text.
     */
    private FlickrPhoto processJSONObject(JSONObject jo) {

        if (jo == null) {
            return null;
        }

        FlickrPhoto flickrPhoto = null;

        String photoId = "";
        String owner = "";
        String secret = "";
        String serverId = "";
        String farm = "";
        String title = "";

        // Discard entries missing the fields needed to build the image URLs.
        if (!jo.has("id") || !jo.has("secret") || !jo.has("server") || !jo.has("farm"))
            return null;

        try {
            photoId = jo.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            owner = jo.getString("owner");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            secret = jo.getString("secret");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            serverId = jo.getString("server");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            farm = jo.getString("farm");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            title = jo.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        flickrPhoto = new FlickrPhoto(photoId, owner, secret, serverId, farm, title);

        return flickrPhoto;
    }

    /**
	 * Starts the asynchronous search for photos around the given coordinates.
	 */
    public void downloadDataFromFlickr(double gps_lat, double gps_lon ) {
        // Each call starts a new task and replaces mDownloadTask, so cancelDownload reaches only
        // the latest one. Radius and page size are the values fixed in the constructor.
        String url = createRequestURL(gps_lat, gps_lon, SEARCH_RADIUS_KM, MAX_RESULTS);
        Log.d("FlickrDataSource", "downloadDataFromFlickr()--> search url: " + url);
        mDownloadTask = new DownloadPhotoListTask();
        mDownloadTask.execute(url);
    }

    /**
     * Sets the task's own flag instead of calling AsyncTask.cancel. The photo in progress
     * finishes, the loop stops, and onPostExecute still delivers the photos already handled.
     */
    public void cancelDownload() {
        if (mDownloadTask != null && !mDownloadTask.isCancelled()) {
            mDownloadTask.cancelTask();
        }
    }

	/**
	 * The Integer[] result holds {photos with a location found, photos returned by the search}.
	 * photosList is filled in the background and read by onPostExecute.
	 */
	private class DownloadPhotoListTask extends AsyncTask<String, Integer, Integer[]> {
		/**
		 * volatile so the background loop sees a flag that was set from the main thread.
		 */
		private volatile boolean cancel = false;
		private List<FlickrPhoto> photosList = null;

		@Override
		protected void onPreExecute() {
			if (mProgressListener != null)
				mProgressListener.onStart();
		}

		@Override
		protected Integer[] doInBackground(String... urlStr) {

            // Stays {0, 0} if the search throws, which onPostExecute reports as not found.
            Integer[] countResults = {0, 0};
            InputStream stream = null;
            URLConnection connection = null;

            try {
                int numFound = 0;

                photosList = getPhotosFromUrl(urlStr[0]);

                if (photosList == null) {
                    return countResults;
                } else {
                    // The total is set before the location lookups, so onEnd still fires with a
                    // count of 0 when every lookup fails.
                    countResults[1] = photosList.size();
                }

                // Get photo GPS coords
                try {

                    // The cancel flag is checked only between photos. Example: a search returning
                    // 10 photos, 7 of them with a location, ends as onEnd(list of 10, 7). The
                    // other 3 keep mLat and mLon at 0 and mThumb null.
                    for (int i = 0; i < photosList.size() && !cancel; i++) {
                        try {
                            FlickrPhoto fl = photosList.get(i);

                            // geo.getLocation request for one photo; getHttpInputString reads the
                            // reply and closes its stream.
                            URL url = new URL(
                                    LOC_BASE_URL
                                            + FLICKR_API_KEY
                                            + "&photo_id="
                                            + fl.mId
                                            + "&format=json&nojsoncallback=1");
                            connection = url.openConnection();
                            connection.setReadTimeout(READ_TIMEOUT);
                            connection.setConnectTimeout(CONNECT_TIMEOUT);

                            InputStream iStream = connection.getInputStream();
                            String response = getHttpInputString(iStream);
                            Log.d("DownloadPhotoListTask","doInBackground()--> lat lon photo: " + response);

                            JSONObject root = new JSONObject(response);
                            if( root.has("photo") ) {

                                JSONObject photo = root.getJSONObject("photo");
                                // A reply with photo but no location object throws here, so that
                                // photo is skipped without a progress update.
                                JSONObject location = photo.getJSONObject("location");
                                fl.mLat = Double.valueOf(location.getString("latitude"));
                                fl.mLon = Double.valueOf(location.getString("longitude"));
                                Log.d( "DownloadPhotoListTask", "doInBackground()--> coords: "+fl.mLat+", "+fl.mLon );

                                // The thumbnail is fetched only after the location parsed.
                                // decodeStream returns null when the data is not a decodable
                                // image, leaving mThumb null.
                                url = new URL(fl.mThumbUrl);
                                connection = url.openConnection();
                                connection.setReadTimeout(READ_TIMEOUT);
                                connection.setConnectTimeout(CONNECT_TIMEOUT);
                                stream = connection.getInputStream();
                                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                fl.mThumb = bitmap;
                                Log.d("DownloadPhotoListTask", "doInBackground()--> thumb url scaricato: " + url.toString());

                                photosList.set(i, fl);

                                try {
                                    if (stream != null)
                                        stream.close();
                                    if (connection instanceof HttpURLConnection) {
                                        ((HttpURLConnection) connection).disconnect();
                                    }
                                } catch (Exception e2) {
                                }
                                numFound++;
                            }

                            // Sent through publishProgress, so onUpdate runs on the main
                            // thread. The value is the 1-based count of
                            // photos processed. It is skipped for a photo whose lookup threw.
                            publishProgress(i + 1);

                        } catch (Exception e) {
                            // A failure for one photo closes the stream and disconnects, then the
                            // loop goes on with the next photo.
                            try {
                                if (stream != null)
                                    stream.close();
                                if (connection instanceof HttpURLConnection) {
                                    ((HttpURLConnection) connection).disconnect();
                                }
                            } catch (Exception e2) {
                            }
                            e.printStackTrace();
                        } finally {
                            try {
                                if (stream != null)
                                    stream.close();
                            } catch (Exception e2) {
                            }
                        }
                    }

                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                countResults[0] = numFound;

                return countResults;

            } catch (Exception e) {
                e.printStackTrace();
			}

			return countResults;
		}

		@Override
		protected void onPostExecute(Integer[] countResults) {

			// countResults[1] is the search total, so an empty result, a Flickr error reply and a
			// failed search all lead to onNotFound.
			if( countResults[1] > 0 )
			{
				if( mProgressListener != null ) mProgressListener.onEnd(photosList, countResults[0]);
			}
			else
			{
				if( mProgressListener != null ) mProgressListener.onNotFound();
			}
		}

        @Override
        public void onProgressUpdate(Integer... value) {
            if (mProgressListener != null)
                mProgressListener.onUpdate(value[0]);
        }

		public void cancelTask() {
			cancel = true;
		}

	}
}
