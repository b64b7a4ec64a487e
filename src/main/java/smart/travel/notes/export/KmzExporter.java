/*
 * Exports one travel as a KMZ archive: a KML document holding its places and/or its GPS track
 * split into days, zipped with the copied pictures into the export directory. getInstance hands
 * out one shared instance. exportTravel either asks the listener to confirm overwriting an
 * existing archive or starts ExportTravelTask directly, while exportTravelOverwrite skips that
 * check. The task loads its data in its constructor, reports the step total from onPreExecute,
 * writes the KML into a staging directory, zips and deletes that directory, and reports progress
 * and outcome through KmlExporterListener. The boolean operations array selects places at index 0
 * and the track at index 1.
 */
package smart.travel.notes.export;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.GpsLocation;
import smart.travel.notes.model.Picture;
import smart.travel.notes.model.Place;
import smart.travel.notes.model.Travel;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class KmzExporter 
{

	/**
	 * Single shared instance returned by getInstance.
	 */
	private static KmzExporter mKmzExporter;
	/**
	 * Static, so the instance and any running task notify the listener passed in the most recent
	 * getInstance call.
	 */
	private static KmlExporterListener mListener;
	
	private boolean mItalianLoc;
	private ExportTravelTask mExportTravelTask;
	private DbManager mDbManager;
	private Resources mRes;
	private final boolean SAVE_TRACK_AS_GXTRACK = false;
	
	private KmzExporter(DbManager db, KmlExporterListener list, Resources res, boolean italianLoc)
	{
		mDbManager = db;
		mListener = list;
		mItalianLoc = italianLoc;
		mRes = res;
	}
	
	/**
	 * Only the first call builds the instance, so db, res and italianLoc passed to later calls are
	 * ignored; later calls only replace the shared listener.
	 */
	public static KmzExporter getInstance(DbManager db, boolean italianLoc, Resources res, KmlExporterListener list)
	{
		if (mKmzExporter == null)
		{
			mKmzExporter = new KmzExporter(db, list, res, italianLoc);
		}
		else
		{
			mListener = list;
		}
		
		return mKmzExporter;
	}
	
	public void exportTravel(double travelId, String travelName, boolean[] operations)
	{
		// The name is built the same way as the task's output file, so an earlier export of a
		// travel with the same name is found here, e.g. travel Rome looks for Rome_kmz_backup.kmz.
		File file = new File(Utils.getExportDir(), travelName + "_kmz_backup" + ".kmz");
		if (!file.exists())
		{
			mExportTravelTask = new ExportTravelTask(travelId, operations);
			mExportTravelTask.execute();
		}
		else
		{
			// With no listener an existing file ends the request silently; the listener gets
			// travelId and operations back so it can call exportTravelOverwrite once the user
			// confirms.
			if (mListener != null)
			{
				mListener.overwriteFile(travelId, operations, file);
			}
		}
	}
	
	/**
	 * Starts without the existence check; the zip step then writes over the archive at the same
	 * path.
	 */
	public void exportTravelOverwrite(double travelId, boolean[] operations)
	{
		mExportTravelTask = new ExportTravelTask(travelId, operations);
		mExportTravelTask.execute();
	}
	
	public void cancelExportTask()
	{
		// Skips a task never started or already cancelled, so onExportCanceled is sent at most
		// once per task.
		if (mExportTravelTask != null && !mExportTravelTask.isCancelled())
		{
			mExportTravelTask.cancelTask();
		}
	}
	
	private class ExportTravelTask extends AsyncTask<Double, Integer, Boolean>
	{
		
		private boolean[] mOperations;
		private Travel mTravel;
		private List<Place> mPlacesList;
		private File mExpTravelDir, mKmlFile;
		/**
		 * Volatile because cancelTask sets it from another thread while the place, picture and
		 * track loops in doInBackground poll it.
		 */
		private volatile boolean mCancel = false;
		private List<File> mPicturesToZip;
		private String mGeneratedTravelLabel = "";
		/**
		 * Offset of the next track page; it grows by the number of points each loadTrack call
		 * actually returns.
		 */
		private int baseLimit = 0;
		private GpsLocation[] locations;
		/**
		 * size is the length of the last page read, and 0 ends the page loop; trackLength is
		 * filled by the counting task; progressValue counts places handled.
		 */
		private int size = 0, trackLength = 0, progressValue = 0;
		/**
		 * Number of track points asked for in each loadTrack page.
		 */
		private final int OFFSET = 4096;
		
		/**
		 * Runs on the caller's thread: loads the travel, loads its places only when index 0 is
		 * set, and creates the staging directory <name>_kmz_backup where the KML and pictures
		 * gather before zipping.
		 */
		public ExportTravelTask(double travelId, boolean[] operations)
		{
			mOperations = operations;
			mTravel = mDbManager.loadTravel(travelId);
			if (mOperations[0]) 
			{
				mPlacesList = mDbManager.loadAllPlaces(mTravel.mId, false);
				Log.d("ExportTravelTask", "doInBackground()--> # luoghi caricati: " + mPlacesList.size());
			}
			
			mGeneratedTravelLabel = mTravel.mName + "_kmz_backup";
			mExpTravelDir = new File(Utils.getExportDir(), mGeneratedTravelLabel);
			if (!mExpTravelDir.exists()) mExpTravelDir.mkdir();
			
			mKmlFile = new File(mExpTravelDir, mGeneratedTravelLabel + ".kml");
			mPicturesToZip = new ArrayList<File>();
		}
		
		protected void onPreExecute()
		{
			// The step total needs the track point count, so a second task counts the points off
			// the main thread and only then sends onExportStart; e.g. 3 places and 1000 points
			// give 3 + 1000 + 1 = 1004, the last step being the zip.
			if (mOperations[1]) //si vuole esportare il track
			{
				new AsyncTask<Void, Void, Void>()
				{
					//calcola la lunghezza del track prima di avviare l'esportazione

					protected void onPreExecute()
					{
						if (mListener != null) 
						{
							mListener.getTrackLength(); //status msg
						}
					}

					protected Void doInBackground(Void... params) 
					{
						//get track points length..
						trackLength = mDbManager.getTrackLength(mTravel.mId);
						return null;
					}

					protected void onPostExecute(Void param)
					{
						if (mListener != null) 
						{
							mListener.trackLengthObtained();
							mListener.onExportStart((mPlacesList != null ? mPlacesList.size() : 0) + trackLength + 1);
						}
					}
				}.execute();
			} 
			else if (mListener != null)
			{
				// Without the track the total is places plus the zip step, e.g. 3 + 1 = 4.
				mListener.onExportStart((mPlacesList != null ? mPlacesList.size() : 0) + 1);
			}
		}

		@Override
		protected Boolean doInBackground(Double... params) 
		{
			boolean success = true;
			// Zero-based index of the current day, -1 until the first point is read.
			int trackDays = -1;
			int[] previousDate = new int[] {-1, -1, -1};
			// First point of each day in order, used for the day marker placemarks written after
			// the paths.
			List<GpsLocation> firstGpsCoords = new ArrayList<GpsLocation>();
			BufferedWriter kmlWriter = null;
			int j;
			boolean areWritten = false;
			
			// Day paths cycle through these seven styles; each color belongs to the id at the same
			// index and follows the KML aabbggrr hex order.
			String[] styleIdList = {"PolyStyle1", "PolyStyle2", "PolyStyle3", "PolyStyle4", "PolyStyle5", "PolyStyle6", "PolyStyle7"};
			String[] colorsList = {"ff08bd1d", "ffebff54", "ffff5470", "ffd554ff", "ff14f7bf", "fff78a14", "ff04b388"};
			
			try 
			{
				mKmlFile.createNewFile();
				kmlWriter = new BufferedWriter(new FileWriter(mKmlFile));

				kmlWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				kmlWriter.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"\n");
				kmlWriter.write("xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\n");
				kmlWriter.write("<Document>\n");
				kmlWriter.write("\t<open>1</open>\n");
				kmlWriter.write("  <visibility>1</visibility>\n");
				kmlWriter.write("  <atom:author><atom:name><![CDATA[Created By Smart Travel Notes]]></atom:name></atom:author>\n");
				
				if (mOperations[0])
				{
					// The document name and the place styles are written only when places are
					// exported.
					kmlWriter.write("\t<name>" + TextUtils.htmlEncode(mTravel.mName) + " " + mRes.getString(R.string.places_label).toUpperCase() + " " + "</name>\n");
					kmlWriter.write("\t<Style id=\"transBluePoly\">\n");
					kmlWriter.write("\t\t<LineStyle>\n");
					kmlWriter.write("\t\t\t<color>ffe09e00</color>\n");
					kmlWriter.write("\t\t\t<width>4</width>\n");
					kmlWriter.write("\t\t</LineStyle>\n");
					kmlWriter.write("\t\t<PolyStyle>\n");
					kmlWriter.write("\t\t\t<color>7de09e00</color>\n");
					kmlWriter.write("\t\t</PolyStyle>\n");
					kmlWriter.write("\t</Style>\n\n");
					kmlWriter.write("   <Style id=\"placeIconStyle\">\n");
					kmlWriter.write("      <IconStyle>\n");
					kmlWriter.write("         <Icon> <href>http://maps.google.com/mapfiles/kml/paddle/red-circle.png</href> </Icon>\n");
					kmlWriter.write("      </IconStyle>\n");
					kmlWriter.write("   </Style>\n\n");
				}
				
				if (mOperations[1])
				{
					for (int i = 0; i < styleIdList.length; i++)
					{
						kmlWriter.write("   <Style id=\"" + styleIdList[i] + "\">\n");
						kmlWriter.write("      <LineStyle>\n");
						kmlWriter.write("\t\t   <color>" + colorsList[i] + "</color>\n");
						kmlWriter.write("\t\t      <width>4</width>\n");
						kmlWriter.write("\t\t</LineStyle>\n");
						kmlWriter.write("\t\t<PolyStyle>\n");
						kmlWriter.write("\t\t\t  <color>7dff0000</color>\n");
						kmlWriter.write("\t\t</PolyStyle>\n");
						kmlWriter.write("   </Style>\n");
					}
				}
						
				if (mOperations[0])
				{
					File sourceFilePic = null, destFilePic = null;

					// Each place appends its own KML fragment, then its pictures are copied into
					// the staging directory so the zip step picks them up; a picture whose source
					// file is missing is not copied. Progress rises by one per place.
					for(int i = 0; i<mPlacesList.size() && !mCancel; i++) 
					{
						Place p = mPlacesList.get(i);
						kmlWriter.write(p.toKmlString(mRes, mItalianLoc));
						
						List<Picture> picturesList = mDbManager.loadPictures(p.mId);
						for(int count = 0; count<picturesList.size() && !mCancel; count++) 
						{
							Picture pic = picturesList.get(count);
							sourceFilePic = new File(pic.mPath, pic.mFilename);
							if(sourceFilePic.exists()) 
							{
								destFilePic = new File(mExpTravelDir, pic.mFilename);
								Utils.copyFileFast(sourceFilePic, destFilePic);
							}
							mPicturesToZip.add(destFilePic);
						}
						
						onProgressUpdate(++progressValue); //valore partenza progresso e' zero
					}
				}

				if (mOperations[1])
				{
					if (mListener != null) mListener.changeMessage(mRes.getString(R.string.exporting_track_label));
					
					// Reads the track in pages of OFFSET points; the loop ends on a null or empty
					// page or when the task is cancelled.
					do
					{
						locations = mDbManager.loadTrack(mTravel.mId, baseLimit, OFFSET);
						if (locations != null)
						{
							size = locations.length;
							baseLimit += size; //prossimo giro...
							Log.d("ExportTravelTask", "doInBackground()--> size: "+size+" baseLimit: "+baseLimit);
	
							for (j = 0; j < size; j++)
							{
								int[] currentDate = locations[j].mDate;
								
								// A point whose three date fields differ from the previous point's
								// opens a new day; previousDate starts at -1 values, so the first
								// point opens day 0.
								if (currentDate[0] != previousDate[0] || currentDate[1] != previousDate[1] || currentDate[2] != previousDate[2])
								{
									trackDays++;
									
									// From the second day on, the previous day's LineString and
									// Placemark must be closed before a new one opens.
									if (trackDays > 0) //ho iniziato almeno la scrittura di un percorso
									{
										kmlWriter.write("\t\t\t</coordinates>\n");
										kmlWriter.write("\t\t</LineString>\n");
										kmlWriter.write("   </Placemark>\n");
									}
									
									//usato per creare i place-marker..
									firstGpsCoords.add(locations[j]);
									
									areWritten = true;
									
									kmlWriter.write("   <Placemark>\n");
									kmlWriter.write("      <name>" + TextUtils.htmlEncode(mTravel.mName) + " " + mRes.getString(R.string.day_label) + " #" + (trackDays+1) + "</name>\n");
									// The modulo repeats the styles: day 8 (trackDays 7) gets
									// PolyStyle1 again.
									kmlWriter.write("      <styleUrl>#" + styleIdList[trackDays % styleIdList.length] + "</styleUrl>\n");
									kmlWriter.write("\t\t<LineString>\n");
									kmlWriter.write("\t\t\t<extrude>1</extrude>\n");
									kmlWriter.write("\t\t\t<tessellate>0</tessellate>\n");
									kmlWriter.write("\t\t\t<altitudeMode>relativeToGround</altitudeMode>\n");
									kmlWriter.write("\t\t\t<coordinates>\n");
									// KML coordinates put longitude first, then latitude, with
									// altitude fixed at 0.
									kmlWriter.write("\t\t\t\t" + locations[j].getLongitude() + "," + locations[j].getLatitude() + ",0\n");
									
									// Keeps this point's date array to compare against the
									// following points.
									previousDate = currentDate;
								}
								else
								{
									kmlWriter.write("\t\t\t\t" + locations[j].getLongitude() + "," + locations[j].getLatitude() + ",0\n");
								}
							}
							
							// Progress during the track adds points read so far to the place
							// count, e.g. 3 places after one full page report 3 + 4096.
							onProgressUpdate(progressValue + baseLimit); //subsequent call (phase 2)
						}
						else
						{
							size = 0;
						}
					}
					while (size > 0 && !mCancel);
					
					// Only a date change closes a day inside the loop, so the last day is closed
					// here; areWritten stays false when no point was read, so no closing tags
					// appear without an opening.
					if (areWritten)
					{
						kmlWriter.write("\t\t\t</coordinates>\n");
						kmlWriter.write("\t\t</LineString>\n");
						kmlWriter.write("   </Placemark>\n");
					}
					
					// Marks the end of the track phase at places plus the counted track length.
					onProgressUpdate(progressValue + trackLength);
					
					// Writes one point placemark per day at that day's first fix, with an HTML
					// balloon in CDATA showing coordinates, altitude in whole meters, time and
					// accuracy.
					for (int k = 0; k < firstGpsCoords.size(); k++)
					{					
						GpsLocation g = firstGpsCoords.get(k);
						
						kmlWriter.write("   <Placemark>\n");
						kmlWriter.write("      <name> " + TextUtils.htmlEncode(mTravel.mName) + " " + mRes.getString(R.string.day_label).toUpperCase() + " " + (k+1
								) + "</name>\n");
						kmlWriter.write("         <description>\n");
						kmlWriter.write("            <![CDATA[\n");
						kmlWriter.write("               <div id=\"pointContainerDiv\" style=\"position:relative;width:450px;height:130px;padding:5px;outline:none;overflow:hidden;font-family:Tahoma; font-size:15px;border:0px solid black;\">\n");
						kmlWriter.write("                  <table id=\"pointTable\" style=\"width:420px;height:120px;\" border=\"0\">\n");
						kmlWriter.write("                     <tr style=\"height:102px;\">\n");
						kmlWriter.write("                        <td style=\"width:400px;\">\n");
						kmlWriter.write("                           <fieldset style=\"height:100px;\">\n");
						kmlWriter.write("                              <legend> <b> " + mRes.getString(R.string.place_info_label) + " </b> </legend>\n");
						kmlWriter.write("                  \t\t        <div id=\"pointInfoDiv\" style=\"position:relative;visibility:visible;display:block;width:400px;height:75px;top:0px;left:0px;border:0px solid black;\">\n");
						kmlWriter.write("                                    <div style=\"width:100%;height=16px;font-size:15px;\"> <b> " + mRes.getString(R.string.gps_coords_label) + " </b>" + g.getLatitude() + "\u00b0 lat, " + g.getLongitude() + "\u00b0 lon </div>\n");
						kmlWriter.write("                                    <div style=\"width:100%;height=18px;font-size:15px;\"> <b> " + mRes.getString(R.string.altitude_label) + ": </b>" + (int)g.getAltitude() + "m " + mRes.getString(R.string.above_sea_level_label) + " </div>\n");
						kmlWriter.write("                                    <div style=\"width:100%;height=18px;font-size:15px;\"> <b> " + mRes.getString(R.string.created_label) + " </b>" + Utils.getFormattedDateHourFromTsToUser(g.getTime(), mItalianLoc) + "</div>\n");
						kmlWriter.write("                                    <div style=\"width:100%;height=18px;font-size:15px;\"> <b> " + mRes.getString(R.string.place_accuracy) + ": </b>" + g.getAccuracy() + "m</div>\n");
						kmlWriter.write("                                 </div>\n");
						kmlWriter.write("                           </fieldset>\n");
						kmlWriter.write("                        </td>\n");
						kmlWriter.write("                      </tr>\n");
						kmlWriter.write("                   </table>\n");
						kmlWriter.write("            ]]>\n");
						kmlWriter.write("         </description>\n");
						kmlWriter.write("      <Point>\n");
						kmlWriter.write("         <coordinates>" + g.getLongitude() + "," + g.getLatitude() + ",0</coordinates>\n");
						kmlWriter.write("      </Point>\n");
						kmlWriter.write("   </Placemark>\n");
					}
				}

				kmlWriter.write("</Document>\n");
				kmlWriter.write("</kml>");
			} 
			catch (IOException e) 
			{
				// Any failure while writing marks the export failed, yet the zip step below still
				// runs.
				e.printStackTrace();
				success = false;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				success = false;
			} 
			finally 
			{
				try 
				{
					// Closing flushes the buffered KML to disk, which must happen before the
					// directory is zipped.
					if(kmlWriter!=null) kmlWriter.close();
					Log.d("ExportTravelTask", "doInBackground()--> esportazione terminata");
				} 
				catch (IOException e) 
				{
					//da non stampare...
					success = false;
				}
			}
			
			try
			{
				if (mListener != null) mListener.changeMessage(mRes.getString(R.string.zipping_files_label));
				
				File kmzFile = new File(Utils.getExportDir(), mGeneratedTravelLabel + ".kmz");
				
				//kmlFile deve essere il primo elemento
				File[] filesToZip = new File[mExpTravelDir.listFiles().length];
				// KMZ readers take the first .kml entry as the main document, so the KML fills
				// index 0 and every other staging file follows in listing order.
				filesToZip[0] = mKmlFile;
				File[] temp = mExpTravelDir.listFiles();
				File[] images = new File[mExpTravelDir.listFiles().length - 1];
				// Collects every non-.kml file, which here are the copied pictures; filesToZip has
				// one slot more than images, kept for the KML.
				for (int i = 0, k  = 0; i < temp.length; i++)
				{
					if (!temp[i].getName().endsWith(".kml"))
					{
						images[k] = temp[i];
						k++;
					}
				}
				for (int i = 0; i < filesToZip.length - 1; i++)
				{
					filesToZip[i + 1] = images[i];
				}
				
				CompressionUtilities.createZipFromFiles(kmzFile, filesToZip);
				
				//cancella tutto..
				File[] v = mExpTravelDir.listFiles();
				// Removing the files first leaves the staging directory empty so its own delete
				// can succeed.
				if (v != null)
				{
					for (int k = 0; k < v.length; k++)
					{
						v[k].delete();
					}
				}
				mExpTravelDir.delete();

				// Last step; the value equals the total sent in onExportStart once the track
				// length has been counted.
				onProgressUpdate(progressValue + trackLength + 1);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				success = false;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				success = false;
			}
			
			return success;
		}

		/**
		 * AsyncTask calls onCancelled instead of this after cancelTask, so a cancelled export
		 * never reports end or failure here; the path matches kmzFile.
		 */
		protected void onPostExecute(Boolean value)
		{
			if (mListener != null) 
			{
				if(value) 
				{
					mListener.onExportEnd(Utils.getExportDir() + File.separator + mGeneratedTravelLabel + ".kmz");
				} 
				else 
				{
					mListener.onExportFailed();
				}
			}
		}
		
		/**
		 * Forwards the first value to the listener; doInBackground calls this directly with
		 * running totals.
		 */
		protected void onProgressUpdate(Integer... value)
		{
			if (mListener != null) {
				mListener.onExportUpdate(value[0]);
			}
		}
		
		/**
		 * The flag stops the write loops at their next check, cancel(true) also interrupts the
		 * worker thread, and the listener is told at once rather than when the task ends.
		 */
		public void cancelTask()
		{
			mCancel = true;
			this.cancel(true);
			if (mListener != null) mListener.onExportCanceled();
		}
		
	}
	
	//****************************************************************************//
	
	public interface KmlExporterListener
	{
		public void onExportCanceled();
		public void changeMessage(String newMessage);
		/**
		 * Receives what is needed to restart the export through exportTravelOverwrite.
		 */
		public void overwriteFile(double travelId, boolean[] operations, File file);
		public void getTrackLength();
		public void trackLengthObtained();
		/**
		 * total counts progress steps: places, track points when the track is exported, and one
		 * for zipping.
		 */
		public void onExportStart(int total);
		public void onExportUpdate(int progress);
		/**
		 * Receives the full path of the written .kmz file.
		 */
		public void onExportEnd(String export_directory);
		public void onExportFailed();
	}
	
}
