/*
 * Exercises the DataMethods singleton against its two tables, content progress and user tests.
 * Rows are built with a null id so the DAO assigns one. Each test then reads results back through
 * the counting, listing and averaging queries or the DAOs themselves. Progress is keyed by
 * subject, imcdoc and content, and user tests are upserted on the same key. The clear methods are
 * checked to remove only the rows their arguments select.
 */
package com.selderex.mobibac2.helper;

import com.selderex.mobibac2.AppTest;
import com.selderex.mobibac2.data.ContentProgress;
import com.selderex.mobibac2.data.UsersTest;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DataMethodsTest extends AppTest {
	private DataMethods data;

	@Before
	public void open() {
		// getInstance hands back the shared instance, so every test reaches the same database
		// through it.
		data = DataMethods.getInstance(context);
	}

	private static ContentProgress progress(String subject, String imcdoc, String content, String type, long date) {
		return new ContentProgress(null, subject, imcdoc, content, type, new Date(date));
	}

	private static UsersTest test(String subject, String imcdoc, String content, int coefficient, int point, int maximum) {
		return new UsersTest(null, subject, imcdoc, content, new Date(), coefficient, point, maximum);
	}

	@Test
	public void contentProgressIsKeptOncePerContentAndCounted() {
		assertTrue(data.addContentProgress(progress("his", "c1", "1", "page", 1000)));
		// A second row for the same subject, imcdoc and content is refused with false, yet the
		// stored row takes the newer date, 2000.
		assertFalse(data.addContentProgress(progress("his", "c1", "1", "page", 2000)));
		assertEquals(2000, data.getContentProgressDao().loadAll().get(0).getDate().getTime());
		assertEquals(1, data.getContentProgressDao().count());
		// A row with a null imcdoc is refused and adds nothing, so the count stays 1.
		assertFalse(data.addContentProgress(progress("his", null, "1", "page", 1000)));
		assertEquals(1, data.getContentProgressDao().count());

		data.addContentProgress(progress("his", "c1", "2", "page", 1000));
		data.addContentProgress(progress("his", "c2", "1", "page", 1000));
		assertTrue(data.existContentProgressByImcdocIdAndContentId("his", "c1", "2"));
		assertFalse(data.existContentProgressByImcdocIdAndContentId("geo", "c1", "2"));
		// Only "1" and "2" exist under c1, so the unknown "3" adds nothing and the count is 2.
		assertEquals(2, data.countContentProgressByImcdocIdAndContentIds("his", "c1", Arrays.asList("1", "2", "3")));
		// c1 holds contents 1 and 2 and c2 holds content 1, which makes 3 rows across both
		// imcdocs.
		assertEquals(3, data.countContentProgressByImcdocIds("his", Arrays.asList("c1", "c2")));
	}

	@Test
	public void viewedImcdocsComeOnceInQueryOrderAndAreCleared() {
		data.addContentProgress(progress("his", "c2", "1", "page", 1));
		data.addContentProgress(progress("his", "c1", "1", "page", 1));
		data.addContentProgress(progress("his", "c2", "2", "page", 1));
		data.addContentProgress(progress("his", "s1", "1", "sound", 1));
		// c2 comes first because it was stored first. Its second page is not listed again, and the
		// "sound" row is left out of the page list.
		assertEquals(Arrays.asList("c2", "c1"), data.getViewedPageImcdocIds("his"));
		assertEquals(Arrays.asList("s1"), data.getListenedSoundsImcdocIds("his"));

		// Only the "page" rows of "his" are cleared, which is why the sound imcdoc s1 is still
		// listed afterwards.
		data.clearContentProgressBySubjectAndType("his", "page");
		assertTrue(data.getViewedPageImcdocIds("his").isEmpty());
		assertEquals(Arrays.asList("s1"), data.getListenedSoundsImcdocIds("his"));
		data.clearContentProgress();
		assertEquals(0, data.getContentProgressDao().count());
	}

	@Test
	public void usersTestIsUpsertedPerContent() {
		data.setCurrentUsersTest(test("his", "c1", "q1", 1, 5, 20));
		// The same subject, imcdoc and content replaces the earlier row instead of adding one, so
		// q1 ends with 15 points and coefficient 2.
		data.setCurrentUsersTest(test("his", "c1", "q1", 2, 15, 20));
		data.setCurrentUsersTest(test("his", "c1", "q2", 1, 10, 20));
		assertEquals(2, data.getUsersTestByImcdocId("his", "c1").size());
		UsersTest q1 = data.getUsersTestByImcdocIdAndContentId("his", "c1", "q1").get(0);
		assertEquals(15, (int) q1.getPoint());
		assertEquals(2, (int) q1.getCoefficient());
	}

	@Test
	public void subjectAverageIsWeightedByCoefficient() {
		// With no tests stored, the average is 0 and its text form still carries the "/20" suffix.
		assertEquals(0, data.getSubjectAverageOnMaxScore("his"));
		assertEquals("0/20", data.getSubjectAverage("his"));
		data.setCurrentUsersTest(test("his", "c1", "q1", 2, 12, 20));
		data.setCurrentUsersTest(test("his", "c2", "q1", 1, 15, 20));
		data.setCurrentUsersTest(test("geo", "c3", "q1", 1, 0, 20));
		// Worked example: (12 × 2 + 15 × 1) / (2 + 1) = 39 / 3 = 13. The "geo" row at 0 points is
		// left out because it belongs to another subject.
		assertEquals(13, data.getSubjectAverageOnMaxScore("his"));
		assertEquals("13/20", data.getSubjectAverage("his"));
	}

	@Test
	public void scoredTestsAreCountedPerImcdoc() {
		data.setCurrentUsersTest(test("his", "full", "q1", 1, 10, 10));
		data.setCurrentUsersTest(test("his", "full", "q2", 1, 10, 10));
		data.setCurrentUsersTest(test("his", "below", "q1", 1, 9, 20));
		data.setCurrentUsersTest(test("his", "half", "q1", 1, 4, 10));
		data.setCurrentUsersTest(test("his", "half", "q2", 1, 6, 10));
		// "full" scores 20 of 20 over its two questions and is the one maximum. Only one imcdoc is
		// expected under the average: "below" at 9 of 20, while "half" totals 10 of 20 even though
		// its q1 alone is 4 of 10.
		assertEquals(1, data.countMaxScoredTests());
		assertEquals(1, data.countMinusAverageScoredTests());

		// No "geo" rows exist yet, so clearing that subject must leave all five "his" rows in
		// place.
		data.clearUsersTestBySubject("geo");
		assertEquals(5, data.getUsersTestDao().count());
		data.clearUsersTestBySubject("his");
		assertEquals(0, data.getUsersTestDao().count());
		data.setCurrentUsersTest(test("geo", "c1", "q1", 1, 1, 2));
		// clearUsersTest removes rows of every subject, unlike clearUsersTestBySubject.
		data.clearUsersTest();
		assertEquals(0, data.getUsersTestDao().count());
	}
}
