package fr.ac6.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class FileUtils {

	/**
	 * Reads the whole stream, in the platform charset, and closes it. A read failure is thrown as
	 * an UncheckedIOException.
	 */
	public static String getStringFromInputStream(InputStream is) {
		try (InputStream in = is) {
			return new String(in.readAllBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
