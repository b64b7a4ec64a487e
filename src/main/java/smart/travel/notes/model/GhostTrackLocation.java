/*
 * Holds one saved location of a travel's ghost track, either a single point or part of a track as
 * given by mType, and maps it to the "ghosttrack_locations" table. getValues gives the row to
 * write, and createGhostTrackLocationsTableSQL builds the table from the
 * GhostTrackLocationMetaData names.
 */
package smart.travel.notes.model;

import android.content.ContentValues;

/**
 * rappresenta la singola posizione di un ghost track
 *
 */
public class GhostTrackLocation {
	// costanti
	public static final int TYPE_POINT = 0;
	/**
	 * mType holds one of these two codes and is written as-is to the INTEGER type column. The
	 * constructors accept any int without checking it against them.
	 */
	public static final int TYPE_TRACK = 1;
	// variabili
	public double mId;
	public double mTravelId;
	public String mName;
	public double mLat;
	public double mLon;
	public double mAlt;
	public int mType; // TYPE_POINT o TYPE_TRACK
	
	/**
	 * For a location not yet stored: mId stays 0.0 until the database assigns _id.
	 */
	public GhostTrackLocation(double travelId, String name, double lat, double lon, double alt, int type) {
		this.mTravelId = travelId;
		this.mName = name;
		this.mLat = lat;
		this.mLon = lon;
		this.mAlt = alt;
		this.mType = type;
	}
	
	public GhostTrackLocation(double id, double travelId, String name, double lat, double lon, double alt, int type) {
		this.mId = id;
		this.mTravelId = travelId;
		this.mName = name;
		this.mLat = lat;
		this.mLon = lon;
		this.mAlt = alt;
		this.mType = type;
	}
	
	/**
	 * restituisce i coulumn values
	 */
	public ContentValues getValues() {
		// _id is left out so AUTOINCREMENT sets it on insert. Unlike Day and AudioRec, every value
		// here goes in directly as a number or text, with no conversion through Utils.
		ContentValues values = new ContentValues();
		values.put(GhostTrackLocationMetaData.TRAVEL_ID, mTravelId);
		values.put(GhostTrackLocationMetaData.NAME, mName);
		values.put(GhostTrackLocationMetaData.LAT, mLat);
		values.put(GhostTrackLocationMetaData.LON, mLon);
		values.put(GhostTrackLocationMetaData.ALTITUDE, mAlt);
		values.put(GhostTrackLocationMetaData.TYPE, mType);
		return values;
	}
	
	/**
	 * returns the create ghost table query
	 */
	public static StringBuilder createGhostTrackLocationsTableSQL() {
		StringBuilder createTable = new StringBuilder();
		// intestazione tabella
		createTable.append("CREATE TABLE " + "\"" + GhostTrackLocationMetaData.TABLE_NAME + "\" (");
		// campi
		createTable.append("\t    \"" + GhostTrackLocationMetaData.ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT,");
		createTable.append("\t    \"" + GhostTrackLocationMetaData.TRAVEL_ID + "\" DOUBLE NOT NULL,");
		createTable.append("        \"" + GhostTrackLocationMetaData.NAME + "\" TEXT,");
		createTable.append("\t    \"" + GhostTrackLocationMetaData.LAT + "\" DOUBLE,");
		createTable.append("\t    \"" + GhostTrackLocationMetaData.LON + "\" DOUBLE,");
		createTable.append("\t    \"" + GhostTrackLocationMetaData.ALTITUDE + "\" DOUBLE,");
		createTable.append("\t    \"" + GhostTrackLocationMetaData.TYPE + "\" INTEGER");
		createTable.append(")");
		return createTable;
	}
	
	/**
	 * classe che contiene le colonne di ghost locations
	 */
	public static class GhostTrackLocationMetaData {
		public static String TABLE_NAME = "ghosttrack_locations";
		public static String ID = "_id";
		/**
		 * This column is named "travelid" without an underscore, unlike the travel_id columns of
		 * the days and audio tables. SQL for this table must therefore use this constant and not a
		 * name shared with them.
		 */
		public static String TRAVEL_ID = "travelid";
		public static String NAME = "name";
		public static String LAT = "lat";
		public static String LON = "lon";
		public static String ALTITUDE = "altitude";
		public static String TYPE = "type";
		public static String[] COLUMNS = {
			ID, TRAVEL_ID, NAME, LAT, LON, ALTITUDE, TYPE
		};
	}
}
