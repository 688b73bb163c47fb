/*
 * Compresses a string into a one-entry zip byte array or a gzip file, and extracts a zip file into
 * a folder. Strings become bytes in the platform default charset. Extraction stops with an
 * IOException at the first entry whose canonical path lies outside the target folder.
 */
package cn.com.fentara.android.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	public static byte[] compressToBytes(String data) {
		// Stays null when data is null or writing fails.
		byte[] compressed = null;
		if (data != null) {
			ZipOutputStream zipOut = null;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				zipOut = new ZipOutputStream(bos);
				// Produces zip format with a single entry named "zipEntry".
				zipOut.putNextEntry(new ZipEntry("zipEntry"));
				zipOut.write(data.getBytes());
				zipOut.closeEntry();
				// finish writes the zip central directory before the bytes are read.
				zipOut.finish();
				compressed = bos.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (zipOut != null) {
					try {
						zipOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return compressed;

	}

	public static void compressToFile(File file, String data) throws IOException {

		// With null data the file is never opened. Exceptions from opening or writing reach the
		// caller, while close failures are only printed; closing also writes the gzip trailer.
		if (data != null) {
			GZIPOutputStream gzipOut = null;
			try {
				gzipOut = new GZIPOutputStream(new FileOutputStream(file));
				gzipOut.write(data.getBytes());
			} finally {
				if (gzipOut != null) {
					try {
						gzipOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return;
	}

	public static void unZipFolder(String zipFileString, String outPathString) throws Exception {
		File file = new File(outPathString);
		if (!file.exists()) {
			file.mkdirs();
		}
		// The canonical path resolves ".." and symbolic links, so isInside compares real
		// locations.
		String basePath = new File(outPathString + File.separator).getCanonicalPath();
		ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));
		ZipEntry zipEntry;
		String szName = "";
		while ((zipEntry = inZip.getNextEntry()) != null) {
			szName = zipEntry.getName();
			File entryFile = new File(outPathString + File.separator + szName);
			// An entry named "../x" resolves outside basePath and aborts the extraction; files
			// already written are kept.
			if (!isInside(basePath, entryFile)) {
				inZip.close();
				throw new IOException("Zip entry outside target folder: " + szName);
			}
			if (zipEntry.isDirectory()) {
				File folder = entryFile;
				folder.mkdirs();
			} else {
				File file2 = entryFile;
				// Parent folders are created because an entry can arrive without its own directory
				// entry.
				if (file2 != null && !file2.getParentFile().exists()) {
					file2.getParentFile().mkdirs();
				}
				file2.createNewFile();
				FileOutputStream out = new FileOutputStream(file2);
				try {
					int len;
					byte[] buffer = new byte[1024];
					// On a ZipInputStream, read returns only the bytes of the current entry and -1
					// at its end.
					while ((len = inZip.read(buffer)) > 0) {
						out.write(buffer, 0, len);
						out.flush();
					}
				} finally {
					out.close();
				}
			}
		}
		inZip.close();
	}

	private static boolean isInside(String basePath, File target) throws IOException {
		String targetPath = target.getCanonicalPath();
		// Adding the separator stops "/data/out2/a" from matching base "/data/out" as a plain
		// prefix.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
}
