package com.selderex.mobibac2.helper;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class AssetsUtils {
	/** The names of the files in an asset folder; none when it does not exist. */
	public static List<String> list(String dir, AssetManager assetManager) throws IOException {
		return Arrays.asList(assetManager.list(dir));
	}
}
