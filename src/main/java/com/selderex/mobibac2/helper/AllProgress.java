package com.selderex.mobibac2.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-memory cache of the progress computed per subject; a reset of the user's data empties it.
 */
public class AllProgress {
	private static AllProgress uniqueInstance;

	private final Map<String, Integer> progressBySubject = new HashMap<String, Integer>();

	private AllProgress() {
	}

	public static synchronized AllProgress getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new AllProgress();
		}
		return uniqueInstance;
	}

	public void clearAllProgress() {
		progressBySubject.clear();
	}
}
