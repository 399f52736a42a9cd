/*
 * Stand-in for the APK expansion zip library (see APKExpansionSupport): the expansion zips read
 * with java.util.zip, a patch file's entry taking the place of the main file's.
 */
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
	private final List<ZipFile> zipFiles = new ArrayList<ZipFile>();

	void addFile(File file) throws IOException {
		zipFiles.add(0, new ZipFile(file));
	}

	public InputStream getInputStream(String assetPath) throws IOException {
		for (ZipFile zipFile : zipFiles) {
			ZipEntry entry = zipFile.getEntry(assetPath);
			if (entry != null) {
				return zipFile.getInputStream(entry);
			}
		}
		// The library returns null for a missing entry instead of throwing.
		throw new FileNotFoundException(assetPath);
	}
}
