/*
 * Holds one travel (name, description, start and end dates, timestamps and a unique id string) and
 * maps it to a row of the "travel" table. A new travel can get a 20-character random id from
 * generateRandomString through its third constructor. TravelMetaData names the columns that
 * getTravelValues, COLUMNS and createTravelsTableSQL share.
 */
package smart.travel.notes.model;

import android.content.ContentValues;

import java.io.Serializable;

import smart.travel.notes.utils.Utils;

public class Travel implements Serializable
{	
	//travel id in database table 
	public double mId;
	//travel name
	public String mName;
	//travel description
	public String mDescr;
	//travel unique id string
	public String mUniqueIdStr;
	//travel start date
	public int mStartDate[] = {-1, -1, -1}; //first pos: day - second pos: month - third pos: year
	//travel end date
	public int mEndDate[] = {-1, -1, -1}; //first pos: day - second pos: month - third pos: year
	//travel creation time stamp
	public long mCreationTs;
	//travel last change time stamp
	public long mLastChangeTs;
	
	/**
	 * Instance fields with initializers are set before any constructor body runs, so the third
	 * constructor can already use both.
	 */
	private final int UNIQUE_ID_LENGTH = 20;
	private final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"+"0123456789";
	
	/**
	 * Constructor for a travel read back from the table, with its _id and stored unique id.
	 */
	public Travel(double id, String name, String descr, String uniqueIdStr,
			int[] startDate, int[] endDate, long creationTs, long lastChangeTs) 
	{
		mId = id;
		mName = name;
		mDescr = descr;
		mUniqueIdStr = uniqueIdStr;
		// The arrays are stored by reference, so the travel and the caller share them.
		mStartDate = startDate;
		mEndDate = endDate;
		mCreationTs = creationTs;
		mLastChangeTs = lastChangeTs;
	}
	
	/**
	 * Takes an existing unique id string without a database id, so mId stays 0.0.
	 */
	public Travel(String name, String descr, String uniqueIdStr,
			int[] startDate, int[] endDate, long creationTs, long lastChangeTs) 
	{
		mName = name;
		mDescr = descr;
		mUniqueIdStr = uniqueIdStr;
		mStartDate = startDate;
		mEndDate = endDate;
		mCreationTs = creationTs;
		mLastChangeTs = lastChangeTs;
	}
	
	/**
	 * Constructor for a brand new travel: the unique id is generated here, 20 characters long.
	 */
	public Travel(String name, String descr, int[] startDate, int[] endDate, long creationTs, long lastChangeTs)
	{
		mName = name;
		mDescr = descr;
		mUniqueIdStr = generateRandomString(UNIQUE_ID_LENGTH);
		mStartDate = startDate;
		mEndDate = endDate;
		mCreationTs = creationTs;
		mLastChangeTs = lastChangeTs;
	}
	
	/**
	 * Picks each character uniformly from the 36 uppercase letters and digits; length 0 gives an
	 * empty string.
	 */
	public String generateRandomString(int length)
	{
	    StringBuilder sb = new StringBuilder();
	    while (length-- != 0)
	    {
	        // Math.random() is in [0, 1), so multiplying by 36 and truncating gives an index from
	        // 0 to 35, e.g. 0.5 gives 18.
	        int character = (int)(Math.random()*(ALPHA_NUMERIC_STRING.length()));
	        sb.append(ALPHA_NUMERIC_STRING.charAt(character));
	    }
	    return sb.toString();
	}
	
	/**
	 * Builds the row values for every column except _id, so an insert leaves the key to
	 * AUTOINCREMENT.
	 */
	public ContentValues getTravelValues()
	{
		ContentValues travelValues = new ContentValues();
		
		travelValues.put(TravelMetaData.NAME, mName);
    	travelValues.put(TravelMetaData.DESCRIPTION, mDescr);
    	travelValues.put(TravelMetaData.UNIQUE_ID_STR, mUniqueIdStr);
    	// Both date arrays are converted to their text form for the TEXT date columns.
    	travelValues.put(TravelMetaData.START_DATE, Utils.convertDateIntoDbString(mStartDate));
    	travelValues.put(TravelMetaData.END_DATE, Utils.convertDateIntoDbString(mEndDate));
    	travelValues.put(TravelMetaData.CREATION_TS, String.valueOf(mCreationTs));
    	travelValues.put(TravelMetaData.LAST_CHANGE_TS, String.valueOf(mLastChangeTs));
		
		return travelValues;
	}
	
    public static class TravelMetaData 
    {
    	public static String TABLE_NAME 		 = "travel";
    	//travel fields
    	public static String ID                  = "_id";
    	public static String NAME                = "name";
    	public static String DESCRIPTION         = "description";
    	public static String UNIQUE_ID_STR       = "unique_id_str";
    	public static String START_DATE          = "start_date";
    	public static String END_DATE            = "end_date";
    	public static String CREATION_TS         = "creation_ts";
    	public static String LAST_CHANGE_TS      = "last_change_ts";
    	
    	/**
    	 * Same column order as createTravelsTableSQL, with _id first.
    	 */
    	public static String COLUMNS[] = {ID, NAME, DESCRIPTION, UNIQUE_ID_STR, START_DATE, END_DATE, CREATION_TS, LAST_CHANGE_TS};
    }
    
    /**
     * Returns the CREATE TABLE statement for travels as a builder; every column but _id is TEXT
     * and may be null.
     */
    public static StringBuilder createTravelsTableSQL()
    {
    	StringBuilder createTravelsTable = new StringBuilder();
    	
    	createTravelsTable.append("CREATE TABLE \"" + TravelMetaData.TABLE_NAME + "\" (");
    	createTravelsTable.append("	    \"" + TravelMetaData.ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT,");
    	createTravelsTable.append("	    \"" + TravelMetaData.NAME + "\" TEXT,");
    	createTravelsTable.append("	    \"" + TravelMetaData.DESCRIPTION + "\" TEXT,");
    	createTravelsTable.append("	    \"" + TravelMetaData.UNIQUE_ID_STR + "\" TEXT,");
    	createTravelsTable.append("	    \"" + TravelMetaData.START_DATE + "\" TEXT,");
    	createTravelsTable.append("	    \"" + TravelMetaData.END_DATE + "\" TEXT,");
    	createTravelsTable.append("	    \"" + TravelMetaData.CREATION_TS + "\" TEXT,");
    	createTravelsTable.append("	    \"" + TravelMetaData.LAST_CHANGE_TS + "\" TEXT");
    	createTravelsTable.append(")");

    	return createTravelsTable;
    }
}
