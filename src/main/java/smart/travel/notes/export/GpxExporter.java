/*
 * Writes one stored travel to a GPX 1.0 file, and reads a GPX file back into a new travel, each on
 * an AsyncTask background thread. One shared instance, got through getInstance, holds the
 * DbManager, the resources, the locale flag and the date formats used by both tasks. A static
 * listener receives their start, progress, message, end, failure and cancel callbacks. Export
 * writes every place as a waypoint, then pages through the stored track and opens one track
 * segment per calendar day. Import saves a placeholder travel, parses waypoints and track points,
 * flushing points to the database in groups of 50, then fills in the travel's name and date range,
 * creates its days and attaches each place to the day with its date; on failure it deletes that
 * travel.
 */
package smart.travel.notes.export;

import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import smart.travel.notes.model.Day;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.GpsLocation;
import smart.travel.notes.model.Place;
import smart.travel.notes.model.Travel;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class GpxExporter {
	
	/**
	 * Created by the first getInstance call and reused by every later call.
	 */
	public static GpxExporter mGpxExporter = null;
	/**
	 * Static, so both tasks report to the listener passed by the latest getInstance call; every
	 * callback site checks for null, so a null listener just silences callbacks.
	 */
	private static GpxExporterListener mListener = null;
	private DbManager mDbManager;
	/**
	 * Keeps the most recent export task so cancelExportTask can reach it; starting a new export
	 * replaces the reference.
	 */
	private ExportTravelTask mExportTravelTask;
	private ImportTravelTask mImportTravelTask;
	/**
	 * Times are formatted in UTC, set in the constructor, so the trailing Z (UTC in GPX) is true.
	 */
	private final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	/**
	 * getTimestampFromTimeStr tries these three formats in this order and the first one that
	 * parses wins. These formats are shared by the export and import tasks. DATE_FORMAT2 reads the
	 * trailing Z as UTC (set in the constructor).
	 */
	private final SimpleDateFormat DATE_FORMAT1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private final SimpleDateFormat DATE_FORMAT2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	private final SimpleDateFormat DATE_FORMAT3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	/**
	 * mItalianLoc and mRes are passed to Place.toGpxString for each waypoint; mRes also supplies
	 * the export progress message and the label that import treats as an empty note.
	 */
	private boolean mItalianLoc;
	private Resources mRes;
	
	/**
	 * Export calls getTrackLength, trackLengthObtained and onExportStart with the total step
	 * count, then onExportUpdate with running counts, changeMessage when the track starts, and
	 * finally onExportEnd, onExportFailed or onExportCanceled; import calls onImportStart and then
	 * onImportEnd or onImportFailed.
	 */
	public interface GpxExporterListener {
		public void onExportUpdate(int progressValue);
		public void onExportStart(int totalCount);
		public void onExportEnd(String pathFilename);
		public void onExportFailed();
		public void onExportCanceled();
		public void trackLengthObtained();
		public void getTrackLength();
		public void changeMessage(String message);
		public void overwriteFile(final double travelId, final boolean uploadToDropbox, final File gpxFile);
		public void onImportStart();
		public void onImportUpdate(int progressValue);
		public void onImportEnd();
		public void onImportCanceled();
		public void onImportFailed();
		public void importChangeMessage(String message);
	}

	/**
	 * Private, so getInstance is the only way in; the time zones set here make TIMESTAMP_FORMAT
	 * write UTC times and DATE_FORMAT2 read its literal Z as UTC.
	 */
	private GpxExporter(DbManager dbManager, GpxExporterListener listener, Resources res, boolean italianLoc) {
		mDbManager = dbManager;
		mListener = listener;
		mItalianLoc = italianLoc;
		mRes = res;
		TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		DATE_FORMAT2.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Only the first call's dbManager, italianLoc and res are kept; later calls swap in just the
	 * listener, so a screen that wants callbacks must call this again with its own listener.
	 */
	public static GpxExporter getInstance(DbManager dbManager, boolean italianLoc, Resources res, GpxExporterListener listener) {
		if(mGpxExporter == null) {
			mGpxExporter = new GpxExporter(dbManager, listener, res, italianLoc);
		}
		else {
			mListener = listener;
		}
		return mGpxExporter;
	}
	
	public void exportTravel(double travelId, String travelName, boolean uploadToDropbox) {
		// if the GPX file already exists the listener is asked whether to overwrite it, otherwise the export starts
		File file = new File(Utils.getExportDir(), travelName + "_gpx_backup" + ".gpx");
		// The check uses the travelName argument, while the task names its file from the name
		// stored in the database, so the prompt guards the file the task writes only when the two
		// names are equal.
		if(!file.exists()) {
			mExportTravelTask = new ExportTravelTask(travelId, uploadToDropbox);
			mExportTravelTask.execute();
		}
		else {
			if(mListener != null) {
				mListener.overwriteFile(travelId, uploadToDropbox, file);
			}
		}
	}
	
	/**
	 * Reached after the listener's overwriteFile prompt; there is no existence check, and the
	 * FileWriter in doInBackground truncates the old file.
	 */
	public void exportTravelOverwrite(double travelId, boolean uploadToDropbox) {
		mExportTravelTask = new ExportTravelTask(travelId, uploadToDropbox);
		mExportTravelTask.execute();
	}

	/**
	 * Only the most recently started export can be cancelled, and a task already cancelled is
	 * skipped so onExportCanceled is sent once per task.
	 */
	public void cancelExportTask() {
		if(mExportTravelTask != null && !mExportTravelTask.isCancelled()) {
			mExportTravelTask.cancelTask();
		}
	}
	
	/**
	 * The file becomes params[0] in doInBackground; each call creates a fresh task.
	 */
	public void importTravel(File gpxFile) {
		mImportTravelTask = new ImportTravelTask();
		mImportTravelTask.execute(gpxFile);
	}

	// escapes the XML special characters of a text written into the GPX file
	private static String escapeXml(String text) {
		// & is replaced first so that the entities added by later replacements are not escaped
		// again; "a<b & c" becomes "a&lt;b &amp; c". A null text is written as "null".
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Takes no execute parameters, as the travel id is given to the constructor; the Boolean
	 * result is true only when the whole file was written and closed without an exception.
	 */
	private class ExportTravelTask extends AsyncTask<Double, Integer, Boolean> {

		/**
		 * Volatile because cancelTask sets it on the caller's thread while the writing loops read
		 * it on the background thread.
		 */
		private volatile boolean mCancel = false;
		private File mGpxFile;
		private Travel mTravel;
		private String mGeneratedTravelLabel = "";
		private List<Place> mPlacesList;
		private GpsLocation[] locations;
		/**
		 * baseLimit counts the track points already read and is the start offset of the next
		 * loadTrack page, with OFFSET as the page size: a 10000-point track is read as pages of
		 * 4096, 4096 and 1808 starting at 0, 4096 and 8192.
		 */
		private int baseLimit = 0;
		private int size = 0;
		/**
		 * Filled by the nested task started in onPreExecute and used for the total and the final
		 * progress value.
		 */
		private int trackLength = 0;
		private int progressValue = 0;
		private final int OFFSET = 4096;
		private boolean mUploadToDropbox;
		
		/**
		 * Runs on the caller's thread, so the travel and its places are loaded from the database
		 * before execute is called.
		 */
		public ExportTravelTask(double travelId, boolean uploadToDropbox) {
			mTravel = mDbManager.loadTravel(travelId);
			mUploadToDropbox = uploadToDropbox;
			mPlacesList = mDbManager.loadAllPlaces(mTravel.mId, false);
			Log.d("ExportTravelTask", "doInBackground()--> # luoghi caricati: " + mPlacesList.size());
			mGeneratedTravelLabel = mTravel.mName + "_gpx_backup";
			baseLimit = 0;
		}

		@Override
		protected void onPreExecute() {
			// Counts the track points off the UI thread, then reports the total steps as places +
			// points + 1; for 10 places and 5000 points onExportStart gets 5011.
			new AsyncTask<Void, Void, Void>() {
				
				@Override
				protected void onPreExecute() {
					if(mListener != null) {
						mListener.getTrackLength();
					}
				}

				@Override
				protected Void doInBackground(Void... params) {
					trackLength = mDbManager.getTrackLength(mTravel.mId);
					return null;
				}

				
				@Override
				protected void onPostExecute(Void param) {
					if(mListener != null) {
						mListener.trackLengthObtained();
						mListener.onExportStart(mPlacesList.size() + trackLength + 1);
					}
				}
			}.execute();
			
		}
		
		@Override
		protected Boolean doInBackground(Double... params) {
			// Same directory and name that onPostExecute reports back to the listener.
			mGpxFile = new File(Utils.getExportDir(), mGeneratedTravelLabel + ".gpx");
			boolean success = true;
			BufferedWriter bW = null;
			try {
				// Does nothing when the file already exists; the FileWriter then writes it from
				// the start.
				mGpxFile.createNewFile();
				bW = new BufferedWriter(new FileWriter(mGpxFile));
				bW.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
				bW.write("<?xml-stylesheet type=\"text/xsl\" href=\"details.xsl\"?>\n");
				bW.write("<gpx \n");
				bW.write("   version=\"1.0\" \n");  
				bW.write("   creator=\"Created by Smart Travel Notes\" \n");
				bW.write("   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n");
				bW.write("   xmlns=\"http://www.topografix.com/GPX/1/0\" \n");
				bW.write("   xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\" \n");
				bW.write("   xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 \n");
				bW.write("   http://www.topografix.com/GPX/1/0/gpx.xsd \n");
				bW.write("   http://www.topografix.com/GPX/Private/TopoGrafix/0/1 \n");
				bW.write("   http://www.topografix.com/GPX/Private/TopoGrafix/0/1/topografix.xsd\">\n");
				//insert here waypoints (places)
				for(int i = 0; i<mPlacesList.size() && !mCancel; i++) {
					Place place = mPlacesList.get(i);
					bW.write(place.toGpxString(mRes, mItalianLoc, TIMESTAMP_FORMAT));
					progressValue = i+1;
					this.onProgressUpdate(progressValue);
				}
				//insert here the entire travel
				bW.write("   <trk> \n");
				// Name and description are free text and are escaped; the creation timestamp is a
				// plain number, which readTrkNumber parses back with Long.valueOf.
				bW.write("      <name>" + escapeXml(mTravel.mName) + "</name>\n");
				bW.write("      <desc>" + escapeXml(mTravel.mDescr) + "</desc>\n");
				bW.write("      <number>" + mTravel.mCreationTs + "</number>\n");
				if(mListener != null) {
					mListener.changeMessage(mRes.getString(R.string.exporting_track_label));
				}
				// Starts at -1 so the first day's increment gives 0 and no </trkseg> precedes the
				// first <trkseg>; every later day closes the previous segment before opening its
				// own.
				int trkSegCount = -1;
				// -1 matches no real date, so the very first point always opens a segment.
				int[] prevDate = {-1, -1, -1};
				Date dateObj;
				boolean needToCloseTrkseg = false;
				// Reads the track page by page and stops when loadTrack returns null or an empty
				// page, or when the export is cancelled.
				do {
					locations = mDbManager.loadTrack(mTravel.mId, baseLimit, OFFSET);
					if(locations != null) {
						size = locations.length;
						baseLimit += size;
						Log.d("ExportTravelTask", "doInBackground()--> size: " + size + " baseLimit: " + baseLimit);
						for(int i = 0; i<size; i++) {
							// Same day triple as the previous point, so the point joins the open
							// segment.
							if(locations[i].mDate[0] == prevDate[0] && locations[i].mDate[1] == prevDate[1] && locations[i].mDate[2] == prevDate[2]) {
								dateObj = new Date(locations[i].getTime());
								bW.write("         <trkpt" + " lat=\"" + locations[i].getLatitude() + "\"" + " lon=\"" + locations[i].getLongitude() + "\">\n");
								// The cast drops the fraction of the altitude: 123.9 is written as
								// 123.
								bW.write("            <ele>" + (int)locations[i].getAltitude() + "</ele>\n");
								bW.write("\t\t\t  <time>" + TIMESTAMP_FORMAT.format(dateObj) + "</time>\n");
								bW.write("         </trkpt>\n");
							}
							else {
								// a new day opens a new track segment
								trkSegCount++;
								if(trkSegCount > 0) {
									bW.write("      </trkseg>\n");
								}
								bW.write("      <trkseg>\n");
								needToCloseTrkseg = true;
								dateObj = new Date(locations[i].getTime());
								bW.write("         <trkpt" + " lat=\"" + locations[i].getLatitude() + "\"" + " lon=\"" + locations[i].getLongitude() + "\">\n");
								bW.write("            <ele>" + (int)locations[i].getAltitude() + "</ele>\n");
								bW.write("\t\t\t  <time>" + TIMESTAMP_FORMAT.format(dateObj) + "</time>\n");
								bW.write("         </trkpt>\n");
								// Stored by reference and kept across pages, so a day that spans
								// two pages still stays in one segment.
								prevDate = locations[i].mDate;
							}
						}
						// The progress adds points read so far to the places: 10 places and a
						// first page of 4096 points give 4106.
						this.onProgressUpdate(progressValue + baseLimit);
					}
					else {
						size = 0;
					}
				} while(size > 0 && !mCancel);
				// A travel with no track points opens no segment, so <trk> holds only name, desc
				// and number.
				if(needToCloseTrkseg) {
					bW.write("      </trkseg>\n");
				}
				// Ends at places + trackLength, one below the total announced in onExportStart.
				this.onProgressUpdate(progressValue + trackLength); // to update the progress bar with last values
				bW.write("   </trk>\n");
				bW.write("</gpx>");
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			} finally {
				// Closing flushes the BufferedWriter, so a failing close means the end of the file
				// may be missing and counts as a failure.
				try {
					if(bW != null) {
						bW.close();
					}
					Log.d("ExportTravelTask", "doInBackground()--> esportazione terminata");
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if(mListener != null) {
				if(success) {
					mListener.onExportEnd(Utils.getExportDir() + File.separator + mGeneratedTravelLabel + ".gpx");
				}
				else {
					mListener.onExportFailed();
				}
			}
		}

		@Override
	    protected void onProgressUpdate(Integer... value) {
			if(mListener != null) {
				mListener.onExportUpdate(value[0]);
			}
	    }
		
		/**
		 * mCancel stops the loops at their next check, and cancel(true) also makes AsyncTask skip
		 * onPostExecute, so the listener hears onExportCanceled instead of an end or failure.
		 */
		public void cancelTask() {
			mCancel = true;
			this.cancel(true);
			if(mListener != null) {
				mListener.onExportCanceled();
			}
		}
	}
	
	/**
	 * Takes the GPX file as its only parameter; the Boolean result is true when parsing and every
	 * database step ran without an exception.
	 */
	private class ImportTravelTask extends AsyncTask<File, Integer, Boolean> {

		/**
		 * Earliest and latest times seen over both waypoints and track points; both stay -1 until
		 * the first <time> is read.
		 */
		private long firstDate = -1;
		private long lastDate = -1;
		/**
		 * Defaults kept when the file has no <trk> element.
		 */
		private long travelCreationTs = 0;
		private String travelName = "noNameTravel";
		private String travelDescr = "";
		/**
		 * Id of the travel saved before parsing; track points carry it and a failed import deletes
		 * it.
		 */
		private double travelId = -1;
		private HashMap<String, String> travelDataHashMap = null;
		private List<HashMap<String, String>> placesDataHashMapList = null;
		/**
		 * Size of gpsLocBuffer; track points reach the database in groups of this many.
		 */
		private final int BUFFER_SIZE = 50;
		private GpsLocation[] gpsLocBuffer = null;
		private List<Day> daysList = null;
		
		
		//trackpoint parameters
		private double trkptLat = 0, trkptLon = 0, trkptEle = 0;
		private long trkptTime = 0;
		private Location loc = null;
		/**
		 * One-based position of the next free slot in gpsLocBuffer.
		 */
		int row = 1;
		
		@Override
		protected void onPreExecute() {
			if(mListener != null) {
				mListener.onImportStart();
			}
		}
		
		@Override
		protected Boolean doInBackground(File... params) {
			boolean success = true;
			try {
				String tempDir = Utils.getTempDir();
				// The temp directory is emptied at the start of every import.
				Utils.deleteDirRecursively(new File(tempDir));
				// The travel is saved first so its id exists when track points are flushed during
				// parsing; its name, dates and creation time are replaced once parsing ends.
				travelId = mDbManager.saveTravel(new Travel(travelName, travelDescr, new int[] {0, 0, 1970}, new int[] {0, 0, 1970}, 0, 0));
				placesDataHashMapList = new ArrayList<HashMap<String, String>>();
				gpsLocBuffer = new GpsLocation[BUFFER_SIZE]; // buffer to group together 50 punti ad ogni salvataggio
				
				FileInputStream gpxStream = null;
				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					// With namespaces on, getName returns the local name, so "wpt" and "trk" match
					// under the GPX default namespace.
					factory.setNamespaceAware(true);
					XmlPullParser parser = factory.newPullParser();

					File gpxFile = params[0];
					gpxStream = new FileInputStream(gpxFile);
					parser.setInput(gpxStream, null);
					
					int eventType = parser.getEventType();
					String tagName;
					// readWaypoint and readTrack consume their whole elements, so this loop only
					// ever sees top-level tags; a second <trk> replaces the first one's name and
					// description, while the points of both are saved.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch(eventType){
							case XmlPullParser.START_TAG:
								tagName = parser.getName();
								Log.d("ImportTravelTask", "doInBackground()--> tagName: " + tagName);
								if(tagName.equalsIgnoreCase("wpt")) { // <wpt> can contain <name>, <desc> and <time> tags
									placesDataHashMapList.add(readWaypoint(parser));
								}
								else if(tagName.equalsIgnoreCase("trk")) {
									travelDataHashMap = readTrack(parser);
								}
								break;
						}
						eventType = parser.next();
					}
					Log.d("ImportTravelTask", "doInBackground()--> firstDate: " + Utils.getFormattedDateHourFromTsToUser(firstDate, true) + " lastDate: " + Utils.getFormattedDateHourFromTsToUser(lastDate, true));
					if(travelDataHashMap != null) {
						travelName = travelDataHashMap.get("name");
						travelDescr = travelDataHashMap.get("descr");
						// "-1" when <trk> had no <number>, since readTrack keeps that default.
						travelCreationTs = Long.valueOf(travelDataHashMap.get("creationTs"));
					}
					mDbManager.updateTravel(travelId, travelName, travelDescr, Utils.getDateArrayFromTimestamp(firstDate), Utils.getDateArrayFromTimestamp(lastDate), travelCreationTs, 0);
					Calendar startCal = Calendar.getInstance();
					startCal.setTimeInMillis(firstDate);
					Calendar endCal = Calendar.getInstance();
					endCal.setTimeInMillis(lastDate);
					// Creates daysBetween+1 days starting at firstDate's date, so the last day
					// covers lastDate; if daysBetween returns 2, three days are created.
					mDbManager.createDays(travelId, Utils.getDateArrayFromTimestamp(firstDate), Utils.daysBetween(startCal, endCal)+1);
					daysList = mDbManager.loadDays(travelId);
					Log.d("ImportTravelTask", "doInBackground()--> # di giorni creati: " + daysList.size());
					
					String placeName;
					double placeLat, placeLon, placeAlt, placeAcc;
					long placeCreationTs;
					long placeLastChangeTs = 0;
					HashMap<String, String> placeHm;
					int[] placeDate;
					// Every imported place gets accuracy 0 and a last-change time of 0.
					placeAcc = 0.0;
					
					if(placesDataHashMapList != null && placesDataHashMapList.size() > 0) {
						for(int i = 0; i < placesDataHashMapList.size(); i++) {
							placeHm = placesDataHashMapList.get(i);
							placeName = placeHm.get("name");
							// A waypoint missing lat or lon stored null, so parsing throws here
							// and the outer catch fails the whole import.
							placeLat = Double.valueOf(placeHm.get("lat"));
							placeLon = Double.valueOf(placeHm.get("lon"));
							// "0" when the waypoint had no <time>.
							placeCreationTs = Long.valueOf((String)placeHm.get("time"));
							// A waypoint without <ele> stores "", which Double.valueOf rejects, so
							// its altitude is saved as 0.
							String placeEle = placeHm.get("ele");
							placeAlt = placeEle.equals("") ? 0 : Double.valueOf(placeEle);
							
							//Here I find the day to associate the place
							placeDate = Utils.getDateArrayFromTimestamp(placeCreationTs);
							// Linear search for the first day whose date triple equals the place's
							// date.
							int j = 0;
							boolean foundDay = false;
							while(j < daysList.size() && !foundDay) {
								Log.d("ImportTravelTask", "doInBackground()--> day date: " +  daysList.get(j).mDate[0] + " " +  daysList.get(j).mDate[1] + " " +  daysList.get(j).mDate[2]);
								Log.d("ImportTravelTask", "doInBackground()--> place date: " +  placeDate[0] + " " +  placeDate[1] + " " +  placeDate[2]);
								if(daysList.get(j).mDate[0] == placeDate[0] && daysList.get(j).mDate[1] == placeDate[1] && daysList.get(j).mDate[2] == placeDate[2]) {
									foundDay = true;
								}
								else {
									j++;
								}
							}
							// A place whose date matches no created day is not saved; a waypoint
							// without <time> has timestamp 0 and never moved firstDate, so it is
							// usually dropped this way.
							if(foundDay) {
								double placeId = mDbManager.importPlace(daysList.get(j).mId, travelId, placeName, placeDate, placeCreationTs, placeLastChangeTs, travelName, "gps", placeLat, placeLon, placeAcc, placeAlt, "", "");
								String placeNote = placeHm.get("desc");
								// A note is created only when the description is non-empty and
								// differs from the localized not-available label.
								if(!placeNote.equals("") && !placeNote.equals(mRes.getString(R.string.not_available_label)))
									mDbManager.createNote(-1, placeId, placeDate, placeNote, placeCreationTs, 0, "");
								Log.d("ImportTravelTask", "doInBackground()--> salvato luogo nome: " + placeName + " id: " + placeDate[0] + " creationTs: " + placeCreationTs);
							}
						}
					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					success = false;
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				} finally {
					// Runs whether parsing succeeded or not, and a close error is only logged.
					if(gpxStream != null) {
						try {
							gpxStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				success = false;
			}
			// A failed import takes back the travel saved before parsing and what was stored under it
			if(!success)
				mDbManager.deleteTravel(travelId);
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			if(mListener != null) {
				if(success) {
					mListener.onImportEnd();
				}
				else {
					mListener.onImportFailed();
				}
			}
		}
		
		/**
		 * Needs the parser on a <wpt> start tag and leaves it on the matching end tag; known
		 * children are read into locals and every other child is skipped whole.
		 */
		private HashMap<String, String> readWaypoint(XmlPullParser parser) throws XmlPullParserException, IOException {
			String wptName = "", wptDesc = "", wptEle = "";
			long wptTime = 0;
			parser.require(XmlPullParser.START_TAG, null, "wpt");
			String wptLat = parser.getAttributeValue(null, "lat");
			String wptLon = parser.getAttributeValue(null, "lon");
			while(parser.next() != XmlPullParser.END_TAG) {
				if(parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if(name.equals("name")) {
					wptName = readWptName(parser);
				}
				else if(name.equals("desc")){
					wptDesc = readWptDescr(parser);
				}
				else if(name.equals("time")) {
					wptTime = readWptTime(parser);
					// The first time sets both bounds; later times only widen the range, and after
					// the first one a value cannot fall on both sides.
					if(firstDate == -1 && lastDate == -1) {
						firstDate = lastDate = wptTime;
					}
					else {
						if(wptTime < firstDate) {
							firstDate = wptTime;
						}
						else if(wptTime > lastDate) {
							lastDate = wptTime;
						}
					}
					Log.d("ImportTravelTask", "readWaypoint()--> wptTime: " + wptTime);
					Log.d("ImportTravelTask", "readWaypoint()--> firstDate: " + firstDate);
					Log.d("ImportTravelTask", "readWaypoint()--> lastDate: " + lastDate);
				}
				else if(name.equals("ele")){
					wptEle = readWptEle(parser);
				}
				else if(name.equalsIgnoreCase("speed")) {
					Log.d("ImportTravelTask", "readWaypoint()--> <speed> non implementato!");
					skip(parser);
				}
				else if(name.equalsIgnoreCase("src")) {
					Log.d("ImportTravelTask", "readWaypoint()--> <src> non implementato!");
					skip(parser);
				}
				else if(name.equalsIgnoreCase("cmt")) {
					Log.d("ImportTravelTask", "readWaypoint()--> <cmt> non implementato!");
					skip(parser);
				}
				else if(name.equalsIgnoreCase("url")) {
					Log.d("ImportTravelTask", "readWaypoint()--> <url> non implementato!");
					skip(parser);
				}
				else if(name.equalsIgnoreCase("urlname")) {
					Log.d("ImportTravelTask", "readWaypoint()--> <urlname> non implementato!");
					skip(parser);
				}
				else if(name.equalsIgnoreCase("sym")) {
					Log.d("ImportTravelTask", "readWaypoint()--> <sym> non implementato!");
					skip(parser);
				}
				else if(name.equalsIgnoreCase("type")) {
					Log.d("ImportTravelTask", "readWaypoint()--> <type> non implementato!");
					skip(parser);
				}
				else if(name.equalsIgnoreCase("fix")) {
					Log.d("ImportTravelTask", "readWaypoint()--> <fix> non implementato!");
					skip(parser);
				}
				else if(name.equalsIgnoreCase("sat")) {
					Log.d("ImportTravelTask", "readWaypoint()--> <sat> non implementato!");
					skip(parser);
				}
				else if(name.equalsIgnoreCase("hdop")) {
					Log.d("ImportTravelTask", "readWaypoint()--> <hdop> non implementato!");
					skip(parser);
				}
				else if(name.equalsIgnoreCase("vdop")) {
					Log.d("ImportTravelTask", "readWaypoint()--> <vdop> non implementato!");
					skip(parser);
				}
				else if(name.equalsIgnoreCase("pdop")) {
					Log.d("ImportTravelTask", "readWaypoint()--> <pdop> non implementato!");
					skip(parser);
				}
				else if(name.equalsIgnoreCase("magvar")) {
					Log.d("ImportTravelTask", "readWaypoint()--> <magvar> non implementato!");
					skip(parser);
				}
				else if(name.equalsIgnoreCase("geoidheight")) {
					Log.d("ImportTravelTask", "readWaypoint()--> <geoidheight> non implementato!");
					skip(parser);
				}
				else {
					skip(parser);
				}
			}
			HashMap<String, String> placeHm = new HashMap<String, String>();
			placeHm.put("name", wptName);
			placeHm.put("lat", wptLat);
			placeHm.put("lon", wptLon);
			placeHm.put("desc", wptDesc);
			// Every value is a string: lat and lon are null when the attribute is missing, time is
			// "0" and ele is "" when their tags are absent.
			placeHm.put("time", String.valueOf(wptTime));
			placeHm.put("ele", wptEle);
			return placeHm;
		}
		
		/**
		 * Like the other read helpers, demands the expected start tag, then returns its text,
		 * which readText gives as "" for an empty element.
		 */
		private String readWptName(XmlPullParser parser) throws IOException, XmlPullParserException {
			parser.require(XmlPullParser.START_TAG, null, "name");
			String wptName = readText(parser);
			return wptName;
		}
		
		private String readWptDescr(XmlPullParser parser) throws IOException, XmlPullParserException {
			parser.require(XmlPullParser.START_TAG, null, "desc");
			String wptDescr = readText(parser);
			return wptDescr;
		}
		
		/**
		 * Converts the text through getTimestampFromTimeStr, so an unreadable time fails the
		 * import.
		 */
		private long readWptTime(XmlPullParser parser) throws IOException, XmlPullParserException {
			parser.require(XmlPullParser.START_TAG, null, "time");
			String wptTime = readText(parser);
			long wptTimeTs = getTimestampFromTimeStr(wptTime);
			return wptTimeTs;
		}
		
		private String readWptEle(XmlPullParser parser) throws IOException, XmlPullParserException {
			parser.require(XmlPullParser.START_TAG, null, "ele");
			String wptEle = readText(parser);
			return wptEle;
		}
		
		/**
		 * Handles any number of <trkseg> children, flushing leftover buffered points after each,
		 * and returns name, descr and creationTs as strings.
		 */
		private HashMap<String, String> readTrack(XmlPullParser parser) throws XmlPullParserException, IOException, Exception {
			String travelName = "";
			String travelDescr = "";
			long travelCreationTs = -1;
			parser.require(XmlPullParser.START_TAG, null, "trk");
			while(parser.next() != XmlPullParser.END_TAG) {
				if(parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				Log.d("ImportTravelTask", "readTrack()--> tagName: " + name);
				if(name.equals("name")) {
					travelName = readTrkName(parser);
				}
				else if(name.equals("desc")){
					travelDescr = readTrkDescr(parser);
				}
				else if(name.equals("number")){
					travelCreationTs = readTrkNumber(parser);
				}
				else if(name.equals("trkseg")) {
					readTrackSegment(parser);
					// dopo aver letto il segmento salvo su db i trackpoint rimasti nel buffer
					if(row > 1) {
						Log.d("ImportTravelTask", "readTrack()--> salvati " + (row-1) + " trackpoint!");
						mDbManager.saveGpsLocationsBuffer(gpsLocBuffer);
						// poi resetto row e l'array di punti da salvare
						for(int k = 0; k < gpsLocBuffer.length; k++) {
							gpsLocBuffer[k] = null;
						}
						row = 1;
					}
				}
				else if(name.equalsIgnoreCase("cmt")) {
					Log.d("ImportTravelTask", "readTrack()--> <cmt> non implementato!");
					skip(parser);
				}
				else if(name.equalsIgnoreCase("src")) {
					Log.d("ImportTravelTask", "readTrack()--> <src> non implementato!");
					skip(parser);
				}
				else if(name.equalsIgnoreCase("link")) {
					Log.d("ImportTravelTask", "readTrack()--> <link> non implementato!");
					skip(parser);
				}
				else if(name.equalsIgnoreCase("type")) {
					Log.d("ImportTravelTask", "readTrack()--> <type> non implementato!");
					skip(parser);
				}
				else if(name.equalsIgnoreCase("extensions")) {
					Log.d("ImportTravelTask", "readTrack()--> <extensions> non implementato!");
					skip(parser);
				}
				else {
					skip(parser);
				}
			}
			Log.d("ImportTravelTask", "readTrack()--> info viaggio: " + travelName + " " + travelDescr + " " + travelCreationTs);
			HashMap<String, String> trackHm = new HashMap<String, String>();
			trackHm.put("name", travelName);
			trackHm.put("descr", travelDescr);
			trackHm.put("creationTs", String.valueOf(travelCreationTs));
			return trackHm;
		}
		
		private String readTrkName(XmlPullParser parser) throws IOException, XmlPullParserException {
			parser.require(XmlPullParser.START_TAG, null, "name");
			String trkName = readText(parser);
			return trkName;
		}
		
		private String readTrkDescr(XmlPullParser parser) throws IOException, XmlPullParserException {
			parser.require(XmlPullParser.START_TAG, null, "desc");
			String trkDescr = readText(parser);
			return trkDescr;
		}
		
		private long readTrkNumber(XmlPullParser parser) throws IOException, XmlPullParserException {
			parser.require(XmlPullParser.START_TAG, null, "number");
			String trkNumber = readText(parser);
			// <number> holds the travel's creation time in milliseconds, as the export writes it.
			return Long.valueOf(trkNumber);
		}
		
		/**
		 * Needs the parser on a <trkseg> start tag; each <trkpt> goes into the buffer at slot
		 * row-1 and every other child is skipped.
		 */
		private void readTrackSegment(XmlPullParser parser) throws XmlPullParserException, IOException, Exception{
			parser.require(XmlPullParser.START_TAG, null, "trkseg");
			while(parser.next() != XmlPullParser.END_TAG) {
				if(parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if(name.equals("trkpt")) {
					
					gpsLocBuffer[row-1] = readTrackPoint(parser);
					// ogni n righe salva su db i trackpoint e resetta row e l'array di punti da salvare
					
					if(row%BUFFER_SIZE == 0) {
						mDbManager.saveGpsLocationsBuffer(gpsLocBuffer);
						for(int k = 0; k < gpsLocBuffer.length; k++) {
							gpsLocBuffer[k] = null;
						}
						row = 0;
						Log.d("ImportTravelTask", "readTrackSegment()--> salvati " + BUFFER_SIZE + " trackpoint!");
					} 
					row++;
				}
				else if(name.equalsIgnoreCase("extensions")) {
					Log.d("ImportTravelTask", "readTrackSegment()--> <extensions> non implementato!");
					skip(parser);
				}
				else {
					skip(parser);
				}
			}
		}
		
		/**
		 * lat and lon attributes are required, since a missing one makes Double.valueOf throw and
		 * the import fail.
		 */
		private GpsLocation readTrackPoint(XmlPullParser parser) throws XmlPullParserException, IOException, Exception {
			parser.require(XmlPullParser.START_TAG, null, "trkpt");
			trkptLat = Double.valueOf(parser.getAttributeValue(null, "lat"));
			trkptLon = Double.valueOf(parser.getAttributeValue(null, "lon"));
			while(parser.next() != XmlPullParser.END_TAG) {
				if(parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if(name.equals("ele")) {
					trkptEle = Double.valueOf(readTrkptEle(parser));
				}
				else if(name.equals("time")){
					trkptTime = readTrkptTime(parser);
					if(firstDate == -1 && lastDate == -1) { //if first trackpoint I simply assign the field
						firstDate = lastDate = trkptTime;
					}
					else {
						if(trkptTime < firstDate) {
							firstDate = trkptTime;
						}
						else if(trkptTime > lastDate) {
							lastDate = trkptTime;
						}
					}
				}
				else {
					skip(parser);
				}
			}
			// The Location carries provider "gps", and the point's day array is derived from its
			// time.
			loc = new Location("gps");
			loc.setLatitude(trkptLat);
			loc.setLongitude(trkptLon);
			loc.setAltitude(trkptEle);
			loc.setTime(trkptTime);
			GpsLocation gpsLoc = new GpsLocation(travelId, Utils.getDateArrayFromTimestamp(trkptTime), loc, 0, "", "");
			return gpsLoc;
		}
		
		private long readTrkptTime(XmlPullParser parser) throws IOException, XmlPullParserException {
			parser.require(XmlPullParser.START_TAG, null, "time");
			String trkptTime = readText(parser);
			long trkptTimeTs = getTimestampFromTimeStr(trkptTime);
			return trkptTimeTs;
		}
		
		private String readTrkptEle(XmlPullParser parser) throws IOException, XmlPullParserException {
			parser.require(XmlPullParser.START_TAG, null, "ele");
			String trkptEle = readText(parser);
			return trkptEle;
		}
		
		/**
		 * If none of the three formats parses, the file can't be read: the import fails.
		 */
		private long getTimestampFromTimeStr(String trkptTime) throws XmlPullParserException {
			long trkptTimeTs;
			try {
				// Each format is tried only after the one before it throws a ParseException; the
				// last failure becomes an XmlPullParserException.
				trkptTimeTs = DATE_FORMAT1.parse(trkptTime).getTime();
			} catch (ParseException e) {
				try {
					trkptTimeTs = DATE_FORMAT2.parse(trkptTime).getTime();
				} catch (ParseException e1) {
					try {
						trkptTimeTs = DATE_FORMAT3.parse(trkptTime).getTime();
					} catch (ParseException e2) {
						throw new XmlPullParserException("unreadable time: " + trkptTime);
					}
				}
			}
			return trkptTimeTs;
		}
		
		/**
		 * For <x>text</x> reads the text and nextTag moves onto </x>; for an empty <x></x> the
		 * first next() already lands on </x> and "" is returned, so callers always end on the
		 * element's end tag.
		 */
		private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
			String result = "";
			if(parser.next() == XmlPullParser.TEXT) {
				result = parser.getText();
				parser.nextTag();
			}
			return result;
		}
		
		/**
		 * Must start on a start tag and stops on its matching end tag by counting depth: for
		 * <a><b/></a> the depth goes 1, 2, 1, 0.
		 */
		private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				throw new IllegalStateException();
			}
			int depth = 1;
			while (depth != 0) {
				switch (parser.next()) {
					case XmlPullParser.END_TAG:
						depth--;
						break;
					case XmlPullParser.START_TAG:
						depth++;
						break;
				}
			}
		}
		
		@SuppressWarnings("unused")
		private String readTextFromFile(File xmlFile) {
			StringBuilder text = new StringBuilder();
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(xmlFile));
				String line;
				while ((line = br.readLine()) != null) {
					text.append(line);
					text.append('\n');
				}
			} catch (IOException e) {
				e.printStackTrace();
				if(br == null) {
					return null;
				}
			} finally {
				if(br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				}
			}
			return text.toString();
		} 
	}
}
