/*
 * Serializable value holder for one nearby Wikipedia entry: title, coordinates, elevation, article
 * URL, summary and distance, all set by the constructor and exposed as public fields.
 */
package smart.travel.notes.searchable;

import java.io.Serializable;

public class WikiMarker implements Serializable {
	public double mLat;
	public double mLon;
	public double mElevation;
	public String mTitle;
	public String mWikiUrl;
	public double mDistance;
	public String mSummary;

	public WikiMarker(String title, double lat, double lon, double elevation, String wikiUrl, String summary, double distance) {
		mTitle = title;
		mLat = lat;
		mLon = lon;
		mElevation = elevation;
		mWikiUrl = wikiUrl;
		mSummary = summary;
		mDistance = distance;
	}
}
