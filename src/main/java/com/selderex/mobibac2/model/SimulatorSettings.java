/*
 * Keeps the simulator's choices in one process-wide instance, mirrored in the private
 * SharedPreferences file named by PREFS_NAME. Setters change memory only: saveChoicesInPreferences
 * writes the four choices and saveRattrapagesInPreferences the two second-group ids, each with a
 * synchronous commit, so values never saved are lost when the process ends. Callers can check
 * isLoaded to read the file only once.
 */
package com.selderex.mobibac2.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The simulator's choices (serie, specialty, OIB, section euro/orient) and the ids of the two
 * second-group marks (-1 when not chosen), kept in SharedPreferences.
 */
public class SimulatorSettings {
	private static final String PREFS_NAME = "SimulatorSettings";
	private static final String SERIE_ID = "serieId";
	private static final String SPECIALTY_ID = "specialtyId";
	private static final String OIB = "oib";
	private static final String SECTION_EURO_ORIENT = "sectionEuroOrient";
	private static final String RATTRAPAGE_1 = "rattrapage1";
	private static final String RATTRAPAGE_2 = "rattrapage2";

	/**
	 * Created lazily by getInstance, which is synchronized so two threads cannot create two
	 * instances.
	 */
	private static SimulatorSettings uniqueInstance;

	/**
	 * Stays false until the first load; nothing sets it back to false afterwards.
	 */
	private boolean loaded;
	private int serieId;
	private int specialtyId;
	private boolean oib;
	private boolean sectionEuroOrient;
	private int rattrapage1;
	private int rattrapage2;

	private SimulatorSettings() {
	}

	public static synchronized SimulatorSettings getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new SimulatorSettings();
		}
		return uniqueInstance;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void loadSettingsFromPreferences(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Missing keys give -1 for the ids, the same value that marks an unchosen second-group
		// mark, and false for the flags.
		serieId = prefs.getInt(SERIE_ID, -1);
		specialtyId = prefs.getInt(SPECIALTY_ID, -1);
		oib = prefs.getBoolean(OIB, false);
		sectionEuroOrient = prefs.getBoolean(SECTION_EURO_ORIENT, false);
		rattrapage1 = prefs.getInt(RATTRAPAGE_1, -1);
		rattrapage2 = prefs.getInt(RATTRAPAGE_2, -1);
		loaded = true;
	}

	/** Saves the choices of the choice screen. */
	public void saveChoicesInPreferences(Context context) {
		// commit writes before returning; the two second-group ids already in the file are left as
		// they are.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
			.putInt(SERIE_ID, serieId)
			.putInt(SPECIALTY_ID, specialtyId)
			.putBoolean(OIB, oib)
			.putBoolean(SECTION_EURO_ORIENT, sectionEuroOrient)
			.commit();
	}

	public void saveRattrapagesInPreferences(Context context) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
			.putInt(RATTRAPAGE_1, rattrapage1)
			.putInt(RATTRAPAGE_2, rattrapage2)
			.commit();
	}

	public void clearSettings(Context context) {
		// Emptying the file and then reloading from it puts every field back to -1 or false and
		// leaves loaded true.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
		loadSettingsFromPreferences(context);
	}

	public int getSerieId() {
		return serieId;
	}

	public void setSerieId(int serieId) {
		this.serieId = serieId;
	}

	public int getSpecialtyId() {
		return specialtyId;
	}

	public void setSpecialtyId(int specialtyId) {
		this.specialtyId = specialtyId;
	}

	public boolean isOIB() {
		return oib;
	}

	public void setOIB(boolean oib) {
		this.oib = oib;
	}

	public boolean isSectionEuroOrient() {
		return sectionEuroOrient;
	}

	public void setSectionEuroOrient(boolean sectionEuroOrient) {
		this.sectionEuroOrient = sectionEuroOrient;
	}

	public int getRattrapage1() {
		return rattrapage1;
	}

	public void setRattrapage1(int rattrapage1) {
		this.rattrapage1 = rattrapage1;
	}

	public int getRattrapage2() {
		return rattrapage2;
	}

	public void setRattrapage2(int rattrapage2) {
		this.rattrapage2 = rattrapage2;
	}
}
