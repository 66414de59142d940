package com.ixdaria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ZipUtil class, which is used to list and extract a zip file.
 */
public class ZipUtil {

	/**
	 * List the entry names of the zip file, in archive order.
	 * @param zip The zip file
	 * @return The entry names
	 * @throws IOException If the zip file can not be read
	 */
	public static String[] listContent(File zip) throws IOException {
		ZipFile zf = new ZipFile(zip);
		try {
			ArrayList<String> names = new ArrayList<String>();
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				names.add(entries.nextElement().getName());
			}
			return names.toArray(new String[names.size()]);
		} finally {
			zf.close();
		}
	}

	/**
	 * Extract the zip file into the directory.
	 * @param zip The zip file
	 * @param destDir The directory to extract into
	 * @throws IOException If the zip file can not be read or a file can not be written
	 */
	public static void unzip(File zip, File destDir) throws IOException {
		UnZip.unzip(new FileInputStream(zip), destDir);
	}
}
