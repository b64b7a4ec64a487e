// Stand-in for Google Play services' DriveFolder: a local folder; files are stored under their titles.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public final class DriveFolder {

	private final File mDir;

	DriveFolder(File dir) {
		mDir = dir;
	}

	/**
	 * Moves the contents into this folder as a file named by the title, and writes the title, MIME
	 * type and star to the sidecar "<title>.metadata". A file of the same title is replaced.
	 */
	public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
			DriveContents contents) {
		Status status;
		try {
			if (!mDir.isDirectory() && !mDir.mkdirs())
				throw new IOException("cannot create " + mDir);
			File file = new File(mDir, changeSet.getTitle());
			Files.move(contents.getFile().toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);

			Properties metadata = new Properties();
			metadata.setProperty("title", changeSet.getTitle());
			if (changeSet.getMimeType() != null)
				metadata.setProperty("mimeType", changeSet.getMimeType());
			metadata.setProperty("starred", String.valueOf(changeSet.isStarred()));
			OutputStream out = new FileOutputStream(new File(mDir, changeSet.getTitle() + ".metadata"));
			try {
				metadata.store(out, null);
			} finally {
				out.close();
			}
			status = new Status(Status.SUCCESS);
		} catch (IOException e) {
			status = new Status(Status.INTERNAL_ERROR);
		}
		return new PendingResult<DriveFileResult>(new FileResult(status));
	}

	public interface DriveFileResult extends Result {
	}

	private static final class FileResult implements DriveFileResult {

		private final Status mStatus;

		FileResult(Status status) {
			mStatus = status;
		}

		@Override
		public Status getStatus() {
			return mStatus;
		}
	}
}
