/*
 * Describes a point of interest attached to a travel, either added by the user or taken from an
 * outside source as the type constants mark, and maps it to a row of the POI table. The
 * constructors set the common fields; the extra fields are set directly on the public fields after
 * construction and stay null otherwise. getPOIValues flattens all of them into ContentValues under
 * the POIMetaData names, and createPOITableSQL builds the table they fit. Serializable lets the
 * object go through Java serialization; no serialVersionUID is declared, so the runtime computes
 * one.
 */
package smart.travel.notes.model;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * This class is used to store POI in order to be persistent on a DB.
 */
@SuppressWarnings("serial")
public class POI implements Serializable {

	// POI types.
	public static final int TYPE_USER = 1; // User added POI.
	/**
	 * These values go into mType and the INTEGER NOT NULL type column. getPOIValues writes mType
	 * as it is, without checking that it matches one of them.
	 */
	public static final int TYPE_WIKI = 2; // Wikipedia POI.
	public static final int TYPE_FLICKR = 3; // Flickr POI.
	public static final int TYPE_GPLACES = 4; // Google Places POI.
	
	// Common fields.
	public double mId;
	/**
	 * Travel id, stored in the NOT NULL travel_id column. mId, above, stays 0.0 with the first
	 * constructor and is never written by getPOIValues.
	 */
	public double mTravelId;
	public int mType;
	public long mCreationTs;
	/**
	 * Both constructors start it at 0, so a new POI is stored with last change '0' until a caller
	 * sets it.
	 */
	public long mLastChangeTs;
	public String mTravelName;
	public String mTitle;
	public double mLat;
	public double mLon;
	/**
	 * Both constructors set altitude to -999 rather than the default 0, and getPOIValues stores it
	 * as given.
	 */
	public double mAltitude;
	
	// Extra fields, not always valid depending on the type.
	public String mLocality;
	/**
	 * mAddress is written to address_line0 and mLocality to address_line1, not to columns named
	 * after the fields.
	 */
	public String mAddress;
	public String mDescription;
	public String mWikiUrl;
	public String mImageUrl;
	public String mThumbUrl;
	public String mImageName;
	public String mThumbName;
	/**
	 * Rating is kept and stored as text.
	 */
	public String mRating;
	
	/**
	 * Builds a POI that is not yet in the table: mId stays 0.0 and every extra field stays null.
	 */
	public POI(double mTravelId, int mType, long mCreationTs, String mTravelName, String mTitle, double mLat, double mLon) {
		this.mTravelId = mTravelId;
		this.mType = mType;
		this.mTitle = mTitle;
		this.mCreationTs = mCreationTs;
		this.mTravelName = mTravelName;
		this.mTitle = mTitle;
		this.mLat = mLat;
		this.mLon = mLon;
		this.mLastChangeTs = 0;
		this.mAltitude = -999.;
	}
	
	/**
	 * Same as the first constructor plus the row id.
	 */
	public POI(double _id, double mTravelId, int mType, long mCreationTs, String mTravelName, String mTitle, double mLat, double mLon) {
		this.mId = _id;
		this.mTravelId = mTravelId;
		this.mType = mType;
		this.mTitle = mTitle;
		this.mCreationTs = mCreationTs;
		this.mTravelName = mTravelName;
		this.mTitle = mTitle;
		this.mLat = mLat;
		this.mLon = mLon;
		this.mLastChangeTs = 0;
		this.mAltitude = -999.;
	}

	/**
	 * @return ContentValues object based on this object fields.
	 */
	public ContentValues getPOIValues() {
		ContentValues values = new ContentValues();
		values.put(POIMetaData.TRAVEL_ID, mTravelId);
		values.put(POIMetaData.TYPE, mType);
		// Both timestamps are written as decimal strings to match their TEXT columns; for example
		// 42000 becomes "42000".
		values.put(POIMetaData.CREATION_TS, String.valueOf(mCreationTs));
		values.put(POIMetaData.LAST_CHANGE_TS, String.valueOf(mLastChangeTs));
		values.put(POIMetaData.TRAVEL_NAME, mTravelName);
		values.put(POIMetaData.TITLE, mTitle);
		values.put(POIMetaData.LAT, mLat);
		values.put(POIMetaData.LON, mLon);
		// Extra fields are put even when null, so the row gets NULL in those columns instead of
		// leaving them out.
		values.put(POIMetaData.DESCRIPTION, mDescription);
		values.put(POIMetaData.WIKI_URL, mWikiUrl);
		values.put(POIMetaData.IMAGE_URL, mImageUrl);
		values.put(POIMetaData.THUMB_URL, mThumbUrl);
		values.put(POIMetaData.IMAGE_NAME, mImageName);
		values.put(POIMetaData.THUMB_NAME, mThumbName);
		values.put(POIMetaData.ALTITUDE, mAltitude);
		values.put(POIMetaData.ADDRESS_LINE0, mAddress);
		values.put(POIMetaData.ADDRESS_LINE1, mLocality);
		values.put(POIMetaData.RATING, mRating);
		return values;
	}
	
	/**
	 * Metadata class holding the table and column names.
	 */
	public static class POIMetaData {
		
		public static String TABLE_NAME = "POI";
		public static String ID = "_id";
		public static String TRAVEL_ID = "travel_id";
		public static String TYPE = "type";
		public static String CREATION_TS = "creation_ts";
		public static String LAST_CHANGE_TS = "last_change_ts";
		public static String TRAVEL_NAME = "travel_name";
		public static String TITLE = "title";
		public static String LAT = "lat";
		public static String LON = "lon";
		public static String DESCRIPTION = "description";
		public static String WIKI_URL = "wiki_url";
		public static String IMAGE_URL = "image_url";
		public static String THUMB_URL = "thumb_url";
		public static String IMAGE_NAME = "image_name";
		public static String THUMB_NAME = "thumb_name";
		public static String ALTITUDE = "altitude";
		public static String ADDRESS_LINE0 = "address_line0";
		public static String ADDRESS_LINE1 = "address_line1";
		public static String RATING = "rating";
		
		public static String[] COLUMNS = {
			ID, TRAVEL_ID, TYPE, CREATION_TS, LAST_CHANGE_TS, TRAVEL_NAME, TITLE,
			CREATION_TS, LAST_CHANGE_TS, TRAVEL_NAME, LAT, LON, DESCRIPTION,
			WIKI_URL, IMAGE_URL, THUMB_URL, IMAGE_NAME, THUMB_NAME,
			ALTITUDE, ADDRESS_LINE0, ADDRESS_LINE1, RATING
		};
	}
	
	/**
	 * @return StringBuilder containing the SQL statement to create the POI table. 
	 */
	public static StringBuilder createPOITableSQL() {		
		StringBuilder query = new StringBuilder();
		// Each fragment ends with a comma except the rating line. Column order here need not
		// follow getPOIValues, because ContentValues are matched to columns by name.
		query.append("CREATE TABLE \"" + POIMetaData.TABLE_NAME + "\" (");
	    // Field IDs.
	    query.append("\t    \"" + POIMetaData.ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT,");
	    // Besides the key, travel_id and type are the only NOT NULL columns.
	    query.append("\t    \"" + POIMetaData.TRAVEL_ID + "\" DOUBLE NOT NULL,");
	    query.append("\t    \"" + POIMetaData.TYPE + "\" INTEGER NOT NULL,");
	    query.append("\t    \"" + POIMetaData.CREATION_TS + "\" TEXT,");
	    query.append("\t    \"" + POIMetaData.LAST_CHANGE_TS + "\" TEXT,");
	    query.append("\t    \"" + POIMetaData.TRAVEL_NAME + "\" TEXT,");
	    query.append("\t    \"" + POIMetaData.TITLE + "\" TEXT,");
	    query.append("\t    \"" + POIMetaData.LAT + "\" DOUBLE,");
	    query.append("\t    \"" + POIMetaData.LON + "\" DOUBLE,");
	    query.append("\t    \"" + POIMetaData.DESCRIPTION + "\" TEXT,");
	    query.append("\t    \"" + POIMetaData.WIKI_URL + "\" TEXT,");
	    query.append("\t    \"" + POIMetaData.IMAGE_URL + "\" TEXT,");
	    query.append("\t    \"" + POIMetaData.THUMB_URL + "\" TEXT,");
	    query.append("\t    \"" + POIMetaData.IMAGE_NAME + "\" TEXT,");
	    query.append("\t    \"" + POIMetaData.THUMB_NAME + "\" TEXT,");
	    query.append("\t    \"" + POIMetaData.ALTITUDE + "\" DOUBLE,");
	    query.append("\t    \"" + POIMetaData.ADDRESS_LINE0 + "\" TEXT,");
	    query.append("\t    \"" + POIMetaData.ADDRESS_LINE1 + "\" TEXT,");
	    query.append("\t    \"" + POIMetaData.RATING + "\" TEXT");
	    query.append(")");
	    return query;
	}

}
