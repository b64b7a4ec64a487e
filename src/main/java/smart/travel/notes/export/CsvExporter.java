/*
 * Exports one travel from the database into a folder of semicolon-separated files (places, media,
 * plan and GPS track), copies the selected media files beside them, zips the folder and deletes
 * the working copies; importing reverses this from a zip. Export work runs in an AsyncTask whose
 * constructor loads the travel and makes the folders, whose onPreExecute starts a helper task that
 * counts the track points, and whose doInBackground writes, zips and cleans up. Import unzips into
 * the temp directory and must read the places file first, because that creates the travel and its
 * days and fills a map from exported place ids to new database ids that the media reader depends
 * on. Semicolons inside free text are written as "*" and turned back into ";" on import. One
 * shared instance and one static listener serve both directions and receive every progress,
 * message and end callback.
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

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
 * Single shared instance, reachable only through getInstance; it holds at most one running export
 * task and one import task reference at a time.
 */
public class CsvExporter {
	
	private DbManager mDbManager; 
	/**
	 * Static and shared by both tasks, so the listener passed to the latest getInstance call
	 * receives the callbacks of tasks already running.
	 */
	private static CsvExporterListener mListener;
	private Resources mRes;
	private static CsvExporter mCsvExporter;
	private ExportTravelTask mExportTravelTask;
	private ImportTravelTask mImportTravelTask;
	
	/**
	 * Header row of the places file; it starts with "#" and matches none of the keys the importer
	 * looks for, so the import treats it as a comment line.
	 */
	private final String PLACES_COLUMNS = "#id;name;lat;lon;altitude;accuracy;gpsProvider;date;creationTs;lastChangeTs;address;locality;note";
	/**
	 * Twelve columns; every exported media row fills all twelve, writing a single space for a
	 * blank field so that split(";") on import, which drops trailing empty fields, still yields
	 * twelve fields.
	 */
	private final String MEDIA_COLUMNS = "#mediaType;placeId;path;filename;shootTs;date;length;size;resolution;postID;postTitle;description";
	/**
	 * Fifteen columns in the order each plan row is written; the importer skips rows with fewer
	 * than fifteen fields.
	 */
	private final String POI_COLUMNS = "#type;creationsTs;lastChangeTs;title;lat;lon;description;wikiUrl;imageUrl;thumbUrl;imageName;thumbName;altitude;address;locality";
	private final String TRACK_COLUMNS = "#date;gpsProvider;lat;lon;accuracy;altitude;speed;time;satsNum";	
	/**
	 * Values of the first media column, compared exactly on import to choose how a row is handled.
	 */
	private final String TYPE_PICTURE = "picture";
	private final String TYPE_VIDEO = "video";
	private final String TYPE_AUDIO = "audio";
	private final String TYPE_NOTE = "note";
	
	/**
	 * Callbacks for both directions; changeMessage is called from inside the export's background
	 * work, the others from AsyncTask callbacks or from the caller of cancelTask.
	 */
	public interface CsvExporterListener {
		public void onExportStart(int size);
		public void onExportUpdate(int progress);
		public void onExportFailed();
		public void onExportCanceled();
		public void onExportEnd(String zipPath);
		
		public void onImportStart();
		public void onImportUpdate(int progress);
		public void onImportFailed();
		public void onImportCanceled();
		public void onImportEnd();
		
		public void importChangeMessage(String message);
		public void changeMessage(String message);
		public void trackLengthObtained();
		public void getTrackLength();
		public void overwriteFile(double travelId, boolean[] operations, File file);
	}
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private CsvExporter(DbManager dbManager, CsvExporterListener listener, Resources res) {
		mDbManager = dbManager;
		mListener = listener;
		mRes = res;
	}
	
	/**
	 * Only the first call stores dbManager and res; later calls swap only the listener and ignore
	 * the other two arguments.
	 */
	public static CsvExporter getInstance(DbManager dbManager, CsvExporterListener listener, Resources res) {
		if (mCsvExporter == null) {
			mCsvExporter = new CsvExporter(dbManager, listener, res);
		}
		else {
			mListener = listener;
		}
		return mCsvExporter;
	}
	
	/**
	 * When the zip already exists nothing is started: the listener gets overwriteFile and must
	 * call exportTravelOverwrite to go on. The check uses the travelName argument, while the task
	 * builds its names from the stored travel's name.
	 */
	public void exportTravel(double travelId, String travelName, boolean[] operations) {		
		File file = new File(Utils.getExportDir(), travelName+"_csv_backup"+".zip");
		if (!file.exists()) {
			mExportTravelTask = new ExportTravelTask(travelId, operations);
			mExportTravelTask.execute();
		}
		else {
			if (mListener != null) {
				mListener.overwriteFile(travelId, operations, file);
			}
		}
	}
	
	/**
	 * Starts the export with no existence check; used after the listener has confirmed an
	 * overwrite.
	 */
	public void exportTravelOverwrite(double travelId, boolean[] operations) {
		mExportTravelTask = new ExportTravelTask(travelId, operations);
		mExportTravelTask.execute();
	}
	
	/**
	 * Does nothing when no export was ever started or the current one is already cancelled.
	 */
	public void cancelExportTask() {
		if (mExportTravelTask!=null && !mExportTravelTask.isCancelled()) {
			mExportTravelTask.cancelTask();
		}
	}
	
	/**
	 * Builds a new task for every call, since an AsyncTask instance can be executed only once.
	 */
	public void importTravel (File file){
		mImportTravelTask = new ImportTravelTask();
		mImportTravelTask.execute(file);
	}
	
	public void cancelImportTrask() {}
	
	/**
	 * Export pipeline for one travel; the constructor runs on the calling thread and does database
	 * reads and folder creation before execute is called.
	 */
	private class ExportTravelTask extends AsyncTask<Void, Integer, Boolean> {
		
		/**
		 * Index 0 selects pictures, 1 videos, 2 audio; the array needs at least three entries.
		 * These flags only decide which files are copied and which folders exist: media rows are
		 * written for every type.
		 */
		private boolean[] mOperations;
		private Travel mTravel;
		private List<Place> mPlacesList;
		private File mExpTravelDir;
		private File mPicturesDir;
		/**
		 * Relative folder written into each picture row; it stays null when pictures are not
		 * selected. The importer does not read this column and rebuilds the folders from the
		 * travel name.
		 */
		private String mExportedPicturesPath;
		private File mVideosDir;
		private String mExportedVideosPath;
		private File mAudiosDir;
		private String mExportedAudiosPath;
		private File mNotesDir;
		private String mExportedNotesPath;
		private File mCsvPlacesFile;
		private File mCsvMediaFile; 
		private File mCsvPlanFile; 
		private File mCsvTrackFile; 
		private String mGeneratedTravelLabel = "";
		/**
		 * Volatile because cancelTask sets it from the caller's thread while the background loops
		 * read it.
		 */
		private volatile boolean mCancel = false;		
		private List<File> mPicturesToZip;
		private List<File> mVideosToZip;
		private List<File> mAudiosToZip;
		private List<File> mNotesToZip;
		/**
		 * Current page of track points returned by loadTrack.
		 */
		private GpsLocation[] locations;
		/**
		 * Number of track points read so far, passed as the start position of the next page.
		 */
		private int baseLimit = 0;
		private int size = 0;
		/**
		 * Filled by the helper task started in onPreExecute; zero means no track file is written.
		 */
		private int trackLength = 0;
		/**
		 * Count of places written; track and zip progress are reported as offsets on top of it.
		 */
		private int progressValue = 0;
		/**
		 * Passed as the third argument of loadTrack, the number of points asked for per page.
		 */
		private final int OFFSET = 4096;
		
		/**
		 * Loads the travel and its places up front so that onPreExecute can announce the step
		 * count; mTravel must not be null.
		 */
		public ExportTravelTask(double travelId, boolean[] operations) {
			mOperations = operations;
			mTravel = mDbManager.loadTravel(travelId);
			mPlacesList = mDbManager.loadAllPlaces(travelId, false);
			
			// This label names the working folder, the zip and the top folder inside the zip,
			// which the importer looks for under the zip's base name.
			mGeneratedTravelLabel = mTravel.mName+"_csv_backup"; 
			mExpTravelDir = new File(Utils.getExportDir(), mGeneratedTravelLabel);
			if (!mExpTravelDir.exists()) {
				mExpTravelDir.mkdir();
			}
			
			// A media folder exists only for a selected type; a null folder later means there is
			// nothing to delete.
			if (mOperations[0]) {
				mPicturesDir =  new File(mExpTravelDir, "pictures");
				if (!mPicturesDir.exists()) {
					mPicturesDir.mkdir();
				}
				mExportedPicturesPath = mGeneratedTravelLabel+File.separator+"pictures";
			}
			
			if(mOperations[1]) {
				mVideosDir = new File(mExpTravelDir, "videos");
				if (!mVideosDir.exists()) {
					mVideosDir.mkdir();
				}
				mExportedVideosPath = mGeneratedTravelLabel+File.separator+"videos";
			}
			
			if(mOperations[2]) {
				mAudiosDir = new File(mExpTravelDir, "audios");
				if (!mAudiosDir.exists()) {
					mAudiosDir.mkdir();
				}
				mExportedAudiosPath = mGeneratedTravelLabel+File.separator+"audios";
			}
			
			// The notes folder is always created because note rows and note files are exported
			// regardless of the selection.
			mNotesDir = new File(mExpTravelDir, "notes");
			if (!mNotesDir.exists()) {
				mNotesDir.mkdir();
			}
			mExportedNotesPath = mGeneratedTravelLabel+File.separator+"notes";
			// The media rows (and the note rows) are written whatever is selected.
			mCsvMediaFile = new File(mExpTravelDir, mTravel.mName+"_MEDIA"+".csv");
			// Collect the files copied or written for each type during the export.
			mPicturesToZip = new ArrayList<File>();
			mVideosToZip = new ArrayList<File>();
			mAudiosToZip = new ArrayList<File>();
			mNotesToZip = new ArrayList<File>();
		}
		
		/**
		 * Counts the track points in a helper task so that the start callback can carry the full
		 * number of steps. Example: 10 places and 5000 track points give 10+5000+1 = 5011, the
		 * last step being the zip.
		 */
		@Override
		protected void onPreExecute() {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					if (mListener!=null) {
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
					if (mListener!=null) {
						mListener.trackLengthObtained();
						mListener.onExportStart(mPlacesList.size()+trackLength+1);
					}
				}
			}.execute();
		}

		/**
		 * Four phases (places and media, plan, track, zip and cleanup), each with its own try, so
		 * a failure in one marks the result false and the next phase still runs; true only when no
		 * phase failed.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			
			// standard data CSV file for places
			mCsvPlacesFile = new File(mExpTravelDir, mTravel.mName+"_PLACES"+".csv");
			BufferedWriter bw = null;
			BufferedWriter bwMedia = null;
			boolean success = true;
			try {
				// Always true here, since the constructor sets the media file.
				if (mCsvMediaFile != null) {
					bwMedia = new BufferedWriter(new FileWriter(mCsvMediaFile));
					bwMedia.write(MEDIA_COLUMNS+"\r\n");
				}
				
				mCsvPlacesFile.createNewFile();
				bw = new BufferedWriter (new FileWriter(mCsvPlacesFile));				
				// The "#KEY:value" lines are read back by readCsvPlacesByRow to rebuild the
				// travel; the first line is skipped by the importer.
				bw.write("#*********** This section contains useful comments, DO NOT MODIFY **********"+"\r\n");
				bw.write("#Generated by Smart Travel Notes"+"\r\n");				
				bw.write("#TRAVEL_NAME:"+mTravel.mName+"\r\n");
				bw.write("#DESCRIPTION:"+mTravel.mDescr+"\r\n");
				bw.write("#CREATION_TS:"+mTravel.mCreationTs+"\r\n");
				bw.write("#LAST_CHANGE_TS:"+mTravel.mLastChangeTs+"\r\n");
				bw.write("#START_DATE:"+Utils.convertDateIntoDbString(mTravel.mStartDate)+"\r\n");
				bw.write("#END_DATE:"+Utils.convertDateIntoDbString(mTravel.mEndDate)+"\r\n");
				bw.write("#UNIQUE_ID:"+mTravel.mUniqueIdStr+"\r\n");
				bw.write("#"+"\r\n");
				bw.write(PLACES_COLUMNS+"\r\n");
				bw.write("#"+"\r\n");
				
				File picture = null;
				
				// Cancelling stops this loop at the next place; the plan and track phases still
				// check the flag, and zipping is skipped.
				for (int i=0; i<mPlacesList.size() && !mCancel; i++) {
					Place p = mPlacesList.get(i);
					Note n = mDbManager.loadNoteByPlace(p.mId);
					
					// One row of thirteen fields in PLACES_COLUMNS order; the place id becomes the
					// key the importer maps to the new database id.
					bw.write(p.mId+";");
					bw.write(String.valueOf(p.mName).replace(";", "*")+";");
					bw.write(p.mLat+";");
					bw.write(p.mLon+";");
					// Altitude and accuracy are written truncated to whole numbers.
					bw.write((int)p.mAltitude+";");
					bw.write((int)p.mAccuracy+";");
					// An empty or null value becomes a single space so the field is never empty.
					if (p.mGpsProvider!=null && !p.mGpsProvider.equals("")) {
						bw.write(p.mGpsProvider+";");
					}
					else {
						bw.write(" ;");
					}
					bw.write(Utils.convertDateIntoDbString(p.mDate)+";");
					bw.write(p.mCreationTs+";");
					bw.write(p.mLastChangeTs+";");
					if (p.mAddress!=null && !p.mAddress.equals("")) {
						bw.write(p.mAddress.replace(";", "*")+";");
					}
					else {
						bw.write(" ;");
					}
					if (p.mLocality!=null && !p.mLocality.equals("")) {
						bw.write(p.mLocality.replace(";", "*")+";");
					}
					else {
						bw.write(" ;");
					}
					// The note text is the last field; a blank note is written as a space so split
					// on import still returns thirteen fields.
					if (n!=null && n.mContent!=null && !n.mContent.equals("")) {
						bw.write(n.mContent.replace(";", "*")+"\r\n");
					}
					else {
						bw.write(" "+"\r\n");
					}
					
					// media db data
					List<Picture> pics = mDbManager.loadPictures(p.mId);
					// Picture rows leave length, size, resolution, post id and post title blank,
					// all twelve fields written.
					for (int k=0; k<pics.size() && !mCancel; k++) {
						Picture pi = pics.get(k);
						bwMedia.write(TYPE_PICTURE+";");
						bwMedia.write(p.mId+";");
						bwMedia.write(mExportedPicturesPath+";");
						bwMedia.write(pi.mFilename+";");
						bwMedia.write(pi.mShotTs+";");
						bwMedia.write(Utils.convertDateIntoDbString(pi.mDate)+";");
						bwMedia.write(" "+";"+" "+";"+" "+";");
						bwMedia.write(" "+";"+" "+";");
						
						if (pi.mDescr!=null && !pi.mDescr.equals("")) {
							bwMedia.write(pi.mDescr.replace(";", "*")+"\r\n");
						}
						else {
							bwMedia.write(" "+"\r\n");
						}
						
						// The file is copied only when pictures are selected and the source
						// exists; the row itself is written either way.
						if (mOperations[0]) {
							File sourceFile = new File(pi.mPath, pi.mFilename);
							if (sourceFile.exists()) {
								picture = new File(mPicturesDir, pi.mFilename);
								Utils.copyFileFast(sourceFile, picture);
							}
						}
						mPicturesToZip.add(picture);
					}
					
					List<Video> vids = mDbManager.loadVideos(p.mId);
					File video = null;
					for (int k=0; k<vids.size() && !mCancel; k++) {
						Video v = vids.get(k);
						bwMedia.write(TYPE_VIDEO+";");
						bwMedia.write(p.mId+";");
						bwMedia.write(mExportedVideosPath+";");
						bwMedia.write(v.mFilename+";");
						bwMedia.write(v.mShotTs+";");
						bwMedia.write(Utils.convertDateIntoDbString(v.mDate)+";");
						bwMedia.write(String.valueOf(v.mLengthMillis)+";");
						bwMedia.write(String.valueOf(v.mMbSize)+";");
						if (v.mResolution!=null && !v.mResolution.equals("")) {
							bwMedia.write(v.mResolution+";");
						}
						else {
							bwMedia.write(" "+";");
						}
						// Writes an empty post id and a blank post title; on import the empty id
						// fails to parse and becomes 0.
						bwMedia.write(";"+" "+";");
						if (v.mDescr!=null && !v.mDescr.equals("")) {
							bwMedia.write(v.mDescr.replace(";", "*")+"\r\n");
						}
						else {
							bwMedia.write(" "+"\r\n");
						}
						// Copied only when videos are selected and the source file exists.
						if (mOperations[1]) {
							File sourceFile = new File(v.mPath, v.mFilename);
							if (sourceFile.exists()) {
								video = new File(mVideosDir, v.mFilename);
								Log.d("ExportTravelTask", 
										"doInBackground()--> source video file: "+
											sourceFile.getAbsolutePath()+
											" dest video file: "+
											video.getAbsolutePath());
								Utils.copyFileFast(sourceFile, video);
							}
						}	
						mVideosToZip.add(video);
					}
					
					List<AudioRec> audios = mDbManager.loadAudioRecList(p.mId);
					File audioRec = null;
					for (int k=0; k<audios.size() && !mCancel; k++) {
						AudioRec a = audios.get(k);
						bwMedia.write(TYPE_AUDIO+";");
						bwMedia.write(p.mId+";");
						bwMedia.write(mExportedAudiosPath+";");
						bwMedia.write(a.mFilename+";");
						bwMedia.write(a.mShotTs+";");
						bwMedia.write(Utils.convertDateIntoDbString(a.mDate)+";");
						bwMedia.write(" "+";"+" "+";"+" "+";");
						bwMedia.write(" "+";"+" "+";");
						if (a.mDescr!=null && !a.mDescr.equals("")) {
							bwMedia.write(a.mDescr.replace(";", "*")+"\r\n");
						}
						else {
							bwMedia.write(" "+"\r\n");
						}
						// Copied only when audio is selected and the source file exists.
						if (mOperations[2]) {
							File sourceFile = new File(a.mPath, a.mFilename);
							if (sourceFile.exists()) {
								audioRec = new File(mAudiosDir, a.mFilename);
								Utils.copyFileFast(sourceFile, audioRec);
							}
						}	
						mAudiosToZip.add(audioRec);
					}
										
					// A note is stored as a text file named after its creation timestamp, so a
					// timestamp of 12345 gives note_12345.txt, and the row points to that file.
					if (n!=null) {
						String noteFile = "note_"+String.valueOf(n.mCreationTs)+".txt";
						bwMedia.write(TYPE_NOTE+";");
						bwMedia.write(p.mId+";");
						bwMedia.write(mExportedNotesPath+";");
						bwMedia.write(noteFile+";");
						bwMedia.write(n.mCreationTs+";");
						bwMedia.write(Utils.convertDateIntoDbString(n.mDate)+";");
						bwMedia.write(" "+";"+" "+";"+" "+";");
						bwMedia.write(n.mBlogPostID+";");
						if (n.mBlogPostTitle!=null && !n.mBlogPostTitle.equals("")) {
							bwMedia.write(n.mBlogPostTitle.replace(";", "*")+";");
						}
						else {
							bwMedia.write(" "+";");
						}
						// The description field is blank because the note content goes into the
						// text file.
						bwMedia.write(" "+"\r\n");
						// A failure on one note file is logged and skipped without failing the
						// export.
						try {
							File noteFileObject = new File(mNotesDir, noteFile);
							// The content is written only when the file did not exist yet.
							if (noteFileObject.createNewFile()) {
								FileWriter fw = new FileWriter(noteFileObject);
								try {
									fw.write(n.mContent);
								}
								finally {
									fw.close();
								}
								mNotesToZip.add(noteFileObject);
								Log.d("ExportTravelTask", "doInBackground()--> file di note aggiunto: "+noteFileObject.getAbsolutePath());
							}	
						}
						catch (IOException e) {
							e.printStackTrace();
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Progress counts places done, i+1 after the i-th place.
					progressValue = i+1;
					onProgressUpdate(progressValue);
				}				
			} 
			catch (IOException e) {
				e.printStackTrace();
				success = false;
			}
			catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
			finally {
				try {
					if (bw!=null) {
						bw.close();
					}
					if (bwMedia !=null) {
						bwMedia.close();
					}
					Log.d("ExportTravelTask", "doInBackground()--> scrittura csv viaggio terminata");
				} catch (IOException e) {
					success = false;
				}
			}
			
			// plan CSV file
			mCsvPlanFile = new File(mExpTravelDir, mTravel.mName+"_PLAN"+".csv");
			List<POI> poisList = mDbManager.loadPOIs(mTravel.mId);
			if (poisList!=null && poisList.size()>0) {
				try {
					mCsvPlanFile.createNewFile();
					// Reuses bw, which the finally block above has already closed.
					bw = new BufferedWriter (new FileWriter(mCsvPlanFile));				
					bw.write(POI_COLUMNS+"\r\n");
					for (int i=0; i<poisList.size() && !mCancel; i++) {
						POI poi = poisList.get(i);
						// One row of fifteen fields in POI_COLUMNS order; only null is replaced by
						// a space here.
						bw.write(poi.mType+";");
						bw.write(poi.mCreationTs+";");
						bw.write(poi.mLastChangeTs+";");
						bw.write(String.valueOf(poi.mTitle).replace(";", "*")+";");
						bw.write(poi.mLat+";");
						bw.write(poi.mLon+";");
						if (poi.mWikiUrl!=null) {
							bw.write(poi.mWikiUrl+";");
						}
						else {
							bw.write(" "+";");
						}
						if (poi.mImageUrl!= null) {
							bw.write(poi.mImageUrl+";");
						}
						else {
							bw.write(" "+";");
						}
						if (poi.mThumbUrl!= null) {
							bw.write(poi.mThumbUrl+";");
						}
						else {
							bw.write(" "+";");
						}
						if (poi.mImageName!= null) {
							bw.write(poi.mImageName+";");
						}
						else {
							bw.write(" "+";");
						}
						if (poi.mThumbName!= null) {
							bw.write(poi.mThumbName+";");
						}
						else {
							bw.write(" "+";");
						}
						bw.write((int)poi.mAltitude+";");
						if (poi.mAddress!=null) {
							bw.write(poi.mAddress.replace(";", "*")+";");
						}
						else {
							bw.write(" "+";");
						}
						if (poi.mLocality!=null) {
							bw.write(poi.mLocality.replace(";", "*")+";");
						}
						else {
							bw.write(" "+";");
						}
						if (poi.mDescription!=null) {
							bw.write(poi.mDescription.replace(";", "*")+"\r\n");
						}
						else {
							bw.write(" "+"\r\n");
						}
						
						// POI images and thumbnails from the POI folder go into the same pictures
						// folder as place pictures, where readCsvPlanByRow expects them.
						if (mOperations[0]) {							
							if (poi.mImageName!=null) {
								File sourceFile = new File(Utils.getPOIDir(), poi.mImageName);
								if (sourceFile.exists() && (!sourceFile.isDirectory())) {
									File dstImage = new File(mPicturesDir, poi.mImageName);
									Utils.copyFileFast(sourceFile, dstImage);
									mPicturesToZip.add(dstImage);
								}
							}
							if (poi.mThumbName!=null) {
								
								File sourceThumb = new File(Utils.getPOIDir(), poi.mThumbName);
								if (sourceThumb.exists() && (!sourceThumb.isDirectory())) {
									File dstThumb = new File(mPicturesDir, poi.mThumbName);
									Utils.copyFileFast(sourceThumb, dstThumb);
									mPicturesToZip.add(dstThumb);
								}
							}
						}
					}
				} 
				catch (IOException e) {
					e.printStackTrace();
					success = false;
				} 
				catch (Exception e) {
					e.printStackTrace();
					success = false;
				}
				finally {					
					try {
						if (bw!=null) {
							bw.close();
						}
						Log.d("ExportTravelTask", "doInBackground()--> scrittura csv pianificazione terminata");
					} catch (IOException e) {
						success = false;
					}
				}
			}
			
			// track CSV file exporting
			if (trackLength>0) {
				try {
					if (mListener!=null) {
						mListener.changeMessage(mRes.getString(R.string.exporting_track_label));
					}
					
					mCsvTrackFile = new File(mExpTravelDir, mTravel.mName+"_TRACK"+".csv");				
					mCsvTrackFile.createNewFile();
					bw = new BufferedWriter (new FileWriter(mCsvTrackFile));
					bw.write(TRACK_COLUMNS+"\r\n");						
					// Reads the track page by page. Example with 5000 points and pages of 4096:
					// the first page moves baseLimit to 4096, the second returns 904 and moves it
					// to 5000, the third is empty and ends the loop.
					do {					
						locations = mDbManager.loadTrack(mTravel.mId, baseLimit, OFFSET);
						if (locations!= null) {
							size = locations.length;
							baseLimit = baseLimit + size;
							Log.d("ExportTravelTask", "doInBackground()--> size: "+size+" baseLimit: "+baseLimit);
							for (int k=0; k<size && !mCancel; k++) {
								bw.write(Utils.convertDateIntoDbString(locations[k].mDate)+";");
								bw.write(locations[k].getProvider()+";");
								bw.write(locations[k].getLatitude()+";");
								bw.write(locations[k].getLongitude()+";");
								bw.write((int)locations[k].getAccuracy()+";");
								bw.write((int)locations[k].getAltitude()+";");
								bw.write(locations[k].getSpeed()+";");
								bw.write(locations[k].getTime()+";");
								bw.write(locations[k].mSatsNum+"\r\n");
							}
							// Progress here is places done plus points written so far.
							onProgressUpdate(progressValue+baseLimit);
						}
						else {
							size = 0;
						}
					}
					while (size>0 && !mCancel);
					
					// Sets progress to exactly places plus trackLength, whatever the last page
					// returned.
					onProgressUpdate(progressValue+trackLength);
				}			
				catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
				catch (Exception e) {
					e.printStackTrace();
					success = false;
				}
				finally {
					try {
						if (bw!=null) {
							bw.close();
						}
						Log.d("ExportTravelTask", "doInBackground()--> esportazione csv tracciato terminata");
					} catch (IOException e) {
						success = false;
					}
				}
			}
			
			// final zipping
			try {
				if (mListener!=null) {
					mListener.changeMessage(mRes.getString(R.string.zipping_files_label));
				}				
				
				File destFile = new File(Utils.getExportDir(), mGeneratedTravelLabel+".zip");
				// With a cancel the zip is not made, but the cleanup below still runs.
				if (!mCancel) {
					CompressionUtilities.zipFolder(mExpTravelDir.getPath(), destFile.getPath(), true);
				}
				
				// disk cleaning (a media folder exists only if its type was selected)
				if (mPicturesDir != null) {
					// listFiles returns null if the folder is missing or unreadable; files are
					// deleted first because File.delete removes only empty folders.
					File picFiles[] = mPicturesDir.listFiles();
					if (picFiles!= null) {
						for (int i = 0; i < picFiles.length; i++) {
							picFiles[i].delete();
						}
					}
					mPicturesDir.delete();
				}
				
				if (mVideosDir != null) {
					File vidFiles[] = mVideosDir.listFiles();
					if (vidFiles!= null) {
						for (int i = 0; i < vidFiles.length; i++) {
							vidFiles[i].delete();
						}
					}
					mVideosDir.delete();
				}
				
				if (mAudiosDir != null) {
					File audioFiles[] = mAudiosDir.listFiles();
					if (audioFiles!= null) {
						for (int i = 0; i < audioFiles.length; i++) {
							audioFiles[i].delete();
						}
					}
					mAudiosDir.delete();
				}
				
				// The notes folder is always present, so no null check is made for it.
				File notesFiles[] = mNotesDir.listFiles();
				if (notesFiles!= null) {
					for (int i = 0; i < notesFiles.length; i++) {
						notesFiles[i].delete();
					}
				}
				mNotesDir.delete();
				if (mCsvPlacesFile != null && mCsvPlacesFile.exists()) {
					mCsvPlacesFile.delete();
				}
				if (mCsvMediaFile != null && mCsvMediaFile.exists()) {
					mCsvMediaFile.delete();
				}
				if (mCsvPlanFile != null && mCsvPlanFile.exists()) {
					mCsvPlanFile.delete();
				}
				if (mCsvTrackFile!= null && mCsvTrackFile.exists()) {
					mCsvTrackFile.delete();
				}
				// Removed last, and it succeeds only when everything inside was deleted.
				mExpTravelDir.delete();
				// Reaches the total announced in onExportStart.
				onProgressUpdate(progressValue+trackLength+1);				
			} 
			catch (IOException e) {
				e.printStackTrace();
				success = false;
			}
			catch (Exception e) {
				e.printStackTrace();
				success = false;
			}		
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (mListener!=null) {
				if (success) {
					String zipPath = Utils.getExportDir()+File.separator+mGeneratedTravelLabel+".zip";
					mListener.onExportEnd(zipPath);
				}
				else {
					mListener.onExportFailed();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... value) {
			if (mListener!=null) {
				mListener.onExportUpdate(value[0]);
			}
		}
		
		/**
		 * The flag stops the loops at their next check and cancel(true) may interrupt the thread;
		 * the listener hears of the cancel at once, not when the background work ends.
		 */
		public void cancelTask() {
			mCancel = true;
			this.cancel(true);
			
			if (mListener!= null) {
				mListener.onExportCanceled();
			}
		}
	}
	
	/**
	 * Unzips an exported travel into the temp directory and recreates the travel, days, places,
	 * media, POIs and track from the files.
	 */
	private class ImportTravelTask extends AsyncTask<File, Integer, Boolean> {
		
		/**
		 * Maps each place id from the places file to the database id of the new place; a place
		 * whose date matches no day is left out, so its media rows are skipped.
		 */
		private HashMap<Double, Double> placesHashList = null;
		
		@Override
		protected void onPreExecute () {
			if (mListener != null) {
				mListener.onImportStart();
			}
		}
		
		@Override
		protected Boolean doInBackground(File... params) {
			try {
				// Clears the temp directory first so that files from an earlier import cannot be
				// taken for this one.
				Utils.deleteDirRecursively(new File(Utils.getTempDir()));
				CompressionUtilities.unzipFolder(params[0].getAbsolutePath(), Utils.getTempDir(), false);
				Log.d("ImportTravelTask", "doInBackground()--> file zip decompresso");
				
				// The zip's base name up to the last "." must equal the folder inside the zip.
				// "Rome_csv_backup.zip" is looked up as "Rome_csv_backup". A dot earlier in the
				// name stays part of the folder name.
				String travelName = params[0].getName().substring(0, params[0].getName().lastIndexOf("."));
				File zipDirFile = new File(Utils.getTempDir(), travelName);
				Log.d("ImportTravelTask", "doInBackground()--> travel name: "+travelName.replace("_csv_backup", ""));
				
				// A false result leads to onImportFailed.
				if (!zipDirFile.exists()) {
					Log.d("ImportTravelTask", "doInBackground()--> travel dir: "+zipDirFile.getAbsolutePath()+" non esistente");
					return false;
				}
				
				File zipDirList[] = zipDirFile.listFiles();
				if (zipDirList == null) {
					Log.d("ImportTravelTask", "doInBackground()--> nessun file trovato nella cartella decompressa");
					return false;
				}
				
				File tempPlacesFile = null;
				File tempMediaFile = null;
				File tempPlanFile = null;
				File tempTrackFile = null;
				// Files are picked by a substring of the name; if several names match one key, the
				// last in the listing wins, and a name holding more than one key goes to the first
				// key checked.
				for (int i=0; i<zipDirList.length; i++) {
					if (zipDirList[i].getName().endsWith(".csv")) {
						Log.d("ImportTravelTask", "doInBackground()--> ottengo riferimento al file CSV: "+zipDirList[i].getName());
						if (zipDirList[i].getName().contains("_PLACES")) {
							tempPlacesFile = zipDirList[i];
						}
						else if (zipDirList[i].getName().contains("_MEDIA")){
							tempMediaFile = zipDirList[i];
						}
						else if (zipDirList[i].getName().contains("_PLAN")) {
							tempPlanFile = zipDirList[i];
						}
						else if (zipDirList[i].getName().contains("_TRACK")) {
							tempTrackFile = zipDirList[i];
						}
					}					
				}
				
				// The places file is required, because it creates the travel the other files
				// attach to.
				if (tempPlacesFile==null)
					return false;
				
				Log.d("ImportTravelTask", "doInBackground()--> sto per parsificare file CSV: "+tempPlacesFile.getName());
				// Must run first: it returns the new travel id and fills placesHashList, both used
				// by the later readers.
				double travelId = readCsvPlacesByRow(tempPlacesFile);
				if (tempMediaFile!=null) {
					Log.d("ImportTravelTask", "doInBackground()--> sto per parsificare file CSV: "+tempMediaFile.getName());
					readCsvMediaByRow(travelName, tempMediaFile);
				}
				if (tempPlanFile!=null) {
					readCsvPlanByRow(tempPlanFile, travelId, travelName);
				}
				if (tempTrackFile!=null) {
					Log.d("ImportTravelTask", "doInBackground()--> sto per parsificare file CSV: "+tempTrackFile.getName());
					readCsvTrackByRow(tempTrackFile, travelId);
				}
				
				// Removed only when every step succeeded; after an exception the folder stays
				// until the next import clears the temp directory.
				Utils.deleteDirRecursively(new File(Utils.getTempDir(), travelName));
			}	
			catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute (Boolean success) {
			if (mListener != null) {
				if (success) {
					mListener.onImportEnd();
				}
				else {
					mListener.onImportFailed();
				}
			}
		}
		
		/**
		 * This method reads data placed in CSV file by row
		 * 
		 * @param importedTravelCsv
		 * @return a double containing the imported travel id just placed in database
		 * @throws Exception
		 */
		private double readCsvPlacesByRow(File importedTravelCsv) throws Exception {
			
			// Stays -1 when the file has no data row, since the travel is saved only on the first
			// data row.
			double travelId = -1;
			
			String travelName = "";
			String travelDescription = "";
			String travelUniqueID = "";
			long travelCreationTs = 0;
			long travelLastChangeTs = 0;
			// Kept as -1 values when the header lacks a start or end date.
			int[] travelStartDate = {-1,-1,-1};
			int[] travelEndDate = {-1,-1,-1};
			
			// Declared outside the loop, so an empty numeric field keeps the previous row's value.
			double csvPlaceId = -1;
			double lat = 0;
			double lon = 0;
			double altitude = 0;
			double accuracy = 0;
			int[] date = new int[3];
			date[0] = -1;
			date[1] = -1;
			date[2] = -1;
			long creationTs = 0;
			long lastChangeTs = 0;
			List<Day> daysList = null;
			placesHashList = new HashMap<Double, Double>();
			// The travel is saved on the first line not starting with "#", so every header key
			// must come before the first place row.
			boolean first = true;
			
			BufferedReader br = null;
	        String nextLine;
	        try {
				br = new BufferedReader(new FileReader(importedTravelCsv));				
				// skip header line
				br.readLine();

				// save imported travel in database because the DB travel id is needed in the following stages
				
				while ((nextLine = br.readLine()) != null) {
					Log.d("ImportTravelTask", "readCsvPlacesByRow()--> line: "+nextLine);
					if (nextLine.startsWith("#")) {
						// A key anywhere in a comment line counts, and the first matching key in
						// this order wins.
						if (nextLine.contains("TRAVEL_NAME")) {
							// The value is all that follows the first colon, colons included.
							travelName = nextLine.substring(nextLine.indexOf(":")+1);
						}
						else if (nextLine.contains("DESCRIPTION")) {
							// An empty description becomes "".
							travelDescription = nextLine.substring(nextLine.indexOf(":")+1);
						}
						else if (nextLine.contains("CREATION_TS")) {
							// split(":")[1] keeps only the text between the first and second
							// colon, enough for numbers and ids that hold no colon.
							travelCreationTs = Long.valueOf(nextLine.split(":")[1]);
						}
						else if (nextLine.contains("LAST_CHANGE_TS")) {
							travelLastChangeTs = Long.valueOf(nextLine.split(":")[1]);
						}
						else if (nextLine.contains("START_DATE")) {
							travelStartDate = Utils.convertDateToIntArray(nextLine.split(":")[1]);
						}
						else if (nextLine.contains("END_DATE")) {
							travelEndDate = Utils.convertDateToIntArray(nextLine.split(":")[1]);
						}
						else if (nextLine.contains("UNIQUE_ID")) {
							travelUniqueID = nextLine.split(":")[1];
						}
						else {
							// riga di puro commento
							Log.d("ImportTravelTask", "readCsvPlacesByRow()--> riga di puro commento: "+nextLine);
						}
					}
					else {
						if (first) {
							// building travel object
							Travel travel = new Travel(
								travelName, travelDescription, travelUniqueID, 
								travelStartDate, travelEndDate, travelCreationTs, travelLastChangeTs);
							
							// making new travel in db
							travelId = mDbManager.saveTravel(travel);
							
							// making days related to the travel
							Calendar cal1 = Calendar.getInstance();
					        // The date arrays are used as day, month, year, passed to Calendar in
					        // reverse order.
					        cal1.set(travelStartDate[2], travelStartDate[1], travelStartDate[0]);
					        Calendar cal2 = Calendar.getInstance();
					        cal2.set(travelEndDate[2], travelEndDate[1], travelEndDate[0]);
					        // The day count includes both ends: a travel starting and ending on
					        // the same date gets one day.
					        mDbManager.createDays(travelId, travelStartDate, Utils.daysBetween(cal1, cal2)+1);
					        // Reloaded so each place can be matched to a day by its date.
					        daysList = mDbManager.loadDays(travelId);
					        
					        first = false;
						}
						
						// account every place line
						String[] rec = nextLine.split(";");
						Log.d("ImportTravelTask", "readCsvPlacesByRow()--> # values: "+rec.length);
						if (rec.length >= 13) {
							if (rec[0]!=null && !rec[0].equals("")) {
								csvPlaceId = Double.valueOf(rec[0]);
							}
							
							String name = rec[1].replace("*", ";");
							if (rec[2]!=null && !rec[2].equals("")) {
								lat = Double.valueOf(rec[2]);
							}
							if (rec[3]!=null && !rec[3].equals("")) {
								lon = Double.valueOf(rec[3]);
							}
							if (rec[4]!=null && !rec[4].equals("")) {
								altitude = Double.valueOf(rec[4]);
							}
							if (rec[5]!=null && !rec[5].equals("")) {
								accuracy = Double.valueOf(rec[5]);
							}
							String gpsProvider = rec[6];
							
							if (rec[7]!=null && !rec[7].equals("")) {
								date = Utils.convertDateToIntArray(rec[7]);
							}
							if (rec[8]!=null && !rec[8].equals("")) {
								creationTs = Long.valueOf(rec[8]);
							}
							if (rec[9]!=null && !rec[9].equals("")) {
								lastChangeTs = Long.valueOf(rec[9]);
							}
							String address = rec[10].replace("*", ";");
							String locality = rec[11].replace("*", ";");
							String note = rec[12].replace("*", ";");
							
							// checking day existence
							boolean present = false;
							// Linear search; when found, k stays at the matching day and is used
							// below.
							int k=0;
							while (k<daysList.size() && !present) {
								Log.d("ImportTravelTask", "readCsvPlacesByRow()--> date 1: "+daysList.get(k).mDate[0]+" - "+daysList.get(k).mDate[1]+" - "+daysList.get(k).mDate[2]);
								Log.d("ImportTravelTask", "readCsvPlacesByRow()--> date 2: "+date[0]+" - "+date[1]+" - "+date[2]);
								if (daysList.get(k).mDate[0] == date[0] && daysList.get(k).mDate[1] == date[1] && daysList.get(k).mDate[2] == date[2]) {
									// found
									present = true;
								}
								else {
									k++;
								}
							}
							
							// A place whose date matches no day of the travel is not imported.
							if (present) {
								double dbPlaceId = mDbManager.importPlace(daysList.get(k).mId, travelId, name, 
									date, creationTs, lastChangeTs, travelName, gpsProvider, lat, lon, 
									accuracy, altitude, address, locality);								
								// A repeated exported id overwrites the earlier mapping.
								placesHashList.put(csvPlaceId, dbPlaceId);
								Log.d("ImportTravelTask", "readCsvPlacesByRow()--> aggiunto ad hash map csvPlaceId: "+csvPlaceId);
							}
						}
					}
				}
			} 
	        catch (IOException e) {
				// Only read errors are caught here; a parse error on a number leaves the method
				// and makes the whole import fail.
				e.printStackTrace();
			}
	        finally {
	        	if (br!=null) {
	        		try {
	        			br.close();
	        		}
	        		catch (IOException e) {
	        			e.printStackTrace();
	        		}
	        	}
	        }
			return travelId;
		}
		
		private void readCsvMediaByRow(String travelName, File importedTravelMedia) throws Exception {
			BufferedReader br = null;
			
			String picName;
			double csvPlaceId;
			// Caches the place of the previous row; rows are grouped by place on export, so each
			// place is loaded once.
			double dbPlaceId = -1;
			Place place = null;
			String nextLine;
			String[] record = null;
			String vidPath;
			String picPath;
			String notePath;
			String audioRecPath;
			
			String description = "";
			String resolution = "";
			String postTitle = "";
			// Never read from the row, so every imported media item gets zero for these.
			double lat = 0;
			double lon = 0;
			double altitude = 0;
			double accuracy = 0;
			long videoLength = 0;
			double videoSize = 0;
			String mediaType;
			long shootTs;
			int[] date = {-1,-1,-1};			
			File sourceFile;
			File destFile;
			String destPicPath;
			String destVidPath;
			int postID = 0;
			String noteContent = "";
			
			// These folders match the ones created by the export inside the zip, relative to the
			// temp directory where it was unzipped. The files go to the folders of the imported
			// travel, named after place.mTravelName.
			picPath = Utils.getTempDir()+File.separator+travelName+File.separator+"pictures";
			vidPath = Utils.getTempDir()+File.separator+travelName+File.separator+"videos";
			audioRecPath = Utils.getTempDir()+File.separator+travelName+File.separator+"audios";
			notePath = Utils.getTempDir()+File.separator+travelName+File.separator+"notes";
			
			try {
				br = new BufferedReader(new FileReader(importedTravelMedia));
				// skip header line
				br.readLine();
				
				while ((nextLine = br.readLine()) != null) {
					if (nextLine.startsWith("#")) {
						Log.d("ImportTravelTask", "readCsvMediaByRow()--> commento");
					}
					else {
						// Exported rows have twelve fields; rows with fewer than ten are ignored.
						record = nextLine.split(";");
						boolean excepted = false;
						if (record.length >=10) {
							mediaType = record[0];
							// A non-numeric place id, timestamp or date throws and is not caught
							// here, so the import fails.
							csvPlaceId = Double.valueOf(record[1]);
							picName = record[3];
							shootTs = Long.valueOf(record[4]);
							date = Utils.convertDateToIntArray(record[5]);
							
							// Only video rows carry length, size and resolution.
							if (mediaType.equals(TYPE_VIDEO)) {								
								videoLength = Long.valueOf(record[6]);
								videoSize = Double.valueOf(record[7]);
								resolution = record[8];
							}
							
							// note data
							if (record.length==10) {
								description = record[9].replace("*", ";");
							}
							// A blank or empty post id, as in picture and video rows, fails to
							// parse and becomes 0.
							if (record.length==12) {
								try {
									postID = Integer.valueOf(record[9]);
								}
								catch (Exception e) {
									e.printStackTrace();
									postID = 0;
								}
								postTitle = record[10].replace("*", ";");
								description = record[11].replace("*", ";");
							}
							// An unmapped place id clears the cache, so the row is skipped below.
							Double mappedPlaceId = placesHashList.get(csvPlaceId);
							if (mappedPlaceId == null) {
								dbPlaceId = -1;
								place = null;
							}
							else if (mappedPlaceId != dbPlaceId) {
								dbPlaceId = mappedPlaceId;
								place = mDbManager.loadPlace(dbPlaceId);
							}
							
							if (place!=null) {
								if (mediaType.equals(TYPE_PICTURE)) {
									// As the app keeps them: the file in the place's folder (by the
									// place's date), the row with the photo's own date.
									destPicPath = Utils.getPhotoPlaceDir(place.mTravelName, place.mDate, place.mName);
									sourceFile = new File(picPath, picName);
									destFile = new File(destPicPath, picName);
									// Canonical paths must stay inside both folders, so a file
									// name such as "../x.jpg" from the row leads to nothing being
									// created or copied. The database row is created before the
									// copy, so it remains when copying fails.
									if (isInsideDir(picPath, sourceFile) && isInsideDir(destPicPath, destFile)) {
										mDbManager.createPicture(place.mId, picName, destPicPath, 
											"", "", date, shootTs, lat, lon, altitude, accuracy,
											description);
										Log.d("ImportTravelTask", "readCsvMediaByRow()--> salvata picture name: "+picName+" picPath: "+picPath+" destPicPath: "+destPicPath);
										// The fast copy is tried first; on an IOException a second
										// copy by path is tried, and a second failure is only
										// logged.
										try {
											Utils.copyFileFast(sourceFile, destFile);
										}
										catch (IOException e) {
											e.printStackTrace();
											excepted = true;
										}
										if (excepted) {
											try {
												Utils.copyFile(sourceFile.getAbsolutePath(), destFile.getAbsolutePath());
											}
											catch (IOException e) {
												e.printStackTrace();
											}
										}
									}
								}
								else if (mediaType.equals(TYPE_VIDEO)) {
									// Unlike pictures, the video folder is chosen by the row's own
									// date.
									destVidPath = Utils.getVideoPlaceDir(place.mTravelName, date, place.mName);
									sourceFile = new File(vidPath, picName);
									destFile = new File(destVidPath, picName);
									if (isInsideDir(vidPath, sourceFile) && isInsideDir(destVidPath, destFile)) {
										mDbManager.createVideo(place.mId, picName, destVidPath, "", "", date, shootTs, lat, lon, altitude, accuracy, description, videoLength, videoSize, resolution);
										try {
											Utils.copyFileFast(sourceFile, destFile);
										}
										catch (IOException e) {
											e.printStackTrace();
											excepted = true;
										}
										if (excepted) {
											try {
												Utils.copyFile(sourceFile.getAbsolutePath(), destFile.getAbsolutePath());
											}
											catch (IOException e) {
												e.printStackTrace();
											}
										}
									}
								}
								else if (mediaType.equals(TYPE_AUDIO)) {
									// Audio files also go to a folder chosen by the row's date.
									String destAudioPath = Utils.getAudioRecPlaceDir(place.mTravelName, date, place.mName);
									sourceFile = new File(audioRecPath, picName);
									destFile = new File(destAudioPath, picName);
									if (isInsideDir(audioRecPath, sourceFile) && isInsideDir(destAudioPath, destFile)) {
										mDbManager.createAudioRec(
											place.mId, picName, destAudioPath, date, shootTs, lat, lon, altitude, accuracy, description);
										try {
											Utils.copyFileFast(sourceFile, destFile);
										}
										catch (IOException e) {
											e.printStackTrace();
											excepted = true;
										}
										if (excepted) {
											try {
												Utils.copyFile(sourceFile.getAbsolutePath(), destFile.getAbsolutePath());
											}
											catch (IOException e) {
												e.printStackTrace();
											}
										}
									}
								}
								else if (mediaType.equals(TYPE_NOTE)) {
									sourceFile = new File(notePath, picName);
									Log.d("ImportTravelTask", "readCsvMediaByRow()--> note file: "+sourceFile.getAbsolutePath());
									// A note row whose text file is missing creates no note.
									if (isInsideDir(notePath, sourceFile) && sourceFile.exists()) {
										InputStream is = null;
										BufferedReader buffReader = null;
										try {
									        is = new FileInputStream(sourceFile);
									        buffReader = new BufferedReader(new InputStreamReader(is));
									        StringBuilder sb = new StringBuilder();
									        String line;
									        // readLine strips line breaks, so the lines of a note
									        // are joined again with a line break between them.
									        String lineSep = "";
									        while ((line = buffReader.readLine()) != null) {
									            sb.append(lineSep).append(line);
									            lineSep = "\n";
									        }
									        noteContent = sb.toString();
									        Log.d("ImportTravelTask", "readCsvMediaByRow()--> nota: "+noteContent);
									    } 
										catch (FileNotFoundException e) {
											e.printStackTrace();
										}
										catch (IOException e) {
											e.printStackTrace();
										}
										finally {
							                if (buffReader != null) {
							                    try {
							                    	buffReader.close();
							                    } 
							                    catch (IOException e) {
							                        e.printStackTrace();
							                    }
							                }
									    }
										
										mDbManager.createNote(
											-1, place.mId, date, noteContent, shootTs, postID, postTitle);
										Log.d("ImportTravelTask", "readCsvMediaByRow()--> nota letta e salvata");
									}
								}
							}
							else {
								Log.d("ImportTravelTask", "readCsvMediaByRow()--> place NULL!!!");
							}							
						}								
					}
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				if (br != null) {
					try {
						br.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}		
		}
		
		/**
		 * Recreates the travel's POIs and copies their images and thumbnails from the unzipped
		 * pictures folder into the POI folder.
		 */
		private void readCsvPlanByRow(File tempPlanFile, double travelId, String travelName) throws Exception {
			int type;
			long creationTs;
			long lastChangeTs;
			String title;
			double lat;
			double lon;
			String wikiUrl;
			String imageUrl;
			String thumbUrl;
			String imageName;
			String thumbName;
			int altitude;
			String address;
			String locality;
			String description;
			String record[];
			String nextLine;
			BufferedReader br = null;
			String picPath = Utils.getTempDir()+File.separator+travelName+File.separator+"pictures";
			String destPicPath = Utils.getPOIDir();
			
			try {
				br = new BufferedReader(new FileReader(tempPlanFile));
				// skip header line
				br.readLine();
				
				while ((nextLine = br.readLine()) != null) {
					if (nextLine.startsWith("#")) {
						Log.d("ImportTravelTask", "readCsvMediaByRow()--> commento");
					}
					else {
						record = nextLine.split(";");
						if (record.length >=15) {
							// Numeric fields that fail to parse throw out of this method and fail
							// the import.
							type = Integer.valueOf(record[0]);
							creationTs = Long.valueOf(record[1]);
							lastChangeTs = Long.valueOf(record[2]);
							title = record[3].replace("*", ";");
							lat = Double.valueOf(record[4]);
							lon = Double.valueOf(record[5]);
							wikiUrl = record[6];
							imageUrl = record[7];
							thumbUrl = record[8];
							imageName = record[9];
							thumbName = record[10];
							altitude = Integer.valueOf(record[11]);
							address = record[12].replace("*", ";");
							locality = record[13].replace("*", ";");
							description = record[14].replace("*", ";");
							
							POI poi = new POI(travelId, type, creationTs, travelName, title, lat, lon);
							poi.mLastChangeTs = lastChangeTs;
							poi.mDescription = description;
							poi.mWikiUrl = wikiUrl;
							poi.mImageUrl = imageUrl;
							poi.mThumbUrl = thumbUrl;
							poi.mImageName = imageName;
							poi.mThumbName = thumbName;
							poi.mAltitude = altitude;
							poi.mAddress = address;
							poi.mLocality = locality;
							
							boolean excepted = false;
							
							// An existing file of the same name is deleted before copying, and a
							// source that is a folder is not copied; the POI is saved whether or
							// not the copy worked.
							if (imageName != null
									&& isInsideDir(picPath, new File(picPath, imageName))
									&& isInsideDir(destPicPath, new File(destPicPath, imageName))) {
								File sourceFile = new File(picPath, imageName);
								File destFile = new File(destPicPath, imageName);
								try {
									if (destFile.exists()) {
										destFile.delete();
									}
									if (!sourceFile.isDirectory()) {
										Utils.copyFileFast(sourceFile, destFile);
									}									
								}
								catch (IOException e) {
									e.printStackTrace();
									excepted = true;
								}
								if (excepted) {
									try {
										Utils.copyFile(sourceFile.getAbsolutePath(), destFile.getAbsolutePath());
									}
									catch (IOException e) {
										e.printStackTrace();
									}
								}			
							}
							// Reset so the thumbnail's fallback copy depends only on its own first
							// attempt.
							excepted = false;
							if (thumbName != null
									&& isInsideDir(picPath, new File(picPath, thumbName))
									&& isInsideDir(destPicPath, new File(destPicPath, thumbName))) {
								File sourceFile = new File(picPath, thumbName);
								File destFile = new File(destPicPath, thumbName);
								try {
									if (destFile.exists()) {
										destFile.delete();
									}
									if (!sourceFile.isDirectory()) {
										Utils.copyFileFast(sourceFile, destFile);
									}									
								}
								catch (IOException e) {
									e.printStackTrace();
									excepted = true;
								}
								if (excepted) {
									try {
										Utils.copyFile(sourceFile.getAbsolutePath(), destFile.getAbsolutePath());
									}
									catch (IOException e) {
										e.printStackTrace();
									}
								}								
							}
							mDbManager.savePOI(poi);
						}
					}
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				if (br != null) {
					try {
						br.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}		
		}
		
		/**
		 * Canonical paths resolve ".." and links before the prefix test. Example: base /t/pictures
		 * with name "../notes/a.txt" gives /t/notes/a.txt, which lacks the prefix /t/pictures/ and
		 * returns false; the added separator also rejects a sibling such as /t/pictures2, and the
		 * base itself is not inside.
		 */
		private boolean isInsideDir(String baseDir, File file) throws IOException {
			String base = new File(baseDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		}
		
		/**
		 * Saves track points in batches of fifty; a row with fewer than nine fields or a bad
		 * number throws and fails the import.
		 */
		private void readCsvTrackByRow(File tempTrackFile, double travelId) throws Exception {
			BufferedReader br = null;
			GpsLocation[] gpsLocBuffer = new GpsLocation[50];
			GpsLocation gpsLoc;
			Location location;
			String nextLine;
			// One-based position of the next slot. Example: 120 rows save at rows 50 and 100, then
			// counter is 21 and the last save holds 20 points and 30 null slots; with exactly 100
			// rows counter ends at 1 and no extra save happens.
			int counter = 1;
			String line[];
			
			try {
				br = new BufferedReader(new FileReader(tempTrackFile));
				// skip header line
				br.readLine();
				
				while ((nextLine = br.readLine()) != null) {
					if (nextLine.startsWith("#")) {
						Log.d("ImportTravelTask", "readCsvTrackByRow()--> commento");
					}
					else {
						line = nextLine.split(";");
						// The second column is the provider name given to the Location.
						location = new Location(line[1]);
						location.setLatitude(Double.valueOf(line[2]));
						location.setLongitude(Double.valueOf(line[3]));
						location.setAccuracy(Float.valueOf(line[4]));
						location.setAltitude(Double.valueOf(line[5]));
						location.setSpeed(Float.valueOf(line[6]));
						location.setTime(Long.valueOf(line[7]));
						
						gpsLoc = new GpsLocation (travelId, Utils.convertDateToIntArray(line[0]), location, Integer.valueOf(line[8]), "", "");						
						gpsLocBuffer[counter-1] = gpsLoc;
						
						if (counter % 50 == 0) {
							mDbManager.saveGpsLocationsBuffer(gpsLocBuffer);
							// Cleared so a later partial batch carries no points from the batch
							// already saved.
							for (int i=0; i<gpsLocBuffer.length; i++) {
								gpsLocBuffer[i] = null;
							}
							counter = 0;
						}
						counter++;
					}
				}
				if (counter > 1) {
					mDbManager.saveGpsLocationsBuffer(gpsLocBuffer);
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				if (br != null) {
					try {
						br.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}		
		}
	}
}
