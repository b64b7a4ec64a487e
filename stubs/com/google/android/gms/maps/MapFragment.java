// Stand-in for Google Play services' MapFragment: a plain view holding a GoogleMap that draws nothing.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		if (mMap == null)
			mMap = new GoogleMap(view);
		else
			mMap.setView(view);
		return view;
	}

	/** The map, or null before the fragment's view is created. */
	public final GoogleMap getMap() {
		return mMap;
	}
}
