/*
 * Opens the trophies SQLite database through its own AndroidUtils instance when constructed,
 * offers a reset that relocks every row of the trophy table, and closes the database through that
 * same AndroidUtils instance.
 */
package com.selderex.mobibac2.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The trophies database: one row per trophy (Constants.TROPHY*_ID) with its unlocked state and
 * date.
 */
public class TrophiesTools {
	public static final int DATABASE_VERSION = 1;

	private final AndroidUtils androidUtils = new AndroidUtils();
	private final SQLiteDatabase db;

	public TrophiesTools(Context context) {
		// The database is opened once here, at DATABASE_VERSION, and db keeps that handle for the
		// object's lifetime.
		db = androidUtils.openDatabase(getDatabaseName(context), context, DATABASE_VERSION);
	}

	public static String getDatabaseName(Context context) {
		return "trophies.db";
	}

	/** Locks every trophy again. */
	public void resetUnlockedTrophy() {
		ContentValues values = new ContentValues();
		values.put("Unlocked", 0);
		values.putNull("UnlockDate");
		// A null where clause and null arguments make the update touch every row of the table.
		db.update("trophy", values, null, null);
	}

	public void closeDatabase() {
		androidUtils.closeDatabase();
	}
}
