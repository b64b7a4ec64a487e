// Stand-in for Google Play services' GooglePlayServicesUtil: the error dialog and the licence text.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/** A plain dialog naming the error code. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	/** The stand-in holds no open source software, so its licence text is empty. */
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return "";
	}
}
