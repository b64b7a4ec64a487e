/*
 * Holds a described place; the latitude and longitude strings are parsed to doubles, and bad text
 * throws NumberFormatException.
 */
package smart.travel.notes.searchable;

public class PlaceResult {

	//	Members variables
	public String mDescription;
	public double mLat;
	public double mLon;

	public PlaceResult(String description, String lat, String lon) {
		super();
		mDescription = description;
		mLat = Double.valueOf(lat);
		mLon = Double.valueOf(lon);
	}

}
