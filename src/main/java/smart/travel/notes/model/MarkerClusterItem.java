package smart.travel.notes.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A ghost-track point given to the ClusterManager, with the title its info window shows.
 */
public class MarkerClusterItem implements ClusterItem {

	private final LatLng mPosition;
	private String mTitle;

	public MarkerClusterItem(double lat, double lon) {
		mPosition = new LatLng(lat, lon);
	}

	@Override
	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}
}
