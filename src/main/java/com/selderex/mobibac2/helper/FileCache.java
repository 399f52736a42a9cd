package com.selderex.mobibac2.helper;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class FileCache {
	private static final String LOG_TAG = "FileCache";

	/**
	 * Return a file handler to the given stored key.
	 * @param key key of the file to get.
	 * @return null if file doesn't exist.
	 */
	public static File getFileForKey(Context context, String key){
		// The key is used as a file name in the app's private files directory, so it must not
		// contain path separators.
		File file = context.getFileStreamPath(key);
		if(!file.exists()) file = null;

		return file;
	}

	/**
	 * Store a file in cache
	 * The file keep original extension
	 */
	public static void setFile(Context context, String key, InputStream data){

		FileOutputStream outStream = null;
		try {
			// MODE_PRIVATE overwrites any existing file with this key.
			outStream = context.openFileOutput(key, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}

		// The input stream is left open for the caller. A failed write removes the partial file.
		try {
			try {
				byte[] buffer = new byte[1024];

				// Transfer bytes from in to out
				int len;
				while ((len = data.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				outStream.flush();
			} finally {
				outStream.close();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Fail to cache file. An exception has occurred.");
			e.printStackTrace();
			context.deleteFile(key);
		}

	}

	/**
	 * Remove the given file from cache.
	 * @return false if the file had not been removed.
	 */
	public static boolean removeFile(Context context, String key){

		File file = context.getFileStreamPath(key);
		// If no file matches the given key, consider the file has been removed
		return file.exists()?context.deleteFile(key):true;
	}

	/**
	 * Return the last modification date
	 * of file associated to the given key.
	 * @param key key of the file to analyse.
	 * @return date of last modification
	 * or null if no file matches the given key.
	 */
	public static Long getLastModicationDateForFile(Context context, String key){
		File file = context.getFileStreamPath(key);
		// If no file matches the given key, there is no modification date
		return file.exists()?file.lastModified():null;
	}

	/**
	 * Remove every file of the cache
	 * @param filesToExclude keys of files to exclude during the reset.
	 */
	public static void resetFileCacheExcludingFiles(Context context, List<String> filesToExclude){
		// fileList covers every private file, not only those written by setFile. Names are matched
		// exactly.
		String[] cacheContent = context.fileList();
		for (String cacheFile : cacheContent) {
			boolean fileRemoved = true;
			// If the key does not match to a file to exclude, remove the file.
			if (!filesToExclude.contains(cacheFile)){
				fileRemoved = context.deleteFile(cacheFile);
			}
			if(!fileRemoved) Log.w(LOG_TAG, "Cannot remove file '"+cacheFile+"' from cache.");
		}

	}

}
