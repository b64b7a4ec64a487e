/*
 * Holds one recorded place of a travel and turns it into three outputs: a ContentValues row for
 * the "place" table, the SQL that creates that table, and text fragments for KML and GPX export.
 * The nested PlaceMetaData supplies the column names, so getPlaceValues, COLUMNS and
 * createPlacesTableSQL stay in step only while they use the same constants. Both export methods
 * look up the place's note through DbManager by mId. toKmlString also loads its pictures that way,
 * so the place needs its database id set before exporting.
 */
package smart.travel.notes.model;

import android.content.ContentValues;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.List;

import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

/**
 * Serializable, so a whole Place can be passed as one object; every field is public and set
 * straight from the constructor arguments.
 */
public class Place implements Serializable
{	
	//place id in database table 
	public double mId;
	//place day id
	public double mDayId;
	//place travel id
	public double mTravelId;
	//place name
	public String mName;
	//date
	public int[] mDate;
	//place creation time stamp
	public long mCreationTs;
	//place last change time stamp
	public long mLastChangeTs;
	//travel name
	public String mTravelName;
	
	//place info
	public String mGpsProvider;
	/**
	 * Latitude and longitude in degrees; the KML point writes them in the opposite order,
	 * longitude first.
	 */
	public double mLat;
	public double mLon;
	/**
	 * Accuracy and altitude are shown in metres in the KML description; altitude is cut to a whole
	 * number there.
	 */
	public double mAccuracy;
	public double mAltitude;
	/**
	 * mAddress is stored in the ADDRESS_LINE0 column and mLocality in ADDRESS_LINE1.
	 */
	public String mAddress;
	public String mLocality;
	
	
	/**
	 * Constructor for a place not yet in the database: mId is not set and keeps its default 0.0.
	 */
	public Place(double dayId, double travelId, String name, int[] date,
			long creationTs, long lastChangeTs, String travelName,
			String gpsProvider, double lat, double lon, double accuracy, double altitude, String address, String locality)
	{
		mDayId = dayId;
		mTravelId = travelId;
		mName = name;
		// The array reference is stored as given, so later changes to the caller's array show up
		// in this place.
		mDate = date;
		mCreationTs = creationTs;
		mLastChangeTs = lastChangeTs;
		mTravelName = travelName;
		mGpsProvider = gpsProvider;
		mLat = lat;
		mLon = lon;
		mAccuracy = accuracy;
		mAltitude = altitude;
		mAddress = address;
		mLocality = locality;
	}
	
	/**
	 * Constructor for a place read back from the table, with its _id already known.
	 */
	public Place(double id, double dayId, double travelId, String name,
			int[] date, long creationTs, long lastChangeTs, String travelName,
			String gpsProvider, double lat, double lon, double accuracy, double altitude, String address, String locality)
	{
		mId = id;
		mDayId = dayId;
		mTravelId = travelId;
		mName = name;
		mDate = date;
		mCreationTs = creationTs;
		mLastChangeTs = lastChangeTs;
		mTravelName = travelName;
		mGpsProvider = gpsProvider;
		mLat = lat;
		mLon = lon;
		mAccuracy = accuracy;
		mAltitude = altitude;
		mAddress = address;
		mLocality = locality;
	}

	/**
	 * Builds the row values for every column except ID, so an insert with them lets the
	 * AUTOINCREMENT _id column assign the key.
	 */
	public ContentValues getPlaceValues()
	{
		ContentValues placeValues = new ContentValues();
		
		placeValues.put(PlaceMetaData.DAY_ID, mDayId);
		placeValues.put(PlaceMetaData.TRAVEL_ID, mTravelId);
    	placeValues.put(PlaceMetaData.TITLE, mName);
    	// The int[] date is turned into the text form stored in the TEXT date column.
    	placeValues.put(PlaceMetaData.DATE, Utils.convertDateIntoDbString(mDate));
    	// Timestamps go into TEXT columns as decimal strings, e.g. 1500000000000 becomes
    	// "1500000000000".
    	placeValues.put(PlaceMetaData.CREATION_TS, String.valueOf(mCreationTs));
    	placeValues.put(PlaceMetaData.LAST_CHANGE_TS, String.valueOf(mLastChangeTs));
    	// The travel name is stored on each place row as well as the travel id.
    	placeValues.put(PlaceMetaData.TRAVEL_NAME, mTravelName);
    	placeValues.put(PlaceMetaData.GPS_PROVIDER, mGpsProvider);
    	placeValues.put(PlaceMetaData.LAT, mLat);
    	placeValues.put(PlaceMetaData.LON, mLon);
    	placeValues.put(PlaceMetaData.ACCURACY, mAccuracy);
    	placeValues.put(PlaceMetaData.ALTITUDE, mAltitude);
    	placeValues.put(PlaceMetaData.ADDRESS_LINE0, mAddress);
    	placeValues.put(PlaceMetaData.ADDRESS_LINE1, mLocality);
		
		return placeValues;
	}
	
    /**
     * Column names of the place table, shared by getPlaceValues, COLUMNS and createPlacesTableSQL;
     * changing a string here renames the column in all three.
     */
    public static class PlaceMetaData 
    {
    	public static String TABLE_NAME 		 = "place";
    	//place fields
    	public static String ID                  = "_id";
    	public static String DAY_ID              = "day_id";
    	public static String TRAVEL_ID           = "travel_id";
    	public static String TITLE               = "title";
    	public static String DATE                = "date";
    	public static String CREATION_TS         = "creation_ts";
    	public static String LAST_CHANGE_TS      = "last_change_ts";
    	public static String TRAVEL_NAME         = "travel_name";
    	public static String GPS_PROVIDER        = "gps_provider";
    	public static String LAT                 = "lat";
    	public static String LON                 = "lon";
    	public static String ACCURACY            = "accuracy";
    	public static String ALTITUDE            = "altitude";
    	
    	public static String ADDRESS_LINE0 = "address_line0";
    	public static String ADDRESS_LINE1 = "address_line1";
    	
    	
    	/**
    	 * Listed in the same order as the columns in createPlacesTableSQL, starting with the _id
    	 * key.
    	 */
    	public static String COLUMNS[]            = {ID, DAY_ID, TRAVEL_ID, TITLE, DATE, CREATION_TS, LAST_CHANGE_TS, TRAVEL_NAME, GPS_PROVIDER, LAT, LON, ACCURACY, ALTITUDE, ADDRESS_LINE0, ADDRESS_LINE1};
    }
    
    /**
     * Returns the CREATE TABLE statement for places as a builder; the caller turns it into a
     * string and runs it.
     */
    public static StringBuilder createPlacesTableSQL()
    {
    	StringBuilder createPlacesTable = new StringBuilder();
    	
    	createPlacesTable.append("CREATE TABLE \"" + PlaceMetaData.TABLE_NAME + "\" (");
    	createPlacesTable.append("	    \"" + PlaceMetaData.ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT,");
    	// Day and travel ids are the only columns that may not be null, so every place row must
    	// belong to a day and a travel.
    	createPlacesTable.append("	    \"" + PlaceMetaData.DAY_ID + "\" DOUBLE NOT NULL,");
    	createPlacesTable.append("	    \"" + PlaceMetaData.TRAVEL_ID + "\" DOUBLE NOT NULL,");
    	createPlacesTable.append("	    \"" + PlaceMetaData.TITLE + "\" TEXT,");
    	createPlacesTable.append("	    \"" + PlaceMetaData.DATE + "\" TEXT,");
    	createPlacesTable.append("	    \"" + PlaceMetaData.CREATION_TS + "\" TEXT,");
    	createPlacesTable.append("	    \"" + PlaceMetaData.LAST_CHANGE_TS + "\" TEXT,");
    	createPlacesTable.append("	    \"" + PlaceMetaData.TRAVEL_NAME + "\" TEXT,");
    	createPlacesTable.append("	    \"" + PlaceMetaData.GPS_PROVIDER + "\" TEXT,");
    	createPlacesTable.append("	    \"" + PlaceMetaData.LAT + "\" DOUBLE,");
    	createPlacesTable.append("	    \"" + PlaceMetaData.LON + "\" DOUBLE,");
    	createPlacesTable.append("	    \"" + PlaceMetaData.ACCURACY + "\" DOUBLE,");
    	createPlacesTable.append("	    \"" + PlaceMetaData.ALTITUDE + "\" DOUBLE,");
    	createPlacesTable.append("	    \"" + PlaceMetaData.ADDRESS_LINE0 + "\" TEXT,");
    	// The last column has no trailing comma; a new column appended after it needs a comma
    	// added here first.
    	createPlacesTable.append("	    \"" + PlaceMetaData.ADDRESS_LINE1 + "\" TEXT");
    	createPlacesTable.append(")");

    	return createPlacesTable;
    }
    
    /**
     * Builds one KML Placemark whose description is an HTML panel in CDATA (info, note,
     * thumbnails) plus a small script that swaps the panel for an enlarged picture and back.
     */
    public String toKmlString(Resources res, boolean italianLoc) 
    {
    	
    	// The note is looked up by this place's id; when none is found the localized "not
    	// available" label is shown instead.
    	Note note = DbManager.getInstance(null).loadNoteByPlace(mId);
		
    	String placeNote = "";
		if(note != null) 
			placeNote = note.mContent;
		else
			placeNote = res.getString(R.string.not_available_label);
		
		
		// All pictures linked to this place; each becomes a thumbnail cell below.
		List<Picture> pictures = DbManager.getInstance(null).loadPictures(mId);

		StringBuilder sB = new StringBuilder();
		
		sB.append("   <Placemark>\n");
		// The name is escaped with TextUtils.htmlEncode because it sits in plain XML outside the
		// CDATA block.
		sB.append("      <name>").append(TextUtils.htmlEncode(mName)).append("</name>\n");
		sB.append("      <description>\n");
		sB.append("            <![CDATA[\n");
		// The ids placeContainerDiv and placeTable are looked up by the script at the end, so they
		// must match the strings used there.
		sB.append("               <div id=\"placeContainerDiv\" style=\"position:relative;width:570px;height:485px;padding:5px;outline:none;overflow:auto;font-family:Tahoma; font-size:15px;border:0px solid black;\">\n");
		sB.append("                  <table id=\"placeTable\" style=\"width:550px;height:460px;\" border=\"0\">\n");
		
		//GENERAL INFO
		sB.append("                     <tr style=\"height:80px;\">\n");
		sB.append("                        <td style=\"width:540px;\">\n");
		sB.append("                           <fieldset style=\"height:80px;\">\n");
		sB.append("                              <legend> <b> " + res.getString(R.string.place_info_label) + " </b> </legend>\n");
		sB.append("                  \t\t        <div id=\"placeInfoDiv\" style=\"position:relative;visibility:visible;display:block;width:540px;height:75px;top:0px;left:0px;border:0px solid black;\">\n");
		sB.append("                                    <div style=\"width:100%;height=16px;font-size:15px;\"> <b> " + res.getString(R.string.gps_coords_label) + " </b>" + mLat + "° lat, " +  mLon + "° lon </div>\n");
		// The cast drops the fraction, e.g. 245.9 metres is shown as 245m.
		sB.append("                                    <div style=\"width:100%;height=18px;font-size:15px;\"> <b> " + res.getString(R.string.altitude_label) + ": </b>" +  (int)mAltitude  + "m " + res.getString(R.string.above_sea_level_label) + " </div>\n");
		sB.append("                                    <div style=\"width:100%;height=18px;font-size:15px;\"> <b> " + res.getString(R.string.created_label) + " </b>" +  Utils.getFormattedDateHourFromTsToUser(mCreationTs, italianLoc) + "</div>\n");
		sB.append("                                    <div style=\"width:100%;height=18px;font-size:15px;\"> <b> " + res.getString(R.string.place_accuracy) + ": </b>" + mAccuracy + "m</div>\n");
		sB.append("                                 </div>\n");
		sB.append("                           </fieldset>\n");
		sB.append("                        </td>\n");
		sB.append("                      </tr>\n");
		
		//NOTE
		sB.append("                      <tr style=\"height:100px;\";>\n");
		sB.append("                         <td style=\"width:540px;\">\n");
		sB.append("                            <fieldset style=\"height:100px;\">\n");
		sB.append("                               <legend> <b>" + res.getString(R.string.place_note_label) +"</b> </legend>\n");
		sB.append("\t\t\t                         <div id=\"placeNoteDiv\" style=\"position:relative;visibility:visible;display:block;width:540px;height:90px;top:0px;left:0px;font-size:15px;overflow:auto;border:0px solid black;\">\n");
		sB.append("                                     " + placeNote + "\n");
		sB.append("                                  </div>\n");
		sB.append("                            </fieldset>\n");
		sB.append("                         </td>\n");
		sB.append("                      </tr>\n");
		
		//PICTURES
		sB.append("                      <tr style=\"height:190px;\";>\n");
		sB.append("                         <td style=\"width:540px;\">\n");
		sB.append("                            <fieldset style=\"height:180px\">\n");
		sB.append("                               <legend> <b>" + res.getString(R.string.immagini_label) +"</b> </legend>\n");
		sB.append("                              <div id=\"placePicsDiv\" style=\"position:relative;visibility:visible;display:block;width:540px;height:160px;top:0px;left:0px;overflow:auto;border:0px solid black;\">\n");
		sB.append("\t\t\t\t                  <table id=\"imageTable\" style=\"width:520px;height:180px;padding:10px;\">\n");
		
		//ADDED THUMBS
		for(int i = 0; i < pictures.size(); i++) 
		{	
			// A row opens at i = 0, 3, 6 and so on.
			if(i % 3 == 0)
				sB.append("\t\t\t\t\t         <tr>\n");
			
		    String descr = pictures.get(i).mDescr;
		    
		    // Quotes are removed because the description is passed as a single-quoted JavaScript
		    // argument inside a double-quoted onclick attribute; null or empty becomes "".
		    if(descr != null && descr.length() > 0)
		    	descr = descr.replace("\"", "").replace("'", "");
		    else
		    	descr = "";
		
		    sB.append("                                 <td>\n");
		    // Clicking a thumbnail calls enlargeImage with its filename and cleaned description.
		    sB.append("\t\t\t\t\t    \t           <img src=\"" + pictures.get(i).mFilename + "\" width=\"160\" height=\"120\" onclick=\"enlargeImage('" + pictures.get(i).mFilename + "', '" + descr
					+ "')\"/>\n");
		    sB.append("                                 </td>\n");
		    
		    
		    // A row closes after its third cell or after the last picture, so a partial last row
		    // is still closed; with no pictures the table stays empty.
		    if(i % 3 == 2 || i == pictures.size() - 1)
		    	sB.append("                           </tr>\n");
		}
		
		sB.append("                                </table>\n");
		sB.append("                               </div>");
		sB.append("                            </fieldset>");
		sB.append("                         </td>\n");
		sB.append("                      </tr>\n");
		
  		sB.append("                  </table>\n");
  		sB.append("               </div>\n\n");
  		
  		
  		
  		
  		// enlargeImage hides placeTable and adds an enlarged-picture table to the container; back
  		// undoes both.
  		sB.append("\t\t\t\t  <script type=\"text/javascript\">\n");
  		sB.append("   \t\t\t     function enlargeImage(imageName, imageDescr)\n");
  		sB.append("   \t\t\t\t {\n");
      	// Both display and visibility are changed so the panel takes no space while the picture is
      	// shown.
      	sB.append("       \t\t\t \tdocument.getElementById(\"placeTable\").style.display=\"none\";\n");
		sB.append("       \t\t\t\tdocument.getElementById(\"placeTable\").style.visibility=\"hidden\";\n");
		
		sB.append("       \t\t\t\tvar container = document.getElementById(\"placeContainerDiv\");\n");
		
		sB.append("                     var table = document.createElement('table');\n");
		sB.append("                     table.id = 'enlargedPictureTable';\n");
		sB.append("                     table.border = '0';\n");
		sB.append("                     table.width = '540';\n");
		sB.append("                     table.height = '460';\n");
		sB.append("                     var tr0 = document.createElement('tr');\n");
		sB.append("                     table.appendChild(tr0);\n");
		sB.append("                     var td0 = document.createElement('td');\n");
		// The Back button's onclick is wired to back(), defined below in the same script.
		sB.append("       \t\t\t\tvar button= document.createElement('input');\n");
		sB.append("       \t\t\t\tbutton.setAttribute('id','backButton');\n");
		sB.append("       \t\t\t\tbutton.setAttribute('type','button');\n");
		sB.append("       \t\t\t\tbutton.setAttribute('name','Back');\n");
		sB.append("       \t\t\t\tbutton.setAttribute('value','Back');\n");
		sB.append("                     td0.appendChild(button);\n");
		sB.append("       \t\t\t\tbutton.onclick = back;\n");
		sB.append("                     tr0.appendChild(td0);\n");
		sB.append("                     var tr1 = document.createElement('tr');\n");
		sB.append("                     table.appendChild(tr1);\n");
		sB.append("                     var td1 = document.createElement('td');\n");
		sB.append("                     td1.height = '320';\n");
		sB.append("                     td1.align = 'center';\n");
		sB.append("                     td1.oveflow = 'auto';\n");
		sB.append("       \t\t\t\tvar img = document.createElement('img');\n");
		sB.append("       \t\t\t\timg.id = 'currentImage';\n");
		sB.append("       \t\t\t\timg.src = imageName;\n");
		sB.append("       \t\t\t\timg.width=\"480\";\n");
		sB.append("                     td1.appendChild(img);\n");
		sB.append("                     tr1.appendChild(td1);\n");
		sB.append("                     var tr2 = document.createElement('tr');\n");
		sB.append("                     table.appendChild(tr2);\n");
		sB.append("                     var td2 = document.createElement('td');\n");
		sB.append("                     td2.appendChild(document.createTextNode(imageDescr));\n");
		sB.append("                     tr2.appendChild(td2);\n");
		// The new table is appended inside placeContainerDiv, next to the hidden placeTable.
		sB.append("       \t\t\t\tcontainer.appendChild(table);\n");
		
		sB.append("   \t\t\t\t}\n\n");
			
		
      	// Shows placeTable again and removes the table with id enlargedPictureTable that
      	// enlargeImage created.
      	sB.append("   \t\t\t\tfunction back()\n");
      	sB.append("   \t\t\t\t{\n");
      	sB.append("       \t\t\t\tdocument.getElementById(\"placeTable\").style.display=\"block\";\n");
		sB.append("       \t\t\t\tdocument.getElementById(\"placeTable\").style.visibility=\"visible\";\n");
		sB.append("       \t\t\t\tvar button = document.getElementById(\"backButton\");\n");
		sB.append("       \t\t\t\tvar image = document.getElementById(\"currentImage\");\n");
		sB.append("       \t\t\t\tvar container = document.getElementById(\"placeContainerDiv\");\n");
		sB.append("                     tableToRemove = document.getElementById(\"enlargedPictureTable\");\n");
		// Only the enlarged table is removed; the button and image inside it go with it.
		sB.append("                     container.removeChild(tableToRemove);\n");
		sB.append("   \t\t\t\t}\n");
		
		sB.append("\t\t\t\t</script>\n");
  		
		
		// Closes the CDATA block opened in the description.
		sB.append("            ]]>\n");
		sB.append("         </description>\n");
		sB.append("      <Point>\n");
    	// KML coordinates are longitude,latitude,altitude, e.g. lon 9.19 and lat 45.46 give
    	// "9.19,45.46,0"; the altitude is written as 0.
    	sB.append("         <coordinates>").append(mLon).append(",").append(mLat).append(",0</coordinates>\n");
   		sB.append("      </Point>\n");
   		sB.append("   </Placemark>\n\n");

    	return sB.toString();
    }

    
    /**
     * Returns one GPX waypoint line for this place, using the note found by mId as the
     * description, or the "not available" label.
     */
    public String toGpxString(Resources res, boolean italianLoc, SimpleDateFormat TIMESTAMP_FORMAT) 
    {
    	//gets place note
    	Note note = DbManager.getInstance(null).loadNoteByPlace(mId);
		
    	String placeNote = "";
		
    	if(note != null) 
			placeNote = note.mContent;
		else
			placeNote = res.getString(R.string.not_available_label);
			
		String s = "   <wpt lat=\"" + mLat + "\" lon=\"" + mLon + "\">";
		// Name and note are escaped (TextUtils.htmlEncode), so that the GPX stays well formed.
		String s1 = "<name>" + TextUtils.htmlEncode(mName) + "</name>";
		String s2 = "<desc>" + TextUtils.htmlEncode(placeNote) + "</desc>";
		// The creation time is formatted from epoch milliseconds with the caller's format, which
		// sets the time text layout.
		String s3 = "<time>" + TIMESTAMP_FORMAT.format(mCreationTs) + "</time>";
		String s4 = "<ele>" + mAltitude + "</ele>";
		// Child elements are joined as ele, time, name, desc, the order GPX requires for a
		// waypoint, and the line ends with a newline so waypoints stack.
		return s + s4 + s3 + s1 + s2 + "</wpt>\n";
    }
}
