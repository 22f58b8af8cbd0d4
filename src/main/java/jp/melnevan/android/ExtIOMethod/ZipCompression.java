package jp.melnevan.android.ExtIOMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Makes a zip archive beside a folder or a file, named after it with ".zip" added.
 */
public class ZipCompression {

	/**
	 * Zips every file under the folder, with paths relative to it, and returns the archive's path.
	 */
	public String doDirectory(String dirPath) throws IOException {
		String zipPath = dirPath + ".zip";
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			addDirectory(zip, new File(dirPath), "");
		} finally {
			zip.close();
		}
		return zipPath;
	}

	/**
	 * Zips the one file and returns the archive's path.
	 */
	public String doFile(String filePath) throws IOException {
		File file = new File(filePath);
		FileInputStream in = new FileInputStream(file);
		String zipPath = filePath + ".zip";
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			addEntry(zip, in, file.getName());
		} finally {
			in.close();
			zip.close();
		}
		return zipPath;
	}

	private void addDirectory(ZipOutputStream zip, File dir, String prefix) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				addDirectory(zip, child, prefix + child.getName() + "/");
			} else {
				FileInputStream in = new FileInputStream(child);
				try {
					addEntry(zip, in, prefix + child.getName());
				} finally {
					in.close();
				}
			}
		}
	}

	private void addEntry(ZipOutputStream zip, FileInputStream in, String entryName) throws IOException {
		zip.putNextEntry(new ZipEntry(entryName));
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			zip.write(buffer, 0, n);
		}
		zip.closeEntry();
	}
}
