package com.selderex.mobibac2.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.model.SimulatorSettings;
import com.selderex.mobibac2.model.SimulatorTest;
import com.selderex.mobibac2.model.SimulatorTestMark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The simulator database (series, specialties, their tests and the marks entered) and the rules
 * that compute a baccalauréat result from the chosen serie and specialty (SimulatorSettings).
 */
public class SimulatorTools {
	public static final int DATABASE_VERSION = 4;
	/** The subject of the first foreign language. */
	public static final int LV1_SUBJECT_ID = 9;
	/** The subject of the section euro/orient's specific test. */
	public static final int EURO_ORIENT_SUBJECT_ID = 30;

	private static final String TEST_COLUMNS = "t.TestId, t.SubjectId, t.Name, t.Coefficient, t.Category";
	private static final String MARK_QUERY = "SELECT " + TEST_COLUMNS + ", m.TestMarkId, m.Mark, m.Rattrapage"
			+ " FROM bac_test_mark m JOIN bac_test t ON t.TestId = m.TestId WHERE ";
	/** The chosen serie's tests, common ones (specialty 0) and the chosen specialty's. */
	private static final String CHOSEN_TESTS = "t.SerieId = ? AND t.SpecialtyId IN (0, ?)";

	private final AndroidUtils androidUtils = new AndroidUtils();
	private final SQLiteDatabase db;
	private final SimulatorSettings settings = SimulatorSettings.getInstance();

	public SimulatorTools(Context context) {
		if (!settings.isLoaded()) {
			settings.loadSettingsFromPreferences(context);
		}
		db = androidUtils.openDatabase(getDatabaseName(context), context, DATABASE_VERSION);
	}

	public static String getDatabaseName(Context context) {
		return "simulator.db";
	}

	public void closeDatabase() {
		androidUtils.closeDatabase();
	}

	public void clearBacTestMarks() {
		db.delete("bac_test_mark", null, null);
	}

	/** Serie names by id. */
	public LinkedHashMap<Integer, String> getSeries() {
		return readNames(db.rawQuery("SELECT SerieId, Name FROM serie ORDER BY SerieId", null));
	}

	/** A serie's specialty names by id. */
	public LinkedHashMap<Integer, String> getSpecialties(int serieId) {
		return readNames(db.rawQuery("SELECT SpecialtyId, Name FROM specialty WHERE SerieId = ? ORDER BY SpecialtyId",
				new String[] {String.valueOf(serieId)}));
	}

	private static LinkedHashMap<Integer, String> readNames(Cursor cursor) {
		LinkedHashMap<Integer, String> names = new LinkedHashMap<Integer, String>();
		while (cursor.moveToNext()) {
			names.put(cursor.getInt(0), cursor.getString(1));
		}
		cursor.close();
		return names;
	}

	/**
	 * The chosen tests of a category, by test id; the section euro/orient's test only when that
	 * section is chosen.
	 */
	private LinkedHashMap<Integer, SimulatorTest> getTests(int category) {
		return readTests("t.Category = ? AND (t.SubjectId <> ? OR ?)", String.valueOf(category),
				String.valueOf(EURO_ORIENT_SUBJECT_ID), settings.isSectionEuroOrient() ? "1" : "0");
	}

	/** The chosen serie's written tests that may be taken again; in an OIB, LV1 is not one of them. */
	public LinkedHashMap<Integer, SimulatorTest> getRattrapageTests() {
		return readTests("t.Rattrapable = 1 AND (t.SubjectId <> ? OR ?)", String.valueOf(LV1_SUBJECT_ID),
				settings.isOIB() ? "0" : "1");
	}

	private LinkedHashMap<Integer, SimulatorTest> readTests(String where, String... args) {
		String[] selectionArgs = new String[args.length + 2];
		selectionArgs[0] = String.valueOf(settings.getSerieId());
		selectionArgs[1] = String.valueOf(settings.getSpecialtyId());
		System.arraycopy(args, 0, selectionArgs, 2, args.length);
		Cursor cursor = db.rawQuery("SELECT " + TEST_COLUMNS + " FROM bac_test t WHERE " + CHOSEN_TESTS + " AND " + where
				+ " ORDER BY t.TestId", selectionArgs);
		LinkedHashMap<Integer, SimulatorTest> tests = new LinkedHashMap<Integer, SimulatorTest>();
		while (cursor.moveToNext()) {
			SimulatorTest test = readTest(cursor);
			tests.put(test.getTestId(), test);
		}
		cursor.close();
		return tests;
	}

	private static SimulatorTest readTest(Cursor cursor) {
		SimulatorTest test = new SimulatorTest();
		test.setTestId(cursor.getInt(0));
		test.setSubjectId(cursor.getInt(1));
		test.setName(cursor.getString(2));
		test.setCoefficient(cursor.getInt(3));
		test.setCategory(cursor.getInt(4));
		return test;
	}

	private static List<SimulatorTestMark> readMarks(SQLiteDatabase db, String where, String... args) {
		Cursor cursor = db.rawQuery(MARK_QUERY + where, args);
		List<SimulatorTestMark> marks = new ArrayList<SimulatorTestMark>();
		while (cursor.moveToNext()) {
			SimulatorTestMark mark = new SimulatorTestMark();
			mark.setTest(readTest(cursor));
			mark.setId(cursor.getInt(5));
			mark.setMark(cursor.getDouble(6));
			mark.setRattrapage(cursor.getInt(7) == 1);
			marks.add(mark);
		}
		cursor.close();
		return marks;
	}

	/**
	 * The first-group marks of a category's chosen tests, in test order; a test without one gets
	 * a new mark of 0.
	 */
	public List<SimulatorTestMark> getTestMarks(int category) {
		Map<Integer, SimulatorTestMark> saved = new HashMap<Integer, SimulatorTestMark>();
		for (SimulatorTestMark mark : readMarks(db, "m.Rattrapage = 0")) {
			saved.put(mark.getTest().getTestId(), mark);
		}
		List<SimulatorTestMark> marks = new ArrayList<SimulatorTestMark>();
		for (SimulatorTest test : getTests(category).values()) {
			SimulatorTestMark mark = saved.get(test.getTestId());
			if (mark == null) {
				mark = new SimulatorTestMark();
				mark.setTest(test);
			}
			marks.add(mark);
		}
		return marks;
	}

	/** The mark with its test; null when no mark has that id. */
	public static SimulatorTestMark getMarkByTestMarkId(SQLiteDatabase db, int testMarkId) {
		List<SimulatorTestMark> marks = readMarks(db, "m.TestMarkId = ?", String.valueOf(testMarkId));
		return marks.isEmpty() ? null : marks.get(0);
	}

	/** The mark of that id keyed by its test id; empty when there is none. */
	public Map<Integer, SimulatorTestMark> getTestMarkByTestMarkId(int testMarkId) {
		Map<Integer, SimulatorTestMark> marks = new HashMap<Integer, SimulatorTestMark>();
		SimulatorTestMark mark = getMarkByTestMarkId(db, testMarkId);
		if (mark != null) {
			marks.put(mark.getTest().getTestId(), mark);
		}
		return marks;
	}

	/** Inserts the new marks, giving them their ids, and updates the others. */
	public void updateTestMarks(List<SimulatorTestMark> marks) {
		for (SimulatorTestMark mark : marks) {
			ContentValues values = new ContentValues();
			values.put("TestId", mark.getTest().getTestId());
			values.put("Mark", mark.getMark());
			values.put("Rattrapage", mark.isRattrapage() ? 1 : 0);
			if (mark.getId() == 0) {
				mark.setId((int) db.insert("bac_test_mark", null, values));
			} else {
				db.update("bac_test_mark", values, "TestMarkId = ?", new String[] {String.valueOf(mark.getId())});
			}
		}
	}

	/**
	 * The average out of 20 of the first-group marks weighted by their coefficients; an optional
	 * test adds only its points above 10, times its coefficient. After the second group, each of
	 * the two tests taken again counts with the better of its two marks.
	 */
	public double calculateBacScore(boolean afterRattrapage) {
		Map<Integer, Double> secondGroupMarks = new HashMap<Integer, Double>();
		if (afterRattrapage) {
			for (int testMarkId : new int[] {settings.getRattrapage1(), settings.getRattrapage2()}) {
				SimulatorTestMark mark = getMarkByTestMarkId(db, testMarkId);
				if (mark != null) {
					secondGroupMarks.put(mark.getTest().getTestId(), mark.getMark());
				}
			}
		}

		double points = 0;
		int coefficients = 0;
		for (int category = Constants.SIMULATOR_TEST_ANTICIPATED_INDEX; category <= Constants.SIMULATOR_TEST_OPTIONAL_INDEX; category++) {
			for (SimulatorTestMark mark : getTestMarks(category)) {
				double value = mark.getMark();
				Double secondGroupMark = secondGroupMarks.get(mark.getTest().getTestId());
				if (secondGroupMark != null) {
					value = Math.max(value, secondGroupMark);
				}
				int coefficient = mark.getTest().getCoefficient();
				if (category == Constants.SIMULATOR_TEST_OPTIONAL_INDEX) {
					points += Math.max(0, value - 10) * coefficient;
				} else {
					points += value * coefficient;
					coefficients += coefficient;
				}
			}
		}
		return (coefficients == 0) ? 0 : points / coefficients;
	}

	/**
	 * With the section euro/orient chosen: at least 12 in the section's language (LV1) and at least
	 * 10 in the section's specific test.
	 */
	public boolean hasEuroOrientMention() {
		if (!settings.isSectionEuroOrient()) {
			return false;
		}
		boolean languageOk = false;
		boolean specificTestOk = false;
		for (int category = Constants.SIMULATOR_TEST_ANTICIPATED_INDEX; category <= Constants.SIMULATOR_TEST_OPTIONAL_INDEX; category++) {
			for (SimulatorTestMark mark : getTestMarks(category)) {
				if (mark.getTest().getSubjectId() == LV1_SUBJECT_ID) {
					languageOk = mark.getMark() >= 12;
				} else if (mark.getTest().getSubjectId() == EURO_ORIENT_SUBJECT_ID) {
					specificTestOk = mark.getMark() >= 10;
				}
			}
		}
		return languageOk && specificTestOk;
	}
}
