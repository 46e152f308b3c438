/*
 * Stand-in for libpd (the Pure Data audio engine). Compile-level skeleton; the audio-engine issue
 * makes it work.
 */
package org.puredata.core.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class IoUtils {

	public static void extractZipResource(InputStream in, File directory, boolean overwrite) throws IOException {
	}

	public static File extractResource(InputStream in, String filename, File directory) throws IOException {
		return new File(directory, filename);
	}
}
