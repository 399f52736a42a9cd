package com.selderex.mobibac2.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept in SharedPreferences: the version code recorded at start and the
 * time from which time-based trophies count.
 */
public class GlobalPreferences {
	private static final String PREFS_NAME = "GlobalPreferences";
	private static final String LAST_VERSION_CODE = "lastVersionCode";
	private static final String TIMED_TROPHIES_START = "timedTrophiesStart";

	private static GlobalPreferences uniqueInstance;

	private boolean loaded;
	private int lastVersionCode;
	private long timedTrophiesStart;

	private GlobalPreferences() {
	}

	public static synchronized GlobalPreferences getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new GlobalPreferences();
		}
		return uniqueInstance;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void loadSettingsFromPreferences(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		lastVersionCode = prefs.getInt(LAST_VERSION_CODE, 0);
		timedTrophiesStart = prefs.getLong(TIMED_TROPHIES_START, 0);
		loaded = true;
	}

	public void saveSettingsInPreferences(Context context) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
			.putInt(LAST_VERSION_CODE, lastVersionCode)
			.putLong(TIMED_TROPHIES_START, timedTrophiesStart)
			.commit();
	}

	public void clearSettings(Context context) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
		loadSettingsFromPreferences(context);
	}

	public int getLastVersionCode() {
		return lastVersionCode;
	}

	public void setLastVersionCode(int lastVersionCode) {
		this.lastVersionCode = lastVersionCode;
	}

	/** In ms since the epoch; 0 when none is recorded. */
	public long getTimedTrophiesStart() {
		return timedTrophiesStart;
	}

	public void setTimedTrophiesStart(long timedTrophiesStart) {
		this.timedTrophiesStart = timedTrophiesStart;
	}
}
