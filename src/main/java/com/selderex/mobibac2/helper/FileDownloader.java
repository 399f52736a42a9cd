package com.selderex.mobibac2.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;

/**
 * Fetches text files and images over HTTP and keeps a copy in FileCache under a key taken from the
 * URL. Every method returns null when nothing could be loaded.
 */
public class FileDownloader {

	private static final String LOG_TAG = "FileDownloader";
	private static final int SOCKET_TIMEOUT = 10000;
	private static final int CONNECTION_TIMEOUT = 3000;
	
	/**
	 * A cache hit skips the network. The download is always written to the cache and read back,
	 * even when enableCaching is false.
	 */
	public static String downloadTextFileAsString(Context context,String url, boolean enableCaching) {
		String textFileAsString = null;		
		// The cache key is everything after the last '/', so "a/b/page.txt" gives "page.txt". URLs
		// with the same last segment share one cache entry. A URL without '/' uses the whole
		// string.
		String fileCacheKey = url.substring(url.lastIndexOf('/') + 1);
		if (enableCaching) {
			
			//check if the file is in the cache 
			File cacheTestFile = FileCache.getFileForKey(context, fileCacheKey);
			if (cacheTestFile != null) {
				try {
					FileInputStream fis = context.openFileInput(fileCacheKey);
					textFileAsString = AndroidUtils.convertStreamToString(fis);
					fis.close();				
				} catch (Exception e) {
					// A failed cache read is treated as a miss and falls through to the network
					// download.
					textFileAsString = null;
					e.printStackTrace();
				}

				if (textFileAsString != null) {
					Log.d(LOG_TAG,"File for URL '" + url + "' loaded from cache.");				
				}
			}
		}
		
		if (textFileAsString != null) {
			//the text file string is already retrieved from the cache, simply return it
			return textFileAsString;
		}
		
		//create a new HTTP get request targeted at the URL
		HttpGet getRequest = new HttpGet(url);
		
		//get a new instance of AndroidHttpClient and set timeout parameters
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");			
		// Allows 3 s to connect and 10 s of silence between reads. The socket timeout does not
		// limit the total download time.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), SOCKET_TIMEOUT);
		
		try {
			//execute the request
			HttpResponse response = httpClient.execute(getRequest);
			
			//get the status line from the response
			StatusLine statusLine = response.getStatusLine();		
			//see if everything went successful by checking the status code
			int statusCode = statusLine.getStatusCode();
			// Any status other than 200 returns null without reading the body. The outer finally
			// still closes the client.
			if (statusCode != HttpStatus.SC_OK) {
				Log.e(LOG_TAG, "Status code '" + statusCode + "' while retrieving text file from " + url + ".");
				return null;
			}
			
			//get the message entity
			HttpEntity httpEntity = response.getEntity();
			if (httpEntity != null) {
				Log.d(LOG_TAG, "File for URL '" + url + "' loaded from network.");
				
				InputStream inputStream = null;
				
				try {					
					
					inputStream = httpEntity.getContent();
					
					//store the downloaded content in the file cache, then load the text again from the cached file
					FileCache.setFile(context, fileCacheKey, inputStream);
					// The text comes from the cached file, not the stream. If the cache did not
					// store the file, the result stays null.
					File cacheTestFile = FileCache.getFileForKey(context, fileCacheKey);
					if (cacheTestFile != null) {
						FileInputStream fis = context.openFileInput(fileCacheKey);
						textFileAsString = AndroidUtils.convertStreamToString(fis);
						fis.close();				
					}
				} 
				finally {
					if (inputStream != null) {
						inputStream.close();
					}
					// Runs after the stream is closed so the entity is fully released even if
					// reading failed part way.
					httpEntity.consumeContent();
				}	
			}		
		}
		catch (Exception e) {
			// Aborting releases the connection. If the failure came after the text was read, such
			// as in close, that text is still returned.
			getRequest.abort();
			Log.e(LOG_TAG, "An exception has occurred while retrieving text file from " + url + ".");
			e.printStackTrace();
			return textFileAsString;
		}
		finally {
			if (httpClient != null) {
				//AndroidHttpClient must be closed to release its connection
				httpClient.close();
			}
		}
		
		return textFileAsString;
	}

	
	/**
	 * Same flow as the text download. The image is decoded from the cached file, sampled down
	 * toward maxWidth and maxHeight.
	 */
	public static Bitmap downloadImageAsBitmap(Context context, String url, int maxWidth, int maxHeight, boolean enableCaching) {
		Bitmap bitmap = null;
		String fileCacheKey = url.substring(url.lastIndexOf('/') + 1);
		
		if (enableCaching) {
			//check if the image is in the cache
			File cacheTestFile = FileCache.getFileForKey(context, fileCacheKey);
			
			//if yes, load it and directly return it
			if (cacheTestFile != null) {
				try {
					bitmap = AndroidUtils.decodeSampledBitmapFromCache(context, fileCacheKey, maxWidth, maxHeight);
				} catch (Exception e) {
					bitmap = null;
					e.printStackTrace();
				}
				
				if (bitmap != null) {
					Log.d(LOG_TAG,"Image for URL '" + url + "' loaded from cache.");				
				}
			}
		}
		
		if (bitmap != null) {
			//the image is already retrieved from the cache, simply return it
			return bitmap;
		}
		
		//create a new HTTP get request targeted at the URL
		HttpGet getRequest = new HttpGet(url);
		
		//get a new instance of AndroidHttpClient and set timeout parameters
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");			
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), SOCKET_TIMEOUT);
		
				
		try {
			//execute the request
			HttpResponse response = httpClient.execute(getRequest);
			
			//get the status line from the response
			StatusLine statusLine = response.getStatusLine();		
			//see if everything went successful by checking the status code
			int statusCode = statusLine.getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				Log.e(LOG_TAG, "Status code '" + statusCode + "' while retrieving bitmap from " + url + ".");				
				return null;
			}
			
			//get the message entity
			HttpEntity httpEntity = response.getEntity();
			if (httpEntity != null) {
				Log.d(LOG_TAG, "Image for URL '" + url + "' loaded from network.");
								
				InputStream inputStream = null;
				
				try {					
					
					inputStream = httpEntity.getContent();
					FileCache.setFile(context, fileCacheKey, inputStream);
					File cacheTestFile = FileCache.getFileForKey(context, fileCacheKey);
					if (cacheTestFile != null) {
						// Decodes from the cache, so a failed cache write leaves the bitmap null.
						bitmap = AndroidUtils.decodeSampledBitmapFromCache(context, fileCacheKey, maxWidth, maxHeight);
					}
					
				} 
				finally {
					if (inputStream != null) {
						inputStream.close();
					}
					httpEntity.consumeContent();
				}	
			}		
		}
		catch (Exception e) {
			getRequest.abort();
			Log.e(LOG_TAG, "An exception has occurred while retrieving bitmap from " + url + ".");
			e.printStackTrace();
			return bitmap;
		}
		finally {
			if (httpClient != null) {
				//AndroidHttpClient must be closed to release its connection
				httpClient.close();
			}
		}
		
		return bitmap;
	}
}
