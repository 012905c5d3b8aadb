/*
 * Sends one directory tree through the IOUtils helpers inside a JUnit temporary folder. The tree
 * is zipped, unzipped whole, unzipped by subtree and by single entry, copied as a directory and as
 * a file, then deleted. Each result is read back as UTF-8 text.
 */
package com.privotec.mobile.core.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOUtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void write(File dir, String name, String text) throws IOException {
		FileUtils.writeStringToFile(new File(dir, name), text, "UTF-8");
	}

	private static String read(File dir, String name) throws IOException {
		return FileUtils.readFileToString(new File(dir, name), "UTF-8");
	}

	@Test
	public void directoriesAreZippedUnzippedCopiedAndDeleted() throws IOException {
		File src = folder.newFolder("src");
		// Files at three depths, so zip entries with nested directories are covered.
		write(src, "res/img/a.png", "A");
		write(src, "res/b.txt", "B");
		write(src, "top.txt", "T");
		File zip = new File(folder.getRoot(), "all.zip");
		IOUtils.copyToZip(src, zip);

		File whole = IOUtils.createTempDirectory("whole", null, folder.getRoot());
		IOUtils.copyFromZip(zip, whole);
		assertEquals("A", read(whole, "res/img/a.png"));
		assertEquals("T", read(whole, "top.txt"));

		File subtree = folder.newFolder("subtree");
		// Prefix res/ extracts only entries under it and strips it: res/img/a.png lands at
		// img/a.png, and top.txt is left out.
		IOUtils.copyFromZip(zip, subtree, "res/");
		assertEquals("A", read(subtree, "img/a.png"));
		assertEquals("B", read(subtree, "b.txt"));
		assertFalse(new File(subtree, "top.txt").exists());

		File single = folder.newFolder("single");
		// A prefix naming one entry extracts just that file, under its base name.
		IOUtils.copyFromZip(zip, single, "res/img/a.png");
		assertArrayEquals(new String[] { "a.png" }, single.list());

		File copy = new File(folder.getRoot(), "copy");
		IOUtils.copyDir(src, copy);
		assertEquals("B", read(copy, "res/b.txt"));
		IOUtils.copyFile(new File(src, "top.txt"), new File(copy, "top2.txt"));
		assertEquals("T", read(copy, "top2.txt"));

		// Deleting a non-empty directory returns true and removes its contents with it.
		assertTrue(IOUtils.delete(copy));
		assertFalse(copy.exists());
	}
}
