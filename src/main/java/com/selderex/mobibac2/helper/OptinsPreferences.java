package com.selderex.mobibac2.helper;

import android.content.Context;

/**
 * The newsletter opt-in: the address the user gave, kept in SharedPreferences.
 */
public class OptinsPreferences {
	private static final String PREFS_NAME = "OptinsPreferences";
	private static final String EMAIL = "email";

	private static OptinsPreferences uniqueInstance;

	private boolean loaded;
	private String email;

	private OptinsPreferences() {
	}

	public static synchronized OptinsPreferences getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new OptinsPreferences();
		}
		return uniqueInstance;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void loadSettingsFromPreferences(Context context) {
		email = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(EMAIL, null);
		loaded = true;
	}

	public String getEmail() {
		return email;
	}

	/** Keeps the address, in memory and in the preferences. */
	public void setEmail(Context context, String email) {
		this.email = email;
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(EMAIL, email).commit();
	}
}
