package smart.travel.notes.export;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips and unzips the exported travels.
 */
public class CompressionUtilities {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Zips srcFolder into destZipFile. The entries keep the folder's own name as their first part,
	 * so "Rome_xml_backup" gives "Rome_xml_backup/Rome.xml", and the archive unzips back into a
	 * folder of that name. With includeSubfolders the folders inside it are zipped too, with
	 * everything they hold; without it only the files directly in srcFolder are.
	 */
	public static void zipFolder(String srcFolder, String destZipFile, boolean includeSubfolders) throws IOException {
		File folder = new File(srcFolder);
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destZipFile)));
		try {
			addFolderToZip(folder, folder.getName() + "/", zos, includeSubfolders);
		} finally {
			zos.close();
		}
	}

	private static void addFolderToZip(File folder, String path, ZipOutputStream zos, boolean includeSubfolders) throws IOException {
		zos.putNextEntry(new ZipEntry(path));
		zos.closeEntry();

		File[] files = folder.listFiles();
		if (files == null)
			throw new IOException("Cannot list " + folder.getPath());

		for (File file : files) {
			if (file.isDirectory()) {
				if (includeSubfolders)
					addFolderToZip(file, path + file.getName() + "/", zos, true);
			} else {
				addFileToZip(file, path + file.getName(), zos);
			}
		}
	}

	private static void addFileToZip(File file, String entryName, ZipOutputStream zos) throws IOException {
		zos.putNextEntry(new ZipEntry(entryName));
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			copy(in, zos);
		} finally {
			in.close();
		}
		zos.closeEntry();
	}

	/**
	 * Extracts every entry of zipFile under destFolder, keeping the entries' folders. With
	 * deleteZipFile the archive is deleted once it has been extracted.
	 */
	public static void unzipFolder(String zipFile, String destFolder, boolean deleteZipFile) throws IOException {
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			ZipEntry entry;
			String destPath = new File(destFolder).getCanonicalPath() + File.separator;
			while ((entry = zis.getNextEntry()) != null) {
				File outFile = new File(destFolder, entry.getName());
				if (!(outFile.getCanonicalPath() + File.separator).startsWith(destPath))
					throw new IOException("Entry outside the destination folder: " + entry.getName());
				if (entry.isDirectory()) {
					outFile.mkdirs();
				} else {
					outFile.getParentFile().mkdirs();
					OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
					try {
						copy(zis, out);
					} finally {
						out.close();
					}
				}
				zis.closeEntry();
			}
		} finally {
			zis.close();
		}

		if (deleteZipFile)
			new File(zipFile).delete();
	}

	/**
	 * Zips the files, in the order given, as entries named after them at the root of zipFile
	 * (a KMZ wants its KML as the first entry).
	 */
	public static void createZipFromFiles(File zipFile, File[] files) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
		try {
			for (File file : files) {
				addFileToZip(file, file.getName(), zos);
			}
		} finally {
			zos.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
}
