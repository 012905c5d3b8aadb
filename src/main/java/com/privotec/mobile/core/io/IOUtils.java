package com.privotec.mobile.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class that provides general IO handling methods.
 *
 */
public class IOUtils  extends org.apache.commons.io.IOUtils
{
	/**
	 * Create a temporary directory.
	 * 
	 * @param prefix The prefix string to be used in generating the file's
	 * 	name; must be at least three characters long
	 * @param suffix The suffix string to be used in generating the file's
	 * 	name; may be <code>null</code>, in which case the suffix
	 * 	<code>".tmp"</code> will be used
	 * 
	 * @return The temporary directory
	 * 
	 * @throws IOException If an I/O error occurs
	 */
	public static File createTempDirectory(String prefix, String suffix) throws IOException {
		return createTempDirectory(prefix, suffix, null);
	}
	
	/**
	 * Create a temporary directory.
	 * 
	 * @param prefix The prefix string to be used in generating the file's
	 * 	name; must be at least three characters long
	 * @param suffix The suffix string to be used in generating the file's
	 * 	name; may be <code>null</code>, in which case the suffix
	 * 	<code>".tmp"</code> will be used
	 * @param directory The directory in which the file is to be created,
	 * 	or <code>null</code> if the default temporary-file directory is
	 * 	to be used
	 * 
	 * @return The temporary directory
	 * 
	 * @throws IOException If an I/O error occurs
	 */
	public static File createTempDirectory(String prefix, String suffix,
			File directory) throws IOException {
		// createTempFile reserves a unique name. The file is then deleted and a directory is made
		// at the same path. The prefix must be at least three characters, or createTempFile throws
		// IllegalArgumentException.
		File res = File.createTempFile(prefix, suffix, directory);
		
		if (!res.delete()) {
			throw new IOException("Could not delete temp file: " +
					res.getAbsolutePath());
		}
		if (!res.mkdir()) {
			throw new IOException("Could not create temp directory: " +
					res.getAbsolutePath());
		}
		return res;
	}
	
	/**
	 * Copies a directory to a zip file.
	 * 
	 * @param src The source directory
	 * @param target The target file ("zip")
	 * 
	 * @throws IOException If an I/O error occurs
	 */
	public static void copyToZip(File src, File target) throws IOException {
		// The root passes a null path, so entry names are relative to src's contents. For example,
		// src/img/a.png becomes "img/a.png".
		ZipOutputStream zipOut = new ZipOutputStream(
				new FileOutputStream(target));
		try {
			processFile(zipOut, null, src);
			zipOut.flush();
			zipOut.close();
		} finally {
			closeQuietly(zipOut);
		}
	}
	
	/**
	 * Copies the contents of a zip file to a directory.
	 * 
	 * @param src The source file ("zip")
	 * @param dstDir The destination directory
	 * 
	 * @throws IOException If an I/O error occurs
	 */
	public static void copyFromZip(File src, File dstDir) throws IOException {
		copyFromZip(src, dstDir, null);
	}
	
	/**
	 * Copies the contents of a zip file to a directory.
	 * 
	 * @param src The source file ("zip")
	 * @param dstDir The destination directory
	 * @param path The entry path in the zip file to extract to the
	 * 	destination directory.<br/>
	 * 	If it ends with a slash ('/'), all entry children of this path
	 * 	will be directly copied to the destination directory without
	 * 	replicating the full hierarchy. Otherwise, a single entry is
	 * 	extracted directly to the destination directory (with no
	 * 	directory hierarchy)
	 * 
	 * @throws IOException If an I/O error occurs
	 */
	public static void copyFromZip(File src, File dstDir, String path)
			throws IOException {
		ZipFile zipFile = new ZipFile(src);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			String targetName;
			ZipEntry entry;
			while (entries.hasMoreElements()) {
				entry = entries.nextElement();
				targetName = entry.getName();
				// Only one leading "/" or "./" is stripped, so the entry resolves under dstDir. For
				// example, "./img/a.png" becomes "img/a.png".
				if (targetName.startsWith("/")) {
					targetName = targetName.substring(1);
				} else if (targetName.startsWith("./")) {
					targetName = targetName.substring(2);
				}
				if ((path != null) && !path.isEmpty()) {
					// A trailing slash selects a subtree and drops the prefix. With path "res/", the
					// entry "res/img/a.png" is written as "img/a.png".
					if (path.endsWith("/")) {
						if (!targetName.startsWith(path)) {
							continue;
						}
						targetName = targetName.substring(path.length());
					} else {
						// An exact match keeps only the last segment, so "res/img/a.png" is written as
						// "a.png".
						if (!targetName.equals(path)) {
							continue;
						}
						targetName =
								StringUtils.substringAfterLast(targetName, "/");
					}
				}
				File dstFile = new File(dstDir, targetName);
				if (entry.isDirectory()) {
					dstFile.mkdirs();
				} else {
					// Parents are created here because processFile never writes directory entries, so
					// a file entry may come without its folders. The parent is never null, since
					// dstDir is at least an ancestor.
					File dstParent = dstFile.getParentFile();
					if (!dstParent.exists()) {
						dstParent.mkdirs();
					}
					InputStream is = zipFile.getInputStream(entry);
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(dstFile);
						IOUtils.copy(is, fos);
						dstFile.setLastModified(entry.getTime());
						is.close();
						fos.flush();
						fos.close();
					} finally {
						closeQuietly(is);
						closeQuietly(fos);
					}
				}
			}
		} finally {
			zipFile.close();
		}
	}
	
	/**
	 * This recurses depth first and emits only file entries, so empty directories produce nothing
	 * in the zip.
	 */
	private static void processFile(ZipOutputStream zipOut, String path, File f)
			throws IOException {
		if (f.isDirectory()) {
			// The root directory itself gets an empty name, so its children end up at the top level
			ZipEntry zipEntry =
					new ZipEntry((path == null) ? "" :
							(path.isEmpty() ? f.getName() : path + '/' + f.getName()));
			// listFiles returns null when the directory can't be read, and the loop then throws
			// NullPointerException.
			for (File file : f.listFiles()) {
				processFile(zipOut, zipEntry.getName(), file);
			}
		} else {
			ZipEntry zipEntry =
					new ZipEntry(((path != null) && !path.isEmpty() ?
							(path + '/') : "") + f.getName());
			zipEntry.setSize(f.length());
			zipEntry.setTime(f.lastModified());
			zipOut.putNextEntry(zipEntry);
			
			InputStream in = new FileInputStream(f);
			
			try {
				// No explicit closeEntry is needed, because the next putNextEntry or close ends
				// this entry.
				copy(in, zipOut);
			} finally {
				closeQuietly(in);
			}
		}
	}
	
	/**
	 * Deletes a file/directory.
	 * 
	 * @param f The file/directory to delete
	 * 
	 * @return Whether the file/directory was successfully deleted
	 */
	public static boolean delete(File f) {
		// Children are deleted first, since a non-empty directory can't be removed. Deletion stops
		// at the first failure, leaving the remaining children and f itself, and returns false.
		boolean res = true;
		if (f.isDirectory()) {
			for (File sub : f.listFiles()) {
				res &= delete(sub);
				if (!res) break;
			}
		}
		if (res) {
			res &= f.delete();
		}
		return res;
	}
	
	/**
	 * Copies a file to a target.
	 * 
	 * @param src The source file
	 * @param target The target file
	 * 
	 * @throws IOException If an I/O error occurs
	 */
	public static void copyFile(File src, File target) throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		try {
			fis = new FileInputStream(src);
			fos = new FileOutputStream(target);
			copy(fis, fos);
			// The timestamp is copied only after the data is written. The finally block closes
			// both streams even on failure, and exceptions from close are swallowed.
			target.setLastModified(src.lastModified());
		} finally {
			closeQuietly(fis);
			closeQuietly(fos);
		}
	}
	
	/**
	 * Copies a directory.
	 * 
	 * @param src The source directory
	 * @param target The target directory
	 * 
	 * @throws IOException If an I/O error occurs
	 */
	public static void copyDir(File src, File target) throws IOException {
		// The copy goes through a temporary zip, so empty directories in src are not recreated in
		// target. tmpZip is deleted only when both steps complete without throwing.
		File tmpZip = File.createTempFile("tmp-", ".tmp");
		if (!target.exists()) {
			target.mkdirs();
		}
		copyToZip(src, tmpZip);
		copyFromZip(tmpZip, target);
		tmpZip.delete();
	}
	
}
