/*
 * Reads the app's configuration plists through the PListTools singleton: subjects, the exam
 * calendar, revision choices, subject contents, comments and training blocks. It then checks the
 * course trees with their titles, durations, imcdoc ids, sounds and test marks taken from
 * DataMethods. A wrapped context swaps the plist prefix so the same code reads another set of
 * plists, whose malformed entries must be dropped.
 */
package com.selderex.mobibac2.helper;

import android.content.ContextWrapper;
import android.content.res.Resources;

import com.selderex.mobibac2.AppTest;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.data.UsersTest;
import com.selderex.mobibac2.model.ImctreeItem;
import com.selderex.mobibac2.model.ImctreeSection;
import com.selderex.mobibac2.model.TestDate;
import com.selderex.mobibac2.model.TrainingBlock;
import com.selderex.mobibac2.model.TrainingChoice;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class PListToolsTest extends AppTest {

	private PListTools plists() {
		return PListTools.getInstance(context);
	}

	/** The app with another plist prefix, so that it reads the test's own plists. */
	private PListTools plistsPrefixed(final String prefix) {
		// The real resources are kept so the wrapper can build its own Resources over the same
		// assets and configuration.
		final Resources resources = context.getResources();
		return PListTools.getInstance(new ContextWrapper(context) {
			@Override
			public Resources getResources() {
				return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
					@Override
					public String getString(int id) {
						// Only the plist prefix is answered differently, and every other id falls
						// through to the real string.
						return (id == R.string.plist_prefix) ? prefix : super.getString(id);
					}
				};
			}
		});
	}

	/**
	 * Takes the duration of the first row of each section, so each test looks at one item per
	 * section.
	 */
	private static int[] durations(List<ImctreeSection> sections) {
		int[] durations = new int[sections.size()];
		for (int i = 0; i < durations.length; i++) {
			durations[i] = sections.get(i).getRows().get(0).getDuration();
		}
		return durations;
	}

	@Test
	public void configurationPlistsAreRead() {
		assertEquals("phi", plists().getSubjects().get(1).getId());
		assertEquals(Arrays.asList(0, 1, 3), plists().getSubjects().get(0).getSubCategories());

		TestDate testDate = plists().getCalendar().get(0);
		Calendar date = Calendar.getInstance();
		date.setTime(testDate.getDate());
		assertEquals("phi", testDate.getSubject());
		// Calendar.JUNE is zero-based, so the month is compared with the constant, not with 6.
		assertEquals(Arrays.asList(15, Calendar.JUNE, 2027), Arrays.asList(date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.MONTH), date.get(Calendar.YEAR)));

		List<TrainingChoice> choices = plists().getRevisionsChoices();
		assertEquals(Arrays.asList("Histoire", "Philosophie"), choices.get(0).getChoices());
		assertEquals(Arrays.asList("15 minutes", "30 minutes"), choices.get(1).getChoices());

		assertEquals(3, plists().getSubjectContents().get(3).getIndex());
		assertEquals("Tests", plists().getSubjectContents().get(3).getTitle());
		assertEquals(2, plists().getComments().size());

		TrainingBlock block = plists().getTrainingBlocks("his").get(0);
		assertEquals(15, (int) block.getTimeBlockId());
		assertEquals(5, (int) block.getItems().get(1).getDuration());
	}

	@Test
	public void courseTreesAreReadWithTheirDurationsAndMarks() {
		assertEquals("Histoire", plists().getImctreeTitle("his", ""));
		assertEquals("Coaching", plists().getImctreeTitle("coaching", ""));
		List<ImctreeSection> content = plists().getImctreeContent("his", "his", "");
		assertEquals("Décolonisation", content.get(1).getTitle());
		assertEquals(420, durations(content)[0]);
		assertEquals(240, durations(content)[1]);
		// With null as the first argument, the same tree comes back with 0 as its first duration.
		assertEquals(0, durations(plists().getImctreeContent(null, "his", ""))[0]);
		assertEquals(Arrays.asList("his_c2"), plists().getImctreeImcdocIds("his", "").get("Décolonisation"));
		assertEquals(Arrays.asList("coa_1"), plists().getImctreeImcdocIds("coaching", "").get("Le sommeil"));

		List<ImctreeSection> sounds = plists().getImctreeSounds("his", "");
		assertEquals(125, durations(sounds)[0]);
		assertEquals(0, durations(sounds)[1]);

		// A stored result of 15 of 20 for his_c1 is what the first test row reports as its mark
		// and maximum.
		DataMethods.getInstance(context).setCurrentUsersTest(new UsersTest(null, "his", "his_c1", "q1", new Date(), 1, 15, 20));
		ImctreeItem tested = plists().getImctreeTests("his", "his", "").get(0).getRows().get(0);
		assertEquals(Arrays.asList(15, 20), Arrays.asList(tested.getMark(), tested.getMaxMark()));

		assertEquals("Décolonisation", plists().retrieveThemeName("his_c2", "his", ""));
		// An imcdoc found in no theme gives an empty name, not null.
		assertEquals("", plists().retrieveThemeName("none", "his", ""));
	}

	@Test
	public void malformedEntriesAreLeftOut() {
		PListTools plists = plistsPrefixed("bad");
		// Only the well-formed subject "phi" and the "his" calendar entry survive from the "bad"
		// plists.
		assertEquals(1, plists.getSubjects().size());
		assertEquals("phi", plists.getSubjects().get(0).getId());
		assertEquals(1, plists.getCalendar().size());
		assertEquals("his", plists.getCalendar().get(0).getSubject());

		Map<String, List<String>> ids = plists.getImctreeImcdocIds("tree", "");
		// Of the tree's sections only "Correcte" keeps its imcdoc ids, and its content section
		// lists "Trois" first.
		assertEquals(Arrays.asList("Correcte"), Arrays.asList(ids.keySet().toArray()));
		List<ImctreeSection> sections = plists.getImctreeContent(null, "tree", "");
		assertEquals(1, sections.size());
		assertEquals("Trois", sections.get(0).getRows().get(0).getTitle());
	}
}
