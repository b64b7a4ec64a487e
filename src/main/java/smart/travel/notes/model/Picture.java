/*
 * Records one photo taken at a place, with its file and thumbnail locations on disk and where and
 * when it was shot, and maps it to a row of the pictures table. The constructors fill the public
 * fields. getPicPath and getThumbPath join the stored folder and file name into full paths,
 * getPictureValues builds ContentValues under the PictureMetaData names, and createPictureTableSQL
 * builds the table they fit. Folder and file name are kept in separate columns, so both halves are
 * needed to rebuild a path.
 */
package smart.travel.notes.model;

import android.content.ContentValues;

import java.io.File;

import smart.travel.notes.utils.Utils;

/**
 * This class is used to store pictures taken during the Places in order to be persistent on a DB.
 */
public class Picture {

	/**
	 * Row id, 0.0 when built with the first constructor. getPictureValues leaves it out so the
	 * AUTOINCREMENT key sets it.
	 */
	public double mId;
	public double mPlaceId;
	public String mFilename;
	public String mPath;
	public String mThumbFilename;
	public String mThumbPath;
	/**
	 * Date as an int array; the stored form comes from Utils.convertDateIntoDbString.
	 */
	public int[] mDate;
	public long mShotTs;
	public double mLat;
	public double mLon;
	public double mAltitude;
	public double mAcc;
	public String mDescr;
	
	/**
	 * For a picture not yet stored; mId stays 0.0.
	 */
	public Picture(double mPlaceId, String mFilename, String mPath, String mThumbFilename, String mThumbPath, int[] mDate,
			long mShotTs, double mLat, double mLon, double mAltitude, double mAcc, String mDescr) {
		this.mPlaceId = mPlaceId;
		this.mFilename = mFilename;
		this.mPath = mPath;
		this.mThumbFilename = mThumbFilename;
		this.mThumbPath = mThumbPath;
		this.mDate = mDate;
		this.mShotTs = mShotTs;
		this.mLat = mLat;
		this.mLon = mLon;
		this.mAltitude = mAltitude;
		this.mAcc = mAcc;
		this.mDescr = mDescr;
	}
	
	/**
	 * Same fields plus the row id, for a picture whose id is already known.
	 */
	public Picture(double _id, double mPlaceId, String mFilename, String mPath, String mThumbFilename, String mThumbPath, int[] mDate,
			long mShotTs, double mLat, double mLon, double mAltitude, double mAcc, String mDescr) {
		this.mId = _id;
		this.mPlaceId = mPlaceId;
		this.mFilename = mFilename;
		this.mPath = mPath;
		this.mThumbFilename = mThumbFilename;
		this.mThumbPath = mThumbPath;
		this.mDate = mDate;
		this.mShotTs = mShotTs;
		this.mLat = mLat;
		this.mLon = mLon;
		this.mAltitude = mAltitude;
		this.mAcc = mAcc;
		this.mDescr = mDescr;
	}

	/**
	 * @return File path of the taken photo. 
	 */
	public String getPicPath() {
		// Joins folder and file with the platform separator; for example "/photos" and "a.jpg"
		// give "/photos/a.jpg". String concatenation turns a null part into the text "null", and a
		// folder that already ends in a separator gets a second one.
		return this.mPath + File.separator + this.mFilename;
	}

	/**
	 * @return File path of the photo thumbnail.
	 */
	public String getThumbPath() {
		// Same joining for the thumbnail, using the thumb folder and thumb file name instead of
		// the photo's.
		return this.mThumbPath + File.separator + this.mThumbFilename;
	}
	
	/**
	 * @return ContentValues object based on this object fields.
	 */
	public ContentValues getPictureValues() {
		ContentValues values = new ContentValues();
		// place_id is the NOT NULL column of the table and is always present because mPlaceId is a
		// primitive double.
		values.put(PictureMetaData.PLACE_ID, mPlaceId);
		values.put(PictureMetaData.FILENAME, mFilename);
		values.put(PictureMetaData.PATH, mPath);
		values.put(PictureMetaData.THUMB_FILENAME, mThumbFilename);
		values.put(PictureMetaData.THUMB_PATH, mThumbPath);
		values.put(PictureMetaData.DATE, Utils.convertDateIntoDbString(mDate));
		// The shot time is written as a decimal string for the TEXT shot_ts column, for example
		// 42000 as "42000".
		values.put(PictureMetaData.SHOT_TS, String.valueOf(mShotTs));
		values.put(PictureMetaData.LAT, mLat);
		values.put(PictureMetaData.LON, mLon);
		values.put(PictureMetaData.ALTITUDE, mAltitude);
		values.put(PictureMetaData.ACCURACY, mAcc);
		values.put(PictureMetaData.DESCRIPTION, mDescr);
		return values;
	}
	
	/**
	 * Metadata class holding the table and column names.
	 */
	public static class PictureMetaData {
		
		public static String TABLE_NAME = "pictures";
		public static String ID = "_id";
		public static String PLACE_ID = "place_id";
		public static String FILENAME = "filename";
		public static String PATH = "path";
		public static String THUMB_FILENAME = "thumb_filename";
		public static String THUMB_PATH = "thumb_path";
		public static String DATE = "date";
		public static String SHOT_TS = "shot_ts";
		public static String LAT = "lat";
		public static String LON = "lon";
		public static String ALTITUDE = "altitude";
		public static String ACCURACY = "accuracy";
		public static String DESCRIPTION = "description";
		
		/**
		 * Lists every column, including ID, which getPictureValues does not write.
		 */
		public static String[] COLUMNS = {
			ID, PLACE_ID, FILENAME, PATH, THUMB_FILENAME, THUMB_PATH,
			DATE, SHOT_TS, LAT, LON, ALTITUDE, ACCURACY, DESCRIPTION
		};
	}
	
	/**
	 * @return StringBuilder containing the SQL statement to create the pictures table. 
	 */
	public static StringBuilder createPictureTableSQL() {
		StringBuilder query = new StringBuilder();
		query.append("CREATE TABLE \"" + PictureMetaData.TABLE_NAME + "\" (");
	    // Field IDs.
	    query.append("\t    \"" + PictureMetaData.ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT,");
	    // Accuracy is declared before altitude here, unlike in PictureMetaData.COLUMNS;
	    // ContentValues are matched by column name, so the order of the lines does not affect
	    // inserts. Every fragment but the last ends in a comma.
	    query.append("\t    \"" + PictureMetaData.PLACE_ID + "\" DOUBLE NOT NULL,");
	    query.append("\t    \"" + PictureMetaData.FILENAME + "\" TEXT,");
	    query.append("\t    \"" + PictureMetaData.PATH + "\" TEXT,");
	    query.append("\t    \"" + PictureMetaData.THUMB_FILENAME + "\" TEXT,");
	    query.append("\t    \"" + PictureMetaData.THUMB_PATH + "\" TEXT,");
	    query.append("\t    \"" + PictureMetaData.DATE + "\" TEXT,");
	    query.append("\t    \"" + PictureMetaData.SHOT_TS + "\" TEXT,");
	    query.append("\t    \"" + PictureMetaData.LAT + "\" DOUBLE,");
	    query.append("\t    \"" + PictureMetaData.LON + "\" DOUBLE,");
	    query.append("\t    \"" + PictureMetaData.ACCURACY + "\" DOUBLE,");
	    query.append("\t    \"" + PictureMetaData.ALTITUDE + "\" DOUBLE,");
	    query.append("\t    \"" + PictureMetaData.DESCRIPTION + "\" TEXT");
	    query.append(")");
	    return query;
	}
}
