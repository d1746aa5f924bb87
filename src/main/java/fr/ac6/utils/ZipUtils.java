package fr.ac6.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public class ZipUtils {

	public static String ARCHIVE_ZIP_EXTENSION = ".zip";
	public static final String ZIP_CMD = "zip";
	public static final String UNZIP_CMD = "unzip";
	public static final String ZIP_CMD_RECURSE_PATH = "--recurse-paths";
	public static final String UNZIP_CMD_DIRECTORY = "-d";

	public static boolean isZip(File fSource) {
		return fSource.getName().endsWith(ARCHIVE_ZIP_EXTENSION);
	}

	/**
	 * Resolves an entry name under destDir and throws if its canonical path leaves it, e.g.
	 * "../x". The separator is appended before the prefix test so "/dest2/x" is not taken as
	 * inside "/dest". An entry resolving to destDir itself is accepted.
	 */
	private static File entryFile(File destDir, String name) throws IOException {
		File file = new File(destDir, name);
		String destPath = new File(destDir, "").getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!filePath.equals(destPath) && !filePath.startsWith(destPath.endsWith(File.separator) ? destPath : destPath + File.separator)) {
			throw new IOException("Entry is outside of the target directory: " + name);
		}
		return file;
	}

	/**
	 * Runs the external zip command with fDest as working directory and blocks until it exits.
	 * Extra args go after the two paths. IO and interrupt failures are only printed, and monitor
	 * must not be null.
	 */
	public static void zipBash(File fSource, File fDest, String[] args, IProgressMonitor monitor) {

		String[] cmd = new String[] { ZIP_CMD, ZIP_CMD_RECURSE_PATH, fSource.getAbsolutePath(),
				fDest.getAbsolutePath() };

		if (args != null) {
			cmd = MiscUtils.concat(cmd, args);
		}
		try {
			monitor.beginTask("Compressing " + fSource.getName() + "...", IProgressMonitor.UNKNOWN);
			Process process = new ProcessBuilder(cmd).directory(fDest).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			process.waitFor();
			monitor.done();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * fDest is both the target and the working directory, so it must already exist for exec to
	 * start.
	 */
	public static void unzipBash(File fSource, File fDest, String[] args, IProgressMonitor monitor) {

		String[] cmd = new String[] { UNZIP_CMD, fSource.getAbsolutePath(), UNZIP_CMD_DIRECTORY,
				fDest.getAbsolutePath() };

		if (args != null) {
			cmd = MiscUtils.concat(cmd, args);
		}
		try {
			monitor.beginTask("Extracting " + fSource.getName() + "...", IProgressMonitor.UNKNOWN);
			Process process = new ProcessBuilder(cmd).directory(fDest).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// unzip asks before replacing a file; with no input it keeps the file.
			process.getOutputStream().close();
			process.waitFor();
			monitor.done();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates destDir with its missing parents and copies entries through a 1024-byte buffer. A
	 * read or write failure is thrown as an UncheckedIOException.
	 */
	public static void extract(String zipFile, String destDir) {
		byte[] buffer = new byte[1024];

		try {
			File folder = new File(destDir);
			if (!folder.exists()) {
				folder.mkdirs();
			}

			// get the zip file content
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
			// get the zipped file list entry
			ZipEntry ze = zis.getNextEntry();

			// If the first entry already exists under destDir, the archive is taken as already
			// extracted and nothing is written.
			if (ze != null && !new File(folder, ze.getName()).exists()) {
				while (ze != null) {
					String fileName = ze.getName();

					// Every entry passes through entryFile, so a name escaping the folder ends
					// extraction with an IOException.
					File newFile = entryFile(folder, fileName);

					if (!ze.isDirectory()) {
						// create a new file
						newFile.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(newFile);
						int len;
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
						fos.close();
					} else {
						// create a new folder (and all parent
						// folders)
						newFile.mkdirs();
					}

					ze = zis.getNextEntry();
				}
			}
			zis.closeEntry();
			zis.close();
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * Returns only the first entry's name, or null when the archive is empty or cannot be opened or
	 * read.
	 */
	public static String readRootContent(File fSource, File fDest, IProgressMonitor monitor) {
		ZipInputStream zis = null;
		ZipEntry ze = null;
		try {
			zis = new ZipInputStream(new FileInputStream(fSource));
			// get the zipped file list entry
			ze = zis.getNextEntry();
			return ze != null ? ze.getName() : null;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (ZipException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (zis != null) {
					zis.closeEntry();
					zis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * The entry count for progress comes from the central directory via ZipFile, while data is
	 * read sequentially with ZipInputStream. The first entry's name is kept as rootdir for cleanup
	 * on failure, after which the failure is thrown as an UncheckedIOException.
	 */
	public static void unzip(File fSource, File fDest, IProgressMonitor monitor) throws FileNotFoundException {
		int ifile = 0;
		String rootdir = null;
		byte[] buffer = new byte[1024];
		ZipInputStream zis = null;
		ZipEntry ze = null;
		ZipFile zipfile = null;
		if (!fDest.exists()) {
			fDest.mkdirs();
		}
		try {
			// get total files
			zipfile = new ZipFile(fSource);
			int nbFiles = zipfile.size();

			// get the zipped file list entry
			zis = new ZipInputStream(new FileInputStream(fSource));
			ze = zis.getNextEntry();
			if (ze != null) {
				rootdir = ze.getName();
			}
			// Skips extraction when the first entry already exists in fDest, treating the archive
			// as already unpacked.
			if (ze != null && !new File(fDest, ze.getName()).exists()) {
				monitor.beginTask("Extracting " + fSource.getName() + "...", nbFiles);
				while (ze != null) {
					String filename = ze.getName();
					File newFile = entryFile(fDest, filename);
					monitor.worked(1);
					// The counter is shown before incrementing, so the first entry reads "0/N".
					monitor.setTaskName("Extracting ... " + ifile++ + "/" + nbFiles + " files");

					if (!ze.isDirectory()) {

						// create a new file
						newFile.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(newFile);
						int len;
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
						fos.close();

					} else {
						// create a new folder (and all parent folders)
						newFile.mkdirs();

					}

					ze = zis.getNextEntry();
				}

				monitor.done();
			}
		} catch (IOException e) {

			// Delete directory if IOException
			if (rootdir != null) {
				try {
					// rootdir goes through entryFile again, so cleanup deletes only inside fDest.
					// This also covers failures raised by entryFile on an escaping entry.
					File dir = entryFile(fDest, rootdir);
					if (dir.exists()) {
						// Delete Directory
						FileUtils.delete(dir);
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			throw new UncheckedIOException(e);

		} finally {
			try {
				if (zipfile != null) {
					zipfile.close();
				}
				if (zis != null) {
					zis.closeEntry();
					zis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Only stripLevel 1 is acted on: the first entry's name becomes a prefix removed from the
	 * following names, e.g. "pkg/" with "pkg/bin/x" gives "bin/x". Other values extract names
	 * unchanged.
	 */
	public static void unzip(File fSource, File fDest, int stripLevel, IProgressMonitor monitor)
			throws FileNotFoundException {
		int ifile = 0;
		String rootdir = null;
		byte[] buffer = new byte[1024];
		ZipInputStream zis = null;
		ZipEntry ze = null;
		ZipFile zipfile = null;
		String parentStr = null;
		if (!fDest.exists()) {
			fDest.mkdirs();
		}
		try {
			// get total files
			zipfile = new ZipFile(fSource);
			int nbFiles = zipfile.size();

			// get the zipped file list entry
			zis = new ZipInputStream(new FileInputStream(fSource));
			ze = zis.getNextEntry();
			if (stripLevel == 1 && ze != null) {
				parentStr = ze.getName();
				// Go to the next entry
				ze = zis.getNextEntry();
			}
			if (ze != null) {
				rootdir = ze.getName();
			}
			if (ze != null && !new File(fDest, ze.getName()).exists()) {
				monitor.beginTask("Extracting " + fSource.getName() + "...", nbFiles);
				while (ze != null) {
					String filename = ze.getName();
					if (parentStr != null && filename.startsWith(parentStr)) {
						filename = filename.substring(parentStr.length());
					}
					File newFile = entryFile(fDest, filename);
					monitor.worked(1);
					monitor.setTaskName("Extracting ... " + ifile++ + "/" + nbFiles + " files");

					if (!ze.isDirectory()) {

						// create a new file
						newFile.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(newFile);
						int len;
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
						fos.close();

					} else {
						// create a new folder (and all parent folders)
						newFile.mkdirs();

					}

					ze = zis.getNextEntry();
				}

				monitor.done();
			}
		} catch (IOException e) {

			// Delete directory if IOException
			if (rootdir != null) {
				try {
					File dir = entryFile(fDest, rootdir);
					if (dir.exists()) {
						// Delete Directory
						FileUtils.delete(dir);
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			throw new UncheckedIOException(e);

		} finally {
			try {
				if (zipfile != null) {
					zipfile.close();
				}
				if (zis != null) {
					zis.closeEntry();
					zis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
}
