/*
 * Models one audio recording tied to a place and maps it to the "audio_recordings" table. The
 * constructors fill the public fields, getAudioRecValues turns them into a ContentValues row for
 * writing, and createAudioRecTableSQL builds the matching CREATE TABLE statement. Both read the
 * same AudioRecMetaData names, so a column renamed there changes in the row values and the table
 * definition together.
 */
package smart.travel.notes.model;

import android.content.ContentValues;

import java.io.Serializable;

import smart.travel.notes.utils.Utils;

/**
 * registrazione audio
 *
 */
public class AudioRec implements Serializable {
	public double mId;
	public double mPlaceId;
	public String mFilename;
	public String mPath;
	public int[] mDate;
	public long mShotTs;
	public double mLat;
	public double mLon;
	public double mAltitude;
	public double mAcc;
	public String mDescr;

	/**
	 * Constructor for a recording not yet stored: mId keeps its default 0.0 and the database
	 * assigns the real key on insert.
	 */
	public AudioRec(double placeId, String filename, String path, int[] date, long timestamp, double lat, double lon, double altitude, double acc, String descr) {
		this.mPlaceId = placeId;
		this.mFilename = filename;
		this.mPath = path;
		this.mDate = date;
		this.mShotTs = timestamp;
		this.mLat = lat;
		this.mLon = lon;
		this.mAltitude = altitude;
		this.mAcc = acc;
		this.mDescr = descr;
	}

	/**
	 * Constructor for a recording read back from the table, where the _id value is already known.
	 */
	public AudioRec(double id, double placeId, String filename, String path, int[] date, long timestamp, double lat, double lon, double altitude, double acc, String descr) {
		this.mId = id;
		this.mPlaceId = placeId;
		this.mFilename = filename;
		this.mPath = path;
		this.mDate = date;
		this.mShotTs = timestamp;
		this.mLat = lat;
		this.mLon = lon;
		this.mAltitude = altitude;
		this.mAcc = acc;
		this.mDescr = descr;
	}

	/**
	 * restituisce i valori che compongono il record
	 */
	public ContentValues getAudioRecValues() {
		// The _id column is left out, so an insert lets AUTOINCREMENT pick the key and an update
		// leaves it untouched. The int[] date goes through Utils into its TEXT form, and the
		// timestamp is stored as its decimal string, matching the TEXT columns below.
		ContentValues audioRecValues = new ContentValues();
		audioRecValues.put(AudioRecMetaData.PLACE_ID, mPlaceId);
		audioRecValues.put(AudioRecMetaData.FILENAME, mFilename);
		audioRecValues.put(AudioRecMetaData.PATH, mPath);
		audioRecValues.put(AudioRecMetaData.DATE, Utils.convertDateIntoDbString(mDate));
		audioRecValues.put(AudioRecMetaData.SHOT_TS, String.valueOf(mShotTs));
		audioRecValues.put(AudioRecMetaData.LAT, mLat);
		audioRecValues.put(AudioRecMetaData.LON, mLon);
		audioRecValues.put(AudioRecMetaData.ALTITUDE, mAltitude);
		audioRecValues.put(AudioRecMetaData.ACCURACY, mAcc);
		audioRecValues.put(AudioRecMetaData.DESCRIPTION, mDescr);
		return audioRecValues;
	}

	/**
	 * returns the create audioRec table query
	 */
	public static StringBuilder createAudioRecTableSQL() {
		StringBuilder createAudioRecTable = new StringBuilder();
		// intestazione tabella
		createAudioRecTable.append("CREATE TABLE " + "\"" + AudioRecMetaData.TABLE_NAME + "\" (");
		// campi tabeles
		createAudioRecTable.append("\t    \"" + AudioRecMetaData.ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT,");
		// Every column line ends with a comma except the last. A column added at the end must also
		// add a comma to the line before it. The tabs and spaces are only layout inside the SQL.
		createAudioRecTable.append("\t    \"" + AudioRecMetaData.PLACE_ID + "\" DOUBLE NOT NULL,");
		createAudioRecTable.append("\t    \"" + AudioRecMetaData.FILENAME + "\" TEXT,");
		createAudioRecTable.append("\t    \"" + AudioRecMetaData.PATH + "\" TEXT,");
		createAudioRecTable.append("\t    \"" + AudioRecMetaData.DATE + "\" TEXT,");
		createAudioRecTable.append("\t    \"" + AudioRecMetaData.SHOT_TS + "\" TEXT,");
		createAudioRecTable.append("\t    \"" + AudioRecMetaData.LAT + "\" DOUBLE,");
		createAudioRecTable.append("\t    \"" + AudioRecMetaData.LON + "\" DOUBLE,");
		createAudioRecTable.append("\t    \"" + AudioRecMetaData.ACCURACY + "\" DOUBLE,");
		createAudioRecTable.append("\t    \"" + AudioRecMetaData.ALTITUDE + "\" DOUBLE,");
		createAudioRecTable.append("\t    \"" + AudioRecMetaData.DESCRIPTION + "\" TEXT");
		createAudioRecTable.append(")");
		return createAudioRecTable;
	}

	/**
	 * classe che contiene le colonne di audio_rec
	 */
	public static class AudioRecMetaData {
		public static String TABLE_NAME = "audio_recordings";
		public static String ID = "_id";
		public static String PLACE_ID = "place_id";
		public static String FILENAME = "filename";
		public static String PATH = "path";
		public static String DATE = "date";
		public static String SHOT_TS = "shot_ts";
		public static String LAT = "lat";
		public static String LON = "lon";
		public static String ALTITUDE = "altitude";
		public static String ACCURACY = "accuracy";
		public static String DESCRIPTION = "description";
		/**
		 * Projection order for queries. It lists altitude before accuracy, unlike the CREATE
		 * statement, so cursor indexes taken from this array follow this order and not the
		 * table's.
		 */
		public static String[] COLUMNS = {
			ID, PLACE_ID, FILENAME, PATH, DATE, SHOT_TS, LAT, LON, ALTITUDE, ACCURACY, DESCRIPTION
		};
	}
}
