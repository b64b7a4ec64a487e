// Stand-in for Google Play services' DriveContents: the new file's bytes, kept in a local temporary file.
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public final class DriveContents {

	private final File mFile;

	DriveContents(File file) {
		mFile = file;
	}

	/** The temporary file holding what was written. */
	File getFile() {
		return mFile;
	}

	public OutputStream getOutputStream() {
		try {
			return new FileOutputStream(mFile);
		} catch (FileNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
