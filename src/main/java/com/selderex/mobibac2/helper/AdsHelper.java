package com.selderex.mobibac2.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.model.AdsInfos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad of the splash screen. The ads list, at R.string.ads_json_uri, is a JSON array of ads,
 * each with its image URL (Constants.ADS_JSON_IMAGE_KEY), and optionally "link" and "duration"
 * (seconds).
 */
public class AdsHelper {
	private static final String LOG_TAG = "AdsHelper";
	private static AdsHelper uniqueInstance;

	private int currentAdsIndex;
	private AdsInfos currentAdsInfos;
	private Bitmap currentAdsImage;

	private AdsHelper() {
	}

	public static synchronized AdsHelper getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new AdsHelper();
		}
		return uniqueInstance;
	}

	/**
	 * Loads the ad at that index of the list, wrapping round it, and makes it the current one;
	 * false, and the current ad unchanged, when it could not be loaded.
	 */
	public boolean prepareAdsSplashScreen(Context context, int index) {
		String adsList = FileDownloader.downloadTextFileAsString(context, context.getString(R.string.ads_json_uri), false);
		if (adsList == null) {
			return false;
		}
		try {
			JSONArray ads = new JSONArray(adsList);
			if (ads.length() == 0) {
				return false;
			}
			int adsIndex = index % ads.length();
			JSONObject ad = ads.getJSONObject(adsIndex);
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			Bitmap image = FileDownloader.downloadImageAsBitmap(context, ad.getString(Constants.ADS_JSON_IMAGE_KEY), metrics.widthPixels, metrics.heightPixels, true);
			if (image == null) {
				return false;
			}
			AdsInfos adsInfos = new AdsInfos();
			adsInfos.setLinkUrl(ad.optString("link"));
			if (ad.has("duration")) {
				adsInfos.setDuration(ad.getInt("duration"));
			}
			synchronized (this) {
				currentAdsIndex = adsIndex;
				currentAdsInfos = adsInfos;
				currentAdsImage = image;
			}
			return true;
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Invalid ads list.", e);
			return false;
		}
	}

	public synchronized int getCurrentAdsIndex() {
		return currentAdsIndex;
	}

	public synchronized AdsInfos getCurrentAdsInfos() {
		return currentAdsInfos;
	}

	public synchronized Bitmap getCurrentAdsImage() {
		return currentAdsImage;
	}
}
