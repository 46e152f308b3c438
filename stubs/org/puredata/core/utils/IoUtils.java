/*
 * Stands in for libpd's (the Pure Data audio engine's) IoUtils: copies a resource stream, or the
 * files of a zipped one, into a folder.
 */
package org.puredata.core.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IoUtils {

	/** Unzips in into directory; a file already there is kept unless overwrite is true. */
	public static void extractZipResource(InputStream in, File directory, boolean overwrite) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		try {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				File file = new File(directory, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else if (overwrite || !file.exists()) {
					file.getParentFile().mkdirs();
					copy(zip, file);
				}
			}
		} finally {
			zip.close();
		}
	}

	public static File extractResource(InputStream in, String filename, File directory) throws IOException {
		File file = new File(directory, filename);
		directory.mkdirs();
		try {
			copy(in, file);
		} finally {
			in.close();
		}
		return file;
	}

	private static void copy(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
