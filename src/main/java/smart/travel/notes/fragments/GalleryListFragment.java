/*
 * Builds an otherwise empty fragment whose only state is a place id passed in through its
 * arguments bundle.
 */
package smart.travel.notes.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

public class GalleryListFragment extends Fragment {

	
	public static GalleryListFragment newInstance(double placeId) {
		Log.d("GalleryListFragment", "newInstance()");
		GalleryListFragment newFragment = new GalleryListFragment();
		Bundle argsBundle = new Bundle();
		// Arguments, unlike fields, are restored when the framework recreates the fragment.
		argsBundle.putDouble("place_id", placeId);
		newFragment.setArguments(argsBundle);
		return newFragment;
	}

}
