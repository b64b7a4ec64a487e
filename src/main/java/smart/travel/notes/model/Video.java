/*
 * Holds one video record tied to a place: file and thumbnail locations, capture date and time, GPS
 * fix, description, length, size and resolution. Each object maps to one SQLite row.
 * getVideoValues turns it into ContentValues for insert or update, createVideoTableSQL builds the
 * matching table, and the nested VideoMetaData names the columns both of them use. One constructor
 * leaves mId at 0, while the other also sets it, as needed when rebuilding a row read back with
 * its _id.
 */
package smart.travel.notes.model;

import android.content.ContentValues;

import java.io.File;

import smart.travel.notes.utils.Utils;

/**
 * Object video model.
 * It has a video and thumbnail path as well as file name.
 *
 */
public class Video {

    /**
     * Primary key of the row. It stays 0 when the object is built with the constructor that takes
     * no id, and getVideoValues never writes it.
     */
    public double mId;
    public double mPlaceId;
    public String mFilename;
    public String mPath;
    public String mThumbFilename;
    public String mThumbPath;
    /**
     * Date parts as an int array; getVideoValues turns them into text through
     * Utils.convertDateIntoDbString.
     */
    public int[] mDate;
    /**
     * Capture timestamp, written to the TEXT column shot_ts as its decimal string, e.g. 1500 is
     * stored as "1500".
     */
    public long mShotTs;
    public double mLat;
    public double mLon;
    public double mAltitude;
    public double mAcc;
    public String mDescr;
    public long mLengthMillis;
    public double mMbSize;
    public String mResolution;

    public Video( double placeId, String filename, String path, String thumbFilename,
                  String thumbPath, int[] date, long shotTs,
                  double lat, double lon, double altitude, double acc, String descr,
                  long length, double size, String resolution )
    {
        mPlaceId = placeId;
        mFilename = filename;
        mPath = path;
        mThumbFilename = thumbFilename;
        mThumbPath = thumbPath;
        mDate = date;
        mShotTs = shotTs;
        mLat = lat;
        mLon = lon;
        mAltitude = altitude;
        mAcc = acc;
        mDescr = descr;
        mLengthMillis = length;
        mMbSize = size;
        mResolution = resolution;
    }

    public Video( double id, double placeId, String filename,
                  String path, String thumbFilename, String thumbPath,
                  int[] date, long shotTs,
                  double lat, double lon, double altitude, double acc, String descr,
                  long length, double size, String resolution )
    {
        mId = id;
        mPlaceId = placeId;
        mFilename = filename;
        mPath = path;
        mThumbFilename = thumbFilename;
        mThumbPath = thumbPath;
        mDate = date;
        mShotTs = shotTs;
        mLat = lat;
        mLon = lon;
        mAltitude = altitude;
        mAcc = acc;
        mDescr = descr;
        mLengthMillis = length;
        mMbSize = size;
        mResolution = resolution;
    }

    public String getVideoPath() {

        // Joins directory and name with the platform separator, e.g. mPath "/sdcard/v" and
        // mFilename "a.mp4" give "/sdcard/v/a.mp4" on Android. A null path or name becomes the
        // text "null" instead of throwing.
        return new StringBuilder(String.valueOf(mPath)).append(File.separator).append(mFilename).toString();
    }

    public String getThumbPath() {

        // Same joining for the thumbnail, from mThumbPath and mThumbFilename.
        return new StringBuilder(String.valueOf(mThumbPath)).append(File.separator).append(mThumbFilename).toString();
    }

    /**
     * Builds the row keyed by VideoMetaData names. _id is left out, so on insert SQLite assigns
     * the AUTOINCREMENT key, and mId is not updated here.
     */
    public ContentValues getVideoValues(){
        ContentValues vidValues = new ContentValues();
        vidValues.put( VideoMetaData.PLACE_ID, mPlaceId );
        vidValues.put( VideoMetaData.FILENAME, mFilename );
        vidValues.put( VideoMetaData.PATH, mPath );
        vidValues.put( VideoMetaData.THUMB_FILENAME, mThumbFilename );
        vidValues.put( VideoMetaData.THUMB_PATH, mThumbPath );
        vidValues.put(VideoMetaData.DATE, Utils.convertDateIntoDbString(mDate));
        vidValues.put(VideoMetaData.SHOT_TS, String.valueOf( mShotTs ));
        vidValues.put( VideoMetaData.LAT, mLat );
        vidValues.put( VideoMetaData.LON, mLon );
        vidValues.put( VideoMetaData.ALTITUDE, mAltitude );
        vidValues.put( VideoMetaData.ACCURACY, mAcc );
        vidValues.put( VideoMetaData.DESCRIPTION, mDescr );
        vidValues.put( VideoMetaData.LENGTH, mLengthMillis );
        vidValues.put( VideoMetaData.SIZE, mMbSize );
        vidValues.put( VideoMetaData.RESOLUTION, mResolution );
        return vidValues;
    }

    /**
     * Returns the CREATE TABLE statement as a StringBuilder, so callers call toString before
     * executing it. Each column name comes from VideoMetaData and is double-quoted so SQLite reads
     * it as an identifier.
     */
    public static StringBuilder createVideoTableSQL()
    {
        StringBuilder createVideoTable = new StringBuilder();
        createVideoTable.append("CREATE TABLE \""+ VideoMetaData.TABLE_NAME+"\" (");
        // _id is the autoincrementing integer key that getVideoValues never supplies.
        createVideoTable.append("\t    \""+ VideoMetaData.ID+"\" INTEGER PRIMARY KEY AUTOINCREMENT,");
        createVideoTable.append("\t    \""+ VideoMetaData.PLACE_ID+"\" DOUBLE NOT NULL,");
        createVideoTable.append("\t    \""+ VideoMetaData.FILENAME+"\" TEXT,");
        createVideoTable.append("\t    \""+ VideoMetaData.PATH+"\" TEXT,");
        createVideoTable.append("\t    \""+ VideoMetaData.THUMB_FILENAME+"\" TEXT,");
        createVideoTable.append("\t    \""+ VideoMetaData.THUMB_PATH+"\" TEXT,");
        createVideoTable.append("\t    \""+ VideoMetaData.DATE+"\" TEXT,");
        createVideoTable.append("\t    \""+ VideoMetaData.SHOT_TS +"\" TEXT,");
        createVideoTable.append("\t    \""+ VideoMetaData.LAT+"\" DOUBLE,");
        createVideoTable.append("\t    \""+ VideoMetaData.LON+"\" DOUBLE,");
        createVideoTable.append("\t    \""+ VideoMetaData.ACCURACY+"\" DOUBLE,");
        createVideoTable.append("\t    \""+ VideoMetaData.ALTITUDE+"\" DOUBLE,");
        createVideoTable.append("\t    \""+ VideoMetaData.DESCRIPTION+"\" TEXT,");
        // Under SQLite's affinity rules the declared type LONG gives NUMERIC affinity and DOUBLE
        // gives REAL, so whole-number lengths are still stored as integers.
        createVideoTable.append("\t    \""+ VideoMetaData.LENGTH+"\" LONG,");
        createVideoTable.append("\t    \""+ VideoMetaData.SIZE+"\" DOUBLE,");
        createVideoTable.append("\t    \""+ VideoMetaData.RESOLUTION+"\" TEXT");
        createVideoTable.append(")");

        return createVideoTable;
    }

    /**
     * Video table SQLite database metadata.
     */
    public static class VideoMetaData {
        public static String TABLE_NAME = "video";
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
        public static String LENGTH = "length";
        public static String SIZE = "size";
        public static String RESOLUTION = "resolution";

        /**
         * All 16 column names, _id first, for use as a query projection. A column added to the
         * table also has to appear here and in getVideoValues to be read and written.
         */
        public static String[] COLUMNS = { ID, PLACE_ID, FILENAME, PATH,
                THUMB_FILENAME, THUMB_PATH, DATE, SHOT_TS, LAT, LON, ALTITUDE,
                ACCURACY, DESCRIPTION, LENGTH, SIZE, RESOLUTION };
    }
}
