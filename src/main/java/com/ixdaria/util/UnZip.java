package com.ixdaria.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * UnZip class, which is used to extract a zip stream into a directory.
 */
public class UnZip {

	/**
	 * Extract every entry of the zip stream under the directory, then close the stream.
	 * @param in The zip stream
	 * @param destDir The directory to extract into
	 * @throws IOException If the stream can not be read or a file can not be written
	 */
	public static void unzip(InputStream in, File destDir) throws IOException {
		ZipInputStream zis = new ZipInputStream(in);
		try {
			byte buf[] = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File f = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(f);
				try {
					int len;
					while ((len = zis.read(buf)) > 0) {
						fos.write(buf, 0, len);
					}
				} finally {
					fos.close();
				}
			}
		} finally {
			zis.close();
		}
	}
}
