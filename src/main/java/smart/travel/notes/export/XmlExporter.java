/*
 * Backs up one travel from the database into a zip archive and restores a travel from such an
 * archive. ExportTravelTask writes three files into a working folder: a travel XML of places with
 * their pictures, videos, audios and notes, a plan XML of POIs when the travel has any, and a
 * gpsTrack.csv of the track. It can also copy media files there, then zips the folder into the
 * export dir and deletes the working files. ImportTravelTask unzips into the temp dir and runs
 * parseXmlFile first, because the travel id it returns is needed by parseXmlPlanFile and
 * readCsvByRow; those methods also copy media out of the unzipped folders. One shared instance and
 * one static listener carry progress and results back to the caller, and the listener calls made
 * from onPreExecute and onPostExecute run on the UI thread.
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
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import smart.travel.notes.model.AudioRec;
import smart.travel.notes.model.Day;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.GpsLocation;
import smart.travel.notes.model.Note;
import smart.travel.notes.model.POI;
import smart.travel.notes.model.Picture;
import smart.travel.notes.model.Place;
import smart.travel.notes.model.Travel;
import smart.travel.notes.model.Video;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

/**
 * Reached through getInstance. The database manager and resources are taken from the first call
 * only, while the listener is replaced on every call.
 */
public class XmlExporter {

	// Debugging tag
	private static final String DBG_TAG = "XmlExporter";

	/**
	 * The shared instance created by the first getInstance call; nothing in this class resets it.
	 */
	private static XmlExporter mXmlExporter;
	/**
	 * Static, so every task of the instance reports to whichever listener was passed last to
	 * getInstance. Each callback site checks it for null, so a null listener just silences the
	 * reports.
	 */
	private static XmlExporterListener mListener;

	/**
	 * Set once in the constructor. Exports read travels, places, media, POIs and track pages
	 * through it, and imports write them back.
	 */
	private DbManager mDbManager;
	/**
	 * Used here only to fetch the progress message strings passed to changeMessage.
	 */
	private Resources mRes;

	/**
	 * Holds the most recent export task so cancelExportTask can reach it. Starting another export
	 * replaces the reference without stopping the previous task.
	 */
	private ExportTravelTask mExportTravelTask;
	private ImportTravelTask mImportTravelTask;

	/**
	 * Listener of XmlExporter class.
	 * 
	 */
	public interface XmlExporterListener {

		/**
		 * Called when the retrieval of the track length starts
		 */
		public void getTrackLength();

		/**
		 * Called when the track length is retrieved correctly
		 */
		public void trackLengthObtained();

		/**
		 * Called when the zip file to export already exists and, therefore,
		 * needs to be overwritten
		 * 
		 * @param travelId
		 *            the travel's id
		 * @param operations
		 *            boolean array, set to true or false depending on the type
		 *            of files that need to be exported
		 * @param zipFile
		 *            the zip file which is going to be overwritten
		 */
		public void overwriteFile(double travelId, boolean[] operations, File zipFile);

		/**
		 * Called to change the message showed while exporting
		 * 
		 * @param message
		 *            the new message
		 */
		public void changeMessage(String message);

		public void importChangeMessage(String message);

		/**
		 * Called when the operation of exporting a travel starts
		 * 
		 * @param max
		 *            the maximum value of the progress bar
		 */
		public void onExportStart(int max);

		/**
		 * Called when the operation of exporting a travel finishes and it
		 * finishes successful
		 * 
		 * @param zipFilePath
		 *            the zipped file path
		 */
		public void onExportEnd(String zipFilePath);

		/**
		 * Called when the operation of exporting a travel finishes and it
		 * doesn't finish successful
		 */
		public void onExportFailed();

		/**
		 * Called to update the progress bar
		 * 
		 * @param progress
		 *            the progress of the bar
		 */
		public void onExportUpdate(int progress);

		/**
		 * Called if the operation of exporting a travel is canceled
		 */
		public void onExportCanceled();

		/**
		 * Called on the UI thread from ImportTravelTask.onPreExecute, before the temp folder is
		 * cleared and the archive is unzipped.
		 */
		public void onImportStart();

		/**
		 * Called on the UI thread when the import's doInBackground returned true.
		 */
		public void onImportEnd();

		/**
		 * Called on the UI thread when the import returned false. That happens when the unzipped
		 * travel folder or the travel XML is missing, when an XML file doesn't parse, or when an
		 * IOException is thrown.
		 */
		public void onImportFailed();

		public void onImportUpdate(int progress);

		public void onImportCanceled();

	}

	/**
	 * Returns the (only) instance of the class
	 * 
	 * @param dbManager
	 *            the instance of DbManager
	 * @param listener
	 *            the listener of this class
	 * @param res
	 *            the resources instance
	 * @return the (only) instance of the class
	 */
	public static XmlExporter getInstance(DbManager dbManager, XmlExporterListener listener, Resources res) {
		// The first call builds the instance with all three arguments. Later calls keep the first
		// dbManager and res and only swap the listener, so a caller passing other resources still
		// gets the ones from the first call.
		if (mXmlExporter == null)
			mXmlExporter = new XmlExporter(dbManager, listener, res);
		else
			mListener = listener;
		return mXmlExporter;
	}

	/**
	 * Private class constructor
	 * 
	 * @param dbManager
	 *            the instance of DbManaager
	 * @param listener
	 *            the listener of this class
	 * @param res
	 *            the resources instance
	 */
	private XmlExporter(DbManager dbManager, XmlExporterListener listener, Resources res) {
		mDbManager = dbManager;
		mListener = listener;
		mRes = res;
	}

	/**
	 * Exports a travel
	 * 
	 * @param travelId
	 *            the travel's id
	 * @param operations
	 *            boolean array, set to true or false depending on the type of
	 *            files that need to be exported
	 */
	public void exportTravel(double travelId, String travelName, boolean[] operations) {
		// ExportTravelTask builds its zip name from the travel's stored name plus
		// "_xml_backup.zip", but here the name comes from the travelName argument. The check only
		// finds an existing archive when the caller passes that same name.
		File zipFile = new File(Utils.getExportDir(), travelName + "_xml_backup" + ".zip");
		// With no existing archive the task starts at once. Otherwise the listener is asked
		// through overwriteFile, and nothing runs when there is no listener. exportTravelOverwrite
		// is the entry point that starts the task without this check.
		if (!zipFile.exists()) {
			mExportTravelTask = new ExportTravelTask(travelId, operations);
			mExportTravelTask.execute();
		} else if (mListener != null)
			mListener.overwriteFile(travelId, operations, zipFile);
	}

	/**
	 * Exports a travel and overwrites the existing file
	 * 
	 * @param travelId
	 *            the travel's id
	 * @param operations
	 *            boolean array, set to true or false depending on the type of
	 *            files that need to be exported
	 */
	public void exportTravelOverwrite(double travelId, boolean[] operations) {
		// Skips the existence check and starts a new task directly with the same id and operations
		// array.
		mExportTravelTask = new ExportTravelTask(travelId, operations);
		mExportTravelTask.execute();
	}

	/**
	 * Cancels exportTravelTask
	 */
	public void cancelExportTask() {
		// Skips a task that was never started or is already cancelled; cancelTask then both stops
		// the task and notifies the listener.
		if (mExportTravelTask != null && !mExportTravelTask.isCancelled())
			mExportTravelTask.cancelTask();
	}

	/**
	 * Imports a new travel
	 * 
	 * @param zipFile
	 *            the zip file of the travel to import
	 */
	public void importTravel(File zipFile) {
		// A fresh task is made each time because an AsyncTask instance can be executed only once.
		// The zip is the single execute parameter, read as arg[0] in doInBackground.
		mImportTravelTask = new ImportTravelTask();
		mImportTravelTask.execute(zipFile);
	}

	/**
	 * Cancels importTask
	 */
	public void cancelImportTrask() {

	}

	/**
	 * Parses the xml plan file
	 * 
	 * @param doc
	 *            the <code>Document</code> object to parse
	 */
	private void parseXmlPlanFile(Document doc, double travelId, String travelName) {
		// Only the first poilist element is read, and one must exist, since its child list is
		// taken without a check.
		NodeList nl = doc.getElementsByTagName("poilist");
		Log.d(DBG_TAG, "parseXmlPlanFile()--> " + nl.getLength());
		Node poilistNode = nl.item(0);
		NodeList poiList = poilistNode.getChildNodes();
		Log.d(DBG_TAG, "parseXmlPlanFile()--> " + poiList.getLength());

		// Here travelName is the zip's base name passed by ImportTravelTask, e.g.
		// "Rome_xml_backup". This path is therefore temp/Rome_xml_backup/pictures, the unzipped
		// folder where the export put POI images.
		String sdCardPicPath = Utils.getTempDir() + File.separator + travelName + File.separator + "pictures";
		// The destination is the app's POI folder, the same folder the export reads POI images
		// from.
		String picPath = Utils.getPOIDir();
		File sourcePicFile = null;
		File destPicFile = null;

		// Fields of the POI
		int type = -1;
		// Declared outside the loop, so a poi element missing a child keeps the value read for the
		// previous poi. At the start, alt is -999.0, the timestamps and coordinates are 0 and the
		// strings are null.
		long creationTs = 0, lastChangeTs = 0;
		String poiTitle = null, description = null, wikiUrl = null, imageUrl = null, thumbUrl = null;
		String imageName = null, thumbName = null, address = null, locality = null;
		double lat = 0.0, lon = 0.0, alt = -999.0;

		POI poi = null;
		// Child lists also contain whitespace text nodes between tags; the name checks let those
		// fall through.
		for (int i = 0; i < poiList.getLength(); i++) {
			Node nPoiNode = poiList.item(i);
			if (nPoiNode.getNodeName().equals("poi")) {
				NodeList poiNodeList = nPoiNode.getChildNodes();
				// Each child element updates one field. The POI is then rebuilt from everything
				// gathered so far, so after the last child it holds the complete entry.
				for (int j = 0; j < poiNodeList.getLength(); j++) {
					Node poiNode = poiNodeList.item(j);
					if (poiNode.getNodeName().equals("type")) {
						type = Integer.valueOf(poiNode.getTextContent());
					} else if (poiNode.getNodeName().equals("creationTs")) {
						creationTs = Long.valueOf(poiNode.getTextContent());
					} else if (poiNode.getNodeName().equals("lastChangeTs")) {
						lastChangeTs = Long.valueOf(poiNode.getTextContent());
					} else if (poiNode.getNodeName().equals("title")) {
						poiTitle = poiNode.getTextContent();
					} else if (poiNode.getNodeName().equals("latitude")) {
						lat = Double.valueOf(poiNode.getTextContent());
					} else if (poiNode.getNodeName().equals("longitude")) {
						lon = Double.valueOf(poiNode.getTextContent());
					} else if (poiNode.getNodeName().equals("description")) {
						description = poiNode.getTextContent();
					} else if (poiNode.getNodeName().equals("wikiUrl")) {
						wikiUrl = poiNode.getTextContent();
					} else if (poiNode.getNodeName().equals("imageUrl")) {
						imageUrl = poiNode.getTextContent();
					} else if (poiNode.getNodeName().equals("thumbUrl")) {
						thumbUrl = poiNode.getTextContent();
					} else if (poiNode.getNodeName().equals("imageName")) {
						imageName = poiNode.getTextContent();
					} else if (poiNode.getNodeName().equals("thumbName")) {
						thumbName = poiNode.getTextContent();
					} else if (poiNode.getNodeName().equals("altitude")) {
						alt = Double.valueOf(poiNode.getTextContent());
					} else if (poiNode.getNodeName().equals("address")) {
						address = poiNode.getTextContent();
					} else if (poiNode.getNodeName().equals("locality")) {
						locality = poiNode.getTextContent();
					}

					// Built again on every pass over a child, whitespace text nodes included. Only
					// the object left after the last pass reaches savePOI.
					poi = new POI(travelId, type, creationTs, travelName, poiTitle, lat, lon);
					poi.mLastChangeTs = lastChangeTs;
					poi.mDescription = description;
					poi.mWikiUrl = wikiUrl;
					poi.mImageUrl = imageUrl;
					poi.mThumbUrl = thumbUrl;
					poi.mImageName = imageName;
					poi.mThumbName = thumbName;
					poi.mAltitude = alt;
					poi.mAddress = address;
					poi.mLocality = locality;

					// The name must resolve inside both the unzipped pictures folder and the POI
					// folder, so a name such as "../x.jpg" is not copied. A null imageName fails
					// isInDir and skips the copy.
					if (isInDir(sdCardPicPath, imageName) && isInDir(picPath, imageName)) {
						sourcePicFile = new File(sdCardPicPath, imageName);
						destPicFile = new File(picPath, imageName);
						try {
							// Deleting first turns the copy into a replacement of any earlier
							// image with the same name.
							if (destPicFile.exists())
								destPicFile.delete();
							// A name that resolves to a directory is not copied.
							if (!sourcePicFile.isDirectory())
								Utils.copyFileFast(sourcePicFile, destPicFile);
						} catch (IOException e) {
							// When copyFileFast fails, Utils.copyFile is tried with the same
							// paths. A second failure is only printed, and the POI is still saved.
							e.printStackTrace();
							try {
								Utils.copyFile(sourcePicFile.getAbsolutePath(), destPicFile.getAbsolutePath());
							} catch (IOException ee) {
								ee.printStackTrace();
							}
						}
					}

					// The thumbnail follows the same rules as the image: both folder checks,
					// delete then copy, and the slower copy as fallback.
					if (isInDir(sdCardPicPath, thumbName) && isInDir(picPath, thumbName)) {
						sourcePicFile = new File(sdCardPicPath, thumbName);
						destPicFile = new File(picPath, thumbName);
						try {
							if (destPicFile.exists())
								destPicFile.delete();
							if (!sourcePicFile.isDirectory())
								Utils.copyFileFast(sourcePicFile, destPicFile);
						} catch (IOException e) {
							e.printStackTrace();
							try {
								Utils.copyFile(sourcePicFile.getAbsolutePath(), destPicFile.getAbsolutePath());
							} catch (IOException ee) {
								ee.printStackTrace();
							}
						}
					}
				}
				// Saved once per poi element, after all its children have been read.
				mDbManager.savePOI(poi);
			}
		}
	}

	/**
	 * Parses the xml file
	 * 
	 * @param doc
	 *            the <code>Document</code> object to parse
	 */
	private double parseXmlFile(Document doc) {
		// Only the first travel element is read. Its children are scanned twice, first for the
		// travel's own fields and then for places, because the travel must be saved before its
		// days and places can refer to its id.
		NodeList nl = doc.getElementsByTagName("travel");
		Node root = nl.item(0);
		NodeList keysList = root.getChildNodes();
		Log.d(DBG_TAG, "parseXmlFile()--> keysList size: " + keysList.getLength());

		String name = null, descr = null, uniqueIdStr = null;
		int[] startDate = null, endDate = null;
		long creationTs = 0, lastChangeTs = 0;

		// Reads the fields of the travel entry
		for (int i = 0; i < keysList.getLength(); i++) {
			Node currentItem = keysList.item(i);
			if (currentItem.getNodeName().equals("name"))
				name = currentItem.getTextContent();
			else if (currentItem.getNodeName().equals("description"))
				descr = currentItem.getTextContent();
			else if (currentItem.getNodeName().equals("creationTs"))
				creationTs = Long.valueOf(currentItem.getTextContent());
			else if (currentItem.getNodeName().equals("lastChangeTs"))
				lastChangeTs = Long.valueOf(currentItem.getTextContent());
			else if (currentItem.getNodeName().equals("startDate"))
				startDate = Utils.convertDateToIntArray(currentItem.getTextContent());
			else if (currentItem.getNodeName().equals("endDate"))
				endDate = Utils.convertDateToIntArray(currentItem.getTextContent());
			else if (currentItem.getNodeName().equals("uniqueId"))
				uniqueIdStr = currentItem.getTextContent();
		}
		// Stores the Travel entry into the database
		double travelId = mDbManager.saveTravel(new Travel(name, descr, uniqueIdStr, startDate, endDate, creationTs, lastChangeTs));
		// From here on, travelName is the name read from the XML, not the zip's base name used by
		// parseXmlPlanFile.
		Log.d(DBG_TAG, "parseXmlFile()--> salvata entry viaggio: " + name + " " + uniqueIdStr + " " + travelId);
		String travelName = name;

		// Creates days (Calendar instances)
		Calendar startDateCal = Calendar.getInstance();
		// Both startDate and endDate must have been present in the XML, or these lines dereference
		// null. Indices 2, 1 and 0 go to Calendar.set as year, month and day of month, and the
		// time of day stays the current one from getInstance.
		startDateCal.set(startDate[2], startDate[1], startDate[0]);
		Calendar endDateCal = Calendar.getInstance();
		endDateCal.set(endDate[2], endDate[1], endDate[0]);
		// The count passed to createDays is the daysBetween result plus one. loadDays then returns
		// the created rows, which the place loop below searches by date.
		mDbManager.createDays(travelId, startDate, Utils.daysBetween(startDateCal, endDateCal) + 1);
		List<Day> daysList = mDbManager.loadDays(travelId);
		Log.d(DBG_TAG, "parseXmlFile()--> # di giorni creati: " + daysList.size());

		// Creates a new place entry with its pictures, videos, audios and notes
		for (int i = 0; i < keysList.getLength(); i++) {
			Node currentItem = keysList.item(i);
			if (currentItem.getNodeName().equals("places")) {
				NodeList placesList = currentItem.getChildNodes();
				Log.d(DBG_TAG, "parseXmlFile()--> # luoghi: " + placesList.getLength());

				// These accumulators live across all place elements, so a place missing an element
				// inherits the previous place's value. When a place's date matches no day, placeId
				// stays at the last stored place, or -1.0 before any.
				double placeId = -1.0;
				String placeName = null, gpsProvider = null, address = null, locality = null;
				int[] placeDate = null;
				long placeCreationTs = 0, placeLastChangeTs = 0;
				double lat = 0.0, lon = 0.0, alt = 0.0, accuracy = 0.0;

				for (int j = 0; j < placesList.getLength(); j++) {
					Node currentPlace = placesList.item(j);
					if (currentPlace.getNodeName().equals("place")) {
						NodeList singlePlaceList = currentPlace.getChildNodes();

						for (int k = 0; k < singlePlaceList.getLength(); k++) {
							Node singlePlaceItem = singlePlaceList.item(k);
							if (singlePlaceItem.getNodeName().equals("name"))
								placeName = singlePlaceItem.getTextContent();
							else if (singlePlaceItem.getNodeName().equals("date"))
								placeDate = Utils.convertDateToIntArray(singlePlaceItem.getTextContent());
							else if (singlePlaceItem.getNodeName().equals("creationTs"))
								placeCreationTs = Long.valueOf(singlePlaceItem.getTextContent());
							else if (singlePlaceItem.getNodeName().equals("lastChangeTs"))
								placeLastChangeTs = Long.valueOf(singlePlaceItem.getTextContent());
							else if (singlePlaceItem.getNodeName().equals("latitude"))
								lat = Double.valueOf(singlePlaceItem.getTextContent());
							else if (singlePlaceItem.getNodeName().equals("longitude"))
								lon = Double.valueOf(singlePlaceItem.getTextContent());
							else if (singlePlaceItem.getNodeName().equals("altitude"))
								alt = Double.valueOf(singlePlaceItem.getTextContent());
							else if (singlePlaceItem.getNodeName().equals("accuracy"))
								accuracy = Double.valueOf(singlePlaceItem.getTextContent());
							else if (singlePlaceItem.getNodeName().equals("gpsProvider"))
								gpsProvider = singlePlaceItem.getTextContent();
							else if (singlePlaceItem.getNodeName().equals("address"))
								address = singlePlaceItem.getTextContent();
							else if (singlePlaceItem.getNodeName().equals("locality"))
								locality = singlePlaceItem.getTextContent();
						}

						// Gets the corresponding day entry
						boolean dayFound = false;
						// Linear search for the Day whose three date ints equal the place's.
						// placeDate must have been read, or the comparison dereferences null. When
						// no day matches, the place is not stored.
						int l = 0;
						while (l < daysList.size() && !dayFound) {
							if (daysList.get(l).mDate[0] == placeDate[0] && daysList.get(l).mDate[1] == placeDate[1] && daysList.get(l).mDate[2] == placeDate[2])
								dayFound = true;
							else
								l++;
						}
						// Stores the place entry into the database
						if (dayFound)
							placeId = mDbManager.importPlace(daysList.get(l).mId, travelId, placeName, placeDate, placeCreationTs, placeLastChangeTs, travelName,
									gpsProvider, lat, lon, accuracy, alt, address, locality);

						// A second pass over the same children reads the media lists, because the
						// place must be stored first to give them a placeId.
						for (int k = 0; k < singlePlaceList.getLength(); k++) {
							Node singlePlaceItem = singlePlaceList.item(k);
							if (singlePlaceItem.getNodeName().equals("pictures")) {
								// PHOTO
								NodeList pictures = singlePlaceItem.getChildNodes();
								Log.d(DBG_TAG, "parseXmlFile()--> # pictures: " + pictures.getLength());
								// The source folder is the travel's XML name plus "_xml_backup",
								// which matches the unzipped folder when the archive was made from
								// a travel with the same name.
								String picName = null, xmlPicPath = Utils.getTempDir() + File.separator + travelName + "_xml_backup" + File.separator + "pictures", descrPic = null, destPicPath = null;
								int[] picDate = null;
								long picShootTs = 0;
								// picName, picDate, picShootTs and descrPic are not reset between
								// picture elements, so a missing child reuses the previous
								// picture's value.
								for (int kk = 0; kk < pictures.getLength(); kk++) {
									Node singlePic = pictures.item(kk);
									if (singlePic.getNodeName().equals("picture")) {
										NodeList picInfos = singlePic.getChildNodes();
										for (int p = 0; p < picInfos.getLength(); p++) {
											Node entry = picInfos.item(p);
											if (entry.getNodeName().equals("filename"))
												picName = entry.getTextContent();
											else if (entry.getNodeName().equals("shootTs"))
												picShootTs = Long.valueOf(entry.getTextContent());
											else if (entry.getNodeName().equals("description"))
												descrPic = entry.getTextContent();
											else if (entry.getNodeName().equals("date"))
												picDate = Utils.convertDateToIntArray(entry.getTextContent());
										}
										// As the app keeps them: the file in the place's folder (by
										// the place's date), the row with the photo's own date.
										destPicPath = Utils.getPhotoPlaceDir(travelName, placeDate, placeName);
										// Skips the picture when its name is null or resolves
										// outside either folder; no database row is written for
										// it.
										if (!isInDir(xmlPicPath, picName) || !isInDir(destPicPath, picName))
											continue;
										// The row is created before the copy, so it stays even
										// when both copy attempts fail.
										mDbManager.createPicture(placeId, picName, destPicPath, "", "", picDate, picShootTs, 0, 0, 0, 0, descrPic);
										Log.d(DBG_TAG, "parseXmlFile()--> picture name: " + picName + " xmlPicPath: " + xmlPicPath + " destPicPath: " + destPicPath);
										File sourcePicFile = new File(xmlPicPath, picName);
										File destPicFile = new File(destPicPath, picName);
										try {
											// When the fast copy fails, the plain copy is tried
											// with the same paths, and a second failure is only
											// printed.
											Utils.copyFileFast(sourcePicFile, destPicFile);
										} catch (IOException e) {
											e.printStackTrace();
											try {
												Utils.copyFile(sourcePicFile.getAbsolutePath(), destPicFile.getAbsolutePath());
											} catch (IOException ee) {
												ee.printStackTrace();
											}
										}
									}
								}
							} else if (singlePlaceItem.getNodeName().equals("videos")) {
								// VIDEO
								NodeList videos = singlePlaceItem.getChildNodes();
								// The video fields persist across video elements like the picture
								// ones. resolution starts as "" and size and length as 0 when the
								// XML lacks them.
								String videoName = null, xmlVideoPath = Utils.getTempDir() + File.separator + travelName + "_xml_backup" + File.separator + "videos", descrVideo = null, destVideoPath = null;
								int[] videoDate = null;
								long videoShootTs = 0, length = 0;
								double size = 0;
								String resolution = "";

								for (int kk = 0; kk < videos.getLength(); kk++) {
									Node singleVideo = videos.item(kk);
									if (singleVideo.getNodeName().equals("video")) {
										NodeList videoInfos = singleVideo.getChildNodes();
										for (int p = 0; p < videoInfos.getLength(); p++) {
											Node entry = videoInfos.item(p);
											if (entry.getNodeName().equals("filename"))
												videoName = entry.getTextContent();
											else if (entry.getNodeName().equals("shootTs"))
												videoShootTs = Long.valueOf(entry.getTextContent());
											else if (entry.getNodeName().equals("description"))
												descrVideo = entry.getTextContent();
											else if (entry.getNodeName().equals("date"))
												videoDate = Utils.convertDateToIntArray(entry.getTextContent());
											else if (entry.getNodeName().equals("length"))
												length = Long.valueOf(entry.getTextContent());
											else if (entry.getNodeName().equals("size"))
												size = Double.valueOf(entry.getTextContent());
											else if (entry.getNodeName().equals("resolution"))
												resolution = entry.getTextContent();
										}
										// Unlike pictures, the destination folder is derived from
										// the video's own date, not the place's. videoDate still
										// holds the previous video's date if this entry has none.
										destVideoPath = Utils.getVideoPlaceDir(travelName, videoDate, placeName);
										if (!isInDir(xmlVideoPath, videoName) || !isInDir(destVideoPath, videoName))
											continue;
										// Stores the video row with its length, size and
										// resolution before the file copy.
										mDbManager.createVideo(placeId, videoName, destVideoPath, "", "", videoDate, videoShootTs, 0, 0, 0, 0, descrVideo, length, size, resolution);
										Log.d(DBG_TAG, "parseXmlFile()--> video name: " + videoName);
										File sourceVideoFile = new File(xmlVideoPath, videoName);
										File destVideoFile = new File(destVideoPath, videoName);
										try {
											Utils.copyFileFast(sourceVideoFile, destVideoFile);
										} catch (IOException e) {
											e.printStackTrace();
											try {
												Utils.copyFile(sourceVideoFile.getAbsolutePath(), destVideoFile.getAbsolutePath());
											} catch (IOException ee) {
												ee.printStackTrace();
											}
										}
									}
								}
							} else if (singlePlaceItem.getNodeName().equals("audios")) {
								// AUDIO REC
								NodeList audiosList = singlePlaceItem.getChildNodes();
								String recordingName = null, xmlAudioRecPath = Utils.getTempDir() + File.separator + travelName + "_xml_backup" + File.separator
										+ "audios", destAudioRecPath = null, descrRecording = null;
								int[] recordingDate = null;
								long recordingShootTs = 0;

								for (int kk = 0; kk < audiosList.getLength(); kk++) {
									Node singleRecording = audiosList.item(kk);
									if (singleRecording.getNodeName().equals("audio")) {
										NodeList audioInfos = singleRecording.getChildNodes();
										for (int p = 0; p < audioInfos.getLength(); p++) {
											Node entry = audioInfos.item(p);
											if (entry.getNodeName().equals("filename"))
												recordingName = entry.getTextContent();
											else if (entry.getNodeName().equals("shootTs"))
												recordingShootTs = Long.valueOf(entry.getTextContent());
											else if (entry.getNodeName().equals("description"))
												descrRecording = entry.getTextContent();
											else if (entry.getNodeName().equals("date"))
												recordingDate = Utils.convertDateToIntArray(entry.getTextContent());
										}
										// Audio recordings also take their destination folder from
										// their own date.
										destAudioRecPath = Utils.getAudioRecPlaceDir(travelName, recordingDate, placeName);
										if (!isInDir(xmlAudioRecPath, recordingName) || !isInDir(destAudioRecPath, recordingName))
											continue;
										// The row is created before the copy, as for pictures and
										// videos.
										mDbManager.createAudioRec(placeId, recordingName, destAudioRecPath, recordingDate, recordingShootTs, 0, 0, 0, 0, descrRecording);
										Log.d(DBG_TAG, "parseXmlFile()--> audio rec name: " + recordingName);
										File sourceAudioFile = new File(xmlAudioRecPath, recordingName);
										File destAudioFile = new File(destAudioRecPath, recordingName);
										try {
											Utils.copyFileFast(sourceAudioFile, destAudioFile);
										} catch (IOException e) {
											e.printStackTrace();
											try {
												Utils.copyFile(sourceAudioFile.getAbsolutePath(), destAudioFile.getAbsolutePath());
											} catch (IOException ee) {
												ee.printStackTrace();
											}
										}
										Log.d(DBG_TAG, "parseXmlFile()--> audio rec name: " + recordingName);
									}
								}
							} else if (singlePlaceItem.getNodeName().equals("notes")) {
								// NOTES
								NodeList notesList = singlePlaceItem.getChildNodes();
								// Note fields start empty and, unlike media fields, are reset
								// after each stored note.
								String filename = null, noteContent = null;
								long noteCreationTs = 0;
								int[] noteDate = null;
								String xmlTxtFilesPath = Utils.getTempDir() + File.separator + travelName + "_xml_backup" + File.separator + "notes";

								for (int kk = 0; kk < notesList.getLength(); kk++) {
									Node singleNote = notesList.item(kk);
									if (singleNote.getNodeName().equals("note")) {
										NodeList noteInfos = singleNote.getChildNodes();
										for (int p = 0; p < noteInfos.getLength(); p++) {
											Node entry = noteInfos.item(p);
											if (entry.getNodeName().equals("filename"))
												filename = entry.getTextContent();
											else if (entry.getNodeName().equals("date"))
												noteDate = Utils.convertDateToIntArray(entry.getTextContent());
											else if (entry.getNodeName().equals("creationTs"))
												noteCreationTs = Long.valueOf(entry.getTextContent());
											else if (entry.getNodeName().equals("postID"))
												// The post id is only parsed, it isn't imported
												Integer.valueOf(entry.getTextContent());
										}
										File txtFile = new File(xmlTxtFilesPath, filename);
										// A note is imported only when its file name stays inside
										// the unzipped notes folder and the file exists. Otherwise
										// no row is written and the values read are not reset, so
										// they carry over to the next note element.
										if (isInDir(xmlTxtFilesPath, filename) && txtFile.exists()) {
											try {
												InputStream in_s = new FileInputStream(txtFile);
												BufferedReader reader = new BufferedReader(new InputStreamReader(in_s));
												StringBuilder sb = new StringBuilder();
												String line = null;
												// readLine drops line terminators and nothing is
												// added back, so a note "a\nb" is stored as "ab".
												while ((line = reader.readLine()) != null)
													sb.append(line);
												noteContent = sb.toString();
											} catch (FileNotFoundException e) {
												e.printStackTrace();
											} catch (IOException e) {
												e.printStackTrace();
											}
											// The first argument is -1 and the last is "". If
											// reading the file failed, noteContent is still null
											// and the note is stored with null content.
											mDbManager.createNote(-1, placeId, noteDate, noteContent, noteCreationTs, 0, "");
											Log.d(DBG_TAG, "parseXmlFile()--> nota letta e salvata");
											// Resets the note fields so the next note element
											// starts empty.
											noteContent = null;
											filename = null;
											noteCreationTs = 0;
											noteDate = null;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Returned to ImportTravelTask, which stores the POIs and track rows under this id.
		return travelId;
	}

	/**
	 * Escapes the XML special characters of a text written into the XML files, so that the import
	 * parses it back; a null text is written as "null", as before.
	 */
	private static String escape(String text) {
		// Replaces "&" first, so the "&" in the entities added afterwards isn't escaped again. For
		// example "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are, which is acceptable
		// in element text.
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Tells whether a file name, resolved against a folder, stays inside it
	 * 
	 * @param dir
	 *            the folder
	 * @param name
	 *            the file name
	 * @return true if the resolved file lies inside the folder
	 */
	private static boolean isInDir(String dir, String name) {
		// A null name counts as outside, so callers skip entries whose file name was never read.
		if (name == null)
			return false;
		try {
			// Canonical paths resolve "." and ".." segments before the comparison. With dir
			// /a/pics, the name "../x" gives /a/x, which fails the prefix test.
			String base = new File(dir, ".").getCanonicalPath();
			String target = new File(dir, name).getCanonicalPath();
			// The trailing separator makes the test match whole folder names: /a/pics2/x does not
			// start with /a/pics/. The folder itself, as from the name ".", also fails.
			if (!base.endsWith(File.separator))
				base += File.separator;
			return target.startsWith(base);
		} catch (IOException e) {
			// A path that can't be resolved counts as outside.
			return false;
		}
	}

	/**
	 * Retrieves a XMLDOM object from a string representation
	 * 
	 * @param xml
	 *            the string representation of the xml file
	 * @return a <code>Document</code> object containing the parsed xml
	 */
	private Document getDomElement(String xml) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Doctype declarations are refused so that no external entity is
		// resolved; not every parser supports this feature
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			Log.w(DBG_TAG, "getDomElement()--> disallow-doctype-decl not supported");
		}
		try {
			// Any configuration, parse or read error is logged and null is returned.
			// ImportTravelTask treats null as a failed import.
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			// The whole file text is parsed from memory, as produced by readTextFromFile.
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is);
		} catch (ParserConfigurationException e) {
			Log.e("Error: ", e.getMessage());
		} catch (SAXException e) {
			Log.e("Error: ", e.getMessage());
		} catch (IOException e) {
			Log.e("Error: ", e.getMessage());
		}
		return doc;
	}

	/**
	 * Reads a text file and returns its contents
	 * 
	 * @param file
	 *            the file to read
	 * @return the contents of the read file, or null if it can't be opened or
	 *         closed
	 */
	private String readTextFromFile(File file) {

		StringBuilder text = new StringBuilder();
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			// A "\n" is added after every line, so the text keeps its line breaks and ends with a
			// newline when the file has any line.
			while ((line = reader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Text is returned only here, after a successful close. If the file can't be opened,
			// reader stays null and the method returns null. A read error after opening still
			// returns the text read so far, once the close succeeds.
			if (reader != null) {
				try {
					reader.close();
					return text.toString();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Reads a CSV file, line by line
	 * 
	 * @param file
	 *            the file to parse
	 */
	private void readCsvByRow(File file, double parentTravelFk) {
		BufferedReader reader = null;
		// Number of track rows collected before each database write.
		int buffSize = 50;

		try {
			reader = new BufferedReader(new FileReader(file));
			String line;

			GpsLocation[] gpsLocBuffer = new GpsLocation[buffSize];

			// Skips the first line (the header)
			line = reader.readLine();
			// lineCounter is the 1-based slot for the next row in the buffer, and the header has
			// already been consumed.
			int lineCounter = 1;
			while ((line = reader.readLine()) != null) {
				// Each row must have nine comma-separated fields in the order the export writes
				// them: date, provider, latitude, longitude, accuracy, altitude, speed, time,
				// satsNum.
				String[] entry = line.split(",");
				// The Location's provider comes from the second column; the remaining fields are
				// set from columns 2 to 7.
				Location loc = new Location(entry[1]);
				loc.setLatitude(Double.valueOf(entry[2]));
				loc.setLongitude(Double.valueOf(entry[3]));
				loc.setAccuracy(Float.valueOf(entry[4]));
				loc.setAltitude(Double.valueOf(entry[5]));
				loc.setSpeed(Float.valueOf(entry[6]));
				loc.setTime(Long.valueOf(entry[7]));

				// Adds the location to the buffer
				gpsLocBuffer[lineCounter - 1] = new GpsLocation(parentTravelFk, Utils.convertDateToIntArray(entry[0]), loc, Integer.valueOf(entry[8]), "", "");
				// Whenever the buffer if full, it's stored into the database
				if (lineCounter % buffSize == 0) {
					// With 120 data rows, the buffer is saved after rows 50 and 100 and cleared
					// each time. The last 20 rows go out after the loop in slots 0 to 19.
					mDbManager.saveGpsLocationsBuffer(gpsLocBuffer);

					// Clears the buffer
					for (int kk = 0; kk < gpsLocBuffer.length; kk++)
						gpsLocBuffer[kk] = null;

					// Set to 0 so the increment below brings it back to 1, the first slot.
					lineCounter = 0;
				}
				lineCounter++;
			}
			// A lineCounter above 1 means rows are waiting, and the array passed still has null
			// slots after them. With exactly 100 rows it ends at 1, so no extra save happens.
			if (lineCounter > 1)
				mDbManager.saveGpsLocationsBuffer(gpsLocBuffer);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * AsyncTask to export a complete travel. It copies two xml files, the
	 * media and notes folders and a csv file needed to recreate the travel
	 * from another device.
	 * 
	 */
	private class ExportTravelTask extends AsyncTask<Void, Integer, Boolean> {

		// Debugging tag
		private static final String DBG_TAG = "ExportTravelTask";

		/**
		 * The travel name plus "_xml_backup". It names the working folder, the travel XML and the
		 * zip, and onPostExecute reports the zip path built from it.
		 */
		private String mGeneratedTravelLabel = "";
		/**
		 * Written by cancelTask on the calling thread and read by the loops in doInBackground on
		 * the worker thread; volatile makes the write visible there.
		 */
		private volatile boolean mCancel = false;

		/**
		 * Indexed 0 pictures, 1 videos, 2 audios, 3 notes, and must have at least four entries.
		 */
		private boolean[] mOperations;

		/**
		 * Working folder inside the export dir. It is zipped and then emptied at the end of
		 * doInBackground.
		 */
		private File mExpTravelDir;
		private File mPicturesDir;
		private File mVideosDir;
		private File mAudiosDir;
		private File mNotesDir;
		private File mXmlFile;
		private File mXmlPlanFile;
		private File mCsvFile;
		/**
		 * Paths relative to the export dir, written into the <path> elements. They stay null for
		 * media types not exported, and escape then writes "null".
		 */
		private String mExportedPicturesPath;
		private String mExportedVideosPath;
		private String mExportedAudiosPath;
		private String mExportedNotesPath;

		/**
		 * baseLimit counts track rows already read and is passed to each loadTrack call. size is
		 * the row count of the last page. trackLength comes from the helper task started in
		 * onPreExecute. progressValue counts places written.
		 */
		private int baseLimit = 0;
		private int size = 0;
		private int trackLength = 0;
		private int progressValue = 0;
		/**
		 * Passed to every loadTrack call next to baseLimit.
		 */
		private final int OFFSET = 4096;
		/**
		 * The current page of track points being written to the CSV.
		 */
		private GpsLocation[] locations;

		private Travel mTravel;
		private List<Place> mPlacesList;
		private List<File> mPicturesToZip;
		private List<File> mVideosToZip;
		private List<File> mAudiosToZip;
		private List<File> mNotesToZip;

		/**
		 * Class constructor
		 * 
		 * @param travelId
		 *            the travel's id
		 * @param operations
		 *            boolean array, set to true or false depending on the type
		 *            of files that need to be exported
		 */
		public ExportTravelTask(double travelId, boolean[] operations) {
			// The travel and its places are loaded on the thread that constructs the task, the
			// caller of exportTravel, not in doInBackground.
			mOperations = operations;
			mTravel = mDbManager.loadTravel(travelId);
			mPlacesList = mDbManager.loadAllPlaces(travelId, false);

			mGeneratedTravelLabel = mTravel.mName + "_xml_backup";
			mExpTravelDir = new File(Utils.getExportDir(), mGeneratedTravelLabel);
			// mkdir creates a single level, so the export dir must already exist; the result isn't
			// checked.
			if (!mExpTravelDir.exists())
				mExpTravelDir.mkdir();
			// A folder and its relative path are set only for the media types turned on. The
			// others stay null, and later steps test the folder for null.
			if (mOperations[0]) {
				mPicturesDir = new File(mExpTravelDir, "pictures");
				if (!mPicturesDir.exists())
					mPicturesDir.mkdir();
				mExportedPicturesPath = mGeneratedTravelLabel + File.separator + "pictures";
			}
			if (mOperations[1]) {
				mVideosDir = new File(mExpTravelDir, "videos");
				if (!mVideosDir.exists())
					mVideosDir.mkdir();
				mExportedVideosPath = mGeneratedTravelLabel + File.separator + "videos";
			}
			if (mOperations[2]) {
				mAudiosDir = new File(mExpTravelDir, "audios");
				if (!mAudiosDir.exists())
					mAudiosDir.mkdir();
				mExportedAudiosPath = mGeneratedTravelLabel + File.separator + "audios";
			}
			if (mOperations[3]) {
				mNotesDir = new File(mExpTravelDir, "notes");
				if (!mNotesDir.exists())
					mNotesDir.mkdir();
				mExportedNotesPath = mGeneratedTravelLabel + File.separator + "notes";
			}

			mPicturesToZip = new ArrayList<File>();
			mVideosToZip = new ArrayList<File>();
			mAudiosToZip = new ArrayList<File>();
			mNotesToZip = new ArrayList<File>();
		}

		/**
		 * A helper task reads the track length in its own background step so onExportStart can
		 * size the bar as places + track points + 1. With 3 places and 10000 points the max is
		 * 10004, the value of the final update after zipping.
		 */
		@Override
		protected void onPreExecute() {
			// Retrieves track length and sends it to the export fragment to
			// set progress bar's max value
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {
					if (mListener != null)
						mListener.getTrackLength();
				}

				@Override
				protected Void doInBackground(Void... params) {
					trackLength = mDbManager.getTrackLength(mTravel.mId);
					return null;
				}

				@Override
				protected void onPostExecute(Void param) {
					if (mListener != null) {
						mListener.trackLengthObtained();
						// The +1 budgets the zipping and cleanup step at the end of
						// doInBackground.
						mListener.onExportStart(mPlacesList.size() + trackLength + 1);
					}
				}

			}.execute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Initialization of all files and entries for the xml file to be
			// saved

			// Writes travel xml

			mXmlFile = new File(mExpTravelDir, mGeneratedTravelLabel + ".xml");
			// Each of the four stages sets this to false on its own failure, but the later stages
			// still run, so zipping happens even after an XML failure.
			boolean success = true;
			BufferedWriter bW = null;
			File destFilePic = null;
			File destFileVideo = null;
			File destFileAudioRec = null;

			try {
				// FileWriter truncates an existing file, so a leftover XML from an earlier run is
				// overwritten.
				mXmlFile.createNewFile();
				bW = new BufferedWriter(new FileWriter(mXmlFile));

				// Writes open tag for travels
				bW.write("<travel>\n");

				// Writes travel's fields
				bW.write("   <name>" + escape(mTravel.mName) + "</name>\n");
				// Text fields go through escape. Numbers, timestamps and uniqueId are written as
				// they are.
				bW.write("   <description>" + escape(mTravel.mDescr) + "</description>\n");
				bW.write("   <creationTs>" + mTravel.mCreationTs + "</creationTs>\n");
				bW.write("   <lastChangeTs>" + mTravel.mLastChangeTs + "</lastChangeTs>\n");
				// Dates are written in the database string form, which the import turns back into
				// int arrays with convertDateToIntArray.
				bW.write("   <startDate>" + Utils.convertDateIntoDbString(mTravel.mStartDate) + "</startDate>\n");
				bW.write("   <endDate>" + Utils.convertDateIntoDbString(mTravel.mEndDate) + "</endDate>\n");
				bW.write("   <uniqueId>" + mTravel.mUniqueIdStr + "</uniqueId>\n");
				bW.write("      <places>\n");

				// Stops between places once mCancel is set. The closing tags below are still
				// written, so the file stays well-formed.
				for (int i = 0; i < mPlacesList.size() && !mCancel; i++) {
					Place currentPlace = mPlacesList.get(i);

					// Writes open tag for place
					bW.write("         <place>\n");

					// Writes place's fields
					bW.write("            <name>" + escape(currentPlace.mName) + "</name>\n");
					bW.write("            <date>" + Utils.convertDateIntoDbString(currentPlace.mDate) + "</date>\n");
					bW.write("            <creationTs>" + currentPlace.mCreationTs + "</creationTs>\n");
					bW.write("            <lastChangeTs>" + currentPlace.mLastChangeTs + "</lastChangeTs>\n");
					bW.write("            <latitude>" + currentPlace.mLat + "</latitude>\n");
					bW.write("            <longitude>" + currentPlace.mLon + "</longitude>\n");
					bW.write("            <altitude>" + currentPlace.mAltitude + "</altitude>\n");
					bW.write("            <accuracy>" + currentPlace.mAccuracy + "</accuracy>\n");
					bW.write("            <gpsProvider>" + escape(currentPlace.mGpsProvider) + "</gpsProvider>\n");
					bW.write("            <address>" + escape(currentPlace.mAddress) + "</address>\n");
					bW.write("            <locality>" + escape(currentPlace.mLocality) + "</locality>\n");

					// Pictures
					bW.write("            <pictures>\n");
					// Loaded per place. The XML entry is written for every picture, whether or not
					// the file is copied below.
					List<Picture> picturesList = mDbManager.loadPictures(currentPlace.mId);
					for (int k = 0; k < picturesList.size() && !mCancel; k++) {
						Picture pic = picturesList.get(k);
						bW.write("               <picture>\n");
						bW.write("                  <path>" + escape(mExportedPicturesPath) + "</path>\n");
						bW.write("                  <filename>" + pic.mFilename + "</filename>\n");
						bW.write("                  <shootTs>" + pic.mShotTs + "</shootTs>\n");
						bW.write("                  <description>" + escape(pic.mDescr) + "</description>\n");
						bW.write("                  <date>" + Utils.convertDateIntoDbString(pic.mDate) + "</date>\n");
						bW.write("               </picture>\n");
						// The file is copied only when pictures are exported and the source file
						// exists under its stored path.
						if (mOperations[0]) {
							File sourceFilePic = new File(pic.mPath, pic.mFilename);
							if (sourceFilePic.exists()) {
								destFilePic = new File(mPicturesDir, pic.mFilename);
								Utils.copyFileFast(sourceFilePic, destFilePic);
							}
						}
						mPicturesToZip.add(destFilePic);
					}
					bW.write("             </pictures>\n");

					// Videos
					bW.write("             <videos>\n");
					List<Video> videosList = mDbManager.loadVideos(currentPlace.mId);
					destFileVideo = null;
					for (int k = 0; k < videosList.size() && !mCancel; k++) {
						Video video = videosList.get(k);
						bW.write("               <video>\n");
						bW.write("                  <path>" + escape(mExportedVideosPath) + "</path>\n");
						bW.write("                  <filename>" + video.mFilename + "</filename>\n");
						bW.write("                  <shootTs>" + video.mShotTs + "</shootTs>\n");
						bW.write("                  <description>" + escape(video.mDescr) + "</description>\n");
						bW.write("                  <date>" + Utils.convertDateIntoDbString(video.mDate) + "</date>\n");
						bW.write("                  <length>" + String.valueOf(video.mLengthMillis) + "</length>\n");
						bW.write("                  <size>" + String.valueOf(video.mMbSize) + "</size>\n");
						bW.write("                  <resolution>" + video.mResolution + "</resolution>\n");
						bW.write("               </video>\n");
						if (mOperations[1]) {
							File sourceFileVideo = new File(video.mPath, video.mFilename);
							if (sourceFileVideo.exists()) {
								destFileVideo = new File(mVideosDir, video.mFilename);
								Log.d(DBG_TAG, "doInBackground()--> source video file: " + sourceFileVideo.getAbsolutePath() + " dest video file: " + destFileVideo.getAbsolutePath());
								Utils.copyFileFast(sourceFileVideo, destFileVideo);
							}
						}
						mVideosToZip.add(destFileVideo);
					}
					bW.write("             </videos>\n");

					// Audios
					bW.write("             <audios>\n");
					List<AudioRec> audioRecList = mDbManager.loadAudioRecList(currentPlace.mId);
					destFileAudioRec = null;
					for (int k = 0; k < audioRecList.size() && !mCancel; k++) {
						AudioRec audioRec = audioRecList.get(k);
						bW.write("               <audio>\n");
						bW.write("                  <path>" + escape(mExportedAudiosPath) + "</path>\n");
						bW.write("                  <filename>" + audioRec.mFilename + "</filename>\n");
						bW.write("                  <shootTs>" + audioRec.mShotTs + "</shootTs>\n");
						bW.write("                  <description>" + escape(audioRec.mDescr) + "</description>\n");
						bW.write("                  <date>" + Utils.convertDateIntoDbString(audioRec.mDate) + "</date>\n");
						bW.write("               </audio>\n");
						if (mOperations[2]) {
							File sourceFileAudioRec = new File(audioRec.mPath, audioRec.mFilename);
							if (sourceFileAudioRec.exists()) {
								destFileAudioRec = new File(mAudiosDir, audioRec.mFilename);
								Utils.copyFileFast(sourceFileAudioRec, destFileAudioRec);
							}
						}
						mAudiosToZip.add(destFileAudioRec);
					}
					bW.write("             </audios>\n");

					// Notes
					bW.write("             <notes>\n");
					// At most one note per place is exported. Its file name comes from the note's
					// creation time, e.g. note_1400000000000.txt, and the import looks for that
					// name in the notes folder.
					Note note = mDbManager.loadNoteByPlace(currentPlace.mId);
					if (note != null) {
						String filename = "note_" + note.mCreationTs + ".txt";
						bW.write("               <note>\n");
						bW.write("                  <path>" + escape(mExportedNotesPath) + "</path>\n");
						bW.write("                  <filename>" + filename + "</filename>\n");
						bW.write("                  <date>" + Utils.convertDateIntoDbString(note.mDate) + "</date>\n");
						bW.write("                  <creationTs>" + note.mCreationTs + "</creationTs>\n");
						bW.write("                  <postID>" + note.mBlogPostID + "</postID>\n");
						bW.write("                  <postTitle>" + escape(note.mBlogPostTitle) + "</postTitle>\n");
						bW.write("               </note>\n");
						try {
							// creates the text file and stores it into the
							// corresponding folder
							File destFileNote = new File(mNotesDir, filename);
							// Content is written only when notes are exported (mNotesDir is set)
							// and the file is newly created. An existing file with the same name
							// is left untouched and is not added to the zip list.
							if (mNotesDir != null && destFileNote.createNewFile()) {
								FileWriter writer = new FileWriter(destFileNote);
								writer.write(note.mContent);
								writer.close();
								
								// Adds this note file to the ones to zip
								mNotesToZip.add(destFileNote);
								Log.d(DBG_TAG, "doInBackground()--> file di note aggiunto: " + destFileNote.getAbsolutePath());
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					bW.write("             </notes>\n");
					bW.write("         </place>\n");
					// progressValue counts finished places, and the CSV stage adds its row counts
					// to it.
					progressValue = i + 1;
					onProgressUpdate(progressValue);
				}
				bW.write("      </places>\n");
				bW.write("</travel>\n");

			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			} finally {
				// Closing flushes the buffered writer; a failed close also marks the export
				// failed.
				try {
					if (bW != null)
						bW.close();
					Log.d(DBG_TAG, "doInBackground()--> scrittura xml viaggio terminata");
				} catch (IOException e) {
					success = false;
				}
			}

			// Writes plan xml

			mXmlPlanFile = new File(mExpTravelDir, mTravel.mName + "_PLAN" + ".xml");
			// The "_PLAN" part of the file name is how ImportTravelTask tells the plan XML from
			// the travel XML. The field is set even when no file is written, and deleting it after
			// zipping then just returns false.
			bW = null;
			List<POI> poisList = mDbManager.loadPOIs(mTravel.mId);
			// Written only when the travel has POIs. With none, the archive has no _PLAN file and
			// the import skips POI parsing.
			if (poisList != null && poisList.size() > 0) {
				try {
					mXmlPlanFile.createNewFile();
					bW = new BufferedWriter(new FileWriter(mXmlPlanFile));

					// Writes open tag 'poilist'
					bW.write("<poilist>\n");

					for (int i = 0; i < poisList.size() && !mCancel; i++) {
						POI poi = poisList.get(i);

						// Writes open tag 'poi'
						bW.write("   <poi>\n");

						// Writes the fields
						bW.write("      <type>" + poi.mType + "</type>\n");
						bW.write("      <creationTs>" + poi.mCreationTs + "</creationTs>\n");
						bW.write("      <lastChangeTs>" + poi.mLastChangeTs + "</lastChangeTs>\n");
						bW.write("      <title>" + escape(poi.mTitle) + "</title>\n");
						bW.write("      <latitude>" + poi.mLat + "</latitude>\n");
						bW.write("      <longitude>" + poi.mLon + "</longitude>\n");
						// A null optional field becomes an empty element, which parseXmlPlanFile
						// reads back as an empty string rather than null.
						if (poi.mDescription != null)
							bW.write("      <description>" + escape(poi.mDescription) + "</description>\n");
						else
							bW.write("      <description></description>\n");
						if (poi.mWikiUrl != null)
							bW.write("      <wikiUrl>" + escape(poi.mWikiUrl) + "</wikiUrl>\n");
						else
							bW.write("      <wikiUrl></wikiUrl>\n");
						if (poi.mImageUrl != null)
							bW.write("      <imageUrl>" + escape(poi.mImageUrl) + "</imageUrl>\n");
						else
							bW.write("      <imageUrl></imageUrl>\n");
						if (poi.mThumbUrl != null)
							bW.write("      <thumbUrl>" + escape(poi.mThumbUrl) + "</thumbUrl>\n");
						else
							bW.write("      <thumbUrl></thumbUrl>\n");
						if (poi.mImageName != null)
							bW.write("      <imageName>" + poi.mImageName + "</imageName>\n");
						else
							bW.write("      <imageName></imageName>\n");
						if (poi.mThumbName != null)
							bW.write("      <thumbName>" + poi.mThumbName + "</thumbName>\n");
						else
							bW.write("      <thumbName></thumbName>\n");
						bW.write("      <altitude>" + poi.mAltitude + "</altitude>\n");
						if (poi.mAddress != null)
							bW.write("      <address>" + escape(poi.mAddress) + "</address>\n");
						else
							bW.write("      <address></address>\n");
						if (poi.mLocality != null)
							bW.write("      <locality>" + escape(poi.mLocality) + "</locality>\n");
						else
							bW.write("      <locality></locality>\n");

						bW.write("   </poi>\n");

						// POI images and thumbnails go into the same pictures folder as place
						// pictures, which is where parseXmlPlanFile looks for them by name.
						if (mOperations[0]) {
							if (poi.mImageName != null) {
								File sourceFilePic = new File(Utils.getPOIDir(), poi.mImageName);
								if (sourceFilePic.exists() && !sourceFilePic.isDirectory()) {
									destFilePic = new File(mPicturesDir, poi.mImageName);
									Utils.copyFileFast(sourceFilePic, destFilePic);
									mPicturesToZip.add(destFilePic);
								}
							}
							if (poi.mThumbName != null) {
								File sourceFilePic = new File(Utils.getPOIDir(), poi.mThumbName);
								if (sourceFilePic.exists() && !sourceFilePic.isDirectory()) {
									destFilePic = new File(mPicturesDir, poi.mThumbName);
									Utils.copyFileFast(sourceFilePic, destFilePic);
									mPicturesToZip.add(destFilePic);
								}
							}
						}
					}

					// Writes close tag 'poilist'
					bW.write("</poilist>\n");

				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				} catch (Exception e) {
					e.printStackTrace();
					success = false;
				} finally {
					try {
						if (bW != null)
							bW.close();
						Log.d(DBG_TAG, "doInBackground()--> scrittura xml pianificazione terminata");
					} catch (IOException e) {
						success = false;
					}
				}
			}

			// Writes the csv file with the gps track

			try {
				// The listener is called directly from the worker thread here.
				if (mListener != null)
					mListener.changeMessage(mRes.getString(R.string.exporting_track_label));

				mCsvFile = new File(mExpTravelDir, "gpsTrack.csv");
				mCsvFile.createNewFile();
				bW = new BufferedWriter(new FileWriter(mCsvFile));

				// Writes header
				bW.write("" + "date," + "provider," + "latitude," + "longitude," + "accuracy," + "altitude," + "speed," + "time," + "satsNum" + "\r\n");

				// Pages through the track, passing baseLimit, the rows already written, to each
				// loadTrack call. If the calls return 4096, 4096 and 1808 rows and then none,
				// baseLimit goes 4096, 8192, 10000. The loop ends on the empty or null page, or
				// once mCancel is set.
				do {
					locations = mDbManager.loadTrack(mTravel.mId, baseLimit, OFFSET);
					if (locations != null) {
						size = locations.length;
						baseLimit += size;
						Log.d(DBG_TAG, "doInBackground()--> size: " + size + " baseLimit: " + baseLimit);
						for (int j = 0; j < size && !mCancel; j++) {
							// The column order must match the header and the indices readCsvByRow
							// reads. Lines end in "\r\n", which readLine strips on import.
							bW.write(Utils.convertDateIntoDbString(locations[j].mDate) + ",");
							bW.write(locations[j].getProvider() + ",");
							bW.write(locations[j].getLatitude() + ",");
							bW.write(locations[j].getLongitude() + ",");
							bW.write(locations[j].getAccuracy() + ",");
							bW.write(locations[j].getAltitude() + ",");
							bW.write(locations[j].getSpeed() + ",");
							bW.write(locations[j].getTime() + ",");
							bW.write(locations[j].mSatsNum + "\r\n");
						}
						// Progress is places plus rows written so far, e.g. 3 + 8192 after the
						// second page.
						onProgressUpdate(progressValue + baseLimit);
					} else
						size = 0;
				} while (size > 0 && !mCancel);
				// Moves the bar to places + trackLength, the share onExportStart budgeted for the
				// places and the track.
				onProgressUpdate(progressValue + trackLength);

			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			} finally {
				try {
					if (bW != null)
						bW.close();
					Log.d(DBG_TAG, "doInBackground()--> esportazione csv terminata");
				} catch (IOException e) {
					success = false;
				}
			}

			// Zips the exported files and deletes the temporary ones
			try {
				if (mListener != null)
					mListener.changeMessage(mRes.getString(R.string.zipping_files_label));

				// Zips files including all files and the folders containing
				// pictures, videos, audios and notes
				File zipFile = new File(Utils.getExportDir(), mGeneratedTravelLabel + ".zip");
				// Zips the whole working folder. The archive path is the one onPostExecute reports
				// and the one exportTravel checks.
				CompressionUtilities.zipFolder(mExpTravelDir.getPath(), zipFile.getPath(), true);

				// Deletes unneeded files and folders (a folder exists only if
				// its type of files was exported)
				File[] list;
				// Each media folder exists only when its type was exported. Its files are deleted
				// first because File.delete removes only empty folders.
				if (mPicturesDir != null) {
					list = mPicturesDir.listFiles();
					if (list != null) {
						for (int i = 0; i < list.length; i++)
							list[i].delete();
					}
					mPicturesDir.delete();
				}
				if (mVideosDir != null) {
					list = mVideosDir.listFiles();
					if (list != null) {
						for (int i = 0; i < list.length; i++)
							list[i].delete();
					}
					mVideosDir.delete();
				}
				if (mAudiosDir != null) {
					list = mAudiosDir.listFiles();
					if (list != null) {
						for (int i = 0; i < list.length; i++)
							list[i].delete();
					}
					mAudiosDir.delete();
				}
				if (mNotesDir != null) {
					list = mNotesDir.listFiles();
					if (list != null) {
						for (int i = 0; i < list.length; i++)
							list[i].delete();
					}
					mNotesDir.delete();
				}
				// Deleted without checks; deleting a file that doesn't exist just returns false.
				mXmlFile.delete();
				mXmlPlanFile.delete();
				if (mCsvFile != null && mCsvFile.exists())
					mCsvFile.delete();
				// Succeeds only when everything inside was removed; otherwise the working folder
				// stays on disk.
				mExpTravelDir.delete();

				// The final value equals the max sent to onExportStart, filling the bar.
				onProgressUpdate(progressValue + trackLength + 1);
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mListener != null) {
				// The reported path is built the same way as the zip file inside doInBackground.
				if (result)
					mListener.onExportEnd(Utils.getExportDir() + File.separator + mGeneratedTravelLabel + ".zip");
				else
					mListener.onExportFailed();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... value) {
			if (mListener != null)
				mListener.onExportUpdate(value[0]);
		}

		/**
		 * Stops the task and notifies the listener.
		 */
		public void cancelTask() {
			// The flag stops the write loops at their next check. cancel(true) also interrupts the
			// worker, and AsyncTask then calls onCancelled instead of onPostExecute, so neither
			// onExportEnd nor onExportFailed follows. The listener hears onExportCanceled right
			// away on the calling thread.
			mCancel = true;
			cancel(true);
			if (mListener != null)
				mListener.onExportCanceled();
		}

	}

	/**
	 * AsyncTask to import a complete travel. It extracts the content of the
	 * zipped folder, parses the xml and the csv and recreates the travel
	 * locally.
	 * 
	 */
	private class ImportTravelTask extends AsyncTask<File, Integer, Boolean> {

		// Debugging tag
		private static final String DBG_TAG = "ImportTravelTask";

		@Override
		protected void onPreExecute() {
			if (mListener != null)
				mListener.onImportStart();
		}

		@Override
		protected Boolean doInBackground(File... arg) {
			try {

				// Cleanup temp folder before decompressing zip file
				File tempDir = new File(Utils.getTempDir());
				// Clears all of the temp dir first, so files left from an earlier import aren't
				// read as part of this archive.
				Utils.deleteDirRecursively(tempDir);

				// Extracts into the temp dir. The archive is expected to hold a folder named like
				// the zip itself.
				CompressionUtilities.unzipFolder(arg[0].getAbsolutePath(), Utils.getTempDir(), false);
				Log.d(DBG_TAG, "doInBackground()--> file zip decompresso");

				// Extracts the travel name
				String travelName = arg[0].getName().substring(0, arg[0].getName().lastIndexOf("."));

				// Retrieves all files from the decompressed folder
				File travelDir = new File(Utils.getTempDir(), travelName);
				// travelName is the zip file name up to its last dot. For example,
				// "Rome_xml_backup.zip" gives "Rome_xml_backup", and that folder is expected
				// directly under the temp dir.
				if (!travelDir.exists()) {
					Log.d(DBG_TAG, "doInBackground()--> travel dir: " + travelDir.getAbsolutePath() + " non esistente");
					return false;
				}

				// listFiles returns null when the path can't be listed as a folder.
				File[] list = travelDir.listFiles();
				if (list == null) {
					Log.d(DBG_TAG, "doInBackground()--> nessun file trovato nella cartella decompressa");
					return false;
				}

				// Parses the xml files
				File planXmlFile = null;
				File xmlFile = null;
				double travelId;
				// Classifies files by name: an .xml containing "_PLAN" is the plan file, and any
				// other .xml is the travel file. When there are several of one kind, the last one
				// listed wins.
				for (int i = 0; i < list.length; i++) {
					if (list[i].getName().endsWith(".xml")) {
						Log.d(DBG_TAG, "doInBackground()--> sto per parsificare file XML: " + list[i].getName());
						if (list[i].getName().contains("_PLAN"))
							planXmlFile = list[i];
						else
							xmlFile = list[i];
					}
				}
				// Without a travel XML there is nothing to import, so the import fails.
				if (xmlFile == null)
					return false;
				// Stores the travel into the DB; a file that doesn't parse fails the import
				Document doc = getDomElement(readTextFromFile(xmlFile));
				if (doc == null)
					return false;
				// The travel XML must be parsed first because it creates the travel row and
				// returns the id that POIs and track rows are stored under.
				travelId = parseXmlFile(doc);
				if (planXmlFile != null) {
					doc = getDomElement(readTextFromFile(planXmlFile));
					if (doc == null)
						return false;
					// Passes the zip's base name, which parseXmlPlanFile uses to find the unzipped
					// pictures folder.
					parseXmlPlanFile(doc, travelId, travelName);
				}

				// Parses the CSV files (only the GpsLocation entries)
				for (int i = 0; i < list.length; i++) {
					if (list[i].getName().endsWith(".csv")) {
						Log.d(DBG_TAG, "doInBackground()--> sto per parsificare file CSV: " + list[i].getName());
						readCsvByRow(list[i], travelId);
					}
				}

				// Cleanup temp folder
				Utils.deleteDirRecursively(new File(Utils.getTempDir(), travelName));

			} catch (IOException e) {
				// An IOException, e.g. from unzipping, fails the import. Rows the parsers had
				// already saved stay in the database.
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Runs on the UI thread with the value returned by doInBackground.
			if (mListener != null) {
				if (success)
					mListener.onImportEnd();
				else
					mListener.onImportFailed();
			}
		}

	}
}
