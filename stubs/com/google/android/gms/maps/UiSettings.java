// Stand-in for Google Play services' UiSettings: keeps which map controls are switched on.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mCompassEnabled = true;
	private boolean mZoomControlsEnabled = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public boolean isCompassEnabled() {
		return mCompassEnabled;
	}

	public boolean isZoomControlsEnabled() {
		return mZoomControlsEnabled;
	}
}
