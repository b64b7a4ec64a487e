// Stand-in for Google Play services' DriveApi: contents in a temporary file; the root is a local folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

public final class DriveApi {

	/** System property naming the folder that stands in for the Drive root. */
	public static final String DIR_PROPERTY = "drive.dir";

	DriveApi() {
	}

	public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
		DriveContents contents = null;
		Status status;
		try {
			contents = new DriveContents(File.createTempFile("drive", ".contents"));
			status = new Status(Status.SUCCESS);
		} catch (IOException e) {
			status = new Status(Status.INTERNAL_ERROR);
		}
		return new PendingResult<DriveContentsResult>(new ContentsResult(status, contents));
	}

	/** The folder named by the "drive.dir" system property, by default java.io.tmpdir/drive. */
	public DriveFolder getRootFolder(GoogleApiClient client) {
		String dir = System.getProperty(DIR_PROPERTY,
				new File(System.getProperty("java.io.tmpdir"), "drive").getPath());
		return new DriveFolder(new File(dir));
	}

	public interface DriveContentsResult extends Result {
		DriveContents getDriveContents();
	}

	private static final class ContentsResult implements DriveContentsResult {

		private final Status mStatus;
		private final DriveContents mContents;

		ContentsResult(Status status, DriveContents contents) {
			mStatus = status;
			mContents = contents;
		}

		@Override
		public Status getStatus() {
			return mStatus;
		}

		@Override
		public DriveContents getDriveContents() {
			return mContents;
		}
	}
}
