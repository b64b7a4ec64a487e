/*
 * Imports a KML file's coordinates into the database as ghost-track locations for one travel,
 * parsing on an AsyncTask. A single KmlImporter instance holds the DbManager, and its static
 * listener is replaced on every getInstance call so callbacks reach the latest caller.
 * importGhostTrack starts a task that deletes the travel's existing ghost track, then walks the
 * XML remembering the last name text and whether the last geometry tag was linestring or point.
 * Each coordinates text goes to readTrackCoordinates, which saves points in blocks. The listener
 * hears start, then end or failure; cancelImportTask stops the loops through a volatile flag and
 * reports the cancel immediately.
 */
package smart.travel.notes.export;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.GhostTrackLocation;

public class KmlImporter {

	public interface KmlImporterListener {
		public void importChangeMessage(String message);
		public void onImportStart();
		public void onImportEnd();
		public void onImportCanceled();
    	public void onImportUpdate(int progress);
    	public void onImportFailed();
	}	

	private static KmlImporter mKmlImporter = null;
	/**
	 * Static and shared by the task, so swapping it in getInstance redirects callbacks of an
	 * import already running.
	 */
	private static KmlImporterListener mListener;
	private ImportGhostTrackTask mImportTask;
    private DbManager mDbManager;
    private Resources mRes;
	
    private KmlImporter(DbManager dbManager, KmlImporterListener listener, Resources res) {
		mDbManager = dbManager;
		mListener = listener;
		mRes = res; 
	}
    
    /**
     * Only the first call's dbManager and res are kept; later calls just replace the listener.
     */
    public static KmlImporter getInstance(DbManager dbManager, KmlImporterListener listener, Resources res) {
        if (mKmlImporter == null) {
        	mKmlImporter = new KmlImporter(dbManager, listener, res);
        } 
        else {
        	mListener = listener; //Se l'istanza corrente esiste già è necessario assegnare di nuovo il Listener dell'Activity
        }
        return mKmlImporter;
    }	
    
	/**
	 * Each call creates a fresh task and overwrites mImportTask, so cancelImportTask reaches only
	 * the most recent import.
	 */
	public void importGhostTrack(File kmlFile, double travelId) {
		mImportTask = new ImportGhostTrackTask(travelId);
		mImportTask.execute(kmlFile);
	}
	
	public void cancelImportTask() {
		if (mImportTask != null && !mImportTask.isCancelled())
			mImportTask.cancelTask();
	}
	
	// **************************************************************************************************************
	// AsyncTask per l'import di un file KML
	// **************************************************************************************************************
	private class ImportGhostTrackTask extends AsyncTask<File, Integer, Boolean>  {
		private double mTravelId;
		/**
		 * Volatile because cancelTask writes it on the UI thread while the parse and coordinate
		 * loops read it on the worker thread.
		 */
		private volatile boolean mCancel = false;
		/**
		 * Set only when the final save of a non-empty block fails; it turns an otherwise clean
		 * parse into a failed result.
		 */
		private boolean mSaveFailed = false;
		
		public ImportGhostTrackTask(double travelId) {
			mTravelId = travelId;
		}
		
		@Override
		protected void onPreExecute() {
			if (mListener != null) {
				mListener.onImportStart();
			}
		}
		
		@Override
		protected Boolean doInBackground(File... kmlFile) {
			boolean success = true;
			// The old ghost track is removed before parsing, so a failed or cancelled import
			// leaves the travel with only what was saved so far.
			mDbManager.deleteGhosTrack(mTravelId);

			FileInputStream in = null;
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser parser = factory.newPullParser();
				in = new FileInputStream(kmlFile[0]);
				parser.setInput(in, null);

				// Carries over between placemarks: a coordinates element with no name before it
				// reuses the previous name, or the empty string if none was seen.
				String name = "";
				int eventType = parser.getEventType();
				// Starts false, so coordinates met before any linestring or point tag are stored
				// as waypoints (type 0).
				boolean isTrack = false;
				while (eventType != XmlPullParser.END_DOCUMENT && !mCancel) {
					if (eventType == XmlPullParser.START_TAG) {
						final String tagName = parser.getName();
						if (tagName.equalsIgnoreCase("name")) {
							// require compares the tag name exactly, so a tag that matched
							// case-insensitively but is cased differently throws
							// XmlPullParserException and ends the import as failed.
							parser.require(XmlPullParser.START_TAG, null, "name");
							name = readText(parser);
							Log.d("ImportGhostTrackTask", "doInBackground()--> <name>: " + name);
						} 
						else if (tagName.equalsIgnoreCase("linestring")) {
							isTrack = true;
							Log.d("ImportGhostTrackTask", "doInBackground()--> placemark attuale: TRACCIATO");
						} 
						else if (tagName.equalsIgnoreCase("point")) {
							isTrack = false;
							Log.d("ImportGhostTrackTask", "doInBackground()--> placemark attuale: WAYPOINT");
						} 
						else if (tagName.equalsIgnoreCase("coordinates")) {
							parser.require(XmlPullParser.START_TAG, null, "coordinates");
							// tipo 1 = tracciato, tipo 0 = waypoint
							if (isTrack)
								readTrackCoordinates(mTravelId, name, readText(parser), 1);
							else
								readTrackCoordinates(mTravelId, name, readText(parser), 0);
						}
					}
					// After readText the parser rests on the element's end tag, so next() moves
					// past it.
					eventType = parser.next();
				}
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				success = false;
			} 
			catch (XmlPullParserException xppe) {
				xppe.printStackTrace();
				success = false;
			}
			finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return success && !mSaveFailed;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (mListener != null) {
				if (success)
					mListener.onImportEnd();
				else
					mListener.onImportFailed();
			}
		}

		public void cancelTask() {
			mCancel = true;
			this.cancel(true);
			if (mListener != null) {
				mListener.onImportCanceled();
			}
		}
		
	    /**
	     * Returns the element's text and leaves the parser on its end tag; for an empty element
	     * next() already lands on the end tag and the result is the empty string.
	     */
	    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	        String result = "";
	        if (parser.next() == XmlPullParser.TEXT) {
	            result = parser.getText();
	            parser.nextTag();
	        }
	        return result;
	    }	    
	    
	    private void readTrackCoordinates(double travelId, String name, String coordinates, int type) {
	    	final List <GhostTrackLocation> list = new ArrayList<GhostTrackLocation>();
	    	// KML tuples are "lon,lat[,alt]" separated by whitespace; turning spaces into newlines
	    	// lets one split yield one tuple per entry, e.g. "10.5,45.2,100 10.6,45.3" gives two
	    	// tuples.
	    	String newCoordinates = coordinates.replaceAll(" ", "\n");
	    	final String[] coords = newCoordinates.split("[\r\n]+");
	    	double latitude, longitude, altitude;
	    	int rowsCounter = 1;

	    	Log.d("ImportGhostTrackTask", "readTrackCoordinates()--> # righe splittate: "+coords.length);
	    	
	    	for (int i=0; i <coords.length && !mCancel; i++) {
	    		try {
		    		// Field 0 is longitude and field 1 latitude; entries with other field counts
		    		// are skipped, and unparseable numbers are logged and skipped, yet both still
		    		// advance rowsCounter.
		    		final String[] latLonAltStr = coords[i].split(",");
					if (latLonAltStr != null && latLonAltStr.length == 3) {
						latitude = Double.valueOf(latLonAltStr[1]).doubleValue();
						longitude = Double.valueOf(latLonAltStr[0]).doubleValue();
						altitude = Double.valueOf(latLonAltStr[2]).doubleValue();
						list.add(new GhostTrackLocation (travelId, name, latitude, longitude, altitude, type));
		            }
					else if (latLonAltStr != null && latLonAltStr.length == 2) {
						latitude = Double.valueOf(latLonAltStr[1]).doubleValue();
						longitude = Double.valueOf(latLonAltStr[0]).doubleValue();
						altitude = 0;
						list.add(new GhostTrackLocation (travelId, name, latitude, longitude, altitude, type));
					}
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    		
	    		// rowsCounter starts at 1, so the first flush happens at i=99; after a successful
	    		// save it resets to 0 and the increment brings it back to 1. If the save returns
	    		// -1 the list is kept and the next flush comes at 200.
	    		if ((rowsCounter % 100) == 0) {
	    			//Salvataggio in blocco delle locations sul db
	    			int records = mDbManager.saveGhosTrackLocations(list);
					if (records != -1) {
						Log.d("ImportGhostTrackTask", "readTrackCoordinates()--> records salvati: "+records);
						list.clear();
						rowsCounter = 0; // faccio ripartire il counter delle righe
					}
				}
	    		rowsCounter++;
	    	} //end FOR
	    	
    		// rowsCounter is at least 1 here, so the closing save always runs, even with an empty
    		// list.
    		if (rowsCounter > 0) {
    			//Salvataggio in blocco delle locations sul db
    			int records = mDbManager.saveGhosTrackLocations(list);
				if (records != -1) {
					Log.d("ImportGhostTrackTask", "readTrackCoordinates()--> records salvati: "+records);
					list.clear();
				}
				else if (!list.isEmpty()) {
					mSaveFailed = true;
				}
			}
	    }
		
	}//end AsyncTask	
	
}
