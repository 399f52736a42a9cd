/*
 * Tests SimulatorTools against the shipped simulator database. The tests cover the weighted
 * first-group score, the optional-test bonus, second-group replacement marks, the euro/oriental
 * mention, the list of second-group tests, and upgrades from a version-2 file. Every test starts
 * from the shared SimulatorSettings singleton set to serie 5 and specialty 27, then builds a fresh
 * SimulatorTools. It writes marks with updateTestMarks and reads results back from
 * calculateBacScore and the other query methods. The upgrade tests swap in a hand-written
 * version-2 file, save the choices to preferences, and build a new SimulatorTools so the upgrade
 * runs.
 */
package com.selderex.mobibac2.helper;

import com.selderex.mobibac2.AppTest;
import com.selderex.mobibac2.model.SimulatorSettings;
import com.selderex.mobibac2.model.SimulatorTestMark;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The simulator's rules on the shipped database: serie S (5), specialty mathematics (27), whose
 * first-group coefficients add up to 40.
 */
public class SimulatorToolsTest extends AppTest {
	/**
	 * Test ids of bac_test; the same ids key getRattrapageTests, which secondGroupMark relies on.
	 */
	private static final int MATHS = 5, PHILOSOPHY = 10, LV1 = 11, OPTION = 14, EURO_ORIENT = 15;
	/**
	 * SimulatorTools sees changes to this singleton without being rebuilt; the euro/oriental test
	 * flips setSectionEuroOrient between queries on one tools object.
	 */
	private final SimulatorSettings settings = SimulatorSettings.getInstance();
	private SimulatorTools tools;

	@Before
	public void chooseSerie() {
		settings.setSerieId(5);
		settings.setSpecialtyId(27);
		tools = new SimulatorTools(context);
	}

	@After
	public void close() {
		// Closes whichever tools object the test left last, since the upgrade tests replace it.
		tools.closeDatabase();
	}

	/** Gives every first-group test of the choice the same mark, then the listed ones theirs. */
	private void enterMarks(double mark, double... testAndMark) {
		// Categories 1 to 3 are the first-group pages, so every first-group test of the choice
		// gets a row. Every call rewrites all of them, so a later call fully replaces an earlier
		// one.
		List<SimulatorTestMark> marks = new ArrayList<SimulatorTestMark>();
		for (int category = 1; category <= 3; category++) {
			marks.addAll(tools.getTestMarks(category));
		}
		for (SimulatorTestMark testMark : marks) {
			testMark.setMark(mark);
			// The varargs are read as pairs: even index is a test id, odd index its mark. For
			// example, enterMarks(10, MATHS, 14) sets every row to 10, then test 5 to 14; with a
			// repeated id, the last pair wins.
			for (int i = 0; i < testAndMark.length; i += 2) {
				if (testMark.getTest().getTestId() == (int) testAndMark[i]) {
					testMark.setMark(testAndMark[i + 1]);
				}
			}
		}
		tools.updateTestMarks(marks);
	}

	private int secondGroupMark(int testId, double mark) {
		SimulatorTestMark testMark = new SimulatorTestMark();
		// The mark is flagged as second group; the id is read back after updateTestMarks so
		// setRattrapage1/2 can store it.
		testMark.setTest(tools.getRattrapageTests().get(testId));
		testMark.setMark(mark);
		testMark.setRattrapage(true);
		tools.updateTestMarks(Collections.singletonList(testMark));
		return testMark.getId();
	}

	@Test
	public void scoreIsTheAverageWeightedByCoefficient() {
		enterMarks(10, MATHS, 14);
		// Maths has coefficient 9 and the rest 31: (310 + 126) / 40 = 10.9.
		assertEquals((10 * 31 + 14 * 9) / 40.0, tools.calculateBacScore(false), 1e-9);
	}

	@Test
	public void anOptionalTestAddsOnlyItsPointsAbove10() {
		enterMarks(10, OPTION, 8);
		// 8 is below 10, so the option adds nothing; at 14 it adds 4 points times coefficient 2
		// over 40, so 10.2.
		assertEquals(10, tools.calculateBacScore(false), 1e-9);
		enterMarks(10, OPTION, 14);
		assertEquals(10 + 4 * 2 / 40.0, tools.calculateBacScore(false), 1e-9);
	}

	@Test
	public void afterTheSecondGroupEachTestTakenAgainCountsWithItsBetterMark() {
		enterMarks(8);
		settings.setRattrapage1(secondGroupMark(MATHS, 14));
		settings.setRattrapage2(secondGroupMark(PHILOSOPHY, 6));
		// Without the flag the second group is ignored. With it, maths 14 replaces 8, adding 6 × 9
		// / 40 = 1.35, while philosophy's 6 loses to the first mark of 8.
		assertEquals(8, tools.calculateBacScore(false), 1e-9);
		assertEquals(8 + 6 * 9 / 40.0, tools.calculateBacScore(true), 1e-9);
	}

	@Test
	public void euroOrientMentionNeeds12InTheLanguageAnd10InTheSpecificTest() {
		settings.setSectionEuroOrient(true);
		enterMarks(10, LV1, 12, EURO_ORIENT, 10);
		assertTrue(tools.hasEuroOrientMention());
		// 11.5 misses the LV1 threshold, 9 the specific test; with the section off, even passing
		// marks give no mention.
		enterMarks(10, LV1, 11.5, EURO_ORIENT, 10);
		assertFalse(tools.hasEuroOrientMention());
		enterMarks(10, LV1, 12, EURO_ORIENT, 9);
		assertFalse(tools.hasEuroOrientMention());
		enterMarks(10, LV1, 12, EURO_ORIENT, 10);
		settings.setSectionEuroOrient(false);
		assertFalse(tools.hasEuroOrientMention());
	}

	@Test
	public void secondGroupTestsAreTheWrittenOnesWithoutLv1InAnOib() {
		// The list order is asserted, so the map's key set must come in ascending test id; an OIB
		// removes LV1 (11).
		assertEquals(Arrays.asList(1, 4, 5, 7, 8, 10, 11, 12), new ArrayList<Integer>(tools.getRattrapageTests().keySet()));
		settings.setOIB(true);
		assertEquals(Arrays.asList(1, 4, 5, 7, 8, 10, 12), new ArrayList<Integer>(tools.getRattrapageTests().keySet()));
	}

	/** A version-2 simulator database, with an LV1 second-group mark (1) and a maths one (2). */
	private void writeVersion2Database() {
		// Closed before deleting so the file is not held open while it is replaced.
		tools.closeDatabase();
		context.deleteDatabase("simulator.db");
		writeDatabase("simulator.db", 2,
			"CREATE TABLE bac_test (TestId INTEGER PRIMARY KEY, SubjectId INTEGER, SerieId INTEGER, SpecialtyId INTEGER, Name TEXT, Coefficient INTEGER, Category INTEGER, Rattrapable INTEGER)",
			"CREATE TABLE bac_test_mark (TestMarkId INTEGER PRIMARY KEY AUTOINCREMENT, TestId INTEGER, Mark REAL, Rattrapage INTEGER)",
			"INSERT INTO bac_test VALUES (5, 5, 5, 27, 'Mathématiques', 9, 2, 1), (11, 9, 5, 0, 'LV1', 3, 2, 1)",
			"INSERT INTO bac_test_mark VALUES (1, 11, 8, 1), (2, 5, 12, 1)");
	}

	@Test
	public void upgradeTo4DropsTheLv1SecondGroupMarkOfAnOib() {
		writeVersion2Database();
		// Serie 1 with specialty 11 stays clear of the serie 5 / specialty 27 reset of the
		// version-3 step.
		settings.setSerieId(1);
		settings.setSpecialtyId(11);
		settings.setOIB(true);
		settings.setRattrapage1(2);
		settings.setRattrapage2(1);
		// The choices go to preferences because the upgrade reads and rewrites them there, as the
		// prefs assertion shows.
		settings.saveChoicesInPreferences(context);
		settings.saveRattrapagesInPreferences(context);
		tools = new SimulatorTools(context);
		assertEquals(Arrays.asList(2, -1), Arrays.asList(settings.getRattrapage1(), settings.getRattrapage2()));
		assertEquals(-1, context.getSharedPreferences("SimulatorSettings", 0).getInt("rattrapage2", 0));
		// Both rows stay in bac_test_mark; only the stored reference to the LV1 mark is cleared,
		// to -1 in memory and in preferences.
		assertEquals(2, count(new AndroidUtils().openDatabase("simulator.db", context, 4), "SELECT COUNT(*) FROM bac_test_mark"));
	}

	@Test
	public void upgradeTo3ClearsTheMarksAndSettingsOfSerie5Specialty27() {
		writeVersion2Database();
		settings.setRattrapage1(1);
		settings.saveChoicesInPreferences(context);
		tools = new SimulatorTools(context);
		// Uses the 5/27 choice from setup; the upgrade resets serie, specialty and first
		// second-group mark to -1 and deletes every mark row.
		assertEquals(Arrays.asList(-1, -1, -1), Arrays.asList(settings.getSerieId(), settings.getSpecialtyId(), settings.getRattrapage1()));
		assertEquals(0, count(new AndroidUtils().openDatabase("simulator.db", context, 4), "SELECT COUNT(*) FROM bac_test_mark"));
	}
}
