/*
 * Exercises ZipUtils against archives built on the fly. Each file entry holds its own name as
 * content, so an extracted file can be checked against the path it came from. The tests cover
 * extension detection, the external zip and unzip tools run with extra arguments, and extraction
 * into folders that do not exist yet. They also check reading the first root entry, progress
 * reporting, refusing entries that leave the destination, and stripping leading path levels.
 */
package fr.ac6.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Names ending in "/" are folders; a file holds its own name.
	 */
	private File zip(String... names) throws Exception {
		// Every call rewrites the same test.zip, replacing any archive an earlier call made.
		File file = new File(tmp.getRoot(), "test.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
			for (String name : names) {
				zos.putNextEntry(new ZipEntry(name));
				// Entries ending in / are left without data so they stay directory entries.
				if (!name.endsWith("/")) {
					zos.write(name.getBytes());
				}
			}
		}
		return file;
	}

	private static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}

	@Test
	public void testIsZip() {
		assertTrue(ZipUtils.isZip(new File("a.zip")));
		assertFalse(ZipUtils.isZip(new File("a.tar")));
	}

	/**
	 * The timeout turns an external process that stalls, on output or on a prompt, into a failure
	 * instead of a hung build.
	 */
	@Test(timeout = 60000)
	public void testZipBashThenUnzipBash() throws Exception {
		File src = tmp.newFolder("src");
		// enough files for zip and unzip to list more than a pipe holds
		for (int i = 0; i < 2000; i++) {
			new File(src, "file-" + i).createNewFile();
		}
		Files.writeString(new File(src, "a.txt").toPath(), "hello");
		Files.writeString(new File(src, "b.txt").toPath(), "left out");
		File archive = new File(tmp.getRoot(), "out.zip");
		File dest = tmp.newFolder("dest");
		ZipUtils.zipBash(archive, src, null, new NullProgressMonitor());
		// The -x pattern keeps b.txt out of the extraction.
		ZipUtils.unzipBash(archive, dest, new String[] { "-x", "*/b.txt" }, new NullProgressMonitor());
		// unzip asks before replacing the files already there
		ZipUtils.unzipBash(archive, dest, new String[] { "-x", "*/b.txt" }, new NullProgressMonitor());
		// The archive stores src by its absolute path, so extracted files sit under dest followed
		// by that full path.
		assertEquals("hello", read(new File(dest, src.getAbsolutePath() + "/a.txt")));
		assertFalse(new File(dest, src.getAbsolutePath() + "/b.txt").exists());
	}

	@Test
	public void testExtractAndReadRootContent() throws Exception {
		File archive = zip("a.txt", "pkg/", "pkg/a.txt", "sub/b/c.txt");
		File dest = new File(tmp.getRoot(), "new/out");
		// The parent folder new does not exist yet, and sub/b appears only inside a file entry, so
		// extract must create folders as it goes.
		ZipUtils.extract(archive.getPath(), dest.getPath());
		assertEquals("a.txt", read(new File(dest, "a.txt")));
		assertEquals("pkg/a.txt", read(new File(dest, "pkg/a.txt")));
		assertEquals("sub/b/c.txt", read(new File(dest, "sub/b/c.txt")));
		File blocked = tmp.newFile("blocked");
		// A destination below an existing plain file cannot be created, and the failure surfaces
		// as UncheckedIOException.
		assertThrows(UncheckedIOException.class, () -> ZipUtils.extract(archive.getPath(), blocked.getPath() + "/out"));
		// The first entry name, a.txt here, is returned; a missing archive gives null instead of
		// an exception.
		assertEquals("a.txt", ZipUtils.readRootContent(archive, dest, null));
		assertNull(ZipUtils.readRootContent(new File(tmp.getRoot(), "missing.zip"), dest, null));
	}

	@Test
	public void testUnzipReportsProgress() throws Exception {
		// Index 0 sums the worked calls and index 1 keeps the total given to beginTask; an array
		// lets the anonymous class change them.
		int[] worked = new int[2];
		NullProgressMonitor monitor = new NullProgressMonitor() {
			@Override
			public void beginTask(String name, int totalWork) {
				worked[1] = totalWork;
			}

			@Override
			public void worked(int work) {
				worked[0] += work;
			}
		};
		File dest = new File(tmp.getRoot(), "out");
		ZipUtils.unzip(zip("pkg/", "pkg/a.txt", "pkg/sub/b.txt"), dest, monitor);
		assertEquals("pkg/a.txt", read(new File(dest, "pkg/a.txt")));
		assertEquals("pkg/sub/b.txt", read(new File(dest, "pkg/sub/b.txt")));
		// Three entries, the folder included, give a declared total of 3 and 3 units reported in
		// all.
		assertEquals(3, worked[0]);
		assertEquals(3, worked[1]);
	}

	@Test
	public void testUnzipRefusesEscapingEntryAndCleansUp() throws Exception {
		File dest = new File(tmp.getRoot(), "out");
		// ../evil would land beside dest. The test expects an exception, and no pkg left behind
		// even though it comes before the bad entry.
		File archive = zip("pkg/", "pkg/a.txt", "../evil");
		assertThrows(UncheckedIOException.class, () -> ZipUtils.unzip(archive, dest, new NullProgressMonitor()));
		assertFalse(new File(dest, "pkg").exists());
		assertFalse(new File(tmp.getRoot(), "evil").exists());
	}

	@Test
	public void testUnzipStripLevel() throws Exception {
		File dest = new File(tmp.getRoot(), "out");
		File archive = zip("pkg/", "pkg/lib/", "pkg/lib/pkg/", "pkg/lib/pkg/x", "pkg/bin/y");
		// Level 1 drops the first path part of each entry, so pkg/lib/pkg/x lands at lib/pkg/x:
		// only the leading pkg goes, not the inner one.
		ZipUtils.unzip(archive, dest, 1, new NullProgressMonitor());
		assertEquals("pkg/lib/pkg/x", read(new File(dest, "lib/pkg/x")));
		assertEquals("pkg/bin/y", read(new File(dest, "bin/y")));
		assertFalse(new File(dest, "pkg").exists());
		// Replacing the archive with plain text checks that a corrupt file is reported as
		// UncheckedIOException.
		Files.writeString(archive.toPath(), "not a zip");
		assertThrows(UncheckedIOException.class, () -> ZipUtils.unzip(archive, dest, 1, new NullProgressMonitor()));
	}
}
