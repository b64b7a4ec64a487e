package smart.travel.notes.fragments;

import android.app.Fragment;
import android.os.Bundle;

public class PlacesFragment extends Fragment {

	/**
	 * Create a new istance of the fragment with an empty arguments bundle.
	 * @return
	 */
	public static PlacesFragment newInstance() {

		// Setting an empty bundle means getArguments() returns a non-null bundle.
		PlacesFragment newFragment = new PlacesFragment();

		// create an empty arguments bundle
		Bundle argsBundle = new Bundle();
		newFragment.setArguments(argsBundle);

		return newFragment;
	}
}
