/*
 * Serializable holder for one place from the nearby search. The parser fills every field through
 * the constructor and sets mPhotoRef afterwards when the place has a photo.
 */
package smart.travel.notes.searchable;

import android.graphics.Bitmap;

import java.io.Serializable;

public class GooglePlacesItem implements Serializable {

	//	Constant for place photo
	public final String GPLACES_GET_PHOTO_URL = "https://maps.googleapis.com/maps/api/place/photo?maxwidth=%s&maxheight=%s&photoreference=%s&sensor=true&key=%s";

	public String mAddress;
	public double mLat;
	public double mLon;
	public String mIconUrl;
	public String mId;
	public String mName;
	public String mRating;
	public Bitmap mIcon;
	public String mTypes[];
	public String mPhotoRef;

	public GooglePlacesItem(String address, double lat, double lon, String iconUrl, String id, String name, String rating, Bitmap icon, String types[]) {
		mAddress = address;
		mLat = lat;
		mLon = lon;
		mIconUrl = iconUrl;
		mId = id;
		mName = name;
		mRating = rating;
		mIcon = icon;
		mTypes = types;
		mPhotoRef = null;
	}

	/**
	 * Joins the types with ", ", so {"museum","park"} gives "museum, park"; a null or empty array
	 * gives "".
	 */
	public  String getTypesList() {
		String result = "";
		if(mTypes != null && mTypes.length > 0) {
			for(int i = 0; i < mTypes.length; i++) {
				result += mTypes[i];
				if(i < mTypes.length-1) {
					result+=", ";
				}
			}
		} else {
			result = "";
		}

		return result;
	}

	/**
	 * Returns the CREATE TABLE statement for selected_gplaces_types, with an autoincrement _id and
	 * text type and selected columns, as a builder the caller can still extend.
	 */
	public static StringBuilder createGPlacesSelTypesTableSQL() {

		final StringBuilder createGplacesTable = new StringBuilder();
		createGplacesTable.append("CREATE TABLE \"selected_gplaces_types\" (");
		createGplacesTable.append("\t    \"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		createGplacesTable.append("\t    \"type\" TEXT, ");
		createGplacesTable.append("\t    \"selected\" TEXT ");
		createGplacesTable.append(")");

		return createGplacesTable;
	}
}
