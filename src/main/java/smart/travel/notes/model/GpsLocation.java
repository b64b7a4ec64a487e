/*
 * Wraps an Android Location fix with trip data so it can be written as one row of the gpslocations
 * table. A constructor copies the fix through the Location copy constructor and adds the travel
 * id, date parts, satellite count and two address lines. getLocationValues then flattens both the
 * inherited fix data and these extras into ContentValues keyed by the GpsLocationMetaData column
 * names, and createLocationsTableSQL builds the matching CREATE TABLE text. The column names are
 * the only link between the row builder and the schema, so both must change together.
 */
package smart.travel.notes.model;

import android.content.ContentValues;
import android.location.Location;

import smart.travel.notes.utils.Utils;

/**
 * This class is used to store GPS locations in order to be persistent on a DB.
 */
public class GpsLocation extends Location {

	/**
	 * Row id. The constructor without _id leaves it at 0.0, and getLocationValues never writes it,
	 * so the AUTOINCREMENT key in the table supplies it on insert.
	 */
	public double mId;
	public double mTravelId;
	/**
	 * Date kept as an int array; it becomes stored text only through Utils.convertDateIntoDbString
	 * when the row is built.
	 */
	public int[] mDate;
	public int mSatsNum;
	public String mAddressLine0;
	public String mAddressLine1;
	
	public GpsLocation(double mTravelId, int[] mDate, Location l, int mSatsNum, String mAddressLine0, String mAddressLine1) {
		// The Location copy constructor copies the provider, coordinates, accuracy, altitude,
		// speed and time of l into this object.
		super(l);
		this.mTravelId = mTravelId;
		this.mDate = mDate;
		this.mSatsNum = mSatsNum;
		this.mAddressLine0 = mAddressLine0;
		this.mAddressLine1 = mAddressLine1;
	}
	
	/**
	 * Same as the other constructor but also sets mId, for an object whose row id is already
	 * known.
	 */
	public GpsLocation(double _id, double mTravelId, int[] mDate, Location l, int mSatsNum, String mAddressLine0, String mAddressLine1) {
		super(l);
		this.mId = _id;
		this.mTravelId = mTravelId;
		this.mDate = mDate;
		this.mSatsNum = mSatsNum;
		this.mAddressLine0 = mAddressLine0;
		this.mAddressLine1 = mAddressLine1;
	}
	
	/**
	 * @return ContentValues object based on this object fields.
	 */
	public ContentValues getLocationValues() {
		ContentValues values = new ContentValues();
		// The inherited getters below read the fix copied in the constructor. The id column is
		// left out so the database assigns it.
		values.put(GpsLocationMetaData.TRAVEL_ID, mTravelId);
		values.put(GpsLocationMetaData.DATE, Utils.convertDateIntoDbString(mDate));
		values.put(GpsLocationMetaData.GPS_PROVIDER, this.getProvider());
		values.put(GpsLocationMetaData.LAT, this.getLatitude());
		values.put(GpsLocationMetaData.LON, this.getLongitude());
		values.put(GpsLocationMetaData.ACCURACY, this.getAccuracy());
		values.put(GpsLocationMetaData.ALTITUDE, this.getAltitude());
		values.put(GpsLocationMetaData.SPEED, this.getSpeed());
		// getTime() is a long, while the timestamp column is declared TEXT, so SQLite type
		// affinity stores it as text; for example 1500000000000 becomes '1500000000000'.
		values.put(GpsLocationMetaData.TIMESTAMP, this.getTime());
		values.put(GpsLocationMetaData.SATS_NUM, mSatsNum);
		values.put(GpsLocationMetaData.ADDRESS_LINE0, mAddressLine0);
		values.put(GpsLocationMetaData.ADDRESS_LINE1, mAddressLine1);
		return values;
	}
	
	/**
	 * Metadata class holding the table and column names.
	 */
	public static class GpsLocationMetaData {
		
		public static String TABLE_NAME = "gpslocations";
		public static String ID = "_id";
		public static String TRAVEL_ID = "travelid";
		public static String DATE = "date";
		public static String GPS_PROVIDER = "gps_provider";
		public static String LAT = "lat";
		public static String LON = "lon";
		public static String ACCURACY = "accuracy";
		public static String ALTITUDE = "altitude";
		public static String SPEED = "speed";
		public static String TIMESTAMP = "timestamp";
		public static String SATS_NUM = "sats_num";
		public static String ADDRESS_LINE0 = "address_line0";
		public static String ADDRESS_LINE1 = "address_line1";
		
		/**
		 * Lists all thirteen columns, ID included, unlike getLocationValues, which omits ID.
		 */
		public static String[] COLUMNS = {
			ID, TRAVEL_ID, DATE, GPS_PROVIDER, LAT, LON, ACCURACY,
			ALTITUDE, SPEED, TIMESTAMP, SATS_NUM, ADDRESS_LINE0, ADDRESS_LINE1
		};
	}
	
	/**
	 * @return StringBuilder containing the SQL statement to create the GPS locations table. 
	 */
	public static StringBuilder createLocationsTableSQL() {
		StringBuilder query = new StringBuilder();
		// Names are wrapped in double quotes as SQL identifiers. Each column fragment ends in a
		// comma except the last, so a new column must go before ADDRESS_LINE1 or that line must
		// gain a comma.
		query.append("CREATE TABLE \"" + GpsLocationMetaData.TABLE_NAME + "\" (");
	    // Field IDs.
	    query.append("\t    \"" + GpsLocationMetaData.ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT,");
	    // Besides the key, travel id is the only NOT NULL column; getLocationValues always
	    // supplies it as a double.
	    query.append("\t    \"" + GpsLocationMetaData.TRAVEL_ID + "\" DOUBLE NOT NULL,");
	    query.append("\t    \"" + GpsLocationMetaData.DATE + "\" TEXT,");
	    query.append("\t    \"" + GpsLocationMetaData.GPS_PROVIDER + "\" TEXT,");
	    query.append("\t    \"" + GpsLocationMetaData.LAT + "\" DOUBLE,");
	    query.append("\t    \"" + GpsLocationMetaData.LON + "\" DOUBLE,");
	    query.append("\t    \"" + GpsLocationMetaData.ACCURACY + "\" DOUBLE,");
	    query.append("\t    \"" + GpsLocationMetaData.ALTITUDE + "\" DOUBLE,");
	    query.append("\t    \"" + GpsLocationMetaData.SPEED + "\" DOUBLE,");
	    query.append("\t    \"" + GpsLocationMetaData.TIMESTAMP + "\" TEXT,");
	    query.append("\t    \"" + GpsLocationMetaData.SATS_NUM + "\" TEXT,");
	    query.append("\t    \"" + GpsLocationMetaData.ADDRESS_LINE0 + "\" TEXT,");
	    query.append("\t    \"" + GpsLocationMetaData.ADDRESS_LINE1 + "\" TEXT");
	    query.append(")");
	    return query;
	}
}
